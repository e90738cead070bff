/*
 * Represents a key that stays on a PKCS#11 token and is known only by its object handle. The
 * constructor reads the token-object, sensitive and extractable flags once from the attributes
 * passed in. The RSA subclasses fetch their numeric components from the token when a getter is
 * first used, through queryAttributes on an operation session, and cache them for later calls. The
 * privateKey factory picks the CRT or non-CRT RSA form by asking the token for the public
 * exponent. When a key object is finalized, its handle is destroyed on the token unless it is a
 * token object or the token is absent.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class SecPkcs11Key implements Key {
    private static final String TAG = "SecPkcs11Key";

    /**
     * Taken from the session that created the key; every later query or destroy opens its own
     * session on this token.
     */
    final SecPkcs11Token pkcs11Token;

    /**
     * Key algorithm
     */
    final String algorithm;

    /**
     * Handle passed to C_GetAttributeValue and C_DestroyObject, always together with a session of
     * pkcs11Token.
     */
    final long keyHandle;

    final boolean isTokenObject;

    final boolean isSensitive;

    final boolean isExtractable;

    final int keyLen;

    /**
     * Holds KEY_TYPE_PUBLIC or KEY_TYPE_PRIVATE, which isPublic and isPrivate compare against.
     */
    final int keyType;

    private final static int KEY_TYPE_PUBLIC = 0x01;
    private final static int KEY_TYPE_PRIVATE = 0x02;

    /**
     * Constructor for the class SecPkcs11Key
     */
    SecPkcs11Key(int keyType, SecPkcs11Session session, long keyHandle,
            String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
        this.keyType = keyType;
        this.keyHandle = keyHandle;
        this.algorithm = algorithm;
        this.keyLen = keyLength;
        this.pkcs11Token = session.token;

        // These defaults stand when attributes is null or lacks a type: extractable, not a token
        // object and not sensitive.
        boolean extractable = true;
        boolean isTokenObject = false;
        boolean isSensitive = false;

        // process the returned attributes
        if (attributes != null) {
            int attrCount = attributes.length;
            for (int i = 0; i < attrCount; i++) {

                CK_ATTRIBUTE attr = attributes[i];
                // Attribute types are matched by their numeric codes; if a type appears twice, the
                // later entry wins because each match overwrites the local.
                if( attr.type == 1L ){ // CKA_TOKEN
                    isTokenObject = attr.getBoolean();
                } else if( attr.type == 259L ) { // CKA_SENSITIVE
                    isSensitive = attr.getBoolean();
                } else if( attr.type == 354L ) { // CKA_EXTRACTABLE
                    extractable = attr.getBoolean();
                }
            }
        }

        this.isTokenObject = isTokenObject;
        this.isSensitive = isSensitive;
        this.isExtractable = extractable;

    }

    /**
     * Destroys a session key object on the token if the token is still present. A token object is
     * stored on the token for good and stays.
     */
    @Override
    protected void finalize() {
        Log.d(TAG, "finalize");

        try {
            // The superclass finalizer runs first; anything it throws is wrapped, and the handle
            // is then left alone.
            super.finalize();
        } catch (Throwable e) {
            throw new ProviderException(e);
        }

        // A token object persists on the token, so its handle is not destroyed when this Java
        // object goes away.
        if (isTokenObject) {
            return;
        }

        // With the token absent there is no session to destroy through, so the handle is skipped.
        if (!pkcs11Token.isPresent()) {
            Log.d(TAG, "finalize - token NOT present");
            return;
        }

        SecPkcs11Session session = null;
        try {
            Log.d(TAG, "finalize - Opening session to release handle");
            // A separate session is opened only for the destroy call, and the finally block
            // returns it to the token even when C_DestroyObject fails.
            session = pkcs11Token.getOpSession();
            session.token.pkcs11.C_DestroyObject(session.id(), keyHandle);
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        } finally {
            if (session != null) {
                pkcs11Token.releaseSession(session);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getAlgorithm()
     */
    public String getAlgorithm() {
        // Checks the token before answering, so a key whose token is no longer valid fails here
        // instead of returning its name.
        pkcs11Token.ensureValid();
        return algorithm;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded() {
        // Key material is never exported through the Key interface; components are read only
        // through the RSA getters or queryAttributes.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getFormat()
     */
    public String getFormat() {
        return null;
    }

    public long getKeyLength() {
        return keyLen;
    }

    public boolean isPrivate() {
        return (keyType == KEY_TYPE_PRIVATE);
    }

    public boolean isPublic() {
        return (keyType == KEY_TYPE_PUBLIC);
    }

    /**
     * Fills the caller's array in place from the token and rethrows a PKCS11Exception as
     * ProviderException; the session is released in the finally block.
     */
    public void queryAttributes(CK_ATTRIBUTE[] attributes) {
        SecPkcs11Session session = null;
        try {
            session = pkcs11Token.getOpSession();
            pkcs11Token.pkcs11
                    .C_GetAttributeValue(session.id(), keyHandle, attributes);
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        } finally {
            pkcs11Token.releaseSession(session);
        }
    }

    private static void getAttributes(SecPkcs11Session session,
            long objectID, CK_ATTRIBUTE[] attributes) throws PKCS11Exception {
        try {
            session.token.pkcs11.C_GetAttributeValue(session.id(), objectID,
                    attributes);
        } finally {
            session.token.releaseSession(session);
        }
    }

    static private class SecPkcs11PrivateKey extends SecPkcs11Key implements
            PrivateKey {

        /**
         * Constructor for the class SecPkcs11Key.SecPkcs11PrivateKey
         */
        SecPkcs11PrivateKey(SecPkcs11Session session, long keyHandle,
                String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
            super(KEY_TYPE_PRIVATE, session, keyHandle, algorithm, keyLength,
                    attributes);
        }
    }

    /**
     * RSA private key with CRT components; nothing is read from the token until the first getter
     * call.
     */
    static private class SecPkcs11RSAPrivateKey extends SecPkcs11Key implements
            RSAPrivateCrtKey {

        private BigInteger modulus;
        private BigInteger prvExp;
        private BigInteger pubExp;
        private BigInteger prmP;
        private BigInteger prmQ;
        private BigInteger prmExpP;
        private BigInteger prmExpQ;
        private BigInteger crtCoEff;
        private boolean attributesQueried = false;

        SecPkcs11RSAPrivateKey(SecPkcs11Session session, long keyHandle,
                String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
            super(KEY_TYPE_PRIVATE, session, keyHandle, algorithm, keyLength,
                    attributes);
        }

        /**
         * Each getter calls queryKeyComponents first: the first call reads all eight values from
         * the token, and later calls return the cached fields.
         */
        public BigInteger getModulus() {
            queryKeyComponents();
            return modulus;
        }

        public BigInteger getCrtCoefficient() {
            queryKeyComponents();
            return crtCoEff;
        }

        public BigInteger getPrimeExponentP() {
            queryKeyComponents();
            return prmExpP;
        }

        public BigInteger getPrimeExponentQ() {
            queryKeyComponents();
            return prmExpQ;
        }

        public BigInteger getPrimeP() {
            queryKeyComponents();
            return prmP;
        }

        public BigInteger getPrimeQ() {
            queryKeyComponents();
            return prmQ;
        }

        public BigInteger getPublicExponent() {
            queryKeyComponents();
            return pubExp;
        }

        public BigInteger getPrivateExponent() {
            queryKeyComponents();
            return prvExp;
        }

        /**
         * Synchronized so that concurrent first calls query the token only once; ensureValid still
         * runs on every call, cached or not.
         */
        private synchronized void queryKeyComponents(){
            pkcs11Token.ensureValid();
            if (attributesQueried) {
                return;
            }
            // The order of this array fixes the index mapping below; for example, attrs[2] holds
            // the first exponent and becomes prmExpP.
            CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(288L), // CKA_MODULUS
                    new CK_ATTRIBUTE(296L), // CKA_COEFFICIENT
                    new CK_ATTRIBUTE(294L), // CKA_EXPONENT_1
                    new CK_ATTRIBUTE(295L), // CKA_EXPONENT_2
                    new CK_ATTRIBUTE(292L), // CKA_PRIME_1
                    new CK_ATTRIBUTE(293L), // CKA_PRIME_2
                    new CK_ATTRIBUTE(290L), // CKA_PUBLIC_EXPONENT
                    new CK_ATTRIBUTE(291L), // CKA_PRIVATE_EXPONENT
                    };
            // If the query throws, attributesQueried stays false, so the next getter tries again.
            queryAttributes(attrs);
            this.modulus = attrs[0].getBigInteger();
            this.crtCoEff = attrs[1].getBigInteger();
            this.prmExpP = attrs[2].getBigInteger();
            this.prmExpQ = attrs[3].getBigInteger();
            this.prmP = attrs[4].getBigInteger();
            this.prmQ = attrs[5].getBigInteger();
            this.pubExp = attrs[6].getBigInteger();
            this.prvExp = attrs[7].getBigInteger();
            attributesQueried = true;
        }

        @Override
        public String toString() {
            // Returns null, so printing this key shows no component values.
            return null;
        }
    }

    /**
     * RSA private key without CRT data; only the modulus and private exponent are read, in the
     * same lazy, cached way.
     */
    static private class SecPkcs11RSAPrivateNonCRTKey extends SecPkcs11Key
            implements RSAPrivateKey {
        private BigInteger modulus;
        private BigInteger prvExp;
        private boolean attributesQueried = false;

        SecPkcs11RSAPrivateNonCRTKey(SecPkcs11Session session, long keyHandle,
                String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
            super(KEY_TYPE_PRIVATE, session, keyHandle, algorithm, keyLength,
                    attributes);
        }

        public BigInteger getModulus() {
            queryKeyComponents();
            return modulus;
        }

        public BigInteger getPrivateExponent() {
            queryKeyComponents();
            return prvExp;
        }

        private synchronized void queryKeyComponents(){
            pkcs11Token.ensureValid();
            if (attributesQueried) {
                return;
            }
            CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(288L), // CKA_MODULUS
                    new CK_ATTRIBUTE(291L), // CKA_PRIVATE_EXPONENT
                    };
            queryAttributes(attrs);
            this.modulus = attrs[0].getBigInteger();
            this.prvExp = attrs[1].getBigInteger();
            attributesQueried = true;
        }

        @Override
        public String toString() {
            return null;
        }

    }

    /**
     * RSA public key whose modulus and public exponent are read from the token on first use and
     * then cached.
     */
    static private class SecPkcs11RSAPublicKey extends SecPkcs11Key implements
            RSAPublicKey {

        private BigInteger modulus;
        private BigInteger pubExp;
        private boolean attributesQueried = false;

        SecPkcs11RSAPublicKey(SecPkcs11Session session, long keyHandle,
                String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
            super(KEY_TYPE_PUBLIC, session, keyHandle, algorithm, keyLength,
                    attributes);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.security.interfaces.RSAPublicKey#getModulus()
         */
        public BigInteger getModulus() {
            queryKeyComponents();
            return modulus;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.security.interfaces.RSAPublicKey#getPublicExponent()
         */
        public BigInteger getPublicExponent() {
            queryKeyComponents();
            return pubExp;
        }

        private synchronized void queryKeyComponents(){
            pkcs11Token.ensureValid();
            if (attributesQueried) {
                return;
            }
            CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(288L), // CKA_MODULUS
                    new CK_ATTRIBUTE(290L), // CKA_PUBLIC_EXPONENT
            };
            queryAttributes(attrs);
            this.modulus = attrs[0].getBigInteger();
            this.pubExp = attrs[1].getBigInteger();
            attributesQueried = true;
        }

        @Override
        public String toString() {
            return null;
        }

    }

    /**
     * Creates an RSA private key object; a key exposing a public exponent
     * is treated as a CRT key.
     */
    static PrivateKey privateKey(SecPkcs11Session session, long keyHandle,
            String algorithm, int keyLength, CK_ATTRIBUTE[] attributes) {
        // Only the exact, case-sensitive name "RSA" is accepted; any other algorithm throws.
        if (algorithm.equals("RSA")) {
            CK_ATTRIBUTE[] attr = { new CK_ATTRIBUTE(
                    290L) }; // CKA_PUBLIC_EXPONENT
            try {
                // The probe runs on the caller's session, and this method does not release that
                // session.
                session.token.pkcs11.C_GetAttributeValue(session.id(),
                        keyHandle, attr);
            } catch (PKCS11Exception e) {
                throw new ProviderException(e.getMessage());
            }
            // A byte array in pValue means the token returned a public exponent; for example, a
            // key with one gets SecPkcs11RSAPrivateKey, and one without gets
            // SecPkcs11RSAPrivateNonCRTKey.
            boolean isCrtKey = (attr[0].pValue instanceof byte[]);
            if (isCrtKey)
                return new SecPkcs11RSAPrivateKey(session, keyHandle,
                        algorithm, keyLength, attributes);
            else
                return new SecPkcs11RSAPrivateNonCRTKey(session, keyHandle,
                        algorithm, keyLength, attributes);
        } else
            throw new ProviderException("Unsupported private key algorithm"
                    + algorithm);
    }

}
