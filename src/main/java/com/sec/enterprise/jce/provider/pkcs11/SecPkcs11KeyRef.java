package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.security.ProviderException;

/**
 * Phantom reference that pairs a token key handle with its SecPkcs11Key, so the handle can be
 * destroyed on the token after the key object is collected.
 */
final class SecPkcs11KeyRef extends PhantomReference<SecPkcs11Key> {

    /**
     * Queue for cleared references.
     */
    private static ReferenceQueue<SecPkcs11Key> refQ
                                = new ReferenceQueue<SecPkcs11Key>();

    private static final String TAG = "SecPkcs11KeyRef";

    /**
     * Key handle
     */
    final long keyHandle;

    final SecPkcs11Token pkcs11Token;

    /**
     * Constructor for the class SecPkcs11KeyRef
     */
    SecPkcs11KeyRef(SecPkcs11Key key, long keyID, SecPkcs11Session currentSession) {
        // Registers with the shared queue. Each new reference then drains the queue, destroying
        // handles of keys already collected, each on its own token.
        super(key, refQ);
        Log.d(TAG, "SecPkcs11KeyRef - Key handle: " + keyID);
        Log.d(TAG, "SecPkcs11KeyRef - Ref Q: " + refQ.toString());
        this.pkcs11Token =  currentSession.token;
        this.keyHandle = keyID;
        clearReferenceQueue(currentSession);
    }

    private static void clearReferenceQueue(SecPkcs11Session currentSession) {
        Log.d(TAG, "clearReferenceQueue");
        SecPkcs11KeyRef keyRef;
        while ((keyRef = (SecPkcs11KeyRef)refQ.poll()) != null) {
            Log.d(TAG, "clearReferenceQueue - Found entry in reference queue");
            keyRef.clearKeyEntry(currentSession);
        }
        Log.d(TAG, "clearReferenceQueue - No more entry");
    }

    private void clearKeyEntry(SecPkcs11Session currentSession) {

        if (!pkcs11Token.isPresent()) {
            Log.d(TAG, "clearKeyEntry - Token NOT present");
            return;
        }

        SecPkcs11Session session = currentSession;
        try {
            // The handle belongs to this reference's token, so another token's session is not used.
            if (currentSession.token != pkcs11Token) {
                Log.d(TAG, "clearKeyEntry - Opening session to release handle");
                session = pkcs11Token.getOpSession();
            }
            pkcs11Token.pkcs11.C_DestroyObject(
                session.id(), keyHandle);
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        } finally {
            if (session != currentSession) {
                pkcs11Token.releaseSession(session);
            }
            // Release this key reference after use
            clear();
        }
    }

    static ReferenceQueue<SecPkcs11Key> referenceQueue() {
        return refQ;
    }
}
