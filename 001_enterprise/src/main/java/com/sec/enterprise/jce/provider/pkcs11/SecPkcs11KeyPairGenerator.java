package com.sec.enterprise.jce.provider.pkcs11;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Key pair generator without a token: the pair is generated in software by the platform's
 * generator for the algorithm.
 */
final class SecPkcs11KeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator generator;

    SecPkcs11KeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        generator = KeyPairGenerator.getInstance(algorithm);
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        generator.initialize(keysize, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }
}
