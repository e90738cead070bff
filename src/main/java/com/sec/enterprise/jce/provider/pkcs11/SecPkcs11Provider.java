/*
 * Exposes a PKCS#11 token as a Java security provider that also handles login and logout. The
 * constructor initializes the Cryptoki library and requires version 2.0 or later. It then picks a
 * slot and, when that slot holds a token, creates the token object and registers digest, cipher,
 * signature, random, key store, key pair generator, cert store and certificate factory services
 * for it. Each service builds its engine class when requested, bound to that token. Login and
 * logout borrow an operation session from the token unless the caller passes one, and release it
 * afterwards. Login takes the PIN from a callback handler or from the caller.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;
import com.sec.generic.util.log.Log;

import java.security.AuthProvider;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertStoreParameters;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

/**
 * Authentication provider backed by a PKCS#11 token.
 * @hide
 */
public final class SecPkcs11Provider extends AuthProvider implements PKCS11Constants {

    private static final long serialVersionUID = -2303007301719185668L;
    private static final String TAG = "SecPkcs11Provider";

    private static final double VERSION = 1.0;

    protected static final String DESCRIPTION = "SEC PKCS11 Crypto Provider";

    public static final String PROVIDER_NAME = "SECPkcs11";

    /**
     * Library wrapper used by the constructor and by login and logout.
     */
    final Pkcs11 pkcs11;

    final SecPkcs11Configuration config;

    private static final String MESSAGEDIGEST = "MessageDigest";

    private static final String SIGNATURE = "Signature";

    private static final String KEYPAIRGENERATOR = "KeyPairGenerator";

    private static final String CIPHER = "Cipher";

    private static final String KEYSTORE = "KeyStore";

    private static final String SECURERANDOM = "SecureRandom";

    private static final String CERTSTORE = "CertStore";

    private static final String CERTIFICATEFACTORY = "CertificateFactory";

    /**
     * Source of the PIN for login(SecPkcs11Session) and getPin; login(Subject, CallbackHandler)
     * swaps it for a single call.
     */
    private CallbackHandler pHandler;

    /**
     * Stays null when the chosen slot had no token at construction or when the library queries
     * failed; login then throws and logout returns quietly.
     */
    private SecPkcs11Token token;

    /**
     * Slot chosen at construction; the session manager reads it through token.provider to open
     * every session.
     */
    long slotID;

    /**
     * @param pkcs11 the PKCS#11 library wrapper
     * @param cfg the provider configuration, or null for the default one
     */
    public SecPkcs11Provider(Pkcs11 pkcs11, SecPkcs11Configuration cfg) {
        super(PROVIDER_NAME, VERSION, DESCRIPTION);
        this.pkcs11 = pkcs11;

        if (cfg == null) {
            this.config = new SecPkcs11Configuration();
        } else {
            this.config = cfg;
        }

        if (this.config.debug) {
            SecPkcs11DefaultLogger defaultLogger = new SecPkcs11DefaultLogger("Default");
            Log.addLogger(defaultLogger);
        }

        // Initialization is tried first, before any other call into the library.
        try {
            pkcs11.C_Initialize();
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            // An already initialized library, for example one set up by another provider instance,
            // is accepted; any other error stops construction.
            if (e.getErrorCode() != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                throw new ProviderException("Cryptoki initialization failed");
            }
        }

        // Negative sentinel meaning no configured slot has matched yet.
        long localSlotId = -1;
        try {
            CK_INFO p11Info = pkcs11.C_GetInfo();
            if (p11Info.cryptokiVersion.major < 2) {
                throw new ProviderException("Only PKCS#11 v2.0 and later supported, library version is v"
                        + p11Info.cryptokiVersion);
            }

            /* Below we are trying to match this.config.slotId in all the available slots.
             * If present, then assign the found slot Id to local slot Id
             * else throw an exception
             * If this.config.slotId is less than zero, then open the default slot.
             */
            long[] slots = pkcs11.C_GetSlotList(false);
            if (slots.length == 0) {
                throw new ProviderException("No Slots available");
            }
            // Example: slots {3, 7}; slotId -1 picks 3, slotId 7 picks 7, slotId 5 throws. The
            // ProviderException is not caught below and leaves the constructor.
            if (this.config.slotId < 0) {
                localSlotId = slots[0];
            } else {
                for (long slot : slots) {
                    if (slot == this.config.slotId) {
                        localSlotId = this.config.slotId;
                    }
                }
                if (localSlotId < 0) {
                    throw new ProviderException("Slot Id not available" + this.config.slotId);
                }
            }

            CK_SLOT_INFO slotInfo = pkcs11.C_GetSlotInfo(localSlotId);
            // Set before initToken, because the token created there opens sessions on
            // provider.slotID.
            slotID = localSlotId;
            initToken(slotInfo);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            // library queries failed: fall back to slot 0 without a token
            slotID = 0;
        }
    }

    @Override
    public void login(Subject sbj, CallbackHandler handler) throws LoginException {
        // The subject is not used. A given handler asks for the PIN of this login only; without
        // one, the PIN comes from the handler set through setCallbackHandler.
        CallbackHandler setHandler = pHandler;
        if (handler != null) {
            pHandler = handler;
        }
        try {
            login(null);
        } finally {
            // Restored in finally, so a handler given for one login never outlives that call, even
            // when login throws.
            pHandler = setHandler;
        }
    }

    /**
     * login with password supplied from callback handler
     *
     * @param existingSession given session for login.
     */
    protected void login(SecPkcs11Session existingSession) throws LoginException {
        // Precondition: the token must be present. The caller gets a LoginException instead of a
        // PKCS#11 error, also when the slot had no token at construction.
        if (token == null || !token.isPresent()) {
            throw new LoginException("No token present");
        }
        char[] pin = null;
        // the pin is requested from the user on every login instead of
        // using a cached one, since the token could have been removed and
        // re-inserted in the meantime.
        CallbackHandler myHandler = getCallbackHandler();
        if (myHandler == null) {
            throw new LoginException(
                    "no password provided, and no callback handler available for retrieving password");
        }

        // The false argument turns echo off for the PIN prompt.
        PasswordCallback pcall = new PasswordCallback("Enter CAC Pin", false);
        Callback[] callbacks = {pcall
        };
        try {
            myHandler.handle(callbacks);
        } catch (Exception e) {
            LoginException le = new LoginException("Unable to perform password callback");
            le.initCause(e);
            throw le;
        }

        // ok... get the password!
        pin = pcall.getPassword();
        // getPassword returns a copy, so clearing the callback's own array leaves pin intact for
        // C_Login.
        pcall.clearPassword();
        if (pin == null) {
            throw new LoginException("pin is null.");
        }
        SecPkcs11Session session = null;
        try {
            // A session passed in is used as is and left open; otherwise one is borrowed from the
            // token and released in finally.
            if (existingSession != null) {
                session = existingSession;
            } else {
                session = this.token.getOpSession();
            }
            // with the token, password is
            // smartcard pin.
            this.pkcs11.C_Login(session.id(), PKCS11Constants.CKU_USER, pin);

        } catch (PKCS11Exception pe) {
            // Being logged in already counts as success; the return still runs the finally block,
            // which releases the session and wipes the PIN.
            if (pe.getErrorCode() == CKR_USER_ALREADY_LOGGED_IN) {
                return;
            } else if (pe.getErrorCode() == CKR_PIN_INCORRECT) {
                LoginException le = new LoginException();
                le.initCause(pe);
                throw le;
            } else {
                LoginException le = new LoginException();
                le.initCause(pe);
                throw le;
            }
        } finally {
            if (existingSession == null) {
                this.token.releaseSession(session);
            }
            if (pin != null) {
                // The PIN is overwritten with spaces once the call is done, whatever the outcome.
                Arrays.fill(pin, ' ');
            }

        }

    }

    /**
     * login with given pin
     *
     * @param existingSession given session for login.
     * @param pin the pin to log in with.
     */
    protected void login(SecPkcs11Session existingSession, char[] pin) throws LoginException {

        if (token == null || !token.isPresent()) {
            throw new LoginException("No token present");
        }

        if (pin == null) {
            throw new LoginException("pin is null.");
        }
        SecPkcs11Session session = null;
        try {
            if (existingSession != null) {
                session = existingSession;
            } else {
                session = this.token.getOpSession();
            }
            // with the token, password is
            // smartcard pin.
            this.pkcs11.C_Login(session.id(), PKCS11Constants.CKU_USER, pin);

        } catch (PKCS11Exception pe) {
            if (pe.getErrorCode() == CKR_USER_ALREADY_LOGGED_IN) {
                return;
            } else if (pe.getErrorCode() == CKR_PIN_INCORRECT) {
                LoginException le = new LoginException();
                le.initCause(pe);
                throw le;
            } else {
                LoginException le = new LoginException();
                le.initCause(pe);
                throw le;
            }
        } finally {
            if (existingSession == null) {
                this.token.releaseSession(session);
            }
            if (pin != null) {
                Arrays.fill(pin, ' ');
            }

        }

    }

    /**
     * get pin
     *
     */
    protected char[] getPin() throws LoginException {

        // Prompts for the PIN without logging in; the returned array belongs to the caller, who
        // must wipe it.
        char[] pin = null;
        CallbackHandler myHandler = getCallbackHandler();
        if (myHandler == null) {
            throw new LoginException(
                    "no password provided, and no callback handler available for retrieving password");
        }

        PasswordCallback pcall = new PasswordCallback("Enter CAC Pin", false);
        Callback[] callbacks = {pcall
        };
        try {
            myHandler.handle(callbacks);
        } catch (Exception e) {
            LoginException le = new LoginException("Unable to perform password callback");
            le.initCause(e);
            throw le;
        }
        // ok... get the password!
        pin = pcall.getPassword();
        pcall.clearPassword();
        if (pin == null) {
            throw new LoginException("pin is null.");
        }
        return pin;
    }

    @Override
    public void logout() throws LoginException {
        // Logs out on a session borrowed from the token.
        logout(null);
    }

    /**
     * logout from token
     *
     * @param currentSession given session for logout.
     */
    protected void logout(SecPkcs11Session currentSession) throws LoginException {
        // Without a token, logout does nothing, unlike login, which throws.
        if (token == null || !token.isPresent()) {
            return;
        }

        SecPkcs11Session session = null;
        try {
            if (currentSession == null) {
                session = this.token.getOpSession();
            } else {
                session = currentSession;
            }
            this.pkcs11.C_Logout(session.id());
        } catch (PKCS11Exception pe) {
            // Not being logged in counts as a successful logout; finally still releases a borrowed
            // session.
            if (pe.getErrorCode() == CKR_USER_NOT_LOGGED_IN) {
                return;
            }
            LoginException le = new LoginException();
            le.initCause(pe);
            throw le;
        } finally {
            // Only a session borrowed above is released; one passed in stays with the caller.
            if (currentSession == null) {
                this.token.releaseSession(session);
            }
        }

    }

    @Override
    public void setCallbackHandler(CallbackHandler handler) {
        // Kept for every later login that is not given its own handler.
        this.pHandler = handler;
    }


    /**
     * Registers one service per algorithm, each bound to the token and its mechanism id; 0L marks
     * services that do not pick a mechanism here.
     */
    private void registerEngines(SecPkcs11Token token) {
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "MD2", SecPkcs11Digest.class.getName(), null, CKM_MD2));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "MD5", SecPkcs11Digest.class.getName(), null, CKM_MD5));
        // Aliases let getInstance("SHA-1") or "SHA" resolve to the same service.
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA1", SecPkcs11Digest.class.getName(), new String[] {
                "SHA", "SHA-1"
        }, CKM_SHA_1));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA256", SecPkcs11Digest.class.getName(), new String[] {
                "SHA-256"
        }, CKM_SHA256));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA384", SecPkcs11Digest.class.getName(), new String[] {
                "SHA-384"
        }, CKM_SHA384));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA512", SecPkcs11Digest.class.getName(), new String[] {
                "SHA-512"
        }, CKM_SHA512));

        // without mechanism id
        putService(new Pkcs11Service(token, SECURERANDOM, "PKCS11", SecPkcs11SecureRandom.class.getName(), null,
                0L));

        // Both transformation names map to CKM_RSA_PKCS, so either string selects the same engine.
        putService(new Pkcs11Service(token, CIPHER, "RSA/None/PKCS1Padding",
                SecPkcs11Cipher.class.getName(), null, CKM_RSA_PKCS));

        putService(new Pkcs11Service(token, CIPHER, "RSA/ECB/PKCS1Padding",
                SecPkcs11Cipher.class.getName(), null, CKM_RSA_PKCS));

        // All RSA signature names share CKM_RSA_PKCS; newInstance also hands the engine the
        // algorithm name, which is all that differs between them.
        putService(new Pkcs11Service(token, SIGNATURE, "RSA", SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA1withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA224withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA256withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA384withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA512withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "MD5withRSA", SecPkcs11Signature.class.getName(), null,
                CKM_RSA_PKCS));

        // without mechanism id
        putService(new Pkcs11Service(token, KEYSTORE, "PKCS11", SecPkcs11KeyStore.class.getName(), null,
                0L));
        // newInstance builds this engine from the algorithm name only; the token and mechanism are
        // not passed to it.
        putService(new Pkcs11Service(token, KEYPAIRGENERATOR, "RSA", SecPkcs11KeyPairGenerator.class.getName(), null,
                0L));

        // without mechanism id
        putService(new Pkcs11Service(token, CERTSTORE, "Collection", SecPkcs11CertStore.class.getName(), null,
                0L));

        // without mechanism id
        putService(new Pkcs11Service(token, CERTIFICATEFACTORY, "X.509",
                SecPkcs11CertificateFactory.class.getName(), null, 0L));
    }

    private CallbackHandler getCallbackHandler() {
        return pHandler;
    }

    /* protected access for other classes of this package.
     */
    protected SecPkcs11Token getToken() {
        return this.token;
    }

    protected SecPkcs11Configuration getConfig() {
        return this.config;
    }

    /**
     * Creates the token and registers services only when the slot reports a token; otherwise the
     * provider ends up with no services and token stays null.
     */
    private void initToken(CK_SLOT_INFO slotInfo) throws PKCS11Exception {
        Log.d(TAG, "initToken");

        // A null slotInfo is queried again on slotID, so slotID must be set before this call.
        if (slotInfo == null) {
            slotInfo = pkcs11.C_GetSlotInfo(slotID);
        }
        if ((slotInfo.flags & CKF_TOKEN_PRESENT) == 0) {
            return;
        }
        // The token must exist before registerEngines, since each service takes its owning
        // provider from token.provider.
        this.token = new SecPkcs11Token(this);
        registerEngines(this.token);
    }


    /**
     * Nested class that implements PKCS#11 services.
     *
     */
    private static final class Pkcs11Service extends Provider.Service {

        /**
         * Token that every engine built by this service works on.
         */
        private final SecPkcs11Token token;

        /**
         * Mechanism id handed to the digest, cipher and signature engines; 0L for the other types.
         */
        private final long mechanism;

        Pkcs11Service(SecPkcs11Token token, String type, String algorithm, String className, String[] aliases,
                long mechanism) {
            // Null aliases become a null list; no extra attributes are set.
            super(token.provider, type, algorithm, className, toList(aliases), null);
            this.token = token;
            this.mechanism = mechanism;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            // Checked on each instantiation, so getInstance fails with NoSuchAlgorithmException
            // once the token is removed, even though the service stays registered.
            if (!this.token.isPresent()) {
                throw new NoSuchAlgorithmException("Token has been removed");
            }
            String algorithm = getAlgorithm();
            String type = getType();
            // The engine is chosen by type string here, and the registered class name is not used
            // to build it.
            if (type.equals(MESSAGEDIGEST)) {
                return new SecPkcs11Digest(token, algorithm, mechanism);
            } else if (type.equals(CIPHER)) {
                return new SecPkcs11Cipher(token, algorithm, mechanism);
            } else if (type.equals(SIGNATURE)) {
                return new SecPkcs11Signature(token, algorithm, mechanism);
            } else if (type.equals(KEYPAIRGENERATOR)) {
                return new SecPkcs11KeyPairGenerator(algorithm);
            } else if (type.equals(SECURERANDOM)) {
                return new SecPkcs11SecureRandom(token);
            } else if (type.equals(KEYSTORE)) {
                return new SecPkcs11KeyStore(token);
            } else if (type.equals(CERTSTORE)) {
                try {
                    // The parameter must be CertStoreParameters; an
                    // InvalidAlgorithmParameterException is rethrown as a ProviderException
                    // carrying only its message.
                    return new SecPkcs11CertStore((CertStoreParameters) param, token);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new ProviderException(e.getMessage());
                }
            } else if (type.equals(CERTIFICATEFACTORY)) {
                return new SecPkcs11CertificateFactory(token);
            } else {
                // Every type registered in registerEngines has a branch above, so only a type
                // added without one reaches here.
                throw new NoSuchAlgorithmException("Unknown type: " + type);
            }
        }

        private static List<String> toList(String[] aliases) {
            return (aliases == null) ? null : Arrays.asList(aliases);
        }
    }

}
