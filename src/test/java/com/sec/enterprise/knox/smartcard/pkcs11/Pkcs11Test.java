/*
 * Exercises the Cryptoki interface of the default adapter against DeviceHost's soft token in slot
 * 1: library and slot information, sessions, login and PIN handling, objects, encryption, digests,
 * signing, key generation and random data. setUp restarts the static state, installs the provider
 * and calls C_Initialize, so each test begins with an initialized library and a token that already
 * holds key objects, guarded by PIN 123456. Failures are checked through code, which expects a
 * PKCS11Exception and returns its CKR code; the other helpers open logged-in sessions, run a
 * complete find operation and read CKA_VALUE.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sec.enterprise.knox.smartcard.AppProcess;
import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

import devicehost.DeviceHost;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Pkcs11Test implements PKCS11Constants {

    private static final long SLOT = 1;
    private static final char[] PIN = "123456".toCharArray();
    /**
     * Attribute and object-class values are declared here because the tests refer to them
     * directly.
     */
    private static final long CKA_CLASS = 0x0, CKA_TOKEN = 0x1, CKA_LABEL = 0x3, CKA_VALUE = 0x11, CKA_ID = 0x102,
            CKA_MODULUS_BITS = 0x121, CKA_PRIVATE_EXPONENT = 0x123, CKA_VALUE_LEN = 0x161;
    private static final long CKO_DATA = 0, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3;
    /**
     * Shared mechanism objects; the tests only pass them as arguments and never change them.
     */
    private static final CK_MECHANISM RSA = new CK_MECHANISM(CKM_RSA_PKCS), AES_ECB = new CK_MECHANISM(0x1081),
            AES_KEY_GEN = new CK_MECHANISM(0x1080), SHA256 = new CK_MECHANISM(CKM_SHA256);

    private Pkcs11 pkcs11;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        DeviceHost.install(RuntimeEnvironment.getApplication());
        pkcs11 = SmartCardAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()).getPkcs11();
        // Every test expects an initialized library, and infoAndSlots relies on this call having
        // been made when it checks that a second C_Initialize is refused.
        pkcs11.C_Initialize();
    }

    /**
     * Fails the test if the call returns normally or throws anything but PKCS11Exception;
     * otherwise returns the exception's error code.
     */
    private static long code(ThrowingRunnable call) {
        return assertThrows(PKCS11Exception.class, call).getErrorCode();
    }

    private long loggedInSession() throws PKCS11Exception {
        // The session is read-only, since only CKF_SERIAL_SESSION is passed, and the login is as
        // the normal user.
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        return session;
    }

    /**
     * Runs a whole find: init, fetch at most 10 handles, then final, which the session needs
     * before it can start another find. More than 10 matches would be cut off.
     */
    private long[] find(long session, CK_ATTRIBUTE... template) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(session, template);
        long[] found = pkcs11.C_FindObjects(session, 10);
        pkcs11.C_FindObjectsFinal(session);
        return found;
    }

    /**
     * Takes the first object of the given class; if none matches, the array index fails and the
     * test errors.
     */
    private long cardKey(long session, long objectClass) throws PKCS11Exception {
        return find(session, new CK_ATTRIBUTE(CKA_CLASS, objectClass))[0];
    }

    /**
     * A type-only attribute goes in and C_GetAttributeValue fills in its value, which is returned
     * as bytes.
     */
    private byte[] value(long session, long object) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(CKA_VALUE)};
        pkcs11.C_GetAttributeValue(session, object, template);
        return template[0].getByteArray();
    }

    @Test
    public void infoAndSlots() throws Exception {
        assertEquals("2.20", pkcs11.C_GetInfo().cryptokiVersion.toString());
        assertEquals(CKR_CRYPTOKI_ALREADY_INITIALIZED, code(() -> pkcs11.C_Initialize()));
        // There is exactly one slot with a token, and that slot reports CKF_TOKEN_PRESENT.
        assertArrayEquals(new long[] {SLOT}, pkcs11.C_GetSlotList(true));
        assertEquals(CKF_TOKEN_PRESENT, pkcs11.C_GetSlotInfo(SLOT).flags & CKF_TOKEN_PRESENT);
        assertEquals(4, pkcs11.C_GetTokenInfo(SLOT).ulMaxSessionCount);
        assertTrue(Arrays.stream(pkcs11.C_GetMechanismList(SLOT)).anyMatch(m -> m == CKM_SHA256));
        // The flags are masked with the CKF_SIGN bit, so the assertion passes whatever other flags
        // the mechanism has.
        assertEquals(0x800, pkcs11.C_GetMechanismInfo(SLOT, CKM_RSA_PKCS).flags & 0x800); // CKF_SIGN
        assertEquals(0x70, code(() -> pkcs11.C_GetMechanismInfo(SLOT, 0x4242))); // CKR_MECHANISM_INVALID
        assertEquals(0x3, code(() -> pkcs11.C_GetSlotInfo(7))); // CKR_SLOT_ID_INVALID
        // After C_Finalize the library refuses calls until it is initialized again.
        pkcs11.C_Finalize();
        assertEquals(0x190, code(() -> pkcs11.C_GetSlotList(true))); // CKR_CRYPTOKI_NOT_INITIALIZED
    }

    @Test
    public void sessionsLoginAndPin() throws Exception {
        // A session without CKF_SERIAL_SESSION is refused.
        assertEquals(0xB4, code(() -> pkcs11.C_OpenSession(SLOT, 0))); // CKR_SESSION_PARALLEL_NOT_SUPPORTED
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        // A wrong PIN lowers the remaining attempts from 3 to 2, and a correct login restores them
        // to 3.
        assertEquals(CKR_PIN_INCORRECT, code(() -> pkcs11.C_Login(session, CKU_USER, "000000".toCharArray())));
        assertEquals(2, pkcs11.GetRemainingTokenLoginAttempt(SLOT));
        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        assertEquals(3, pkcs11.GetRemainingTokenLoginAttempt(SLOT));
        assertEquals(CKR_USER_ALREADY_LOGGED_IN, code(() -> pkcs11.C_Login(session, CKU_USER, PIN.clone())));
        // State 1 is the read-only user state, because the session was opened without the
        // read-write flag.
        assertEquals(1, pkcs11.C_GetSessionInfo(session).state); // CKS_RO_USER_FUNCTIONS

        // C_SetPIN changes the PIN to 654321, so the old PIN no longer counts as the current one;
        // C_InitPIN then sets it back to 123456, which the login below relies on.
        pkcs11.C_SetPIN(session, PIN.clone(), "654321".toCharArray());
        assertEquals(CKR_PIN_INCORRECT, code(() -> pkcs11.C_SetPIN(session, PIN.clone(), PIN.clone())));
        pkcs11.C_InitPIN(session, PIN.clone());
        pkcs11.C_Logout(session);
        assertEquals(CKR_USER_NOT_LOGGED_IN, code(() -> pkcs11.C_Logout(session)));

        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        // Closing the only session also ends the login, so a new session starts logged out.
        pkcs11.C_CloseSession(session);
        assertEquals(0xB3, code(() -> pkcs11.C_GetSessionInfo(session))); // CKR_SESSION_HANDLE_INVALID
        long next = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        assertEquals("closing the last session logged out", CKR_USER_NOT_LOGGED_IN, code(() -> pkcs11.C_Logout(next)));

        // The token can't be initialized while sessions are open; once they are closed,
        // C_InitToken leaves it with no objects, so a find with an empty template returns none.
        assertEquals(0xB6, code(() -> pkcs11.C_InitToken(SLOT, PIN.clone(), "empty".toCharArray()))); // CKR_SESSION_EXISTS
        pkcs11.C_CloseAllSessions(SLOT);
        pkcs11.C_InitToken(SLOT, PIN.clone(), "empty".toCharArray());
        assertEquals(0, find(loggedInSession()).length);

        pkcs11.C_CloseAllSessions(SLOT);
        long last = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        // Three wrong PINs in a row use up all attempts, after which even the right PIN gets
        // CKR_PIN_LOCKED.
        for (int i = 0; i < 3; i++) {
            assertEquals(CKR_PIN_INCORRECT, code(() -> pkcs11.C_Login(last, CKU_USER, "000000".toCharArray())));
        }
        assertEquals(0xA4, code(() -> pkcs11.C_Login(last, CKU_USER, PIN.clone()))); // CKR_PIN_LOCKED
    }

    @Test
    public void objects() throws Exception {
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        // Private keys are hidden from a session that is not logged in.
        assertEquals("private objects need a login", 0, find(session, new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY)).length);
        assertEquals(2, find(session, new CK_ATTRIBUTE(CKA_TOKEN, true)).length);
        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        long key = cardKey(session, CKO_PRIVATE_KEY);
        CK_ATTRIBUTE[] id = {new CK_ATTRIBUTE(CKA_ID)};
        pkcs11.C_GetAttributeValue(session, key, id);
        // After login three objects share the private key's CKA_ID.
        assertEquals(3, find(session, id).length);
        // The private exponent can't be read, and the key has no label at all, so each request
        // fails with its own code.
        assertEquals(0x11, code(() -> pkcs11.C_GetAttributeValue(session, key, // CKR_ATTRIBUTE_SENSITIVE
                new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT)})));
        assertEquals(0x12, code(() -> pkcs11.C_GetAttributeValue(session, key, // CKR_ATTRIBUTE_TYPE_INVALID
                new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_LABEL)})));
        // Three token objects are visible after login, so a count of 2 returns 2 and then the last
        // 1; after C_FindObjectsFinal, C_FindObjects needs a new init.
        pkcs11.C_FindObjectsInit(session, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_TOKEN, true)});
        assertEquals(2, pkcs11.C_FindObjects(session, 2).length);
        assertEquals(1, pkcs11.C_FindObjects(session, 2).length);
        pkcs11.C_FindObjectsFinal(session);
        assertEquals(0x91, code(() -> pkcs11.C_FindObjects(session, 1))); // CKR_OPERATION_NOT_INITIALIZED

        // Destroying a key that came with the card removes it for good: its handle becomes invalid
        // and a new find no longer returns it.
        pkcs11.C_DestroyObject(session, key);
        assertEquals(0x82, code(() -> pkcs11.C_GetObjectSize(session, key))); // CKR_OBJECT_HANDLE_INVALID
        assertEquals("a card object is gone for good", 0, find(session, new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY)).length);

        CK_ATTRIBUTE label = new CK_ATTRIBUTE(CKA_LABEL, "note".toCharArray());
        // A data object needs at least CKA_CLASS; the label alone, at the end of the test, gives
        // CKR_TEMPLATE_INCOMPLETE.
        long note = pkcs11.C_CreateObject(session, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA), label,
                new CK_ATTRIBUTE(CKA_VALUE, new byte[] {1, 2, 3})});
        assertTrue(pkcs11.C_GetObjectSize(session, note) > 0);
        pkcs11.C_SetAttributeValue(session, note, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_VALUE, new byte[] {4})});
        // The copy takes the value as it is after C_SetAttributeValue, {4}, and adds an ID, while
        // keeping the label, so two objects match it until the original is destroyed.
        long copy = pkcs11.C_CopyObject(session, note, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_ID, new byte[] {7})});
        assertArrayEquals(new byte[] {4}, value(session, copy));
        assertEquals(2, find(session, label).length);
        pkcs11.C_DestroyObject(session, note);
        assertEquals("a session object goes with its handle", 1, find(session, label).length);
        assertEquals(0xD0, code(() -> pkcs11.C_CreateObject(session, new CK_ATTRIBUTE[] {label}))); // CKR_TEMPLATE_INCOMPLETE
    }

    @Test
    public void rsaAndAesEncryptDecrypt() throws Exception {
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        long publicKey = cardKey(session, CKO_PUBLIC_KEY);
        byte[] text = "card secret".getBytes();
        // The public key works without a login, and a 256-byte cipher text means a 2048-bit
        // modulus.
        pkcs11.C_EncryptInit(session, RSA, publicKey);
        byte[] encrypted = pkcs11.C_Encrypt(session, text);
        assertEquals(256, encrypted.length);
        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        long privateKey = cardKey(session, CKO_PRIVATE_KEY);
        // The handle found while logged in stays known after logout, but C_DecryptInit with it
        // needs a login again.
        pkcs11.C_Logout(session);
        assertEquals(CKR_USER_NOT_LOGGED_IN, code(() -> pkcs11.C_DecryptInit(session, RSA, privateKey)));
        pkcs11.C_Login(session, CKU_USER, PIN.clone());
        pkcs11.C_DecryptInit(session, RSA, privateKey);
        assertArrayEquals(text, pkcs11.C_Decrypt(session, encrypted));
        // A single-part C_Decrypt ends the operation, so calling it again is refused.
        assertEquals(0x91, code(() -> pkcs11.C_Decrypt(session, encrypted))); // CKR_OPERATION_NOT_INITIALIZED

        // CKA_VALUE_LEN 16 gives a 16-byte key, one AES block.
        long aes = pkcs11.C_GenerateKey(session, AES_KEY_GEN, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_VALUE_LEN, 16L)});
        byte[] blocks = new byte[32];
        Arrays.fill(blocks, (byte) 7);
        pkcs11.C_EncryptInit(session, AES_ECB, aes);
        // A second C_EncryptInit while one is active is refused with CKR_OPERATION_ACTIVE.
        assertEquals(0x90, code(() -> pkcs11.C_EncryptInit(session, AES_ECB, aes))); // CKR_OPERATION_ACTIVE
        pkcs11.C_DigestInit(session, SHA256);
        // C_DigestEncryptUpdate feeds the first block both to the digest and to the encryption,
        // C_EncryptUpdate only to the encryption, so the digest covers 16 bytes only.
        byte[] first = pkcs11.C_DigestEncryptUpdate(session, Arrays.copyOf(blocks, 16));
        byte[] second = pkcs11.C_EncryptUpdate(session, Arrays.copyOfRange(blocks, 16, 32));
        // Both inputs were whole blocks, so nothing is held back for C_EncryptFinal.
        assertEquals(0, pkcs11.C_EncryptFinal(session).length);
        // In ECB two equal 16-byte blocks of 7s encrypt to the same bytes.
        assertArrayEquals("the same block, the same cipher text", first, second);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(blocks, 16)),
                pkcs11.C_DigestFinal(session));
        pkcs11.C_DecryptInit(session, AES_ECB, aes);
        byte[] both = new byte[32];
        System.arraycopy(first, 0, both, 0, 16);
        System.arraycopy(second, 0, both, 16, 16);
        assertArrayEquals(blocks, pkcs11.C_Decrypt(session, both));
        pkcs11.C_EncryptInit(session, AES_ECB, aes);
        // 15 bytes are not a whole AES block, so C_Encrypt refuses them with CKR_DATA_LEN_RANGE.
        assertEquals(0x21, code(() -> pkcs11.C_Encrypt(session, new byte[15]))); // CKR_DATA_LEN_RANGE
        assertEquals(0x70, code(() -> pkcs11.C_EncryptInit(session, new CK_MECHANISM(0x4242), aes)));
    }

    @Test
    public void digestSingleMultiPartAndState() throws Exception {
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        pkcs11.C_DigestInit(session, SHA256);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()),
                pkcs11.C_Digest(session, "abc".getBytes()));

        // The MD5 state is saved after "ab", then the session goes on with "c" to the digest of
        // "abc".
        pkcs11.C_DigestInit(session, new CK_MECHANISM(CKM_MD5));
        pkcs11.C_DigestUpdate(session, "ab".getBytes());
        byte[] state = pkcs11.C_GetOperationState(session);
        pkcs11.C_DigestUpdate(session, "c".getBytes());
        byte[] md5 = pkcs11.C_DigestFinal(session);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), md5);
        long other = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        // Loading the saved state into another session and adding "c" gives the same MD5, so the
        // state holds everything hashed so far.
        pkcs11.C_SetOperationState(other, state, 0, 0);
        pkcs11.C_DigestUpdate(other, "c".getBytes());
        assertArrayEquals("restored state goes on", md5, pkcs11.C_DigestFinal(other));
        // Three zero bytes are not a saved state.
        assertEquals(0x160, code(() -> pkcs11.C_SetOperationState(other, new byte[3], 0, 0))); // CKR_SAVED_STATE_INVALID
        // The first session's digest already ended with C_DigestFinal, and RSA is no digest
        // mechanism.
        assertEquals(0x91, code(() -> pkcs11.C_DigestFinal(session)));
        assertEquals(0x70, code(() -> pkcs11.C_DigestInit(session, RSA)));

        long aes = pkcs11.C_GenerateKey(session, AES_KEY_GEN, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_VALUE_LEN, 32L)});
        pkcs11.C_DigestInit(session, SHA256);
        // C_DigestKey hashes the key's value, which is the 32 bytes read back by value.
        pkcs11.C_DigestKey(session, aes);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(value(session, aes)), pkcs11.C_DigestFinal(session));
    }

    @Test
    public void signVerifyAndRecover() throws Exception {
        long session = loggedInSession();
        long privateKey = cardKey(session, CKO_PRIVATE_KEY);
        long publicKey = cardKey(session, CKO_PUBLIC_KEY);
        byte[] data = "to be signed".getBytes();
        pkcs11.C_SignInit(session, RSA, privateKey);
        byte[] signature = pkcs11.C_Sign(session, data);
        pkcs11.C_SignInit(session, RSA, privateKey);
        pkcs11.C_SignUpdate(session, Arrays.copyOf(data, 5));
        pkcs11.C_SignUpdate(session, Arrays.copyOfRange(data, 5, data.length));
        // Signing in one call and in two parts split after 5 bytes gives the same signature.
        assertArrayEquals("PKCS#1 v1.5 signatures are deterministic", signature, pkcs11.C_SignFinal(session));

        pkcs11.C_VerifyInit(session, RSA, publicKey);
        // C_Verify returns normally when the signature matches and throws otherwise.
        pkcs11.C_Verify(session, data, signature);
        // Flipping the lowest bit of the first byte makes the multi-part check fail at
        // C_VerifyFinal with CKR_SIGNATURE_INVALID.
        data[0] ^= 1;
        pkcs11.C_VerifyInit(session, RSA, publicKey);
        pkcs11.C_VerifyUpdate(session, data);
        assertEquals(0xC0, code(() -> pkcs11.C_VerifyFinal(session, signature))); // CKR_SIGNATURE_INVALID
        assertEquals(0x70, code(() -> pkcs11.C_SignInit(session, AES_ECB, privateKey)));

        // Signing with recovery and verifying with recovery give back the signed bytes, here the
        // data with its flipped bit.
        pkcs11.C_SignRecoverInit(session, RSA, privateKey);
        byte[] recoverable = pkcs11.C_SignRecover(session, data);
        pkcs11.C_VerifyRecoverInit(session, RSA, publicKey);
        assertArrayEquals(data, pkcs11.C_VerifyRecover(session, recoverable));
    }

    @Test
    public void keyGenerationWrapAndDerive() throws Exception {
        long session = loggedInSession();
        // CKA_MODULUS_BITS is required, so the same call with empty templates fails as incomplete;
        // pair[0] is the public key and pair[1] the private one, as wrap and unwrap use them.
        long[] pair = pkcs11.C_GenerateKeyPair(session, new CK_MECHANISM(0), // CKM_RSA_PKCS_KEY_PAIR_GEN
                new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_MODULUS_BITS, 1024L)}, new CK_ATTRIBUTE[0]);
        assertEquals(0xD0, code(() -> pkcs11.C_GenerateKeyPair(session, new CK_MECHANISM(0),
                new CK_ATTRIBUTE[0], new CK_ATTRIBUTE[0])));
        long aes = pkcs11.C_GenerateKey(session, AES_KEY_GEN, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_VALUE_LEN, 16L)});
        byte[] wrapped = pkcs11.C_WrapKey(session, RSA, pair[0], aes);
        // A 1024-bit modulus gives a 128-byte wrapped key, 1024 / 8.
        assertEquals(128, wrapped.length);
        long unwrapped = pkcs11.C_UnwrapKey(session, RSA, pair[1], wrapped, new CK_ATTRIBUTE[0]);
        assertArrayEquals(value(session, aes), value(session, unwrapped));
        // The private key of the pair can't be wrapped.
        assertEquals(0x69, code(() -> pkcs11.C_WrapKey(session, RSA, pair[0], pair[1]))); // CKR_KEY_NOT_WRAPPABLE

        long derived = pkcs11.C_DeriveKey(session, new CK_MECHANISM(0x393), aes, new CK_ATTRIBUTE[0]);
        // The derived key's value is the SHA-256 digest of the base AES key's value.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(value(session, aes)), value(session, derived));
    }

    @Test
    public void random() throws Exception {
        long session = pkcs11.C_OpenSession(SLOT, CKF_SERIAL_SESSION);
        pkcs11.C_SeedRandom(session, new byte[] {1, 2, 3});
        byte[] first = pkcs11.C_GenerateRandom(session, 16);
        assertEquals(16, first.length);
        // Two draws of 16 bytes from the same session differ.
        assertFalse(Arrays.equals(first, pkcs11.C_GenerateRandom(session, 16)));
        // Both of these calls are refused with CKR_FUNCTION_NOT_PARALLEL.
        assertEquals(0x51, code(() -> pkcs11.C_GetFunctionStatus(session))); // CKR_FUNCTION_NOT_PARALLEL
        assertEquals(0x51, code(() -> pkcs11.C_CancelFunction(session)));
    }
}
