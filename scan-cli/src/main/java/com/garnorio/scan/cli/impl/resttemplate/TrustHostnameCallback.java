package com.garnorio.scan.cli.impl.resttemplate;

import javax.net.ssl.SSLSession;

/**
 * Invalid-certificate callback built from a host and an SSL session, passing only the host on.
 */
public class TrustHostnameCallback extends InvalidCertificateCallback {

	public TrustHostnameCallback(final String host, final SSLSession sslSession) {
		super(host);
	}

}
