/*
 * Robolectric tests driving the registered provider against the card set up by DeviceHost: login,
 * the key store, signing, decryption, digests, random bytes, certificates and key-pair generation.
 * setUp queues the correct PIN, initializes SmartCardHelper and idles the main looper before
 * registering the provider. The PinEntryService is the shared lever: typing a wrong PIN or
 * cancelling before a call decides whether the next login, load or decryption succeeds. Tests that
 * swap System.out or reorder providers put them back in finally blocks.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sec.enterprise.knox.smartcard.AppProcess;
import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.knox.smartcard.SmartCardHelper;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;
import com.sec.enterprise.mdm.sc.softcard.SoftCardPkcs11Service;

import devicehost.DeviceHost;
import devicehost.PinEntryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecPkcs11ProviderTest {

    /**
     * The only alias the card's key store is expected to hold; the certificate subject also ends
     * in this name.
     */
    private static final String LABEL = "Soft Card User";

    private Application context;
    private PinEntryService pinEntry;
    private SmartCardHelper helper;
    private Provider provider;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        context = RuntimeEnvironment.getApplication();
        pinEntry = DeviceHost.install(context);
        // The correct PIN is queued before anything touches the card; tests that want a failure
        // type a wrong PIN or cancel just before the call under test.
        pinEntry.type("123456");
        helper = SmartCardHelper.getInstance(context);
        helper.initialize(new SmartCardHelper.Callback() {
            public void onInitComplete() {
            }

            public void onStatusChanged(int newStatus) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // registerProvider returns the name under which the provider was added to Security;
        // looking it up gives the instance the tests use.
        provider = Security.getProvider(helper.registerProvider());
    }

    private Pkcs11 pkcs11() {
        return SmartCardAdapter.getDefaultAdapter(context).getPkcs11();
    }

    /**
     * Loading with a null stream and password logs in to the card, so the PIN queued at that
     * moment decides whether this throws IOException.
     */
    private KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, null);
        return keyStore;
    }

    @Test
    public void registerSlotChoiceAndLogin() throws Exception {
        assertEquals(SecPkcs11Provider.PROVIDER_NAME, provider.getName());
        SecPkcs11Configuration config = new SecPkcs11Configuration();
        // A configuration for slot 5 must fail at construction with ProviderException rather than
        // yield a provider.
        config.setSlotId(5);
        assertThrows(ProviderException.class, () -> new SecPkcs11Provider(pkcs11(), config));

        AuthProvider auth = (AuthProvider) provider;
        auth.login(null, null);
        auth.logout();
        pinEntry.type("000000");
        assertThrows(LoginException.class, () -> auth.login(null, null));
        // One wrong PIN leaves 2 attempts for argument 1, read straight from the Pkcs11 layer
        // rather than through the provider.
        assertEquals(2, pkcs11().GetRemainingTokenLoginAttempt(1));
        pinEntry.cancel();
        assertThrows(LoginException.class, () -> auth.login(null, null));
        // A handler passed to login supplies the PIN by filling the PasswordCallback it receives
        // as the first callback.
        auth.login(null, callbacks -> ((PasswordCallback) callbacks[0]).setPassword("123456".toCharArray()));
        auth.logout();
        // The handler given to the previous login is not kept for the next one, and this
        // null-handler login fails with LoginException.
        assertThrows("the set handler is back", LoginException.class, () -> auth.login(null, null));

        // A service whose C_GetSlotInfo returns empty slot info, flags 0, so CKF_TOKEN_PRESENT is
        // clear and the provider sees no card.
        AuthProvider noCard = new SecPkcs11Provider(new Pkcs11(new SoftCardPkcs11Service(context) {
            @Override
            public CK_SLOT_INFO C_GetSlotInfo(long slotID) {
                return new CK_SLOT_INFO();
            }
        }, "", null), null);
        // Without a card login fails with LoginException, while logout on the same provider
        // returns without throwing.
        assertThrows(LoginException.class, () -> noCard.login(null, null));
        noCard.logout();

        assertTrue(helper.unregisterProvider());
        assertNull(Security.getProvider(SecPkcs11Provider.PROVIDER_NAME));
    }

    @Test
    public void debugPrintsThroughTheDefaultLogger() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new SecPkcs11Provider(pkcs11(), null);
        } finally {
            System.setOut(out);
        }
        // Constructing a provider logs initToken at DEBUG, printed by the default logger as
        // [DEBUG][tag]: message.
        assertTrue(printed.toString().contains("[DEBUG][SecPkcs11Provider]: initToken"));
    }

    @Test
    public void keyStoreShowsTheCardsKeyAndCertificate() throws Exception {
        pinEntry.type("000000");
        assertThrows(IOException.class, this::keyStore);
        pinEntry.type("123456");
        KeyStore keyStore = keyStore();
        assertEquals(Collections.singletonList(LABEL), Collections.list(keyStore.aliases()));
        assertTrue(keyStore.isKeyEntry(LABEL));
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(LABEL);
        assertEquals("O=Soft Card,CN=" + LABEL, certificate.getSubjectX500Principal().getName());
        assertArrayEquals(new Object[] {certificate}, keyStore.getCertificateChain(LABEL));
        PrivateKey key = (PrivateKey) keyStore.getKey(LABEL, null);
        assertTrue(key instanceof RSAPrivateKey);
        // The card's key is RSA with a 2048-bit modulus, so its ciphertexts and signatures are 256
        // bytes.
        assertEquals(2048, ((SecPkcs11Key) key).getKeyLength());
        ((SecPkcs11Key) key).finalize();
        // Calling finalize on the key and deInitialize on the token's key store must leave the
        // card's contents alone: a new load lists the same alias.
        SecPkcs11KeyStore.deInitialize(((SecPkcs11Provider) provider).getToken());
        assertEquals("the card keeps its key and certificate", Collections.singletonList(LABEL),
                Collections.list(keyStore().aliases()));
        // Only a null stream is accepted; even an empty stream makes load throw IOException.
        assertThrows(IOException.class, () -> keyStore.load(new ByteArrayInputStream(new byte[0]), null));
    }

    @Test
    public void signatureOnTheCardVerifiesWithTheCertificate() throws Exception {
        KeyStore keyStore = keyStore();
        byte[] text = "signed on the card".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        signer.initSign((PrivateKey) keyStore.getKey(LABEL, null));
        signer.update(text);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyStore.getCertificate(LABEL));
        verifier.update(text);
        assertTrue(verifier.verify(signature));

        // Raw RSA signing takes the data as given; 129 bytes are accepted by update and refused
        // only when sign runs, with SignatureException.
        Signature raw = Signature.getInstance("RSA", provider);
        raw.initSign((PrivateKey) keyStore.getKey(LABEL, null));
        raw.update(new byte[129]);
        assertThrows(SignatureException.class, raw::sign);
    }

    @Test
    public void cipherDecryptsOnTheCard() throws Exception {
        KeyStore keyStore = keyStore();
        byte[] text = "for the card only".getBytes();
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        decrypt.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(LABEL).getPublicKey());
        byte[] encrypted = decrypt.doFinal(text);
        decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(LABEL, null));
        assertArrayEquals(text, decrypt.doFinal(encrypted));
        // doFinal returns the cipher to its state after init, so a second doFinal on the same
        // ciphertext decrypts again without a new init.
        assertArrayEquals("the same init decrypts again", text, decrypt.doFinal(encrypted));
        pinEntry.type("000000");
        // A wrong PIN queued now makes the next doFinal fail with ProviderException, so decryption
        // asks for the PIN at doFinal, not at init.
        assertThrows(ProviderException.class, () -> decrypt.doFinal(encrypted));
        pinEntry.type("123456");
        decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(LABEL, null), (AlgorithmParameters) null);
        // After that failure a fresh init through the AlgorithmParameters overload, with the right
        // PIN queued, decrypts again.
        assertArrayEquals("a failed login leaves no stale session", text, decrypt.doFinal(encrypted));

        // The ciphertext sits at offset 2 with two spare bytes at each end: for 256 ciphertext
        // bytes framed is 260 long, and only framed[2..257] is decrypted.
        byte[] framed = new byte[encrypted.length + 4];
        System.arraycopy(encrypted, 0, framed, 2, encrypted.length);
        byte[] out = new byte[40];
        decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(LABEL, null));
        // The return value is the 17 plaintext bytes written to out; 40 bytes of room is more than
        // enough.
        assertEquals(text.length, decrypt.doFinal(framed, 2, encrypted.length, out));
        assertArrayEquals(text, Arrays.copyOf(out, text.length));

        decrypt.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(LABEL).getPublicKey());
        decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey(LABEL, null), (AlgorithmParameterSpec) null);
        ByteBuffer output = ByteBuffer.allocate(64);
        // The ByteBuffer form reads from position 2 for the ciphertext length and advances
        // output's position by 17, the plaintext length.
        assertEquals(text.length, decrypt.doFinal(ByteBuffer.wrap(framed, 2, encrypted.length), output));
        assertArrayEquals(text, Arrays.copyOf(output.array(), output.position()));
    }

    @Test
    public void digestsRandomAndCertificates() throws Exception {
        byte[] data = "digest me".getBytes();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
                MessageDigest.getInstance("SHA-256", provider).digest(data));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), MessageDigest.getInstance("MD5", provider).digest(data));

        byte[] random = new byte[16];
        SecureRandom.getInstance("PKCS11", provider).nextBytes(random);
        // Sixteen zero bytes from a working generator has odds of 2^-128, so an all-zero result
        // means nothing was written.
        assertTrue(!Arrays.equals(new byte[16], random));

        X509Certificate certificate = (X509Certificate) keyStore().getCertificate(LABEL);
        assertEquals(certificate, CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded())));
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(certificate.getSubjectX500Principal());
        CertStore store = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(certificate)), provider);
        assertEquals(Collections.singletonList(certificate), store.getCertificates(selector));
    }

    @Test
    public void keyPairGeneratorNeverFindsItself() throws Exception {
        // Security positions count from 1 while indexOf counts from 0, hence the +1 used to put
        // the provider back where it was.
        int position = Arrays.asList(Security.getProviders()).indexOf(provider) + 1;
        Security.removeProvider(provider.getName());
        // With the provider first, a plain getInstance("RSA") picks it; its generator still
        // produces a real 1024-bit pair because it asks for the configuration's default provider
        // by name instead of searching.
        Security.insertProviderAt(provider, 1);
        try {
            KeyPairGenerator first = KeyPairGenerator.getInstance("RSA");
            first.initialize(1024);
            KeyPair pair = first.generateKeyPair();
            assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
            assertNotNull(pair.getPrivate());
            assertEquals(provider, first.getProvider());
        } finally {
            Security.removeProvider(provider.getName());
            Security.insertProviderAt(provider, position);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        // An 8-bit RSA key is rejected by the delegated generator; InvalidParameterException is an
        // IllegalArgumentException, so either initialize or generateKeyPair throwing passes.
        assertThrows(IllegalArgumentException.class, () -> {
            generator.initialize(8);
            generator.generateKeyPair();
        });
    }
}
