/*
 * Parses X.509 certificates and CRLs by delegating to a CertificateFactory obtained from the
 * token's configured default provider at construction. Each engine method forwards its stream to
 * that factory. Any exception the factory raises is rewrapped, with the original as cause, as the
 * checked type the SPI declares for that operation.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

final class SecPkcs11CertificateFactory extends CertificateFactorySpi{

	/**
	 * Created once per instance and reused by every parse call; the class keeps no other state.
	 */
	CertificateFactory mCertificateFactory;

	private static final String X509TYPE = "X.509";
	
	public SecPkcs11CertificateFactory(SecPkcs11Token token) {
		try {
			// Always the X.509 type, from the provider named in the shared configuration.
			mCertificateFactory = CertificateFactory.getInstance(X509TYPE, token.provider.config.defaultProvider);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}

	@Override
	public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
		try {
			return mCertificateFactory.generateCRL(inStream);
		} catch (Exception e) {
			// Catching Exception also turns unchecked failures from the delegate into
			// CRLException, so callers see only the declared type.
			throw new CRLException(e);
		}
	}

	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream)
			throws CRLException {
		try {
			return mCertificateFactory.generateCRLs(inStream);
		} catch (Exception e) {
			throw new CRLException(e);
		}
	}

	@Override
	public Certificate engineGenerateCertificate(InputStream in)
			throws CertificateException {
		try {
			return mCertificateFactory.generateCertificate(in);
		} catch (Exception e) {
			// Certificates are wrapped the same way: any failure, checked or not, reaches the
			// caller as CertificateException with the delegate's exception attached.
			throw new CertificateException(e);
		}
	}

	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(
			InputStream inStream) throws CertificateException {
		try {
			return mCertificateFactory.generateCertificates(inStream);
		} catch (Exception e) {
			throw new CertificateException(e);
		}
	}

}
