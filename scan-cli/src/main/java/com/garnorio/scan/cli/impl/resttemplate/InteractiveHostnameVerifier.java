/*
 * Extends the standard hostname check of Apache HttpClient with a user prompt and a saved per-host
 * certificate store. verify runs DefaultHostnameVerifier first. If that fails, it loads a key
 * store from JAVA_HOME/lib/security/unverifiedhosts and accepts the host when the peer's leaf
 * certificate equals the one saved under that hostname; otherwise it asks the CallbackHandler.
 * Choosing ALWAYS saves the leaf certificate under the hostname and writes the store back.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.StandardSystemProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.slf4j.LoggerFactory;

public class InteractiveHostnameVerifier implements HostnameVerifier {
	/**
	 * Key store of leaf certificates, one per hostname alias, opened fresh for each failing
	 * verification; load must run before isTrusted or trust, and after close the destroyed
	 * password makes getPassword throw, so load and store stop working.
	 */
	private static class VerifiedHostnameDatabase implements AutoCloseable {
		private final KeyStore keyStore;
		private final Path path;
		private final KeyStore.PasswordProtection protection;

		public VerifiedHostnameDatabase(Path path, KeyStore.PasswordProtection protection) throws KeyStoreException {
			this.path = Objects.requireNonNull(path);
			this.protection = Objects.requireNonNull(protection);
			// The key store starts uninitialized, and KeyStore methods throw KeyStoreException
			// until load runs, which isTrusted turns into false.
			this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		}

		public VerifiedHostnameDatabase() throws KeyStoreException {
			this(Paths.get(StandardSystemProperty.JAVA_HOME.value(), "lib", "security", "unverifiedhosts"),
					new KeyStore.PasswordProtection("changeit".toCharArray()));
		}

		public boolean isTrusted(String hostname, SSLSession session) {
			try {
				// Only the first (leaf) peer certificate is compared; getCertificate returns null
				// for an unknown alias, so equals fails and the host counts as untrusted.
				return session.getPeerCertificates()[0].equals(keyStore.getCertificate(hostname));
			} catch (SSLPeerUnverifiedException | KeyStoreException e) {
				return false;
			}
		}

		public void trust(String hostname, SSLSession session) {
			try {
				// Replaces any entry already held for the same hostname; failures are dropped
				// here, so the caller's store still writes the store unchanged.
				keyStore.setCertificateEntry(hostname, session.getPeerCertificates()[0]);
			} catch (SSLPeerUnverifiedException | KeyStoreException e) {
			}
		}

		public void load() throws IOException {
			try {
				if (Files.exists(path)) {
					try (InputStream in = Files.newInputStream(path)) {
						keyStore.load(in, protection.getPassword());
					}
				} else {
					// No file yet means nothing has been saved, and load(null) initializes an
					// empty store so later lookups simply miss.
					keyStore.load(null);
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		public void store() throws IOException {
			// Files.newOutputStream creates or truncates the file, and the parent directory must
			// already exist.
			try (OutputStream out = Files.newOutputStream(path)) {
				keyStore.store(out, protection.getPassword());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws DestroyFailedException {
			protection.destroy();
		}
	}

	private final HostnameVerifier hostnameVerifier;
	private final CallbackHandler handler;

	private InteractiveHostnameVerifier(HostnameVerifier hostnameVerifier, CallbackHandler handler) {
		this.hostnameVerifier = Objects.requireNonNull(hostnameVerifier);
		this.handler = Objects.requireNonNull(handler);
	}

	public static InteractiveHostnameVerifier create(CallbackHandler handler) {
		// Public suffix rules from the default list are applied during the normal certificate name
		// match.
		final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
		return new InteractiveHostnameVerifier(hostnameVerifier, handler);
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// The saved store and the prompt are only consulted when the normal match fails.
		if (hostnameVerifier.verify(hostname, session)) {
			return true;
		}
		// try-with-resources destroys the password on every exit path, including the early returns
		// below.
		try (VerifiedHostnameDatabase verifiedHosts = new VerifiedHostnameDatabase()) {
			verifiedHosts.load();
			if (verifiedHosts.isTrusted(hostname, session)) {
				return true;
			}
			final TrustHostnameCallback callback = new TrustHostnameCallback(hostname, session);
			handler.handle(new Callback[] { callback });
			// ONCE accepts this call only and saves nothing; NEVER rejects the host.
			switch (callback.getSelectedTrust()) {
			case NEVER:
				return false;
			case ONCE:
				return true;
			case ALWAYS:
				trust(verifiedHosts, hostname, session);
				return true;
			}
		} catch (KeyStoreException | UnsupportedCallbackException | IOException e) {
			// Failing to create or load the store, or the handler failing, rejects the host rather
			// than propagating the error.
			return false;
		} catch (DestroyFailedException e) {
			throw new AssertionError("PasswordProtection.destroy does not throw", e);
		}
		return false;
	}

	/**
	 * Saving is best effort: a write failure is only logged, and verify still accepts the host for
	 * this call.
	 */
	private static void trust(VerifiedHostnameDatabase verifiedHosts, String hostname, SSLSession session) {
		try {
			verifiedHosts.trust(hostname, session);
			verifiedHosts.store();
		} catch (IOException e) {
			LoggerFactory.getLogger(InteractiveHostnameVerifier.class).warn("Failed to persist trust preferences", e);
		}
	}
}
