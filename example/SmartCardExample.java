/*
 * The library's one short example: what an app does with it, run under Robolectric as the Android
 * host, on the device's stand-ins from stubs/ that DeviceHost installs. The README gives the
 * command that runs it.
 */
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.knox.smartcard.SmartCardHelper;
import com.sec.enterprise.knox.smartcard.pcsc.MutableByteArray;
import com.sec.enterprise.knox.smartcard.pcsc.MutableLong;
import com.sec.enterprise.knox.smartcard.pcsc.Pcsc;
import com.sec.enterprise.knox.smartcard.pcsc.PcscScope;
import com.sec.enterprise.knox.smartcard.pcsc.PcscShareMode;
import com.sec.enterprise.knox.smartcard.pcsc.SCardIORequest;
import com.sec.enterprise.knox.smartcard.pkcs11.Functions;

import devicehost.DeviceHost;
import devicehost.PinEntryService;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Application and main looper that SmartCardHelper and
 * SmartCardAdapter are given below.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The PinEntryService returned here is how the run supplies the PIN; it is typed just
        // before the key store is loaded.
        PinEntryService pinEntry = DeviceHost.install(context);

        SmartCardHelper helper = SmartCardHelper.getInstance(context);
        helper.initialize(new SmartCardHelper.Callback() {
            public void onInitComplete() {
                print("initialized");
            }

            public void onStatusChanged(int newStatus) {
                print("status " + newStatus);
            }
        });
        // initialize reports through callbacks, and idling the main looper runs whatever it queued
        // there, so those callbacks can run before the adapter is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(context);
        print("adapter " + adapter.getName() + ", version " + adapter.getVersion());

        String provider = helper.registerProvider();
        print("registered provider " + provider);
        // The PIN is queued before KeyStore.load, which is where the card asks for it; with a
        // wrong PIN the load fails with IOException.
        pinEntry.type("123456");
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        // Both arguments are null because the entries are read from the card; a non-null stream
        // makes load throw IOException.
        keyStore.load(null, null);
        // The first alias names both the certificate and the private key used below.
        String alias = keyStore.aliases().nextElement();
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        print("aliases " + Collections.list(keyStore.aliases()) + ", subject " + certificate.getSubjectX500Principal());
        // No password is passed because the login already happened during load; the key refers to
        // the card's key, so signing and decrypting with it go through the provider.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);

        byte[] text = "Hello, smart card".getBytes(US_ASCII);
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        signer.initSign(key);
        signer.update(text);
        byte[] signature = signer.sign();
        // Verification uses the default providers and only the certificate's public key, so a true
        // result checks the card-made signature independently.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(text);
        print("signature made on the card verifies with the certificate: " + verifier.verify(signature));

        // Encryption needs only the public key and runs in software; decryption below goes through
        // the provider because the private key is the card's.
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        byte[] encrypted = encrypt.doFinal("a few bytes".getBytes(US_ASCII));
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        decrypt.init(Cipher.DECRYPT_MODE, key);
        print("decrypted on the card: " + new String(decrypt.doFinal(encrypted), US_ASCII));

        Pcsc pcsc = adapter.getPcsc();
        MutableLong pcscContext = new MutableLong();
        pcsc.SCardEstablishContext(PcscScope.SCARD_SCOPE_USER, pcscContext);
        MutableByteArray readers = new MutableByteArray();
        pcsc.SCardListReaders(pcscContext.value, null, readers);
        // The reader list is NUL-separated names ended by an extra NUL, so splitting on \0 and
        // taking index 0 gives the first reader, e.g. "R1\0R2\0\0" gives "R1".
        String reader = new String(readers.bytes, US_ASCII).split("\0")[0];
        MutableLong card = new MutableLong();
        MutableLong protocol = new MutableLong();
        // 3 is the preferred-protocol mask T=0 | T=1 (1 | 2); the protocol the card agreed on
        // comes back in protocol and goes into the send request.
        pcsc.SCardConnect(pcscContext.value, reader, PcscShareMode.SCARD_SHARE_SHARED, 3, card, protocol);
        MutableByteArray answer = new MutableByteArray();
        // ISO 7816 GET CHALLENGE with CLA 00, INS 84, P1 P2 00 00 and Le 08 asks for 8 random
        // bytes; the answer holds them followed by two status bytes.
        byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        pcsc.SCardTransmit(card.value, new SCardIORequest(protocol.value), getChallenge, new SCardIORequest(), answer);
        print("reader " + reader + ", GET CHALLENGE answers " + Functions.toHexString(answer.bytes));
        // Disposition 0 leaves the card as it is; the card handle is dropped before the context
        // that issued it is released.
        pcsc.SCardDisconnect(card.value, 0);
        pcsc.SCardReleaseContext(pcscContext.value);

        // After this call the provider's name is no longer registered with java.security.Security.
        print("unregistered provider: " + helper.unregisterProvider());
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }
}
