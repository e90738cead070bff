/*
 * Computes message digests in two ways, chosen once in the constructor. SHA-1, SHA-256, SHA-384
 * and SHA-512 run on a PKCS#11 token, while MD2 and MD5 go to a software MessageDigest from the
 * configured default provider. For token digests, updates only append to an in-memory buffer, and
 * nothing reaches the token until a digest is requested; then C_DigestInit and C_Digest run once
 * over the whole buffer. The state field and the session together track whether an operation
 * session is held: a reset acquires one and marks the object buffered, and finishing a digest
 * clears the buffer and releases the session. Every engine method first branches on useCard, so
 * the software path never touches the buffer or the session.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

final class SecPkcs11Digest extends MessageDigestSpi {

    /**
     * Built once from the mechanism code and passed to C_DigestInit on every token digest.
     */
    private CK_MECHANISM mechanism;

    /**
     * Current object state: DIGEST_BEGIN before a session is acquired or
     * after a digest has been finished, DIGEST_BUFFERED once a session is
     * held and data may be buffered.
     */
    private int state;

    /**
     * Data collected until the digest is computed on the card.
     */
    ByteArrayOutputStream buffer;

    /**
     * Operation session acquired from the token.
     */
    private SecPkcs11Session session;

    /**
     * Supplies the sessions, the PKCS#11 interface and the validity check used on each token
     * digest.
     */
    private final SecPkcs11Token token;

    /**
     * Read from the token's provider configuration and used only to look up the software digest
     * for MD2 and MD5.
     */
    private String providerName;

    /**
     * Whether the digest is computed on the card.
     */
    private boolean useCard;

    /**
     * Digest length.
     */
    private final int digestLen;

    /**
     * Message Digest Algorithm name
     */
    private String algorithmName;

    /**
     * Software digest used for MD2 and MD5.
     */
    private MessageDigest bcDigest;

    /**
     * Cached instance used by engineUpdate(byte) for performance reasons.
     */
    private byte[] oneByte;

    /**
     * DIGEST_BEGIN means no session is held, so the next update or digest acquires one through
     * cardReset.
     */
    private static final int DIGEST_BEGIN = 1;
    private static final int DIGEST_BUFFERED = 2;
    private static final int DIGEST_INIT = 3;

    /**
     * Throws ProviderException for any mechanism outside the six handled below, and for a software
     * algorithm the configured provider cannot supply.
     */
    public SecPkcs11Digest(SecPkcs11Token token, String algorithm,
            long mechanism) {
        this.token = token;
        this.providerName = token.provider.config.defaultProvider;
        this.algorithmName = algorithm;
        this.mechanism = new CK_MECHANISM(mechanism);
        // The mechanism code is narrowed to int for the switch, and any other code is rejected.
        switch ((int) mechanism) {
        case (int) PKCS11Constants.CKM_SHA_1:
            // Lengths are in bytes: 20 for SHA-1, and 32, 48 and 64 for SHA-256, SHA-384 and
            // SHA-512, each hash's output size.
            digestLen = 20;
            this.useCard = true;
            break;
        case (int) PKCS11Constants.CKM_SHA256:
            digestLen = 32;
            this.useCard = true;
            break;
        case (int) PKCS11Constants.CKM_SHA384:
            digestLen = 48;
            this.useCard = true;
            break;
        case (int) PKCS11Constants.CKM_SHA512:
            digestLen = 64;
            this.useCard = true;
            break;
        case (int) PKCS11Constants.CKM_MD2:
            digestLen = 16;
            // The name is replaced because the software lookup below uses algorithmName, so the
            // provider is asked for exactly MD2 or MD5.
            this.algorithmName = "MD2";
            break;
        case (int) PKCS11Constants.CKM_MD5:
            digestLen = 16;
            this.algorithmName = "MD5";
            break;
        default:
            throw new ProviderException("Unknown mechanism: " + mechanism);
        }
        // Example: CKM_SHA256 sets digestLen to 32 and useCard to true, so this branch runs, and
        // the reset acquires a session and leaves state at DIGEST_BUFFERED.
        if (useCard) {
            state = DIGEST_BEGIN;
            // The buffer must exist before engineReset, because cardReset calls buffer.reset().
            buffer = new ByteArrayOutputStream();
            engineReset();
        } else {
            try {
                // Both lookup failures are rethrown as ProviderException, so construction fails
                // rather than leaving bcDigest null.
                bcDigest = MessageDigest.getInstance(algorithmName,
                        providerName);
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            } catch (NoSuchProviderException e) {
                throw new ProviderException(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.MessageDigestSpi#engineGetDigestLength()
     */
    @Override
    protected int engineGetDigestLength() {
        return digestLen;
    }

    /**
     * Runs before each token digest. It checks the token, and if the previous digest released the
     * session, it acquires a new one so the final step has a session to run on.
     */
    private void getSession() {
        token.ensureValid();
        if (state == DIGEST_BEGIN) {
            engineReset();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.MessageDigestSpi#engineReset()
     */
    @Override
    protected void engineReset() {
        if (useCard) {
            cardReset();
        } else {
            bcDigest.reset();
        }
    }

    /**
     * Clears any buffered data but keeps a session already held, so a reset in the middle of
     * buffering never opens a second session.
     */
    private void cardReset() {
        try {
            buffer.reset();
            if (session == null) {
                session = token.getOpSession();
            }
            state = DIGEST_BUFFERED;
        } catch (PKCS11Exception e) {
            // Falling back to DIGEST_BEGIN makes the next update or digest try again to acquire a
            // session.
            state = DIGEST_BEGIN;
            // cleanup not necessary as C_DigestInit() has not been called yet
            throw new ProviderException("reset() failed, ", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.MessageDigestSpi#engineDigest()
     */
    @Override
    public byte[] engineDigest() {
        // Allocates exactly digestLen bytes, so the length check in the three-argument form always
        // passes from here.
        if (useCard) {
            try {
                byte[] digest = new byte[digestLen];
                engineDigest(digest, 0, digestLen);
                return digest;

            } catch (DigestException ex) {
                // Cleans up here because the three-argument form skips its own cleanup when it
                // throws; the session field takes whatever releaseSession returns.
                state = DIGEST_BEGIN;
                buffer.reset();
                session = token.releaseSession(session);
                throw new ProviderException("internal error", ex);
            }
        } else {
            return bcDigest.digest();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.security.MessageDigestSpi#engineDigest(byte[], int, int)
     */
    @Override
    protected int engineDigest(byte[] digest, int offset, int len)
            throws DigestException {
        // The check comes before the branch, so it also applies to MD2 and MD5; for example, a
        // 16-byte output area for SHA-256 is rejected because 16 is less than 32.
        if (len < digestLen) {
            throw new DigestException("Length must be at least " + digestLen);
        }
        if (useCard) {
            getSession();
            // Once getSession returns, state is always DIGEST_BUFFERED, so a digest with no
            // earlier update still sends the empty buffer to the token.
            if (state == DIGEST_BUFFERED) {
                try {
                    // Init and digest run back to back on one session, so the whole buffered
                    // message is hashed in a single C_Digest call.
                    token.pkcs11.C_DigestInit(session.id(), mechanism);
                    byte[] digestTemp = token.pkcs11.C_Digest(session.id(),
                            buffer.toByteArray());
                    if (digestTemp == null) {
                        throw new DigestException("Not supported mechanism: "
                                + mechanism);
                    }
                    // Copies every byte the token returned into the caller's array, starting at
                    // offset.
                    int digestSize = digestTemp.length;
                    for (int i = 0; i < digestSize; i++) {
                        digest[offset + i] = digestTemp[i];
                    }
                } catch (PKCS11Exception e) {
                    throw new DigestException(e.getMessage());
                }

            }
            // reset for next op
            state = DIGEST_BEGIN;
            // After this cleanup each digest starts a fresh operation, and the next update
            // acquires a session again because state is DIGEST_BEGIN.
            buffer.reset();
            session = token.releaseSession(session);
            // Reports digestLen as the count of bytes written, whatever len the caller passed.
            return digestLen;
        } else {
            return bcDigest.digest(digest, offset, len);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.MessageDigestSpi#engineUpdate(byte)
     */
    @Override
    public void engineUpdate(byte in) {
        if (useCard) {
            // The one-byte array is allocated on first use and then reused, so byte-by-byte
            // updates do not allocate each time; each byte still goes through the array path.
            if (oneByte == null) {
                oneByte = new byte[1];
            }
            oneByte[0] = in;
            engineUpdate(oneByte, 0, 1);
        } else {
            bcDigest.update(in);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
     */
    @Override
    public void engineUpdate(byte[] in, int ofs, int len) {
        // Empty or negative lengths return before any session is acquired.
        if (len <= 0) {
            return;
        }
        if (useCard) {
            // A session is acquired only after the last digest released it; otherwise the data is
            // appended to the existing buffer.
            if (state == DIGEST_BEGIN) {
                cardReset();
            }
            buffer.write(in, ofs, len);
            state = DIGEST_BUFFERED;
        } else {
            bcDigest.update(in, ofs, len);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.security.MessageDigestSpi#engineUpdate(java.nio.ByteBuffer)
     */
    @Override
    protected void engineUpdate(ByteBuffer bb) {
        int len = bb.remaining();
        if (len <= 0) {
            return;
        }
        if (useCard) {
            // Example: position 4 with 10 bytes remaining copies those 10 bytes into tempBuffer
            // and leaves the position at 14, where bb.get had already moved it.
            int ofs = bb.position();
            byte[] tempBuffer = new byte[len];
            bb.get(tempBuffer);
            engineUpdate(tempBuffer, 0, len);
            bb.position(ofs + len);
        } else {
            bcDigest.update(bb);
        }
    }
}
