/*
 * Apache HttpClient trust strategy that accepts a chain if any default JSSE X509 trust manager
 * accepts it, and otherwise asks the user through a CallbackHandler. Choosing ALWAYS adds the leaf
 * certificate, under the alias the callback supplies, to a trust store file. That file is picked
 * from the javax.net.ssl system properties, with jssecacerts and then cacerts under JAVA_HOME as
 * fallbacks. Prompt failures surface as CertificateException.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.Joiner;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.ssl.TrustStrategy;
import org.slf4j.LoggerFactory;

public class InteractiveTrustStrategy implements TrustStrategy {
	private final ImmutableList<X509TrustManager> trustManagers;
	private final CallbackHandler handler;

	private InteractiveTrustStrategy(Iterable<X509TrustManager> trustManagers, CallbackHandler handler) {
		this.trustManagers = ImmutableList.copyOf(trustManagers);
		this.handler = Objects.requireNonNull(handler);
	}

	public static InteractiveTrustStrategy create(CallbackHandler handler)
			throws NoSuchAlgorithmException, KeyStoreException {
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initializing with a null KeyStore makes the factory use the platform's default trust
		// store.
		factory.init((KeyStore) null);
		return new InteractiveTrustStrategy(
				FluentIterable.of(factory.getTrustManagers()).filter(X509TrustManager.class), handler);
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The first manager that accepts the chain wins, and a rejection moves on to the next one;
		// with an empty list the user is prompted straight away.
		for (X509TrustManager trustManager : trustManagers) {
			try {
				trustManager.checkServerTrusted(chain, authType);
				return true;
			} catch (CertificateException e) {
			}
		}
		try {
			final TrustCertificateChainCallback callback = new TrustCertificateChainCallback(chain, authType);
			handler.handle(new Callback[] { callback });
			switch (callback.getSelectedTrust()) {
			case NEVER:
				return false;
			case ONCE:
				return true;
			case ALWAYS:
				// Only the leaf certificate chain[0] is stored, so later chains with that same
				// leaf pass the default managers.
				trust(callback.getAlias(), chain[0]);
				return true;
			}
		} catch (UnsupportedCallbackException | IOException e) {
			// Handler failures are rethrown rather than returned as false.
			throw new CertificateException("Failed to establish trust for invalid certificate chain", e);
		}
		return false;
	}

	private static void trust(String alias, X509Certificate certificate) {
		// Store type and password come from the standard JSSE properties, falling back to the
		// default key store type and a fixed password.
		final String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(
				System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
		// An unset property gives File(""), which is not a file, so the jssecacerts fallback is
		// taken.
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", ""));
		if (!trustStore.isFile()) {
			trustStore = new File(Joiner.on(File.separatorChar).join(StandardSystemProperty.JAVA_HOME.value(), "lib",
					"security", "jssecacerts"));
		}
		// Example: no property is set and there is no jssecacerts file, so the store is read from
		// cacerts, while trustStore still names the jssecacerts path.
		final File file = trustStore.isFile() ? trustStore
				: new File(Joiner.on(File.separatorChar).join(StandardSystemProperty.JAVA_HOME.value(), "lib",
						"security", "cacerts"));
		try {
			// The builder loads the file with the password; a missing file or wrong password
			// throws and is only logged.
			final KeyStore keyStore = KeyStore.Builder.newInstance(type, null, file, protection).getKeyStore();
			keyStore.setCertificateEntry(alias, certificate);
			// Written to trustStore, the configured store or the jssecacerts path;
			// FileOutputStream creates or truncates it.
			try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(trustStore))) {
				keyStore.store(stream, protection.getPassword());
			}
		} catch (IOException | GeneralSecurityException e) {
			LoggerFactory.getLogger(InteractiveTrustStrategy.class).warn("Failed to persist trust preferences", e);
		}
	}
}
