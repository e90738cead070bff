/*
 * Holds the PKCS11 module of one provider and the token state used by signing. It checks whether a
 * token is present through the slot info flags. It lends out and takes back operation sessions
 * through a session manager built in the constructor, and it calls provider login when a session
 * needs it. If the slot query itself fails, the presence check clears the key store state for this
 * token and the cached token info, then rethrows.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;

import java.security.ProviderException;

import javax.security.auth.login.LoginException;

/**
 * @hide This class stores details about the PKCS11 token.
 * @sec_internal
 */
final class SecPkcs11Token implements PKCS11Constants{

    private static final String TAG = "SecPkcs11Token";
    SecPkcs11Provider provider;
    final Pkcs11 pkcs11;
    final SecPkcs11SessionManager sessionManager;
    private CK_TOKEN_INFO tokenInfo;

    public SecPkcs11Token(SecPkcs11Provider provider) {
        tokenInfo = null;
        this.provider = provider;
        this.pkcs11 = provider.pkcs11;
        getTokenInfo();
        // Built last, so the manager receives this token after provider and pkcs11 are set.
        sessionManager = new SecPkcs11SessionManager(this);
    }

    protected void destroy() {
        tokenInfo = null;
    }

    protected SecPkcs11Session getOpSession() throws PKCS11Exception {
        return sessionManager.getOpSession();
    }

    protected SecPkcs11Session releaseSession(SecPkcs11Session session) {
        return sessionManager.releaseSession(session);
    }

    protected void ensureValid() {
        if (!isPresent()) {
            throw new ProviderException("Token has been removed");
        }
    }

    protected boolean isPresent() {
        boolean result = false;
        try {
            CK_SLOT_INFO slotInfo = provider.pkcs11.C_GetSlotInfo(provider.slotID);
            // Presence is read only from the CKF_TOKEN_PRESENT bit of the slot flags; the result
            // is false when that bit is clear.
            if ((slotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
                result = true;
            }
        } catch (PKCS11Exception ex) {
            // A failed query is treated as a lost token: the key store state and tokenInfo are
            // cleared, and callers get an unchecked ProviderException instead of false.
            SecPkcs11KeyStore.deInitialize(this);
            this.destroy();
            throw new ProviderException(ex.getMessage());
        }
        return result;
    }

    protected boolean isLoggedIn(SecPkcs11Session session) throws PKCS11Exception {
        return false;
    }

    protected void ensureLoggedIn(SecPkcs11Session session) throws PKCS11Exception, LoginException {
        if (!isLoggedIn(session)) {
            provider.login(session);
        }
    }

    /**
     * engineSign uses this overload to pass the PIN it got from the provider; the provider
     * performs the login whenever isLoggedIn returns false.
     */
    protected void ensureLoggedIn(SecPkcs11Session session, char[] pin) throws PKCS11Exception, LoginException {
        if (!isLoggedIn(session)) {
            provider.login(session, pin);
        }
    }

    protected CK_TOKEN_INFO getTokenInfo() {
        return tokenInfo;
    }
}
