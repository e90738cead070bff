/*
 * Splits cipher work between a PKCS#11 token and a software Cipher built for the same
 * transformation from the configured default provider. For an RSA transformation initialized to
 * decrypt, the final call sends the whole input to the card; most other calls go to the software
 * cipher. On that card path, initialization records the handle of a private key, and engineDoFinal
 * calls cardDecrypt. cardDecrypt takes an operation session, logs in with the provider's PIN,
 * decrypts with CKM_RSA_PKCS, logs out and releases the session. Updates are refused on the card
 * path, so all ciphertext must arrive in one doFinal call.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.login.LoginException;

final class SecPkcs11Cipher extends CipherSpi {
	private static final String TAG = "SecPkcs11Cipher";
	
	/**
	 * Only doFinalLength compares against this value.
	 */
	private static final int PAD_NONE = 5;

	// token instance
	private final SecPkcs11Token token;

	// name of the key algorithm, the first part of the transformation
	private final String keyAlgorithm;

	// true if initialized for decryption
	private boolean decrypt;

	// block size
	private final int blockSize;

	// padding type, one of PAD_* above
	private int paddingType;

	// bytes which are buffered from previous update() calls
	private int bytesBuffered;

	// bytes in buffer
	private byte[] buffer;

	// session object used during card operations
	private SecPkcs11Session session;

	// key used for card operations
	private SecPkcs11Key p11Key;
	
	// RSA decryption is done on the card, everything else by the default provider
	private boolean useCard = false;
	
	// modes
	private static final int M_ENCRYPT = 1;
	private static final int M_DECRYPT = 2;
	private static final int M_SIGN = 3;
	private static final int M_VERIFY = 4;

	/**
	 * Set by cardInit from the key's byte length; with PKCS#1 padding for encryption it is 11
	 * bytes below the modulus length.
	 */
	private int maxInputSize;

	/**
	 * Card output size in bytes, equal to the modulus length computed in cardInit.
	 */
	private int outputSize;

	/**
	 * Compared with PAD_PKCS1 in cardInit to decide the input limit.
	 */
	private int padType;

	// padding types
	private static final int PAD_PKCS1 = 2;

	// minimum size of PKCS#1 padding (header + at least 8 bytes padding)
	private static final int PKCS1_MIN_PADDING_LENGTH = 11;
	
	// Modulus bit lengths
	public static final int MIN_MODLEN = 512;
	/**
	 * Upper bound applied by checkKeyLengths even when a caller allows more; MIN_MODLEN is not
	 * consulted there.
	 */
	public static final int MAX_MODLEN = 16384;

	private CK_ATTRIBUTE[] pubKeyTemplate;

	/**
	 * Software cipher for the full transformation string; it stays null if the provider or padding
	 * lookup fails in the constructor.
	 */
	private Cipher bcCipher;

	/**
	 * -1 means no card private key is selected; cardInit sets it from a private key, and
	 * cardDecrypt resets it to -1 on a PKCS#11 or login failure.
	 */
	private long privKeyHandle;
	   	
	public SecPkcs11Cipher(SecPkcs11Token token, String algorithm, long mechanism)
			throws NoSuchAlgorithmException {
		Log.d(TAG, "SecPkcs11Cipher");
		this.token = token;
		this.privKeyHandle = -1;
		buffer = null;

		// Algorithm name part parsing
		String[] algoParts = algorithm.split("/");

		// The key algorithm is the text before the first slash, e.g. "RSA" from
		// "RSA/ECB/PKCS1Padding"; the mode and padding parts reach only the software cipher.
		keyAlgorithm = algoParts[0];

		// Block size depends on the key algorithm
		if ( keyAlgorithm.equals("AES") )
			blockSize = 16;
		else if ( keyAlgorithm.equals("RC4") || keyAlgorithm.equals("ARCFOUR") )
			blockSize = 0;
		else
			blockSize = 8;

		// Only RSA enables the card path, and only for decryption; RSA encryption still goes to
		// the software cipher.
		if (keyAlgorithm.equals("RSA"))
			useCard = true;

		// Initially create bc cipher for use anyway
		this.bcCipher = null;
		try{
			// NoSuchAlgorithmException from this lookup is not caught and propagates out of the
			// constructor as declared.
			this.bcCipher = Cipher.getInstance(algorithm, token.provider.config.defaultProvider);
		}catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mode and padding are fixed by the transformation given to the constructor, so any later
	 * change is rejected.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		Log.d(TAG, "engineSetMode");
		throw new NoSuchAlgorithmException("Unsupported mode " + mode);
	}

	protected void engineSetPadding(String padding)throws NoSuchPaddingException {
		Log.d(TAG, "engineSetPadding");
		throw new NoSuchPaddingException("Unsupported padding " + padding);
	}

	protected int engineGetBlockSize() {
		Log.d(TAG, "engineGetBlockSize");
		// On the card path the block size derived from the key algorithm name is reported, not a
		// value from the card.
		if ( useCard && decrypt )
			return blockSize;
		else
			return bcCipher.getBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		Log.d(TAG, "engineGetOutputSize");
		// For card decryption the estimate is the input length plus buffered bytes with no block
		// rounding, because doFinalLength rounds only when not decrypting.
		if ( useCard && decrypt )
			return doFinalLength(inputLen);
		else
			return bcCipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		Log.d(TAG, "engineGetIV");
		// The card path has no IV, and engineGetParameters returns null there.
		if ( useCard && decrypt ) {
			throw new ProviderException("engineGetIV: not supported in BAI");
		}
		else
			return bcCipher.getIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		Log.d(TAG, "engineGetParameters");
		if ( useCard && decrypt ) {
			return null;
		}
		else
			return bcCipher.getParameters();
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		Log.d(TAG, "engineInit 1");
		// This overload accepts only encrypt and decrypt and rejects wrap and unwrap modes; the
		// other two overloads pass such modes on to the software cipher.
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
			decrypt = false;
			break;
		case Cipher.DECRYPT_MODE:
			decrypt = true;
			break;
		default:
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}

		// The SecureRandom is not passed to cardInit.
		if ( useCard && decrypt ) {
			cardInit(opmode, key);
		}
		else
			bcCipher.init(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Log.d(TAG, "engineInit 2");
		decrypt = (opmode == Cipher.DECRYPT_MODE);
		// The spec check runs before routing, so even the card path rejects non-IV parameter
		// specs, although it never uses them.
		if (params != null && !(params instanceof IvParameterSpec)) {
			throw new InvalidAlgorithmParameterException(
					"Only IvParameterSpec supported");
		}
		if ( useCard && decrypt ) {
			cardInit(opmode, key);
		}
		else
			bcCipher.init(opmode, key, params, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	    {
		Log.d(TAG, "engineInit 3");
		// Any mode other than DECRYPT_MODE clears the decrypt flag and goes to the software
		// cipher, which decides whether the mode is valid.
		decrypt = (opmode == Cipher.DECRYPT_MODE);
		if ( useCard && decrypt ) {
			cardInit(opmode, key);
		}
		else
			bcCipher.init(opmode, key, params, random);
	    }
	// see JCE spec
	private int doFinalLength(int inLen) {
		Log.d(TAG, "doFinalLength");
		if (inLen < 0) {
			return 0;
		}
		int result = inLen + bytesBuffered;
		if ((blockSize != 0) && !decrypt && (paddingType != PAD_NONE)) {
			// Rounds up to the next whole block with a mask, which needs a power-of-two block size
			// such as 8 or 16. For example, 20 bytes with 16-byte blocks gives 20 + (16 - 4) = 32,
			// and an exact 16 still gains a full block to 32.
			result += blockSize - (result & (blockSize - 1));
		}
		return result;
	}

	protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
		Log.d(TAG, "engineUpdate");
		// Card decryption takes its input only in doFinal, so each update overload throws on that
		// path.
		if ( useCard && decrypt ) {
			throw new ProviderException("engineUpdate: not supported in BAI");
		}
		else
			return bcCipher.update(in, inOfs, inLen);
	}

	protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException {
		Log.d(TAG, "engineUpdate");
		if ( useCard && decrypt ) {
			throw new ProviderException("engineUpdate: not supportedin BAI");
		}
		else
			return bcCipher.update(in, inOfs, inLen, out, outOfs);
	}

	protected int engineUpdate(ByteBuffer inBuffer, ByteBuffer outBuffer) throws ShortBufferException {
		Log.d(TAG, "engineUpdate");
		if ( useCard && decrypt ) {
			throw new ProviderException("engineUpdate: not supported in BAI");
		}
		else
			return bcCipher.update(inBuffer, outBuffer);
	}

	protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen) throws IllegalBlockSizeException, BadPaddingException {
		Log.d(TAG, "engineDoFinal");
		if ( useCard && decrypt ) {
			// Only the inLen bytes starting at inOfs are copied and sent, and the card result is
			// returned as it comes back.
			return cardDecrypt(Arrays.copyOfRange(in, inOfs, inOfs + inLen));
		}
		else
			return bcCipher.doFinal(in, inOfs, inLen);
	}

	protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) 
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		Log.d(TAG, "engineDoFinal");
		if ( useCard && decrypt ) {
			this.buffer = new byte[inLen];
			// The whole card result is copied into out at outOfs, and its length is returned as
			// the byte count.
			byte[] baiData = cardDecrypt(Arrays.copyOfRange(in, inOfs, inOfs + inLen));
			int len = baiData.length;
			System.arraycopy(baiData, 0, out, outOfs, len);
			return len;
		}
		else
			return bcCipher.doFinal(in, inOfs, inLen, out, outOfs);
	}


	protected int engineDoFinal(ByteBuffer inBuffer, ByteBuffer outBuffer) 
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {	
		Log.d(TAG, "engineDoFinal");
		if ( useCard && decrypt ) {
			// Consumes all remaining input, advancing its position, and puts the whole plaintext
			// into outBuffer at its current position.
			this.buffer = new byte[inBuffer.remaining()];
			inBuffer.get(this.buffer);
		byte[] baiData = cardDecrypt(this.buffer);
        int len =baiData.length;
       outBuffer.put(baiData);
       return len;
		}
		else
			return bcCipher.doFinal(inBuffer, outBuffer);
	}

	private void cardInit(int opmode, Key key) throws InvalidKeyException {
		Log.d(TAG, "cardInit");
		// The cast requires a SecPkcs11Key; a key of any other class fails here with
		// ClassCastException rather than InvalidKeyException.
		SecPkcs11Key cipherKey = (SecPkcs11Key)key;
		// Cleared first so that a public key or a failure leaves no handle from an earlier init.
		privKeyHandle = -1;
		boolean encrypt;
		try {
			// key type check
			if (cipherKey.isPrivate()) {
				p11Key = cipherKey;
				// The private key's card handle is kept for cardDecrypt, which passes it to
				// C_DecryptInit.
				privKeyHandle = p11Key.keyHandle;
				System.out.println("private key handle: " + privKeyHandle);
			} else if (cipherKey.isPublic()) {
				if (key instanceof RSAPublicKey) {
					RSAPublicKey rsaKey = (RSAPublicKey)key;
					// A public RSA key is written to the card as a new object, and p11Key takes
					// the value putPublicKeyInCard returns.
					p11Key = (SecPkcs11Key) putPublicKeyInCard(rsaKey.getModulus(), rsaKey.getPublicExponent());
				}
			} else {
				throw new InvalidKeyException("PublicKey must be instance "+"of RSAPublicKey encoding");
			}
			// WRAP_MODE returns before the size fields are set; encrypt and decrypt continue to
			// the size computation below.
			switch (opmode) {
			case Cipher.ENCRYPT_MODE:
				encrypt = true;
				break;
			case Cipher.DECRYPT_MODE:
				encrypt = false;
				break;
			case Cipher.WRAP_MODE:
				if (p11Key == null || !p11Key.isPublic()) {
					throw new InvalidKeyException("Wrap has to be used with public keys");
				}
				return;
			default:
				throw new InvalidKeyException("Unsupported mode: " + opmode);
			}
		} catch (PKCS11Exception e) {
			System.out.println(e.getMessage());
			throw new ProviderException("Error PKCS11Exception");
		}

		if (p11Key == null) {
			throw new ProviderException("key is null");
		}

		// Bytes needed for the modulus, rounded up: a 2048-bit key gives (2048 + 7) >> 3 = 256,
		// and 2047 bits also gives 256.
		int n = (p11Key.keyLen + 7) >> 3;
		outputSize = n;
		buffer = new byte[n];
		// With PKCS#1 padding for encryption, at least 11 bytes go to padding, so a 256-byte
		// modulus allows 245 input bytes; otherwise the limit is the full 256.
		maxInputSize = ((padType == PAD_PKCS1) && encrypt) ? (n - PKCS1_MIN_PADDING_LENGTH) : n;
	}

	private PublicKey putPublicKeyInCard(BigInteger n, BigInteger e)
			throws PKCS11Exception, InvalidKeyException {
		Log.d(TAG, "putPublicKeyInCard");

		// A minimum of -1 skips the lower bound, and the upper bound becomes min(65536,
		// MAX_MODLEN) = 16384 bits.
		checkKeyLengths(n.bitLength(), e, -1, 65536);

		// CKA_CLASS = CKO_PUBLIC_KEY, CKA_KEY_TYPE = CKK_RSA, CKA_MODULUS, CKA_PUBLIC_EXPONENT
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[] { 
				new CK_ATTRIBUTE(0L, 2L),
				new CK_ATTRIBUTE(256L, 0L), 
				new CK_ATTRIBUTE(288L, n),
				new CK_ATTRIBUTE(290L, e),};

		SecPkcs11Session session = null;
		try {
			// The session is released in the finally block even when object creation throws.
			session = token.getOpSession();
			token.pkcs11.C_CreateObject(session.id(), attributes);

		} finally {
			token.releaseSession(session);
		}

		// The created object's handle is not read back; the method returns null.
		return null;
	}

	private void checkKeyLengths(int modulusLen, BigInteger exponent, int minModulusLen, int maxModulusLen) throws InvalidKeyException {
		Log.d(TAG, "checkKeyLengths");	
		if (minModulusLen > 0) {
			if (modulusLen < minModulusLen) {
				throw new InvalidKeyException("RSA keys should be at least " + minModulusLen + " bits long");
			}
		}
		int maxLen = Math.min(maxModulusLen, MAX_MODLEN);
		if (modulusLen > maxLen) {
			throw new InvalidKeyException("RSA keys cannot longer than " + maxLen + " bits");
		}
	}

	private void getSession() {
		Log.d(TAG, "getSession");
		// ensureValid runs before engineReset, which keeps a held session or takes a new operation
		// session.
		token.ensureValid();
		engineReset();
	}

	// clears the buffer and makes sure an operation session is held
	protected void engineReset() {
		Log.d(TAG, "engineReset");
		try {
			// Each reset discards the array cardInit sized to the modulus.
			buffer = null;
			// An existing session is kept, so repeated resets do not take more sessions from the
			// token.
			if (session == null) {
				session = token.getOpSession();
				Log.d(TAG, "token.getOpSession() returns");
			}
		} catch (PKCS11Exception e) {
			Log.e(TAG, "token.getOpSession() failed");
			throw new ProviderException("reset() failed, ", e);
		}
	}
	
	/**
	 * Finds the first public key object labelled "Encryption", encrypts the input with
	 * CKM_RSA_PKCS using it, then destroys that object on the card.
	 */
	private byte[] cardEncrypt(byte[] inBuffer){
		Log.d(TAG, "cardEncrypt");
		getSession();
	    byte[] pubKeyLabel = "Encryption".getBytes();
	    // CKO_PUBLIC_KEY
	    long pubKeyClass = 2L;
	    CK_ATTRIBUTE[] template_pub = new CK_ATTRIBUTE[2];
	    template_pub[0] = new CK_ATTRIBUTE();
	    template_pub[0].pValue = pubKeyClass;
	    // CKA_CLASS
	    template_pub[0].type = 0L;
	    template_pub[1] = new CK_ATTRIBUTE();
	    template_pub[1].pValue = pubKeyLabel;
	    // CKA_LABEL
	    template_pub[1].type = 3L;
	    CK_MECHANISM mechanism_rsa=new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
	    byte[] encData = null;
	    try {
	    	token.pkcs11.C_FindObjectsInit(session.id(),template_pub);
	    	// At most one handle is requested; an empty result throws before any encryption is
	    	// attempted.
	    	long[] pPubKeyObject = token.pkcs11.C_FindObjects(session.id(), 1L);
            if(pPubKeyObject.length == 0)
            {
                System.out.println("C_FindObjects returns empty");
                throw new ProviderException("baiEncrypt: C_FindObjects returns empty");
            }
            token.pkcs11.C_EncryptInit(session.id(),mechanism_rsa,pPubKeyObject[0]);
            encData = token.pkcs11.C_Encrypt(session.id(),inBuffer);
            if( encData == null || encData.length <= 0)
            {
                System.out.println("C_Encrypt failed");
                throw new ProviderException("baiEncrypt: token.p11.C_Encrypt failed");
            }
            
            // The key object found by label is deleted after a successful encryption, so a later
            // call finds one only if it has been created again.
            token.pkcs11.C_DestroyObject(session.id(), pPubKeyObject[0]);
            System.out.println("C_DestroyObject done");
            token.pkcs11.C_FindObjectsFinal(session.id()); 
	    } catch (PKCS11Exception e) {
        	throw new ProviderException("Error PKCS11Exception", e);
        } finally {
        	// The field takes whatever releaseSession returns, on success and failure alike.
        	session = token.releaseSession(session);
        }
        System.out.println("C_Encrypt complete");
		return encData;
	}

	/**
	 * The session is released in each catch block and in the finally block, so no path leaves this
	 * method holding it.
	 */
	private byte[] cardDecrypt(byte[] inBuffer) {
		Log.d(TAG, "cardDecrypt");
		byte[] decData = null;
		try {
			char[] pin = token.provider.getPin();
			getSession();
			token.ensureLoggedIn(session, pin);
		} catch (PKCS11Exception e1) {
			// A failed session or login also forgets the private key handle, so decrypting again
			// needs a new init.
			session = token.releaseSession(session);
			privKeyHandle = -1;
			throw new ProviderException("Error PKCS11Exception");
		} catch (LoginException e1) {
			session = token.releaseSession(session);
			privKeyHandle = -1;
			throw new ProviderException("Error LoginException");
		}
		
		try {
            // With the handle at -1, no C_DecryptInit is issued in this call before C_Decrypt.
            if(privKeyHandle != -1) {
                CK_MECHANISM mechanism_rsa=new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
                token.pkcs11.C_DecryptInit(session.id(),mechanism_rsa,privKeyHandle);
            }
            decData = token.pkcs11.C_Decrypt(session.id(),inBuffer);
            // A null or empty result raises ProviderException, which the PKCS11Exception handler
            // below does not catch, so the handle is kept in that case.
            if( decData == null || decData.length <= 0)
            {
            	Log.e(TAG, "C_Decrypt failed");
                throw new ProviderException("baiDecrypt: token.p11.C_Decrypt failed");
            }
            
            // Logout happens only after a successful decrypt; the session and login failure paths
            // release the session without logging out.
            token.pkcs11.C_Logout(session.id()); 
        } catch (PKCS11Exception e) {
        	e.printStackTrace();
			// The handle is cleared on a failure, so a further card decrypt needs a new init.
			privKeyHandle = -1;
			throw new ProviderException("Error PKCS11Exception", e);
		} finally {
			session = token.releaseSession(session);
		}
       
		return decData;
	}
	
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		Log.d(TAG, "engineWrap");
		// Wrapping is not offered while initialized for card decryption.
		if ( useCard && decrypt ) {
			throw new UnsupportedOperationException("engineWrap()"); 
		}
		else
			return bcCipher.wrap(key);
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Log.d(TAG, "engineUnwrap");
		// Unwrap modes never set the decrypt flag in the overloads that accept them, so unwrapping
		// normally reaches the software cipher.
		if ( useCard && decrypt ) {
			throw new UnsupportedOperationException("engineUnwrap()"); 
		}
		else
			return bcCipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		Log.d(TAG, "engineGetKeySize");
		// The key size is not reported on either path.
		throw new UnsupportedOperationException("engineGetKeySize()"); 
	}
	
	/**
	 * Reads the public key from the certificate object labelled "Encryption". PKCS#11 errors are
	 * only printed, and a null certData on a missing object then throws at the ByteArrayInputStream.
	 */
	public PublicKey getPublicKeyFromCard() {
		Log.d(TAG, "getPublicKeyFromCard");
		getSession();

		byte[] curLabel = "Encryption".getBytes();
		// CKO_CERTIFICATE
		long keyClass = 1L;

		// CKA_CLASS and CKA_LABEL
		CK_ATTRIBUTE[] curTemplate = new CK_ATTRIBUTE[2];
		// Matches certificate objects with the label "Encryption", the same label cardEncrypt
		// searches for among public keys.
		curTemplate[0] = new CK_ATTRIBUTE(0L, keyClass);
		curTemplate[1] = new CK_ATTRIBUTE(3L, curLabel);

		byte[] certData = null;

		try {
			token.pkcs11.C_FindObjectsInit(session.id(), curTemplate);
		} catch (PKCS11Exception e1) {
			e1.printStackTrace();
		}

		long[] pCertObject = null;

		try {
			pCertObject = token.pkcs11.C_FindObjects(session.id(), 1);
		} catch (PKCS11Exception e1) {
			e1.printStackTrace();
		}

		// A fixed 10000-byte array is passed as the CKA_VALUE buffer, and certData is then read
		// back from pValue, whatever the native call left there.
		byte[] valueBuffer = new byte[10000];
		if (pCertObject != null && pCertObject.length != 0) {

			CK_ATTRIBUTE[] valueAttrib = new CK_ATTRIBUTE[1];

			// CKA_VALUE
			valueAttrib[0] = new CK_ATTRIBUTE(17L, valueBuffer);
			try {
				token.pkcs11.C_GetAttributeValue(session.id(), pCertObject[0], valueAttrib);
			} catch (PKCS11Exception e) {
				e.printStackTrace();
			}
			certData = (byte[]) valueAttrib[0].pValue;
		}
		try {
			token.pkcs11.C_FindObjectsFinal(session.id());
		} catch (PKCS11Exception e1) {
			e1.printStackTrace();
		}
		// The session is released before parsing, so the X.509 work below holds no token session.
		session = token.releaseSession(session);
		X509Certificate xCert = null;
		try {
			// This factory comes from the platform's provider order, not from the configured
			// default provider used elsewhere in this class.
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			ByteArrayInputStream bIs = new ByteArrayInputStream(certData);
			xCert = (X509Certificate) certFactory.generateCertificate(bIs);
			bIs.close();
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Only the certificate's public key is returned; the certificate itself is dropped.
		return xCert.getPublicKey();
	}
}
