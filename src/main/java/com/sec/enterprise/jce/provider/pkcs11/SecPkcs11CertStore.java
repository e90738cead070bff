/*
 * Adapts a standard in-memory collection certificate store to the CertStoreSpi interface. The
 * constructor accepts only collection parameters and builds a "Collection" CertStore from the
 * token's configured default provider. Both lookup methods hand their selector straight to that
 * store.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collection;

final class SecPkcs11CertStore extends CertStoreSpi{

	private CertStore mCertStore;
	
	SecPkcs11CertStore(CertStoreParameters params, SecPkcs11Token token) throws InvalidAlgorithmParameterException {
		super(params);
		// Any other parameter type is refused here, before a wrapped store is requested.
		if (!(params instanceof CollectionCertStoreParameters)) {
		    throw new InvalidAlgorithmParameterException
			("parameter must be a CollectionCertStoreParameters object\n"+params.toString());
		}
		try {
			// The provider name comes from the shared configuration reached through the token, so
			// changing that setting changes which library holds and filters the certificates.
			mCertStore = CertStore.getInstance("Collection", params, token.provider.config.defaultProvider);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Collection engineGetCertificates(CertSelector selector)
			throws CertStoreException {
		// Selection is done entirely by the wrapped store; this class adds no filtering of its
		// own.
		return mCertStore.getCertificates(selector);
	}

	@Override
	public Collection engineGetCRLs(CRLSelector selector)
			throws CertStoreException {
		return mCertStore.getCRLs(selector);
	}

}
