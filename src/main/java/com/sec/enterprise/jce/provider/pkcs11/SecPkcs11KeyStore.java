/*
 * Exposes the private keys on a PKCS#11 token as a read-only Java KeyStore, where each alias is
 * the label of a certificate whose CKA_ID matches a private key on the token. engineLoad logs in
 * with the provider's PIN and builds the alias table once per token: readAllPrivateKeys collects
 * key IDs, readAllCertificates parses certificates grouped by label, and
 * mapPrivateKeysWithCertificate pairs them and publishes the result. The alias table and a
 * per-token private key cache live in static maps keyed by token, so every keystore instance for
 * the same token shares them until deInitialize drops them. Lookups read only these maps; only
 * engineGetKey goes back to the token, on a cache miss, to build an RSA key handle.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Every method that would add, change or remove entries throws, and engineLoad accepts only a null
 * stream, since entries are read from the token and not from serialized data.
 */
final class SecPkcs11KeyStore extends KeyStoreSpi {

    private static final String TAG = "SecPkcs11KeyStore";
    private final SecPkcs11Token pkcs11Token;
    /**
     * Alias tables per token, keyed by certificate label; static, so the table built by one
     * instance serves every instance created for the same token. The constructor creates the map
     * lazily.
     */
    private static HashMap<SecPkcs11Token, HashMap<String, AliasDetails>> masterAliasMap = null;
    /**
     * Private keys already built by engineGetKey, per token and alias; replaced with an empty map
     * whenever the alias table is rebuilt, so cached keys do not outlive the aliases they belong
     * to.
     */
    private static HashMap<SecPkcs11Token, HashMap<String, Key>> masterKeyMap = null;
    private boolean supportTrustAttr = true;
    /**
     * Upper bound passed to C_FindObjects; findObjects makes a single fetch per search, so each
     * search sees at most this many matching handles.
     */
    private static final long   FINDOBJECTS_MAX_CNT = 4;
    /**
     * Counter for names given to certificates that have a CKA_ID but no label, yielding Cert_1,
     * Cert_2 and so on; static and never reset, so numbering continues across reloads and tokens.
     */
    private static Integer  certLabelIndex = 1;

    public SecPkcs11KeyStore(SecPkcs11Token token) {
        pkcs11Token = token;
        // Maps are created only while still null, so constructing another keystore keeps any
        // tables already built.
        if (masterAliasMap == null)
        {
            masterAliasMap = new HashMap<SecPkcs11Token, HashMap<String, AliasDetails>>();
        }
        if(masterKeyMap == null)
        {
            masterKeyMap = new HashMap<SecPkcs11Token, HashMap<String, Key>>();
        }
    }

    /**
     * Drops both cached tables for the token, so the next engineLoad on it rebuilds the alias
     * table from the token and engineGetKey starts with an empty cache.
     */
    static void deInitialize(SecPkcs11Token token) {
        Log.d(TAG, "deInitialize()");
        if (masterAliasMap != null)
        {
            masterAliasMap.remove(token);
        }
        if (masterKeyMap != null) {
            masterKeyMap.remove(token);
        }
    }

    @Override
    synchronized public Enumeration<String> engineAliases() {
        Log.d(TAG, "engineAliases");
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        // Null, not an empty enumeration, is returned before engineLoad has built the table for
        // this token.
        if (aliasDetailsMap == null) {
            return null;
        }
        // Copying the keys gives the caller a snapshot that later rebuilds or deInitialize do not
        // change.
        HashSet<String> aliasSet = new HashSet<String>(aliasDetailsMap.keySet());
        return Collections.<String>enumeration(aliasSet);
    }

    @Override
    synchronized public boolean engineContainsAlias(String alias) {
        Log.d(TAG, "engineContainsAlias - Alias: " + alias);
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap == null) {
            return false;
        }
        return aliasDetailsMap.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        Log.d(TAG, "engineDeleteEntry - Alias: " + alias);
        // Deletion is refused for every alias, present or not.
        throw new KeyStoreException("Delete entry not supported");
    }

    @Override
    synchronized public Certificate engineGetCertificate(String alias) {
        Log.d(TAG, "engineGetCertificate - Alias: " + alias);
        pkcs11Token.ensureValid();

        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap != null) {
            AliasDetails aliasDetails = aliasDetailsMap.get(alias);
            if (aliasDetails != null) {
                // Returns the certificate whose label became this alias; an unknown alias or an
                // unloaded token gives null.
                return aliasDetails.certificate;
            }
        }
        return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        Log.d(TAG, "engineGetCertificateAlias");
        // Always null: no reverse lookup from certificate to alias is done.
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Log.d(TAG, "engineGetCertificateChain - Alias: " + alias);
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap != null) {
            AliasDetails aliasDetails = aliasDetailsMap.get(alias);
            if (aliasDetails != null) {
                // The chain holds just the certificate paired with the key; no issuer certificates
                // are read from the token, so its length is always one.
                Certificate[] chain = new Certificate[1];
                chain[0] =  aliasDetails.certificate;
                return chain;
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Log.d(TAG, "engineGetCreationDate - Alias: " + alias);
        // Always null, as no creation date is read from the token.
        return null;
    }

    @Override
    synchronized public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Log.d(TAG, "engineGetKey - Alias: " + alias);
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap == null) {
            return null;
        }
        // Every AliasDetails is built with entryType 3, so any alias present in the table passes
        // this check.
        AliasDetails aliasDetails = aliasDetailsMap.get(alias);
        // 3 = CKO_PRIVATE_KEY
        if (aliasDetails != null && aliasDetails.entryType == 3L)
        {
            HashMap<String, Key> privateKeyCacheMap = masterKeyMap.get(pkcs11Token);
            if (privateKeyCacheMap == null)
            {
                return null;
            }
            // A cached key avoids a new session, login and search; the cache is per alias and
            // emptied on each rebuild.
            Key key = privateKeyCacheMap.get(alias);
            if (key != null ) {
                Log.d(TAG, "engineGetKey - Found key in cache !!" + key);
                return key;
            } else {
                Log.d(TAG, "engineGetKey - ****  Key NOT found in cache ****");
            }
            SecPkcs11Session session = null;
            try {
                // The password argument is not used; the login uses the PIN held by the provider,
                // and happens before the search so it runs in a logged-in session.
                char[] pin = pkcs11Token.provider.getPin();
                session = pkcs11Token.getOpSession();
                pkcs11Token.ensureLoggedIn(session, pin);

                // search template: CKA_CLASS = CKO_PRIVATE_KEY, CKA_ID = entry ID
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[2];
                attrs[0] = new CK_ATTRIBUTE(0L, 3L);
                attrs[1] = new CK_ATTRIBUTE(258L, aliasDetails.entryID);
                long[] objHandles = findObjects(session, attrs);
                // Exactly one key must carry the entry's CKA_ID: none means the key is not on the
                // token, more than one makes the pairing ambiguous. Because findObjects caps
                // results, any count above one is reported the same way.
                if (objHandles.length != 1) {
                    String id = new String(aliasDetails.entryID);
                    if (objHandles.length == 0) {
                        throw new UnrecoverableKeyException("Key (ID:" + id + "not found");
                    } else if (objHandles.length > 1) {
                        throw new ProviderException
                            ("CKA_ID:" + id + "shared by multiple private keys");
                    }
                }
                // Reached only with exactly one handle; the new key is cached under the alias so
                // later calls skip the token.
                key = createPrivateKey(session, objHandles[0]);
                if (key != null) {
                    privateKeyCacheMap.put(alias, key);
                }
                return key;
            } catch (PKCS11Exception e) {
                throw new ProviderException("Error retrieving the key" +
                                                    e.getErrorCodeString());
            } catch (KeyStoreException e) {
                throw new ProviderException("Error retrieving the key");
            } catch (LoginException e) {
                throw new ProviderException("Login exception");
            } finally {
                // The session is released on every path, including each exception thrown above.
                pkcs11Token.releaseSession(session);
            }
        }

        // Unknown aliases and entries that are not private keys both give null.
        return null;
    }

    @Override
    synchronized public boolean engineIsCertificateEntry(String alias) {
        Log.d(TAG, "engineIsCertificateEntry - Alias: " + alias);
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap == null) {
            return false;
        }
        // The table only holds entries built with entryType 3, so the certificate check below is
        // false for every alias.
        AliasDetails aliasDetails = aliasDetailsMap.get(alias);
        // 1 = CKO_CERTIFICATE
        if (aliasDetails != null && aliasDetails.entryType == 1L) {
            return true;
        }
        return false;
    }

    @Override
    synchronized public boolean engineIsKeyEntry(String alias) {
        Log.d(TAG, "engineIsKeyEntry - Alias: " + alias);
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap == null) {
            return false;
        }
        // True for every alias in the table, since each AliasDetails is created as a private key
        // entry.
        AliasDetails aliasDetails = aliasDetailsMap.get(alias);
        // 3 = CKO_PRIVATE_KEY
        if (aliasDetails != null && aliasDetails.entryType == 3L) {
            return true;
        }
        return false;
    }

    @Override
    synchronized public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

        Log.d(TAG, "engineLoad");
        Log.d(TAG, "InputStream: " + is);
        SecPkcs11Session session = null;

        // Entries come from the token, so any stream is rejected; callers load with a null stream.
        if (is != null) {
            throw new IOException("Input stream not expected");
        }
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        // An existing table for this token means an earlier load already ran; it is reused as is,
        // so objects added to the token afterwards appear only after deInitialize.
        if (aliasDetailsMap != null)
        {
            Log.d(TAG, "engineLoad - alias map EXISTS..Returning");
            return;
        }
        Log.d(TAG, "engineLoad - **** Map rebuild required. REBUILDING ****");
        try {
            char[] pin = pkcs11Token.provider.getPin();
            session = pkcs11Token.getOpSession();
            // Login must precede createAliasMap, which searches the token for private keys and
            // certificates.
            pkcs11Token.ensureLoggedIn(session, pin);
            createAliasMap(session);
        } catch (LoginException e) {
            throw new IOException("Login exception");
        } catch (PKCS11Exception e) {
            // PKCS#11 failures while getting the session or logging in are reported as
            // CertificateException; failures inside createAliasMap come out as ProviderException
            // instead.
            throw new CertificateException("Keystore pkcs11 exception");
        } finally {
            pkcs11Token.releaseSession(session);
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        Log.d(TAG, "engineSetCertificateEntry");
        // Every write entry point, both engineSetKeyEntry forms included, refuses with
        // KeyStoreException.
        throw new KeyStoreException("Set not supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException {
        Log.d(TAG, "engineSetKeyEntry");
        throw new KeyStoreException("Set not supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        Log.d(TAG, "engineSetKeyEntry");
        throw new KeyStoreException("Set not supported");
    }

    @Override
    public int engineSize() {
        Log.d(TAG, "engineSize");
        pkcs11Token.ensureValid();
        HashMap<String, AliasDetails> aliasDetailsMap = masterAliasMap.get(pkcs11Token);
        if (aliasDetailsMap != null) {
            // Counts only aliases that were paired with a private key, not all objects on the
            // token.
            return aliasDetailsMap.size();
        } else {
            return 0;
        }
    }


    @Override
    public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

        Log.d(TAG, "engineStore");
        // Nothing can be written back, as the token itself holds the entries.
        throw new IOException("engineStore not supported on token");
    }

    /**
     * Reads keys first, then certificates, then pairs them; the pairing step is what installs the
     * new tables in the static maps, so a failure before it leaves the token without an alias
     * table and a later engineLoad tries again.
     */
    private void createAliasMap( SecPkcs11Session session) {
        Log.d(TAG, "createAliasMap");
        try {
            ArrayList<byte[]> privKeyIDs = readAllPrivateKeys(session);

            HashMap<String, HashSet<AliasDetails>> certificateMap =
                    readAllCertificates( session);

            mapPrivateKeysWithCertificate(privKeyIDs, certificateMap);
        } catch (PKCS11Exception e) {
            // Checked token and parsing errors become unchecked ProviderException here, so
            // engineLoad's own catch blocks do not see them.
            throw new ProviderException();
        } catch (CertificateException e) {
            throw new ProviderException("Certificate Exception");
        }
    }

    /**
     * Collects the CKA_ID of each private key found; these IDs are the only link later used to
     * pair keys with certificates.
     */
    private ArrayList<byte[]> readAllPrivateKeys(SecPkcs11Session session) throws PKCS11Exception {
        Log.d(TAG, "readAllPrivateKeys");
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[1];
        // CKA_CLASS = CKO_PRIVATE_KEY
        attrs[0] = new CK_ATTRIBUTE(0L, 3L);
        ArrayList<byte[]> privKeyIDs = new ArrayList<byte[]>();
        long[] privKeyHandles = findObjects(session, attrs);

        // Keys without a CKA_ID value are skipped, so they never get an alias. The keys stay on
        // the token.
        for (long objHandle : privKeyHandles) {
            attrs = new CK_ATTRIBUTE[1];
            // CKA_ID
            attrs[0] = new CK_ATTRIBUTE(258L);
            session.token.pkcs11.C_GetAttributeValue(
                    session.id(), objHandle, attrs);
            if (attrs[0].pValue != null) {
                privKeyIDs.add(attrs[0].getByteArray());
            }
        }
        return privKeyIDs;
    }

    /**
     * Builds a map from certificate label to every certificate carrying that label, parsing each
     * CKA_VALUE as X.509. Several certificates can share one label, which is why each value is a
     * set.
     */
    private HashMap<String, HashSet<AliasDetails>> readAllCertificates(SecPkcs11Session session)
            throws PKCS11Exception, CertificateException {
        Log.d(TAG, "readAllCertificates");
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[1];
        // CKA_CLASS = CKO_CERTIFICATE
        attrs[0] = new CK_ATTRIBUTE(0L, 1L);
        long[] certHandles = findObjects(session, attrs);
        HashMap<String, HashSet<AliasDetails>> certificateMap =
                new HashMap<String, HashSet<AliasDetails>>();
        for (long objHandle : certHandles) {
            String certLabel = null;
            byte[] ckaID = null;
            attrs = new CK_ATTRIBUTE[1];
            // CKA_LABEL
            attrs[0] = new CK_ATTRIBUTE(3L);
            try {
                session.token.pkcs11.C_GetAttributeValue(
                        session.id(), objHandle, attrs);
                if (attrs[0].pValue != null) {
                    certLabel = new String(attrs[0].getCharArray());
                }
            } catch (PKCS11Exception e) {
                // 18 = CKR_ATTRIBUTE_TYPE_INVALID
                if (e.getErrorCode() == 18L) {
                    // Allow - for token certificates label is  optional
                } else {
                    throw e;
                }
            }
            attrs = new CK_ATTRIBUTE[1];
            // CKA_ID
            attrs[0] = new CK_ATTRIBUTE(258L);
            try {
                session.token.pkcs11.C_GetAttributeValue(session.id(), objHandle, attrs);
                // Outcomes for label and ID: both present, kept as is; ID without label, named
                // Cert_N; label without ID, kept with a null ckaID so it cannot pair with a key by
                // ID; neither, skipped.
                if (attrs[0].pValue == null) {
                    if (certLabel == null) {
                        // no label or id, continue
                        continue;
                    }
                } else {
                    if ( certLabel == null) {
                        // For example, the first unlabeled certificate read since the class loaded
                        // becomes Cert_1 and the counter moves to 2.
                        certLabel = "Cert_" + certLabelIndex.toString();
                        certLabelIndex ++;
                    }
                    ckaID = attrs[0].getByteArray();
                }

            } catch (PKCS11Exception e) {
                // 18 = CKR_ATTRIBUTE_TYPE_INVALID
                if (e.getErrorCode() == 18L) {
                    // Allow - for token certificates ID is  optional
                } else {
                    throw e;
                }
            }

            // Never set to true here, so every entry is recorded as untrusted.
            boolean trustedCert = false;
            attrs = new CK_ATTRIBUTE[1];
            // CKA_VALUE
            attrs[0] = new CK_ATTRIBUTE(17L);
            session.token.pkcs11.C_GetAttributeValue(session.id(), objHandle, attrs);

            byte[] certData = attrs[0].getByteArray();
            // Unlike label and ID, the encoded certificate is required; a missing value aborts the
            // whole scan.
            if (certData == null) {
                throw new CertificateException("Certificate data fetch returned null bytes");
            }
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bIs = new ByteArrayInputStream(certData);
            // A value that is not valid X.509 makes generateCertificate throw
            // CertificateException, which also ends the scan.
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(bIs);
            // add the certificate to map
            HashSet<AliasDetails> certInfo = certificateMap.get(certLabel);
            if (certInfo == null) {

                // AliasDetails does not override equals, so the set keeps each certificate as a
                // distinct element and its size counts the certificates sharing the label.
                certInfo = new HashSet<AliasDetails>(2);
                certificateMap.put(certLabel, certInfo);
            }
            certInfo.add(new AliasDetails(certLabel,
                    ckaID, trustedCert, x509Cert));
        }
        return certificateMap;
    }

    /**
     * Pairs each key ID with the first certificate whose CKA_ID equals it, then replaces this
     * token's alias table and key cache. A pairing becomes an alias only when that certificate's
     * label is unique: with key ID 01 and certificates A(01) and B(02), alias A is created; if two
     * certificates were labeled A, the match is marked but no alias is made.
     */
    private ArrayList<AliasDetails> mapPrivateKeysWithCertificate(
            ArrayList<byte[]> privateKeyIDs,
            HashMap<String, HashSet<AliasDetails>> certificateMap) {
        Log.d(TAG, "mapPrivateKeysWithCertificate");
        HashMap<String, AliasDetails> aliasDetailsMap = new HashMap<String, AliasDetails>();
        ArrayList<AliasDetails> matchedCertificates = new ArrayList<AliasDetails>();

        for (byte[] privKey : privateKeyIDs) {
            boolean privKeyMatched = false;
            Set<String> certMapKeys = certificateMap.keySet();
            for (String certMapKey : certMapKeys) {
                HashSet<AliasDetails> certInfoSet = certificateMap.get(certMapKey);
                for (AliasDetails aliasDetails : certInfoSet) {

                    // Arrays.equals compares byte contents, not array identity.
                    if (Arrays.equals(privKey, aliasDetails.entryID)) {
                        // add only if only one cert entry for this label,
                        // otherwise ignore
                        if (certInfoSet.size() == 1) {
                            aliasDetails.idMatch = true;
                            aliasDetailsMap.put(certMapKey, aliasDetails);
                        } else {
                            aliasDetails.idMatch = true;
                        }
                        // Both outcomes count as a match for the key and end the search for it,
                        // even when no alias was created.
                        matchedCertificates.add(aliasDetails);
                        privKeyMatched = true;
                        break;
                    }
                }   // certInfo iteration
                // Leaving both loops pairs each key with at most one certificate; HashMap
                // iteration order decides which one when several labels carry the same ID.
                if (privKeyMatched) {
                    break;
                }
            }       // cert result set iteration
        }

        // A fresh, empty cache is installed with the new table, discarding keys built against the
        // previous one.
        HashMap<String, Key> privateKeyCacheMap = new HashMap<String, Key>();
        masterAliasMap.put(pkcs11Token, aliasDetailsMap);
        masterKeyMap.put(pkcs11Token, privateKeyCacheMap);
        return matchedCertificates;
    }

    /**
     * Runs one complete PKCS#11 search on the session: init with the template, one fetch of up to
     * FINDOBJECTS_MAX_CNT handles, then final, which PKCS#11 requires before the session can start
     * another search.
     */
    private long[] findObjects(SecPkcs11Session session, CK_ATTRIBUTE[] attrs) throws PKCS11Exception {

        Log.d(TAG, "findObjects");
        SecPkcs11Token token = session.token;
        token.pkcs11.C_FindObjectsInit(session.id(), attrs);
        long[] objHandles = token.pkcs11.C_FindObjects(session.id(), FINDOBJECTS_MAX_CNT);
        token.pkcs11.C_FindObjectsFinal(session.id());
        return objHandles;
    }

    /**
     * Builds a token-backed key object for an RSA private key; other key types are rejected with
     * KeyStoreException, which engineGetKey turns into ProviderException.
     */
    private PrivateKey createPrivateKey(SecPkcs11Session session,
                                        long keyHandle) throws KeyStoreException {
        Log.d(TAG, "createPrivateKey - KeyHandle: " + keyHandle);
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[1];
        // CKA_KEY_TYPE
        attrs[0] = new CK_ATTRIBUTE(256L);
        try {
            session.token.pkcs11.C_GetAttributeValue(session.id(), keyHandle, attrs);
            long keyType = attrs[0].getLong();
            // 0 = CKK_RSA
            if (0L != keyType) {
                throw new KeyStoreException("Unsupported key type:" + keyType);
            }

            attrs = new CK_ATTRIBUTE[2];
            // CKA_MODULUS
            attrs[0] = new CK_ATTRIBUTE(288L);
            // CKA_TOKEN, handed to the key so that it knows it is stored on the token
            attrs[1] = new CK_ATTRIBUTE(1L);
            session.token.pkcs11.C_GetAttributeValue(session.id(), keyHandle, attrs);
            BigInteger rsaModulus = attrs[0].getBigInteger();

            // Key size is the modulus bit length; a 2048-bit modulus gives 2048.
            int rsaKeyLen = rsaModulus.bitLength();
            // The key refers to the token object by handle; no private key material is read here.
            return SecPkcs11Key.privateKey(session, keyHandle, "RSA", rsaKeyLen, attrs);

        } catch (PKCS11Exception e) {
            // Token errors are wrapped so the caller sees only KeyStoreException.
            throw new KeyStoreException(e);
        }
    }

    /**
     * One alias entry: a certificate read from the token together with its label and CKA_ID, the
     * ID being what links it to a private key.
     */
    private static class AliasDetails {
        private byte[] entryID = null;
        private String entryLabel = null;
        /**
         * Fixed to 3, the private key class, by the constructor for every entry; engineIsKeyEntry,
         * engineIsCertificateEntry and engineGetKey test it.
         */
        private long entryType;
        private boolean isTrustedCert = false;
        private X509Certificate certificate = null;
        private X509Certificate[] certChain = null;
        /**
         * Set once the certificate's ID matched a private key, even when a shared label kept it
         * out of the alias table.
         */
        private boolean idMatch = false; // used internally

        public AliasDetails(String label, byte[] identifier, boolean isTrustedCert,
                            X509Certificate cert) {
            entryLabel = label;
            entryID = identifier;
            this.isTrustedCert = isTrustedCert;
            certificate = cert;
            // CKO_PRIVATE_KEY
            entryType = 3L;

            Log.d(TAG, "AliasDetails - Label: " + label);
            Log.d(TAG, "AliasDetails - entryID: " + identifier);
            Log.d(TAG, "AliasDetails - isTrustedCert: " + isTrustedCert);

            Log.d(TAG, "AliasDetails - entryType: " + entryType);
        }
    }
}
