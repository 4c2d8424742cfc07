/*
 * Builds REST clients for the scanner and authentication services after checking the host and
 * port. Each public method creates a new RestTemplate from a builder that gets system-property
 * proxy settings, the compression flag and the handler, so useHandler only affects clients built
 * after it is called. The password variant wraps a scanner client and an auth client, which share
 * one template, in AuthenticatedScannerApi. The certificate variant sets up client TLS
 * authentication and always uses https.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.client.ScannerRestClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.authentication.client.AuthRestClient;
import com.garnorio.scan.cli.impl.resttemplate.ProxySettings;
import com.garnorio.scan.cli.impl.resttemplate.RestTemplateBuilder;
import com.garnorio.scan.cli.scanner.impl.AuthenticatedScannerApi;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.security.KeyStore;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;

import org.springframework.web.client.RestTemplate;

public class RestApiFactory {
	private final boolean compressingClient;

	/**
	 * The handler stays null until useHandler is called, and it is passed to the builder as it is.
	 */
	private CallbackHandler handler;

	public RestApiFactory() {
		this(true);
	}
	
	/**
	 * @param compressingClient If true, use the compressing rest client
	 */
	public RestApiFactory(boolean compressingClient) {
		this.compressingClient = compressingClient;
	}

	public void useHandler(CallbackHandler handler) {
		this.handler = handler;
	}

	public IScannerClient getAuthenticatedScannerApi(String scheme, String host, String port, @Nullable String context, String username, String password) {

		validateInput(host, port);

		// A single template serves both the scanner client and the auth client.
		RestTemplate restTemplate = newRestTemplateBuilder().build();
		IScannerClient scannerApi = new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
		IAuthApi authApi = new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
		return new AuthenticatedScannerApi(scannerApi, authApi, username, password);
	}

	public IScannerClient getAuthenticatedScannerApi(String host, String port, @Nullable String context, @Nullable String tlsKey, String tlsCert, KeyStore.ProtectionParameter tlsCertProtection) {

		validateInput(host, port);
		// Only the certificate path and its protection are checked. tlsKey may be null.
		validateTlsCertificate(tlsKey, tlsCert, tlsCertProtection);

		RestTemplate restTemplate = newRestTemplateBuilder().clientCertificateAuth(tlsKey, tlsCert, tlsCertProtection).build();
		return new ScannerRestClient("https", host, Integer.valueOf(port), context, restTemplate);
	}

	public IScannerClient getScannerApi(String scheme, String host, String port, @Nullable String context) {

		validateInput(host, port);

		RestTemplate restTemplate = newRestTemplateBuilder().build();
		return new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
	}

	public IAuthApi getAuthApi(String scheme, String host, String port, @Nullable String context) {

		validateInput(host, port);

		RestTemplate restTemplate = newRestTemplateBuilder().build();
		return new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
	}

	private void validateInput(String host, String port) {
		// A null or empty host or port is rejected before any parsing.
		if (host == null || "".equals(host)) {
			throw new IllegalArgumentException("Missing host value.");

		} else if (port == null || "".equals(port)) {
			throw new IllegalArgumentException("Missing port value.");
		} else {
			try {
				HostAndPort.fromHost(host);
			} catch (IllegalArgumentException e) {
				String message = "Invalid host value: '%s' (%s)";
				Preconditions.checkArgument(!host.contains("://"), message, host, "use the --scheme option");
				// A host like "h:8080" gets the --port hint. Any other parse failure falls through
				// with Guava's own message in the parentheses.
				Preconditions.checkArgument(host.indexOf(':') < 0, message, host, "use the --port option");
				throw new IllegalArgumentException(String.format(message, host, e.getMessage()));
			}
			try {
				// Combining host and port lets Guava check the port digits and range. For example,
				// host "h" with port "70000" ends in "Invalid port value: '70000'".
				HostAndPort.fromString(host + ':' + port);
			} catch (IllegalArgumentException e) {
				String message = "Invalid port value: '%s'";
				throw new IllegalArgumentException(String.format(message, port));
			}
		}
	}

	private void validateTlsCertificate(String tlsKey, String tlsCert, KeyStore.ProtectionParameter tlsCertProtection) {
		// A missing certificate path raises IllegalArgumentException, but a null protection raises
		// NullPointerException through checkNotNull.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tlsCert), "Missing client certificate path.");
		Preconditions.checkNotNull(tlsCertProtection, "Missing client certificate password.");
	}

	private RestTemplateBuilder newRestTemplateBuilder() {
		// Proxy settings are read from system properties on every call, so a change between calls
		// takes effect for the next client.
		return new RestTemplateBuilder().proxySettings(ProxySettings.buildFromSystemProperties()).compressingClient(compressingClient).handler(handler);
	}
}
