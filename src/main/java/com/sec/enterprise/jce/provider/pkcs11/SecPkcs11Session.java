package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;

/**
 * An open session on the token, handed out and taken back by SecPkcs11SessionManager.
 */
final class SecPkcs11Session {

    final SecPkcs11Token token;

    private final long id;

    SecPkcs11Session(SecPkcs11Token token, long id) {
        this.token = token;
        this.id = id;
    }

    long id() {
        return id;
    }

    /**
     * This only closes the PKCS#11 session and returns no permit to SecPkcs11SessionManager;
     * releaseSession does both.
     */
    void close() throws PKCS11Exception {
        token.pkcs11.C_CloseSession(id);
    }
}
