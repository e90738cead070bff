package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;

import java.security.ProviderException;
import java.security.SecureRandomSpi;

/**
 * @hide
 */
final class SecPkcs11SecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 8206826930478075216L;

    private final SecPkcs11Token token;

    /**
     * Null until engineSetSeed is called or the first generation sets a time-based seed.
     */
    private byte localSeed[];

    public SecPkcs11SecureRandom(SecPkcs11Token token) {
        this.token = token;
        this.localSeed = null;
    }

    /**
     * Sets the seed for this random object.
     *
     * @param seed the seed
     */
    @Override
    public synchronized void engineSetSeed(byte[] seed) {
        // keep a copy so that later changes to the caller's array
        // don't change the seed.
        if (seed == null) {
            // A null seed is rejected and the current seed is left unchanged.
            throw new NullPointerException("cannot have null seed");
        }
        this.localSeed = new byte[seed.length];
        for (int i = 0; i < seed.length; i++) {
            this.localSeed[i] = seed[i];
        }
    }

    @Override
    public void engineNextBytes(byte[] bytes) {
        // Null or empty output returns without opening a session on the token.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        generateRandomByte(bytes);
    }

    /**
     * Generates as many seed bytes as specified by the parameter, using the
     * token's random number generator.
     *
     * @param numBytes is the number of random bytes to be generated.
     *
     * @return <code>byte[]</code> of seed bytes
     */
    @Override
    public byte[] engineGenerateSeed(int numBytes) {
        // Zero gives an empty array with no token call. A negative count throws
        // NegativeArraySizeException.
        byte[] b = new byte[numBytes];
        engineNextBytes(b);
        return b;
    }

    /**
     * Calls the native token function to generate random bytes.
     *
     * @param bytes byte array for putting random bytes into.
     */
    private void generateRandomByte(byte[] bytes) {

        SecPkcs11Session session = null;
        // The fallback seed is the decimal text of the current milliseconds. For example, 12345
        // gives the five bytes '1','2','3','4','5'.
        if (localSeed == null) {
            localSeed = String.valueOf(System.currentTimeMillis()).getBytes();
        }
        try {
            session = token.getOpSession();
            // The same seed is passed to the token before every generation until engineSetSeed
            // replaces it.
            this.token.pkcs11.C_SeedRandom(session.id(), localSeed);
            byte[] bytesTemp = this.token.pkcs11.C_GenerateRandom(session.id(), bytes.length);
            // The token is expected to return exactly bytes.length bytes.
            for (int i = 0; i < bytesTemp.length; i++) {
                bytes[i] = bytesTemp[i];
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException("generateRandomByte() failed", e);
        } finally {
            // The session is released even on failure. A null session from a failed getOpSession
            // is ignored.
            token.releaseSession(session);
        }
    }
}
