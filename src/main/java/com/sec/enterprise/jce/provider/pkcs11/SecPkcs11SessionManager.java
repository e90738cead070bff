package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.util.concurrent.Semaphore;

/**
 * A manager which provide only reader session for now.
 *
 */
final class SecPkcs11SessionManager implements PKCS11Constants {

    private static final String TAG = "SecPkcs11SessionManager";

    private final SecPkcs11Token token;

    /* for now, we only use read only session.
     */
    private final long openSessionFlags;

    /**
     * Counts sessions opened and not yet closed. It is only used in log messages.
     */
    private int activeSessions;

    private final Semaphore availableSession;

    public SecPkcs11SessionManager(SecPkcs11Token token) {
        this.token = token;
        // PKCS#11 requires the serial flag on every session. Without CKF_RW_SESSION, the session
        // is read-only.
        this.openSessionFlags = CKF_SERIAL_SESSION;
        // The semaphore is fair, so blocked callers get sessions in arrival order. The permit
        // count bounds how many sessions are open at once.
        this.availableSession = new Semaphore(getMaxSessionAllowed(), true);
    }

    private int getMaxSessionAllowed() {
        CK_TOKEN_INFO info = this.token.getTokenInfo();
        // Without token info, only one session at a time is allowed.
        if (info == null) {
            return 1;
        }
        // CK_EFFECTIVELY_INFINITE (0) and CK_UNAVAILABLE_INFORMATION (all ones) set no limit.
        if (info.ulMaxSessionCount <= 0 || info.ulMaxSessionCount > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) info.ulMaxSessionCount;
    }

    /**
     * get an operation session, with this session a SE PKCS#11 operation
     * can be performed. If all available sessions are used, then
     * it blocks until one gets released. This method should be called only for
     * PKCS#11 operations, not for token initialization.
     * @return SESession session object
     * @throws PKCS11Exception
     */
    SecPkcs11Session getOpSession() throws PKCS11Exception {

        SecPkcs11Session session = null;
        try {
            Log.d(TAG, "GetSession " + activeSessions);
            // A permit is taken before opening, so the limit is never exceeded. This call blocks
            // while all permits are in use.
            availableSession.acquire();
            session = openSession();
        } catch (InterruptedException e) {
            // no permit was acquired, so none is released
            throw new PKCS11Exception("Can't create anymore session.");
        } catch (PKCS11Exception e) {
            // A failed open returns its permit, so errors do not shrink the pool.
            availableSession.release();
            throw e;
        }

        return session;
    }

    /**
     * close the given session and free its slot.
     * @param session the session to close, may be null
     * @return always null
     */
    SecPkcs11Session releaseSession(SecPkcs11Session session) {
        Log.d(TAG, "Release Session, active:" + activeSessions);
        // A null session holds no permit, so none is released.
        if (session == null) {
            Log.d(TAG, "Session null");
            return null;
        }

        try {
            session.close();
            // The count drops only when close succeeds, but the permit below is released either
            // way.
            activeSessions--;
            Log.d(TAG, "decrement, active session:" + activeSessions);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        }

        availableSession.release();
        // Returning null lets callers write session = releaseSession(session).
        return null;
    }


    private SecPkcs11Session openSession() throws PKCS11Exception {
        Log.d(TAG, "openSession");
        // Sessions open on the provider's slotID, which must be set before the first session is
        // requested.
        long id = this.token.pkcs11.C_OpenSession(this.token.provider.slotID, openSessionFlags);

        SecPkcs11Session session = new SecPkcs11Session(this.token, id);

        Log.d(TAG, "create new session:" + id);

        activeSessions++;
        Log.d(TAG, "increment, active session:" + activeSessions);
        return session;
    }

}
