/*
 * Builds a one-entry PKCS12 KeyStore from a separate private key file and certificate file for
 * client certificate authentication. Builder.getKeyStore reads the certificate chain first,
 * because the leaf's public key algorithm selects the KeyFactory used to decode the key. It then
 * fetches the entry password from the protection parameter and stores the key under the alias.
 * getProtectionParameter works only after getKeyStore has succeeded and returns the password used
 * for the entry. PKCS#1 RSA keys are rewrapped as PKCS#8 by building the DER structure with der.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * An in-memory key store holding one key entry made of an unencrypted private key file and its
 * certificate file, for client certificate authentication with separate key and certificate.
 */
public final class SimpleKeyStore {

	/**
	 * PEM label of an unencrypted PKCS#8 key, which any algorithm can use.
	 */
	private static final String PKCS8 = "PRIVATE KEY";

	/**
	 * PEM label of a PKCS#1 key, which holds RSA only.
	 */
	private static final String PKCS1 = "RSA PRIVATE KEY";

	/** DER AlgorithmIdentifier of rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters. */
	private static final byte[] RSA_ALGORITHM = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01,
			0x01, 0x05, 0x00 };

	private SimpleKeyStore() {
	}

	/**
	 * Loads the files on the first getKeyStore() call. The key entry is protected by the password
	 * of the given protection (asked through its handler for a CallbackHandlerProtection); a
	 * PasswordProtection without password gives an empty one, as the key file itself needs none.
	 */
	public static final class Builder extends KeyStore.Builder {
		/**
		 * The only alias this store holds; getProtectionParameter rejects any other.
		 */
		private final String alias;
		private final File keyFile;
		private final File certificateFile;
		private final KeyStore.ProtectionParameter protection;

		/**
		 * Stays null until the first getKeyStore call that succeeds; both accessors are
		 * synchronized on the builder, so concurrent callers share one load.
		 */
		private KeyStore keyStore;
		/**
		 * Set together with keyStore and holds the same password as the entry, so that
		 * getProtectionParameter can unlock it.
		 */
		private KeyStore.PasswordProtection keyProtection;

		private Builder(String alias, File keyFile, File certificateFile, KeyStore.ProtectionParameter protection) {
			this.alias = Objects.requireNonNull(alias);
			this.keyFile = Objects.requireNonNull(keyFile);
			this.certificateFile = Objects.requireNonNull(certificateFile);
			this.protection = Objects.requireNonNull(protection);
		}

		/**
		 * @param keyFile a PEM "PRIVATE KEY" (PKCS#8) or "RSA PRIVATE KEY" (PKCS#1) file, or a DER
		 *            PKCS#8 file
		 * @param certificateFile one or more X.509 certificates, PEM or DER, leaf first
		 */
		public static KeyStore.Builder newInstance(String alias, File keyFile, File certificateFile, KeyStore.ProtectionParameter protection) {
			return new Builder(alias, keyFile, certificateFile, protection);
		}

		@Override
		public synchronized KeyStore getKeyStore() throws KeyStoreException {
			if (keyStore == null) {
				try {
					Certificate[] chain = readCertificates(certificateFile);
					// readCertificates never returns an empty array, so chain[0], the leaf, always
					// exists; its key algorithm (for example "RSA" or "EC") is the one a PKCS#8
					// key is decoded with.
					PrivateKey key = readPrivateKey(keyFile, chain[0].getPublicKey().getAlgorithm());
					char[] password = password(protection);
					KeyStore store = KeyStore.getInstance("PKCS12");
					// Loading with null creates an empty store, which must happen before
					// setKeyEntry.
					store.load(null, null);
					store.setKeyEntry(alias, key, password, chain);
					keyProtection = new KeyStore.PasswordProtection(password);
					// Assigned only after every step has succeeded, so a failure leaves keyStore
					// null and the next call tries the files again.
					keyStore = store;
				} catch (IOException | GeneralSecurityException | UnsupportedCallbackException e) {
					// IO, security and callback failures are all turned into the KeyStoreException
					// that KeyStore.Builder declares, naming both files.
					throw new KeyStoreException("Cannot load private key " + keyFile + " with certificate " + certificateFile + ": " + e.getMessage(), e);
				}
			}
			return keyStore;
		}

		@Override
		public synchronized KeyStore.ProtectionParameter getProtectionParameter(String alias) throws KeyStoreException {
			Objects.requireNonNull(alias);
			if (keyStore == null) {
				// Calling this before getKeyStore is a usage error rather than a store error,
				// hence the unchecked exception.
				throw new IllegalStateException("getKeyStore() has not been called");
			}
			if (!this.alias.equals(alias)) {
				throw new KeyStoreException("No key entry " + alias);
			}
			return keyProtection;
		}
	}

	/**
	 * Produces the entry password from either protection type, and never returns null.
	 */
	private static char[] password(KeyStore.ProtectionParameter protection) throws IOException, UnsupportedCallbackException, KeyStoreException {
		char[] password;
		if (protection instanceof KeyStore.PasswordProtection) {
			password = ((KeyStore.PasswordProtection) protection).getPassword();
		} else if (protection instanceof KeyStore.CallbackHandlerProtection) {
			PasswordCallback callback = new PasswordCallback("Client certificate password: ", false);
			((KeyStore.CallbackHandlerProtection) protection).getCallbackHandler().handle(new Callback[] { callback });
			// The password is taken before clearPassword, which wipes the callback's own array.
			password = callback.getPassword();
			callback.clearPassword();
		} else {
			throw new KeyStoreException("Unsupported protection " + protection.getClass().getName());
		}
		// A PasswordProtection without a password, or a handler that sets none, gives an empty
		// array.
		return (password != null) ? password : new char[0];
	}

	private static Certificate[] readCertificates(File file) throws IOException, CertificateException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			// generateCertificates reads a sequence of PEM or DER certificates and keeps them in
			// file order.
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
			if (certificates.isEmpty()) {
				throw new CertificateException("No certificate in " + file);
			}
			return certificates.toArray(new Certificate[certificates.size()]);
		}
	}

	/**
	 * @param algorithm the key algorithm of the certificate, which a PKCS#8 key must match
	 */
	private static PrivateKey readPrivateKey(File file, String algorithm) throws IOException, GeneralSecurityException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps every byte to one char, so a binary DER file can be searched for PEM
		// markers without any decoding error.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		if (text.contains(begin(PKCS8))) {
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pem(text, PKCS8)));
		} else if (text.contains(begin(PKCS1))) {
			// A PKCS#1 file marked as encrypted carries ciphertext, which this code cannot read.
			if (text.contains("ENCRYPTED")) {
				throw new InvalidKeySpecException("Encrypted private keys are not supported: " + file);
			}
			// Wrap RSAPrivateKey in PrivateKeyInfo: SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING }
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			// Writes the PrivateKeyInfo version, INTEGER 0.
			info.write(new byte[] { 0x02, 0x01, 0x00 });
			info.write(RSA_ALGORITHM);
			// The PKCS#1 bytes become the privateKey OCTET STRING.
			info.write(der(0x04, pem(text, PKCS1)));
			// The outer SEQUENCE closes the PrivateKeyInfo, which is the format
			// PKCS8EncodedKeySpec expects.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(0x30, info.toByteArray())));
		} else if (text.contains("-----BEGIN ")) {
			// Any other PEM label, including an encrypted PKCS#8 key, is refused here instead of
			// failing later as bad DER.
			throw new InvalidKeySpecException("Only unencrypted PKCS#8 or PKCS#1 RSA private keys are supported: " + file);
		}
		// A file with no PEM marker is taken to be DER PKCS#8 and decoded with the certificate's
		// algorithm.
		return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(bytes));
	}

	private static String begin(String label) {
		return "-----BEGIN " + label + "-----";
	}

	private static byte[] pem(String text, String label) throws InvalidKeySpecException {
		// Callers run this only after finding the BEGIN line, so indexOf is never -1 here.
		int start = text.indexOf(begin(label)) + begin(label).length();
		int end = text.indexOf("-----END " + label + "-----", start);
		if (end < 0) {
			throw new InvalidKeySpecException("No end line for " + label);
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet,
			// so wrapped PEM lines decode directly.
			return Base64.getMimeDecoder().decode(text.substring(start, end));
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("Bad base64 in " + label, e);
		}
	}

	private static byte[] der(int tag, byte[] content) {
		// The capacity leaves room for the tag and up to five length bytes, the long form for any
		// int length.
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
		out.write(tag);
		int length = content.length;
		// Lengths below 128 fit in a single byte (short form).
		if (length < 0x80) {
			out.write(length);
		} else {
			// Long form. For a length of 300: numberOfLeadingZeros gives 23, so 9 significant bits
			// round up to size 2, and the code writes 0x82 followed by 0x01 0x2C.
			int size = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | size);
			for (int i = size - 1; i >= 0; i--) {
				// write keeps only the low 8 bits, so each shift emits one length byte, most
				// significant first.
				out.write(length >>> (8 * i));
			}
		}
		out.write(content, 0, length);
		return out.toByteArray();
	}
}
