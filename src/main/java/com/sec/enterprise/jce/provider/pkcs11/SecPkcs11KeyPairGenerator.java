package com.sec.enterprise.jce.provider.pkcs11;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

/**
 * Key pair generator without a token: the pair is generated in software by the generator for the
 * algorithm of the default configuration's default provider, never by this provider itself.
 */
final class SecPkcs11KeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator generator;

    SecPkcs11KeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        // The provider is looked up by the name in a fresh configuration. getInstance throws
        // NoSuchAlgorithmException if that provider has no generator for the algorithm.
        generator = KeyPairGenerator.getInstance(algorithm,
                Security.getProvider(new SecPkcs11Configuration().defaultProvider));
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Key size and randomness go straight to the software generator.
        generator.initialize(keysize, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }
}
