/*
 * Builds a Spring RestTemplate on top of Apache HttpClient from settings collected through fluent
 * setters, which must be called before build(). build() reads those fields each time it runs, so
 * one builder can produce several clients. First it sets up the HTTP client: response compression,
 * and optionally proxy routing, proxy credentials, auth schemes, a first-position interceptor and
 * no connection reuse. Then it builds one SSL context, which may carry client-certificate key
 * material and trust and hostname checks driven by the callback handler. Last, it wraps the client
 * in a request factory and tunes the template's Jackson converters.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.SSLInitializationException;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateBuilder {

	/**
	 * Defaults to false, which makes build() turn off the HTTP client's transparent decompression.
	 */
	private boolean compressingClient;
	private ProxySettings proxySettings;
	private CallbackHandler handler;

	/**
	 * When null, tlsCert names a single key store file whose type is detected from its header;
	 * otherwise tlsKey and tlsCert are separate key and certificate files.
	 */
	private String tlsKey;
	private String tlsCert;
	private KeyStore.ProtectionParameter tlsCertProtection;

	public RestTemplateBuilder compressingClient(final boolean compressing) {
		compressingClient = compressing;
		return this;
	}

	public RestTemplateBuilder proxySettings(final ProxySettings settings) {
		proxySettings = settings;
		return this;
	}

	public RestTemplateBuilder handler(final CallbackHandler handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * Only the key path may be null; a null certificate path or protection fails at once with a
	 * NullPointerException from checkNotNull.
	 */
	public RestTemplateBuilder clientCertificateAuth(@Nullable final String tlsKey, final String tlsCert, final KeyStore.ProtectionParameter tlsCertProtection) {
		this.tlsKey = tlsKey;
		this.tlsCert = Preconditions.checkNotNull(tlsCert);
		this.tlsCertProtection = Preconditions.checkNotNull(tlsCertProtection);
		return this;
	}

	public RestTemplate build() {
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// Default in Apache Http Client is to accept compressed responses
		if (!compressingClient) {
			httpClientBuilder.disableContentCompression();
		}

		// A null settings object, or one whose useProxy() is false, leaves the client connecting
		// directly with no proxy auth setup at all.
		if (proxySettings != null && proxySettings.useProxy()) {
			addProxyCredentialsProvider(proxySettings, httpClientBuilder);
			addProxyAuthSchemeRegistry(httpClientBuilder);
			addProxyAuthorizationHeaderInterceptor(httpClientBuilder);
			addProxyRequestConfig(proxySettings, httpClientBuilder);
			// Proxies such as tinyproxy close the connection after each response without saying so
			httpClientBuilder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
		}

		// If neither a certificate nor a handler is set, nothing is loaded into this builder, and
		// the resulting context uses the JVM's default key and trust managers.
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();

		if (tlsCert != null) {
			configureClientCertificates(sslContextBuilder);
		}

		// The hostname verifier and the trust strategy are built from the same handler, so both
		// certificate trust and name mismatches are decided through it.
		if (handler != null) {
			httpClientBuilder.setSSLHostnameVerifier(InteractiveHostnameVerifier.create(handler));

			try {
				sslContextBuilder.loadTrustMaterial(InteractiveTrustStrategy.create(handler));
			} catch (KeyStoreException | NoSuchAlgorithmException e) {
				// Checked exceptions are rethrown as the unchecked SSLInitializationException, so
				// build() declares no checked exceptions.
				throw new SSLInitializationException(e.getMessage(), e);
			}
		}

		try {
			// This must come after all key and trust material has been loaded, because the built
			// context is fixed and later loads would not reach it.
			httpClientBuilder.setSSLContext(sslContextBuilder.build());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SSLInitializationException(e.getMessage(), e);
		}

		HttpClient httpClient = httpClientBuilder.build();

		HttpComponentsClientHttpRequestFactory httpRequestFactory = new CustomClientHttpRequestFactory(httpClient);
		RestTemplate restTemplate = new RestTemplate(httpRequestFactory);
		// Runs after the RestTemplate constructor, because the constructor registers the default
		// converters that this step adjusts.
		configureJacksonJson(restTemplate);

		return restTemplate;
	}

	private void addProxyCredentialsProvider(final ProxySettings proxySettings, final HttpClientBuilder httpClientBuilder) {
		// Scoping to the proxy's host and port means the provider returns these credentials only
		// for challenges from that endpoint.
		AuthScope authScope = new AuthScope(proxySettings.getHost(), proxySettings.getPort());
		Credentials credentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authScope, credentials);
		httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
	}

	private void addProxyAuthSchemeRegistry(final HttpClientBuilder httpClientBuilder) {
		DigestSchemeFactory digestSchemeFactory = new DigestSchemeFactory();
		CustomDigestSchemeFactory customDigestSchemeFactory = new CustomDigestSchemeFactory(digestSchemeFactory);
		BasicSchemeFactory basicSchemeFactory = new BasicSchemeFactory();
		CustomBasicSchemeFactory customBasicSchemeFactory = new CustomBasicSchemeFactory(basicSchemeFactory);
		// This registry replaces the client's default one; Basic and Digest go through wrapping
		// factories, while NTLM, SPNEGO and Kerberos use the stock factories.
		Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
				.register(AuthSchemes.BASIC, customBasicSchemeFactory)
				.register(AuthSchemes.DIGEST, customDigestSchemeFactory)
				.register(AuthSchemes.NTLM, new NTLMSchemeFactory())
				.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
				.register(AuthSchemes.KERBEROS, new KerberosSchemeFactory())
				.build();
		httpClientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
	}

	private void addProxyAuthorizationHeaderInterceptor(final HttpClientBuilder httpClientBuilder) {
		// addInterceptorFirst places this interceptor ahead of every other request interceptor on
		// the client.
		httpClientBuilder.addInterceptorFirst(AddProxyAuthorizationHeaderInterceptor.getInstance());
	}

	private void addProxyRequestConfig(final ProxySettings proxySettings, final HttpClientBuilder httpClientBuilder) {
		HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
		// Only the proxy is set here, so every other request setting keeps its default, and this
		// config applies to every request the client makes.
		RequestConfig requestConfig = RequestConfig.custom()
				.setProxy(proxy)
				.build();
		httpClientBuilder.setDefaultRequestConfig(requestConfig);
	}

	private void configureClientCertificates(final SSLContextBuilder sslContextBuilder) {
		Preconditions.checkState(tlsCert != null);

		try {
			KeyStore.Builder keyStoreBuilder;
			File certFile = new File(tlsCert);
			if (tlsKey != null) {
				// Private key and certificate are separate files
				keyStoreBuilder = SimpleKeyStore.Builder.newInstance("tls", new File(tlsKey), certFile, tlsCertProtection);
			} else {
				keyStoreBuilder = KeyStore.Builder.newInstance(keyStoreAlgorithm(certFile), null, certFile, tlsCertProtection);
			}

			// The key password comes from the builder's protection parameter for the first key
			// entry, not directly from tlsCertProtection.
			char[] keyPassword = keyPassword(keyStoreBuilder);

			sslContextBuilder.loadKeyMaterial(keyStoreBuilder.getKeyStore(), keyPassword);
		} catch (ScanCliException e) {
			throw e;
		} catch (UnrecoverableKeyException e) {
			// A live PasswordProtection that holds a null password means no password was supplied,
			// which is reported differently from a wrong one. The isDestroyed check comes first
			// because getPassword throws on destroyed protection.
			if (tlsCertProtection instanceof PasswordProtection && !(((PasswordProtection) tlsCertProtection).isDestroyed()) && ((PasswordProtection) tlsCertProtection).getPassword() == null) {
				throw ScanCliException.certificatePasswordMissing(e);
			}

			throw ScanCliException.invalidCertificatePassword(e);
		} catch (KeyStoreException e) {
			// KeyStore.Builder wraps load failures; a root cause of UnrecoverableKeyException is
			// treated as a bad password, and anything else as a generic key pair failure.
			Throwable cause = Throwables.getRootCause(e);
			if (cause instanceof UnrecoverableKeyException) {
				throw ScanCliException.invalidCertificatePassword(e);
			}
			throw ScanCliException.failedKeyPair(e);
		} catch (NoSuchAlgorithmException | RuntimeException e) {
			throw ScanCliException.failedKeyPair(e);
		}
	}

	private void configureJacksonJson(final RestTemplate restTemplate) {
		for (HttpMessageConverter<?> item : restTemplate.getMessageConverters()) {
			if (item instanceof MappingJackson2HttpMessageConverter) {
				MappingJackson2HttpMessageConverter converter = (MappingJackson2HttpMessageConverter) item;
				ObjectMapper objectMapper = converter.getObjectMapper();
				// The two flush settings are applied after the shared configuration so they take
				// precedence over anything JsonUtil sets on the same mapper.
				JsonUtil.configureJacksonJson(objectMapper);
				objectMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);
				objectMapper.configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false);
			}
		}
	}

	@VisibleForTesting
	protected static String keyStoreAlgorithm(final File file) throws ScanCliException {
		try (ReadableByteChannel channel = Files.newByteChannel(file.toPath())) {
			ByteBuffer buffer = ByteBuffer.allocate(4);
			if (channel.read(buffer) != buffer.capacity()) {
				throw ScanCliException.invalidKeyStore(file);
			}
			// flip moves the position back to 0 so that getInt reads the four bytes just filled.
			buffer.flip();
			switch (buffer.getInt()) {
			case 0xFEEDFEED:
				return "jks";
			case 0xCECECECE:
				return "jceks";
			default:
				// getInt has advanced the position to 4, so this reads index 0: a file beginning
				// 30 82 falls through the switch and is taken as "pkcs12".
				if (buffer.get(buffer.position() - 4) == 0x30) {
					return "pkcs12";
				}
				throw ScanCliException.invalidKeyStore(file);
			}
		} catch (IOException e) {
			// Failures to open or read the file become failedKeyStore, which
			// configureClientCertificates lets through unchanged.
			throw ScanCliException.failedKeyStore(file, e);
		}
	}

	/**
	 * Picks the first key entry in alias enumeration order. An empty store, or one holding only
	 * certificates, throws KeyStoreException, which the caller reports as failedKeyPair.
	 */
	private static char[] keyPassword(final KeyStore.Builder keyStoreBuilder) throws KeyStoreException {
		KeyStore keyStore = keyStoreBuilder.getKeyStore();

		// Look for the first key entry and use its password.
		String keyEntryAlias = null;
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				keyEntryAlias = alias;
				break;
			}
		}

		if (keyEntryAlias != null) {
			KeyStore.ProtectionParameter keyProtection = keyStoreBuilder.getProtectionParameter(keyEntryAlias);

			// This should always be the case, but code defensively just in case
			// we can't take a password.
			Preconditions.checkState(keyProtection instanceof PasswordProtection, "KeyStore did not return password protection");
			return ((PasswordProtection) keyProtection).getPassword();
		} else {
			throw new KeyStoreException("No key entry found");
		}
	}
}
