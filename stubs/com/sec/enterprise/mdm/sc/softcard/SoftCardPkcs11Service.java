/*
 * Stand-in for the smart-card provider app's PKCS#11 service (BIND_PKCS11): the card and its
 * middleware, as a software token doing the real work with the JDK's own crypto. The card's
 * contents (an RSA key with its public key and certificate, and the user PIN) come from
 * card.properties beside this file. Errors go back as a RemoteException whose message is the CKR
 * value as "0x" and eight hex digits, the form PKCS11Exception reads.
 */
package com.sec.enterprise.mdm.sc.softcard;

import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SESSION_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_VERSION;
import com.sec.enterprise.knox.smartcard.pkcs11.IPkcs11;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * One token in one slot is held in memory: its objects, the handles to them, the sessions, and a
 * single login state shared by every session. Every call is guarded by this object's lock. Return
 * codes follow PKCS#11, but several token details the standard asks for are left at their defaults
 * or go unchecked.
 */
public class SoftCardPkcs11Service extends IPkcs11.Stub implements PKCS11Constants {

    public static final long SLOT = 1;
    private static final int MAX_SESSIONS = 4;
    private static final int LOGIN_ATTEMPTS = 3;

    private static final long CKA_CLASS = 0x0, CKA_TOKEN = 0x1, CKA_PRIVATE = 0x2, CKA_LABEL = 0x3, CKA_VALUE = 0x11,
            CKA_CERTIFICATE_TYPE = 0x80, CKA_KEY_TYPE = 0x100, CKA_ID = 0x102, CKA_SENSITIVE = 0x103,
            CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122, CKA_PRIVATE_EXPONENT = 0x123,
            CKA_COEFFICIENT = 0x128, CKA_VALUE_LEN = 0x161, CKA_EXTRACTABLE = 0x162;
    private static final long CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
    private static final long CKK_RSA = 0, CKK_AES = 0x1F, CKC_X_509 = 0;
    private static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x0, CKM_SHA256_KEY_DERIVATION = 0x393,
            CKM_AES_KEY_GEN = 0x1080, CKM_AES_ECB = 0x1081;
    private static final long CKF_RW_SESSION = 0x2, CKF_ENCRYPT = 0x100, CKF_DECRYPT = 0x200, CKF_DIGEST = 0x400,
            CKF_SIGN = 0x800, CKF_SIGN_RECOVER = 0x1000, CKF_VERIFY = 0x2000, CKF_VERIFY_RECOVER = 0x4000,
            CKF_GENERATE = 0x8000, CKF_GENERATE_KEY_PAIR = 0x10000, CKF_WRAP = 0x20000, CKF_UNWRAP = 0x40000,
            CKF_DERIVE = 0x80000;
    private static final long CKR_SLOT_ID_INVALID = 0x3, CKR_ATTRIBUTE_SENSITIVE = 0x11,
            CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_DATA_LEN_RANGE = 0x21, CKR_ENCRYPTED_DATA_INVALID = 0x40,
            CKR_FUNCTION_NOT_PARALLEL = 0x51, CKR_KEY_HANDLE_INVALID = 0x60, CKR_KEY_TYPE_INCONSISTENT = 0x63,
            CKR_KEY_INDIGESTIBLE = 0x67, CKR_KEY_NOT_WRAPPABLE = 0x69, CKR_MECHANISM_INVALID = 0x70,
            CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_OPERATION_ACTIVE = 0x90, CKR_OPERATION_NOT_INITIALIZED = 0x91,
            CKR_PIN_LOCKED = 0xA4, CKR_SESSION_COUNT = 0xB1, CKR_SESSION_HANDLE_INVALID = 0xB3,
            CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0xB4, CKR_SESSION_EXISTS = 0xB6, CKR_SIGNATURE_INVALID = 0xC0,
            CKR_TEMPLATE_INCOMPLETE = 0xD0, CKR_USER_TYPE_INVALID = 0x103, CKR_WRAPPED_KEY_INVALID = 0x110,
            CKR_SAVED_STATE_INVALID = 0x160, CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;

    /** The mechanisms: type, smallest and largest key, flags. */
    private static final long[][] MECHANISMS = {
            {CKM_RSA_PKCS_KEY_PAIR_GEN, 512, 4096, CKF_GENERATE_KEY_PAIR},
            {CKM_RSA_PKCS, 512, 4096, CKF_ENCRYPT | CKF_DECRYPT | CKF_SIGN | CKF_SIGN_RECOVER | CKF_VERIFY
                    | CKF_VERIFY_RECOVER | CKF_WRAP | CKF_UNWRAP},
            {CKM_MD2, 0, 0, CKF_DIGEST}, {CKM_MD5, 0, 0, CKF_DIGEST}, {CKM_SHA_1, 0, 0, CKF_DIGEST},
            {CKM_SHA256, 0, 0, CKF_DIGEST}, {CKM_SHA384, 0, 0, CKF_DIGEST}, {CKM_SHA512, 0, 0, CKF_DIGEST},
            {CKM_SHA256_KEY_DERIVATION, 0, 0, CKF_DERIVE},
            {CKM_AES_KEY_GEN, 16, 32, CKF_GENERATE}, {CKM_AES_ECB, 16, 32, CKF_ENCRYPT | CKF_DECRYPT}};

    /** The operations a session can have active, one of each at a time. */
    private static final int ENCRYPT = 0, DECRYPT = 1, DIGEST = 2, SIGN = 3, VERIFY = 4, SIGN_RECOVER = 5,
            VERIFY_RECOVER = 6;

    /** An object on the card or made in a session; a private key keeps its secret parts in privateKey. */
    private static final class Obj {
        final Map<Long, Object> attributes = new LinkedHashMap<Long, Object>();
        Key privateKey;
    }

    private static final class Session {
        final long flags;
        List<Obj> found;
        final Map<Integer, Op> ops = new HashMap<Integer, Op>();

        Session(long flags) {
            this.flags = flags;
        }
    }

    /** An active operation: a cipher, or a digest mechanism; data is what a digest or verify has had. */
    private static final class Op {
        Cipher cipher;
        long mechanism;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final List<Obj> objects = new ArrayList<Obj>();
    /** A handle is a reference to an object; the same object may have several. */
    private final Map<Long, Obj> handles = new HashMap<Long, Obj>();
    private final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private final SecureRandom random = new SecureRandom();
    private long lastHandle;
    private boolean initialized;
    private boolean loggedIn;
    private int attemptsLeft = LOGIN_ATTEMPTS;
    private char[] pin;
    private char[] label;

    public SoftCardPkcs11Service(Context context) {
    }

    private static RemoteException error(long code) {
        return new RemoteException(String.format("0x%08X", code));
    }

    /** Reads the card's contents. */
    @Override
    public synchronized void Load() throws RemoteException {
        try (InputStream in = SoftCardPkcs11Service.class.getResourceAsStream("card.properties")) {
            Properties card = new Properties();
            card.load(in);
            Base64.Decoder base64 = Base64.getDecoder();
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(base64.decode(card.getProperty("certificate"))));
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            byte[] id = card.getProperty("id").getBytes(StandardCharsets.US_ASCII);
            pin = card.getProperty("pin").toCharArray();
            objects.clear();
            handles.clear();

            Obj privateKey = cardObject(CKO_PRIVATE_KEY, id);
            rsa(privateKey, publicKey);
            privateKey.attributes.put(CKA_SENSITIVE, true);
            privateKey.attributes.put(CKA_EXTRACTABLE, false);
            privateKey.privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(base64.decode(card.getProperty("key"))));
            rsa(cardObject(CKO_PUBLIC_KEY, id), publicKey);
            Obj cert = cardObject(CKO_CERTIFICATE, id);
            cert.attributes.put(CKA_CERTIFICATE_TYPE, CKC_X_509);
            cert.attributes.put(CKA_LABEL, card.getProperty("label").toCharArray());
            cert.attributes.put(CKA_VALUE, certificate.getEncoded());
        } catch (IOException | GeneralSecurityException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    private Obj cardObject(long objectClass, byte[] id) {
        Obj o = new Obj();
        o.attributes.put(CKA_CLASS, objectClass);
        o.attributes.put(CKA_TOKEN, true);
        o.attributes.put(CKA_PRIVATE, objectClass == CKO_PRIVATE_KEY);
        o.attributes.put(CKA_ID, id);
        objects.add(o);
        return o;
    }

    private static void rsa(Obj o, RSAPublicKey key) {
        o.attributes.put(CKA_KEY_TYPE, CKK_RSA);
        // the library's own conversion to PKCS#11's unsigned big-endian form
        o.attributes.put(CKA_MODULUS, new CK_ATTRIBUTE(CKA_MODULUS, key.getModulus()).pValue);
        o.attributes.put(CKA_PUBLIC_EXPONENT, new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, key.getPublicExponent()).pValue);
    }

    @Override
    public synchronized void C_Initialize() throws RemoteException {
        if (initialized) {
            throw error(CKR_CRYPTOKI_ALREADY_INITIALIZED);
        }
        initialized = true;
    }

    @Override
    public synchronized void C_Finalize() throws RemoteException {
        initialized();
        sessions.clear();
        loggedIn = false;
        initialized = false;
    }

    private void initialized() throws RemoteException {
        if (!initialized) {
            throw error(CKR_CRYPTOKI_NOT_INITIALIZED);
        }
    }

    private void slot(long slotID) throws RemoteException {
        initialized();
        if (slotID != SLOT) {
            throw error(CKR_SLOT_ID_INVALID);
        }
    }

    private Session session(long hSession) throws RemoteException {
        initialized();
        Session session = sessions.get(hSession);
        if (session == null) {
            throw error(CKR_SESSION_HANDLE_INVALID);
        }
        return session;
    }

    @Override
    public synchronized CK_INFO C_GetInfo() throws RemoteException {
        initialized();
        Parcel parcel = Parcel.obtain();
        parcel.writeByte((byte) 2);
        parcel.writeByte((byte) 20);
        parcel.setDataPosition(0);
        // Only cryptokiVersion is filled, from two bytes written to a parcel. The manufacturer,
        // flags, library description and library version keep the defaults of a new CK_INFO, where
        // a real library reports its own.
        CK_INFO info = new CK_INFO();
        info.cryptokiVersion = CK_VERSION.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    @Override
    public synchronized long[] C_GetSlotList(boolean tokenPresent) throws RemoteException {
        initialized();
        return new long[] {SLOT};
    }

    @Override
    public synchronized CK_SLOT_INFO C_GetSlotInfo(long slotID) throws RemoteException {
        slot(slotID);
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        // Only the token-present flag is set; the slot's description, manufacturer and versions
        // keep their defaults.
        info.flags = CKF_TOKEN_PRESENT;
        return info;
    }

    @Override
    public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws RemoteException {
        slot(slotID);
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        // Only ulMaxSessionCount is filled. The token flags a real token reports, such as
        // CKF_LOGIN_REQUIRED or CKF_USER_PIN_INITIALIZED, are never set, and neither is the label
        // C_InitToken stores.
        info.ulMaxSessionCount = MAX_SESSIONS;
        return info;
    }

    @Override
    public synchronized long[] C_GetMechanismList(long slotID) throws RemoteException {
        slot(slotID);
        long[] list = new long[MECHANISMS.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = MECHANISMS[i][0];
        }
        return list;
    }

    @Override
    public synchronized CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws RemoteException {
        slot(slotID);
        for (long[] mechanism : MECHANISMS) {
            if (mechanism[0] == type) {
                CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
                info.ulMinKeySize = mechanism[1];
                info.ulMaxKeySize = mechanism[2];
                info.flags = mechanism[3];
                return info;
            }
        }
        throw error(CKR_MECHANISM_INVALID);
    }

    /** Empties the token under a new label; the PIN given must be the token's. */
    @Override
    public synchronized void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws RemoteException {
        slot(slotID);
        if (!sessions.isEmpty()) {
            throw error(CKR_SESSION_EXISTS);
        }
        // PKCS#11's C_InitToken takes the security officer's PIN and leaves the user PIN
        // uninitialized. Here the user PIN is compared and then kept, and login attempts are not
        // reset.
        if (!Arrays.equals(pPin, pin)) {
            throw error(CKR_PIN_INCORRECT);
        }
        objects.clear();
        handles.clear();
        label = pLabel.clone();
    }

    @Override
    public synchronized void C_InitPIN(long hSession, char[] pPin) throws RemoteException {
        session(hSession);
        // PKCS#11 lets only a logged-in security officer set the user PIN. Here the user's own
        // login is what is required, since C_Login takes only CKU_USER.
        if (!loggedIn) {
            throw error(CKR_USER_NOT_LOGGED_IN);
        }
        pin = pPin.clone();
        attemptsLeft = LOGIN_ATTEMPTS;
    }

    @Override
    public synchronized void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws RemoteException {
        session(hSession);
        // The session's read-write flag is not checked, though PKCS#11 fails C_SetPIN in a
        // read-only session with CKR_SESSION_READ_ONLY.
        if (!Arrays.equals(pOldPin, pin)) {
            throw error(CKR_PIN_INCORRECT);
        }
        pin = pNewPin.clone();
    }

    @Override
    public synchronized long C_OpenSession(long slotID, long flags) throws RemoteException {
        slot(slotID);
        if ((flags & CKF_SERIAL_SESSION) == 0) {
            throw error(CKR_SESSION_PARALLEL_NOT_SUPPORTED);
        }
        if (sessions.size() >= MAX_SESSIONS) {
            throw error(CKR_SESSION_COUNT);
        }
        sessions.put(++lastHandle, new Session(flags));
        return lastHandle;
    }

    @Override
    public synchronized void C_CloseSession(long hSession) throws RemoteException {
        session(hSession);
        // Objects made through any session stay in objects and keep their handles after it closes,
        // and also after C_Finalize. PKCS#11 destroys a session's session objects when that
        // session closes.
        sessions.remove(hSession);
        // closing the last session logs the user out
        loggedIn &= !sessions.isEmpty();
    }

    @Override
    public synchronized void C_CloseAllSessions(long slotID) throws RemoteException {
        slot(slotID);
        sessions.clear();
        loggedIn = false;
    }

    @Override
    public synchronized CK_SESSION_INFO C_GetSessionInfo(long hSession) throws RemoteException {
        Session session = session(hSession);
        CK_SESSION_INFO info = new CK_SESSION_INFO();
        info.slotID = SLOT;
        info.flags = session.flags;
        // CKS_RO_PUBLIC_SESSION 0, CKS_RO_USER_FUNCTIONS 1, CKS_RW_PUBLIC_SESSION 2, CKS_RW_USER_FUNCTIONS 3
        info.state = ((session.flags & CKF_RW_SESSION) != 0 ? 2 : 0) + (loggedIn ? 1 : 0);
        return info;
    }

    @Override
    public synchronized void C_Login(long hSession, long userType, char[] pPin) throws RemoteException {
        session(hSession);
        if (userType != CKU_USER) {
            throw error(CKR_USER_TYPE_INVALID);
        }
        if (loggedIn) {
            throw error(CKR_USER_ALREADY_LOGGED_IN);
        }
        if (attemptsLeft == 0) {
            throw error(CKR_PIN_LOCKED);
        }
        if (!Arrays.equals(pPin, pin)) {
            attemptsLeft--;
            throw error(CKR_PIN_INCORRECT);
        }
        attemptsLeft = LOGIN_ATTEMPTS;
        loggedIn = true;
    }

    @Override
    public synchronized long GetRemainingTokenLoginAttempt(long slot) throws RemoteException {
        slot(slot);
        return attemptsLeft;
    }

    @Override
    public synchronized void C_Logout(long hSession) throws RemoteException {
        session(hSession);
        if (!loggedIn) {
            throw error(CKR_USER_NOT_LOGGED_IN);
        }
        loggedIn = false;
    }

    private long handle(Obj o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    private Obj object(long hSession, long hObject) throws RemoteException {
        session(hSession);
        Obj o = handles.get(hObject);
        if (o == null) {
            throw error(CKR_OBJECT_HANDLE_INVALID);
        }
        return o;
    }

    /** A session object from a template, with the class and key type given. */
    private Obj create(CK_ATTRIBUTE[] template, long objectClass, Long keyType) {
        // Neither the session's read-write flag nor the login state is checked. PKCS#11 refuses a
        // token object in a read-only session with CKR_SESSION_READ_ONLY, and a private object
        // without login with CKR_USER_NOT_LOGGED_IN.
        Obj o = new Obj();
        set(o, template);
        o.attributes.put(CKA_CLASS, objectClass);
        if (keyType != null) {
            o.attributes.put(CKA_KEY_TYPE, keyType);
        }
        objects.add(o);
        return o;
    }

    private static void set(Obj o, CK_ATTRIBUTE[] template) {
        for (CK_ATTRIBUTE a : template) {
            o.attributes.put(a.type, copy(a.pValue));
        }
    }

    private static Object copy(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value instanceof char[] ? ((char[]) value).clone() : value;
    }

    private static boolean is(Obj o, long objectClass) {
        return Long.valueOf(objectClass).equals(o.attributes.get(CKA_CLASS));
    }

    @Override
    public synchronized long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        session(hSession);
        Object objectClass = find(pTemplate, CKA_CLASS);
        if (!(objectClass instanceof Long)) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        return handle(create(pTemplate, (Long) objectClass, null));
    }

    @Override
    public synchronized long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        Obj source = object(hSession, hObject);
        Obj o = new Obj();
        o.attributes.putAll(source.attributes);
        o.privateKey = source.privateKey;
        set(o, pTemplate);
        objects.add(o);
        return handle(o);
    }

    /** Destroys the object, on the card or made in a session, with every handle to it. */
    @Override
    public synchronized void C_DestroyObject(long hSession, long hObject) throws RemoteException {
        Obj o = object(hSession, hObject);
        objects.remove(o);
        handles.values().removeAll(Collections.singleton(o));
    }

    @Override
    public synchronized long C_GetObjectSize(long hSession, long hObject) throws RemoteException {
        long size = 0;
        for (Object value : object(hSession, hObject).attributes.values()) {
            size += 8 + (value instanceof byte[] ? ((byte[]) value).length
                    : value instanceof char[] ? 2 * ((char[]) value).length : 8);
        }
        return size;
    }

    /** Fills each pValue; a private key's secret parts, and a sensitive secret key's value, are not given. */
    @Override
    public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        Obj o = object(hSession, hObject);
        long result = 0;
        for (CK_ATTRIBUTE a : pTemplate) {
            a.pValue = null;
            if (is(o, CKO_PRIVATE_KEY) && a.type >= CKA_PRIVATE_EXPONENT && a.type <= CKA_COEFFICIENT
                    || is(o, CKO_SECRET_KEY) && a.type == CKA_VALUE && Boolean.TRUE.equals(o.attributes.get(CKA_SENSITIVE))) {
                result = CKR_ATTRIBUTE_SENSITIVE;
            } else if (!o.attributes.containsKey(a.type)) {
                result = CKR_ATTRIBUTE_TYPE_INVALID;
            } else {
                a.pValue = copy(o.attributes.get(a.type));
            }
        }
        if (result != 0) {
            throw error(result);
        }
    }

    @Override
    public synchronized void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        set(object(hSession, hObject), pTemplate);
    }

    /** Every attribute of the template must match by value; private objects only while logged in. */
    @Override
    public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        Session session = session(hSession);
        if (session.found != null) {
            throw error(CKR_OPERATION_ACTIVE);
        }
        session.found = new ArrayList<Obj>();
        for (Obj o : objects) {
            boolean matches = loggedIn || !Boolean.TRUE.equals(o.attributes.get(CKA_PRIVATE));
            for (CK_ATTRIBUTE a : pTemplate) {
                matches &= Objects.deepEquals(o.attributes.get(a.type), a.pValue);
            }
            if (matches) {
                session.found.add(o);
            }
        }
    }

    @Override
    public synchronized long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws RemoteException {
        Session session = session(hSession);
        if (session.found == null) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        long[] found = new long[(int) Math.min(ulMaxObjectCount, session.found.size())];
        for (int i = 0; i < found.length; i++) {
            found[i] = handle(session.found.remove(0));
        }
        return found;
    }

    @Override
    public synchronized void C_FindObjectsFinal(long hSession) throws RemoteException {
        Session session = session(hSession);
        if (session.found == null) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        session.found = null;
    }

    /** The JCA key of a key object; a private one only while logged in. */
    private Key key(long hSession, long hKey) throws RemoteException {
        session(hSession);
        Obj o = handles.get(hKey);
        if (o == null) {
            throw error(CKR_KEY_HANDLE_INVALID);
        }
        if (Boolean.TRUE.equals(o.attributes.get(CKA_PRIVATE)) && !loggedIn) {
            throw error(CKR_USER_NOT_LOGGED_IN);
        }
        try {
            if (o.privateKey != null) {
                return o.privateKey;
            } else if (is(o, CKO_PUBLIC_KEY)) {
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, (byte[]) o.attributes.get(CKA_MODULUS)),
                        new BigInteger(1, (byte[]) o.attributes.get(CKA_PUBLIC_EXPONENT))));
            } else if (is(o, CKO_SECRET_KEY)) {
                return new SecretKeySpec((byte[]) o.attributes.get(CKA_VALUE), "AES");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            // falls through: not a usable key
        }
        throw error(CKR_KEY_TYPE_INCONSISTENT);
    }

    private static void rsaOnly(CK_MECHANISM mechanism) throws RemoteException {
        if (mechanism.mechanism != CKM_RSA_PKCS) {
            throw error(CKR_MECHANISM_INVALID);
        }
    }

    /** RSA with PKCS#1 v1.5 padding (block type 1 with a private key), or AES in ECB mode. */
    private Op cipher(CK_MECHANISM mechanism, int mode, long hSession, long hKey) throws RemoteException {
        String transformation = mechanism.mechanism == CKM_RSA_PKCS ? "RSA/ECB/PKCS1Padding"
                : mechanism.mechanism == CKM_AES_ECB ? "AES/ECB/NoPadding" : null;
        if (transformation == null) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Key key = key(hSession, hKey);
        try {
            Op op = new Op();
            op.cipher = Cipher.getInstance(transformation);
            op.cipher.init(mode, key);
            return op;
        } catch (InvalidKeyException e) {
            throw error(CKR_KEY_TYPE_INCONSISTENT);
        } catch (GeneralSecurityException e) {
            throw error(CKR_GENERAL_ERROR);
        }
    }

    private static byte[] crypt(Op op, byte[] data, boolean last, long invalid) throws RemoteException {
        try {
            byte[] out = last ? op.cipher.doFinal(data == null ? new byte[0] : data) : op.cipher.update(data);
            return out == null ? new byte[0] : out;
        } catch (IllegalBlockSizeException e) {
            throw error(CKR_DATA_LEN_RANGE);
        } catch (GeneralSecurityException e) {
            throw error(invalid);
        }
    }

    private void start(long hSession, int kind, Op op) throws RemoteException {
        Session session = session(hSession);
        if (session.ops.containsKey(kind)) {
            throw error(CKR_OPERATION_ACTIVE);
        }
        session.ops.put(kind, op);
    }

    /** The active operation of that kind; ending it when the call is its last. */
    private Op op(long hSession, int kind, boolean end) throws RemoteException {
        Session session = session(hSession);
        Op op = end ? session.ops.remove(kind) : session.ops.get(kind);
        if (op == null) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        return op;
    }

    private static void add(Op op, byte[] data) {
        op.data.write(data, 0, data.length);
    }

    @Override
    public synchronized void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        start(hSession, ENCRYPT, cipher(pMechanism, Cipher.ENCRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized byte[] C_Encrypt(long hSession, byte[] pData) throws RemoteException {
        return crypt(op(hSession, ENCRYPT, true), pData, true, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws RemoteException {
        return crypt(op(hSession, ENCRYPT, false), pPart, false, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized byte[] C_EncryptFinal(long hSession) throws RemoteException {
        return crypt(op(hSession, ENCRYPT, true), null, true, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        start(hSession, DECRYPT, cipher(pMechanism, Cipher.DECRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws RemoteException {
        return crypt(op(hSession, DECRYPT, true), pEncryptedData, true, CKR_ENCRYPTED_DATA_INVALID);
    }

    @Override
    public synchronized byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws RemoteException {
        return crypt(op(hSession, DECRYPT, false), pEncryptedPart, false, CKR_ENCRYPTED_DATA_INVALID);
    }

    @Override
    public synchronized byte[] C_DecryptFinal(long hSession) throws RemoteException {
        return crypt(op(hSession, DECRYPT, true), null, true, CKR_ENCRYPTED_DATA_INVALID);
    }

    private static String digestName(long mechanism) {
        return mechanism == CKM_MD2 ? "MD2" : mechanism == CKM_MD5 ? "MD5" : mechanism == CKM_SHA_1 ? "SHA-1"
                : mechanism == CKM_SHA256 ? "SHA-256" : mechanism == CKM_SHA384 ? "SHA-384"
                : mechanism == CKM_SHA512 ? "SHA-512" : null;
    }

    private static byte[] digest(Op op) throws RemoteException {
        try {
            return MessageDigest.getInstance(digestName(op.mechanism)).digest(op.data.toByteArray());
        } catch (GeneralSecurityException e) {
            throw error(CKR_MECHANISM_INVALID);
        }
    }

    @Override
    public synchronized void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws RemoteException {
        if (digestName(pMechanism.mechanism) == null) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Op op = new Op();
        op.mechanism = pMechanism.mechanism;
        start(hSession, DIGEST, op);
    }

    @Override
    public synchronized byte[] C_Digest(long hSession, byte[] data) throws RemoteException {
        Op op = op(hSession, DIGEST, true);
        add(op, data);
        return digest(op);
    }

    @Override
    public synchronized void C_DigestUpdate(long hSession, byte[] pPart) throws RemoteException {
        add(op(hSession, DIGEST, false), pPart);
    }

    @Override
    public synchronized void C_DigestKey(long hSession, long hKey) throws RemoteException {
        Op op = op(hSession, DIGEST, false);
        Key key = key(hSession, hKey);
        if (!(key instanceof SecretKey)) {
            throw error(CKR_KEY_INDIGESTIBLE);
        }
        add(op, key.getEncoded());
    }

    @Override
    public synchronized byte[] C_DigestFinal(long hSession) throws RemoteException {
        return digest(op(hSession, DIGEST, true));
    }

    @Override
    public synchronized void C_SignInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        rsaOnly(pMechanism);
        start(hSession, SIGN, cipher(pMechanism, Cipher.ENCRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized byte[] C_Sign(long hSession, byte[] pData) throws RemoteException {
        return crypt(op(hSession, SIGN, true), pData, true, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized void C_SignUpdate(long hSession, byte[] pPart) throws RemoteException {
        // Multi-part signing is accepted, with the RSA cipher buffering each part until
        // C_SignFinal. PKCS#11 defines CKM_RSA_PKCS for single-part signing, verification,
        // encryption and decryption only.
        crypt(op(hSession, SIGN, false), pPart, false, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized byte[] C_SignFinal(long hSession) throws RemoteException {
        return crypt(op(hSession, SIGN, true), null, true, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        rsaOnly(pMechanism);
        start(hSession, SIGN_RECOVER, cipher(pMechanism, Cipher.ENCRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized byte[] C_SignRecover(long hSession, byte[] pData) throws RemoteException {
        return crypt(op(hSession, SIGN_RECOVER, true), pData, true, CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        rsaOnly(pMechanism);
        start(hSession, VERIFY, cipher(pMechanism, Cipher.DECRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws RemoteException {
        Op op = op(hSession, VERIFY, true);
        add(op, pData);
        verify(op, pSignature);
    }

    private static void verify(Op op, byte[] signature) throws RemoteException {
        if (!Arrays.equals(crypt(op, signature, true, CKR_SIGNATURE_INVALID), op.data.toByteArray())) {
            throw error(CKR_SIGNATURE_INVALID);
        }
    }

    @Override
    public synchronized void C_VerifyUpdate(long hSession, byte[] pPart) throws RemoteException {
        add(op(hSession, VERIFY, false), pPart);
    }

    @Override
    public synchronized void C_VerifyFinal(long hSession, byte[] pSignature) throws RemoteException {
        verify(op(hSession, VERIFY, true), pSignature);
    }

    @Override
    public synchronized void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long key) throws RemoteException {
        rsaOnly(pMechanism);
        start(hSession, VERIFY_RECOVER, cipher(pMechanism, Cipher.DECRYPT_MODE, hSession, key));
    }

    @Override
    public synchronized byte[] C_VerifyRecover(long hSession, byte[] pSignature) throws RemoteException {
        return crypt(op(hSession, VERIFY_RECOVER, true), pSignature, true, CKR_SIGNATURE_INVALID);
    }

    @Override
    public synchronized byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws RemoteException {
        Op digest = op(hSession, DIGEST, false);
        byte[] encrypted = C_EncryptUpdate(hSession, pPart);
        add(digest, pPart);
        return encrypted;
    }

    @Override
    public synchronized byte[] C_DecryptDigestUpdate(long hSession, byte[] pEncryptedPart) throws RemoteException {
        Op digest = op(hSession, DIGEST, false);
        byte[] plain = C_DecryptUpdate(hSession, pEncryptedPart);
        add(digest, plain);
        return plain;
    }

    @Override
    public synchronized byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws RemoteException {
        op(hSession, SIGN, false);
        byte[] encrypted = C_EncryptUpdate(hSession, pPart);
        C_SignUpdate(hSession, pPart);
        return encrypted;
    }

    @Override
    public synchronized byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart) throws RemoteException {
        Op verify = op(hSession, VERIFY, false);
        byte[] plain = C_DecryptUpdate(hSession, pEncryptedPart);
        add(verify, plain);
        return plain;
    }

    /** Saves the active digest: its mechanism, then the data it has had. */
    @Override
    public synchronized byte[] C_GetOperationState(long hSession) throws RemoteException {
        // Only a digest is saved. With no digest active this throws CKR_OPERATION_NOT_INITIALIZED
        // even while another operation runs, and active cipher, sign or verify operations are left
        // out. PKCS#11 saves every active operation or answers CKR_STATE_UNSAVEABLE.
        Op op = op(hSession, DIGEST, false);
        return ByteBuffer.allocate(8 + op.data.size()).putLong(op.mechanism).put(op.data.toByteArray()).array();
    }

    @Override
    public synchronized void C_SetOperationState(long hSession, byte[] pOperationState, long hEncryptionKey,
            long hAuthenticationKey) throws RemoteException {
        // hEncryptionKey and hAuthenticationKey are ignored, and the restored digest replaces any
        // digest already active in the session.
        Session session = session(hSession);
        Op op = new Op();
        op.mechanism = pOperationState != null && pOperationState.length >= 8 ? ByteBuffer.wrap(pOperationState).getLong() : -1;
        if (digestName(op.mechanism) == null) {
            throw error(CKR_SAVED_STATE_INVALID);
        }
        op.data.write(pOperationState, 8, pOperationState.length - 8);
        session.ops.put(DIGEST, op);
    }

    private static Object find(CK_ATTRIBUTE[] template, long type) {
        for (CK_ATTRIBUTE a : template) {
            if (a.type == type) {
                return a.pValue;
            }
        }
        return null;
    }

    private Obj secretKey(CK_ATTRIBUTE[] template, byte[] value) {
        // Every secret key made here is AES, whatever CKA_CLASS or CKA_KEY_TYPE the template
        // gives, because create writes both after the template's attributes. PKCS#11 takes the key
        // type from the template for C_UnwrapKey and C_DeriveKey.
        Obj o = create(template, CKO_SECRET_KEY, CKK_AES);
        o.attributes.put(CKA_VALUE, value);
        return o;
    }

    @Override
    public synchronized long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        session(hSession);
        if (pMechanism.mechanism != CKM_AES_KEY_GEN) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Object length = find(pTemplate, CKA_VALUE_LEN);
        if (!(length instanceof Long)) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        // CKA_VALUE_LEN is not held to the 16 to 32 bytes that C_GetMechanismInfo reports for
        // CKM_AES_KEY_GEN; the key gets exactly that many random bytes.
        byte[] value = new byte[((Long) length).intValue()];
        random.nextBytes(value);
        return handle(secretKey(pTemplate, value));
    }

    @Override
    public synchronized long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
            CK_ATTRIBUTE[] pPrivateKeyTemplate) throws RemoteException {
        session(hSession);
        if (pMechanism.mechanism != CKM_RSA_PKCS_KEY_PAIR_GEN) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Object bits = find(pPublicKeyTemplate, CKA_MODULUS_BITS);
        if (!(bits instanceof Long)) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(((Long) bits).intValue(), random);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        // A CKA_PUBLIC_EXPONENT in either template is not used to generate the pair; rsa
        // overwrites it with the generator's own. CKA_MODULUS_BITS is not held to the 512 to 4096
        // the mechanism info reports, and a size the generator refuses gives
        // CKR_TEMPLATE_INCOMPLETE.
        Obj publicKey = create(pPublicKeyTemplate, CKO_PUBLIC_KEY, null);
        rsa(publicKey, (RSAPublicKey) pair.getPublic());
        Obj privateKey = create(pPrivateKeyTemplate, CKO_PRIVATE_KEY, null);
        rsa(privateKey, (RSAPublicKey) pair.getPublic());
        privateKey.privateKey = pair.getPrivate();
        return new long[] {handle(publicKey), handle(privateKey)};
    }

    @Override
    public synchronized byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey) throws RemoteException {
        rsaOnly(pMechanism);
        Key key = key(hSession, hKey);
        if (!(key instanceof SecretKey)) {
            throw error(CKR_KEY_NOT_WRAPPABLE);
        }
        return crypt(cipher(pMechanism, Cipher.ENCRYPT_MODE, hSession, hWrappingKey), key.getEncoded(), true,
                CKR_GENERAL_ERROR);
    }

    @Override
    public synchronized long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long unwrappingKey, byte[] wrappedKey,
            CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        rsaOnly(pMechanism);
        Op op = cipher(pMechanism, Cipher.DECRYPT_MODE, hSession, unwrappingKey);
        return handle(secretKey(pTemplate, crypt(op, wrappedKey, true, CKR_WRAPPED_KEY_INVALID)));
    }

    /** The new secret is the SHA-256 of the base key's value. */
    @Override
    public synchronized long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey, CK_ATTRIBUTE[] pTemplate) throws RemoteException {
        if (pMechanism.mechanism != CKM_SHA256_KEY_DERIVATION) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Key base = key(hSession, hBaseKey);
        if (!(base instanceof SecretKey)) {
            throw error(CKR_KEY_TYPE_INCONSISTENT);
        }
        Op op = new Op();
        // The full 32-byte SHA-256 digest always becomes the key. A CKA_VALUE_LEN in the template
        // is stored as given but does not shorten it, whereas PKCS#11 truncates the digest to the
        // requested length.
        op.mechanism = CKM_SHA256;
        add(op, base.getEncoded());
        return handle(secretKey(pTemplate, digest(op)));
    }

    @Override
    public synchronized void C_SeedRandom(long hSession, byte[] pSeed) throws RemoteException {
        session(hSession);
        random.setSeed(pSeed);
    }

    @Override
    public synchronized byte[] C_GenerateRandom(long hSession, long randomDataSize) throws RemoteException {
        session(hSession);
        byte[] bytes = new byte[(int) randomDataSize];
        random.nextBytes(bytes);
        return bytes;
    }

    /** PKCS#11 v2 has no parallel functions. */
    @Override
    public synchronized void C_GetFunctionStatus(long hSession) throws RemoteException {
        session(hSession);
        throw error(CKR_FUNCTION_NOT_PARALLEL);
    }

    @Override
    public synchronized void C_CancelFunction(long hSession) throws RemoteException {
        session(hSession);
        throw error(CKR_FUNCTION_NOT_PARALLEL);
    }
}
