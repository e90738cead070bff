/*
 * Signs data with an RSA private key held on a PKCS11 token, and verifies signatures with a
 * software Signature from the configured default provider. The constructor fixes the mechanism and
 * decides whether input is hashed here with a MessageDigest or buffered raw, up to 128 bytes.
 * engineInitSign or engineInitVerify then sets operationMode, and each engineUpdate overload uses
 * that mode to send bytes to the verifier, the digest or the buffer. engineSign either prepends
 * the DigestInfo prefix to the digest or copies the buffer. It then borrows a token session, logs
 * in with the provider's PIN, runs C_SignInit and C_Sign, and releases the session in a finally
 * block.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import javax.security.auth.login.LoginException;

/**
 * @hide This class implements the SignatureSPI interface for PKCS11 keys: signing is
 *       done on the token with the PKCS11 mechanism, verification is delegated to the
 *       default provider, and the token sessions are released after signing.
 * @sec_internal
 */
final class SecPkcs11Signature extends SignatureSpi {

    private static final String TAG = "SecPkcs11Signature";
    private final String algorithm;
    /**
     * Only CKM_RSA_PKCS is accepted; the constructor throws ProviderException for any other value.
     */
    private final long pkcs11Mechanism;
    /**
     * The one accepted mechanism sets this to KEY_ALGORITHM_RSA, and engineSign refuses any other
     * value.
     */
    private final int keyAlgorithm;
    private final SecPkcs11Token pkcs11Token;
    /**
     * Set only by engineInitSign; its keyHandle is what C_SignInit uses on the token.
     */
    private SecPkcs11Key privateKey;
    private PublicKey publicKey;
    /**
     * Null when the algorithm name is plain "RSA", and also null for a name that getDigestInstance
     * does not map.
     */
    private MessageDigest md;
    /**
     * A fresh instance is built by every initVerify; all verify-mode updates and engineVerify go
     * to it.
     */
    private Signature externalVerify;
    /**
     * calcDigest chooses between hashing and raw buffering in sign mode; initComplete is set by
     * either init path and read by checkInitialized.
     */
    private boolean calcDigest, initComplete;
    /**
     * Only PKCS11_SIGNATURE_VERIFY sends updates to externalVerify; any other value, including the
     * initial 0, takes the signing path.
     */
    private int operationMode;
    /**
     * Allocated only in raw "RSA" mode. bytesStored counts the bytes held, and engineUpdate sets
     * it to length + 1 as an overflow marker that engineSign turns into a SignatureException.
     */
    private byte[] dataBuffer;
    private int bytesStored;
    private static final int PKCS11_SIGNATURE_SIGN = 0x01;
    private static final int PKCS11_SIGNATURE_VERIFY = 0x02;
    private static final int KEY_ALGORITHM_RSA = 1;
    private static final int RSA_PRIVATE_KEY_SIGN_DATA_LENGTH = 128;

    /**
     * A digest algorithm or default provider that can't be loaded is reported as
     * ProviderException, so construction either succeeds fully or throws.
     */
    SecPkcs11Signature(SecPkcs11Token token, String alg, long mech)
            throws ProviderException {

        pkcs11Token = token;
        algorithm = alg;
        pkcs11Mechanism = mech;
        initComplete = false;
        bytesStored = 0;
        switch ((int) pkcs11Mechanism) {
        case (int) PKCS11Constants.CKM_RSA_PKCS:
            keyAlgorithm = KEY_ALGORITHM_RSA;
            if (algorithm.equals("RSA")) {
                // Message already hashed. Just needs PKCS1Padding.
                calcDigest = false;
                // Raw mode signs caller-supplied bytes, for example a 51-byte SHA-256 DigestInfo,
                // which fits in the 128-byte buffer.
                dataBuffer = new byte[RSA_PRIVATE_KEY_SIGN_DATA_LENGTH];
            } else {
                try {
                    md = getDigestInstance(algorithm);
                } catch (NoSuchAlgorithmException ex) {
                    throw new ProviderException("Algorithm NOT supported - " + algorithm);
                } catch (NoSuchProviderException ex) {
                    throw new ProviderException("Default provider NOT found");
                }
                calcDigest = true;
            }
            Log.d(TAG, "SecPkcs11Signature - Algorithm: " + algorithm);
            Log.d(TAG, "SecPkcs11Signature - key Algorithm: " + keyAlgorithm);
            Log.d(TAG, "SecPkcs11Signature - Mechanism: " + pkcs11Mechanism);
            break;
        default:
            throw new ProviderException("Mechanism NOT supported - " + pkcs11Mechanism);
        }
    }

    /**
     * Matches exact names such as "SHA256withRSA" to a digest name and loads that digest from the
     * default provider; any other name returns null instead of throwing.
     */
    private MessageDigest getDigestInstance(String signature)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        String digest = null;
        if (signature.equals("SHA1withRSA")) {
            digest = "SHA-1";
        } else if (signature.equals("SHA224withRSA")) {
            digest = "SHA-224";
        } else if (signature.equals("SHA256withRSA")) {
            digest = "SHA-256";
        } else if (signature.equals("SHA384withRSA")) {
            digest = "SHA-384";
        } else if (signature.equals("SHA512withRSA")) {
            digest = "SHA-512";
        } else if (signature.equals("MD2withRSA")) {
            digest = "MD2";
        } else if (signature.equals("MD5withRSA")) {
            digest = "MD5";
        }
        Log.d(TAG, "getDigestInstance: digest algorithm:" + digest);
        MessageDigest result = null;
        if (digest != null) {
            result = MessageDigest.getInstance(digest, pkcs11Token.provider.config.defaultProvider);
        }
        return result;
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("No support for getParameter()");
    }

    /**
     * Resetting the digest and the raw count makes each engineInitSign start a new signature, even
     * after data was fed earlier.
     */
    private void initSign() {
        if (md != null) {
            md.reset();
        }
        bytesStored = 0;
        initComplete = true;
    }

    /**
     * Key and lookup failures surface as unchecked ProviderException, so engineInitVerify throws
     * InvalidKeyException only for a null key.
     */
    private void initVerify(PublicKey publicKey) {
        try {
            externalVerify = Signature.getInstance(algorithm,
                    pkcs11Token.provider.config.defaultProvider);
            externalVerify.initVerify(publicKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new ProviderException("No such algorithm" + ex);
        } catch (NoSuchProviderException ex) {
            throw new ProviderException("No such provider" + ex);
        } catch (InvalidKeyException ex) {
            throw new ProviderException("Invalid key exception" + ex);
        }
        // Reached only when the verifier was created and initialised without an exception.
        initComplete = true;
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        Log.d(TAG,"engineInitSign");
        if (key == null) {
            throw new InvalidKeyException("Private Key is NULL");
        }
        // Any other key class fails with InvalidKeyException, while a SecPkcs11Key whose algorithm
        // is not RSA fails with ProviderException.
        if (key instanceof SecPkcs11Key) {
            if (false == key.getAlgorithm().equals("RSA")) {
                throw new ProviderException("Unsupported Key algorithm" + key.getAlgorithm());
            }
            privateKey = (SecPkcs11Key)key;
            operationMode = PKCS11_SIGNATURE_SIGN;
            initSign();
        } else {
            throw new InvalidKeyException("Unsupported Key type");
        }
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        Log.d(TAG,"engineInitVerify");
        if (key == null) {
            throw new InvalidKeyException("Public Key is NULL");
        }
        // The key's type is not checked here; whether it is accepted is decided by the default
        // provider's Signature.
        publicKey = key;
        operationMode = PKCS11_SIGNATURE_VERIFY;
        initVerify(publicKey);
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("No support for setParameter()");
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        Log.d(TAG,"engineSign");
        checkInitialized();
        byte[] dataToSign = null;

        // md.digest() finishes and resets the hash. The DigestInfo prefix makes the CKM_RSA_PKCS
        // mechanism, which only pads, produce a standard PKCS#1 v1.5 signature.
        if (calcDigest) {
            try {
                dataToSign = addDigestInfoToDigest(md.digest());
            } catch (NoSuchAlgorithmException ex) {
                throw new SignatureException("Error adding digest info to digest");
            }
        } else {
            // A count above the capacity is the overflow marker left by engineUpdate; zero means
            // nothing was fed since initSign or the last signature.
            if (bytesStored > dataBuffer.length) {
                throw new SignatureException("Data length provided exceeded max size");
            } else if (bytesStored == 0) {
                throw new SignatureException("NO data provided for signing");
            }
            // Only the stored bytes are signed: a 51-byte input yields a 51-byte array, not the
            // whole 128-byte buffer.
            dataToSign = new byte[bytesStored];
            System.arraycopy(dataBuffer, 0, dataToSign, 0, bytesStored);
            Log.d(TAG, "engineSign - dataToSign length: " + dataBuffer.length);
        }
        if (keyAlgorithm != KEY_ALGORITHM_RSA) {
            throw new SignatureException("Unsupported algorithm");
        }
        SecPkcs11Session session = null;
        byte[] signature;
        try {
            // The PIN is read first, and login runs on the borrowed session before each signature.
            char[] pin = pkcs11Token.provider.getPin();
            session = pkcs11Token.getOpSession();
            pkcs11Token.ensureLoggedIn(session, pin);

            CK_MECHANISM mechanism = new CK_MECHANISM(pkcs11Mechanism);
            // Single-part signing: C_SignInit binds the mechanism and key to the session, then
            // C_Sign signs dataToSign in one call.
            pkcs11Token.pkcs11.C_SignInit(session.id(), mechanism, privateKey.keyHandle);
            signature = pkcs11Token.pkcs11.C_Sign(session.id(), dataToSign);
        } catch (PKCS11Exception ex) {
            throw new SignatureException(ex.getMessage());
        } catch (LoginException ex) {
            throw new ProviderException("PKCS11 login exception");
        } finally {
            // Runs on both success and failure, so a failed sign still returns the session to the
            // session manager.
            if (session != null) {
                session = pkcs11Token.releaseSession(session);
            }
        }
        // Clears the raw count so another signature after the same init starts empty; in digest
        // mode md.digest() has already reset the hash.
        bytesStored = 0;
        return signature;
    }

    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        Log.d(TAG, "engineUpdate: byte value:" + input);
        // Verify mode feeds the software verifier; otherwise the byte goes to the digest or the
        // raw buffer, depending on calcDigest.
        if (operationMode == PKCS11_SIGNATURE_VERIFY) {
            externalVerify.update(input);
        } else {
            if (calcDigest) {
                md.update(input);
            } else {
                // Too much data: mark the overflow, engineSign reports it
                if (bytesStored >= dataBuffer.length) {
                    // Setting length + 1 instead of stopping at length stops engineSign from
                    // signing cut-off data, and every later byte also ends up here.
                    bytesStored = dataBuffer.length + 1;
                    return;
                }
                dataBuffer[bytesStored++] = input;
            }
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
        Log.d(TAG, "engineUpdate: data off: " + offset + ", len: " + length);
        if (operationMode == PKCS11_SIGNATURE_VERIFY) {
            externalVerify.update(input, offset, length);
        } else {
            if (calcDigest) {
                md.update(input, offset, length);
            } else {
                // A chunk that doesn't fit is rejected whole: with 100 bytes stored, adding 40
                // gives 140, which is over 128, so bytesStored becomes 129.
                if (bytesStored + length > dataBuffer.length) {
                    bytesStored = dataBuffer.length + 1;
                    return;
                }
                System.arraycopy(input, offset, dataBuffer, bytesStored, length);
                bytesStored += length;
            }
        }
    }

    @Override
    protected void engineUpdate(ByteBuffer input) {
        Log.d(TAG,  "engineUpdate: byte buffer len: " + input.remaining());
        if (operationMode == PKCS11_SIGNATURE_VERIFY) {
            // This overload can't throw SignatureException, so a verifier failure is wrapped as
            // ProviderException.
            try {
                externalVerify.update(input);
            } catch (SignatureException ex) {
                throw new ProviderException("Verify update failed" + ex);
            }
        } else {
            if (calcDigest) {
                md.update(input);
            } else {
                int remBytes = input.remaining();
                // When a chunk is rejected, get is never called, so the ByteBuffer's position
                // stays where it was.
                if (bytesStored + remBytes > dataBuffer.length) {
                    bytesStored = dataBuffer.length + 1;
                    return;
                }
                // Copies all remaining bytes and moves the buffer's position to its limit.
                input.get(dataBuffer, bytesStored, remBytes);
                bytesStored += remBytes;
            }
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        Log.d(TAG,"engineVerify");
        checkInitialized();
        // The result comes from the default-provider Signature that initVerify created.
        return externalVerify.verify(signature);
    }

    private void checkInitialized() {
        // The slot is queried on every sign and verify, so a removed token fails with
        // ProviderException before initComplete is checked.
        if (!(pkcs11Token.isPresent())) {
            throw new ProviderException("PKCS11 token not present");
        }
        if (initComplete == false) {
            throw new ProviderException("Signature/Verify operation not initialized");
        }
    }

    // Prepends the DER encoded DigestInfo prefix of the hash algorithm
    private byte[] addDigestInfoToDigest(byte[] digest) throws NoSuchAlgorithmException {
        Log.d(TAG,"addDigestInfoToDigest: Algorithm - " + algorithm);
        byte[] digestInfo = null;

        // Tests use contains in this order: "SHA256withRSA" fails the SHA1 and SHA224 tests and
        // takes the SHA256 prefix, while an unmatched name throws NoSuchAlgorithmException, which
        // engineSign turns into SignatureException.
        if (algorithm.contains("SHA1")) {
            digestInfo = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
        } else if (algorithm.contains("SHA224")) {
            digestInfo = new byte[]{48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
        } else if (algorithm.contains("SHA256")) {
            digestInfo = new byte[]{48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
        } else if (algorithm.contains("SHA384")) {
            digestInfo = new byte[]{48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
        } else if (algorithm.contains("SHA512")) {
            digestInfo = new byte[]{48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
        } else if (algorithm.contains("MD2")) {
            digestInfo = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
        } else if (algorithm.contains("MD5")) {
            digestInfo = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
        } else {
            throw new NoSuchAlgorithmException("Algorithm not supported");
        }
        // The output is the prefix followed by the digest: a 19-byte SHA-256 prefix plus a 32-byte
        // digest gives 51 bytes.
        byte[] digestInfoAndDigest = new byte[digestInfo.length + digest.length];
        System.arraycopy(digestInfo, 0, digestInfoAndDigest, 0, digestInfo.length);
        System.arraycopy(digest, 0, digestInfoAndDigest, digestInfo.length, digest.length);
        Log.d(TAG, "addDigestInfoToDigest: output length:" + digestInfoAndDigest.length);
        Log.d(TAG, "addDigestInfoToDigest: output data:" + Arrays.toString(digestInfoAndDigest));
        return digestInfoAndDigest;
    }

    // Need to add public interface in Pkcs11 to check mechanism
    private boolean isMechanismSupported(CK_MECHANISM mechanism) {
        return false;
    }
}
