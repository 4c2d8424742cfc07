/*
 * Adds a proxy authorization header to each outgoing request once a scheme has registered itself
 * as the stored proxy authorizer. The custom Basic and Digest schemes set it when they parse a
 * proxy challenge. Until then, or when no header is produced, requests pass through unchanged.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public final class AddProxyAuthorizationHeaderInterceptor implements HttpRequestInterceptor {

	private static final AddProxyAuthorizationHeaderInterceptor INSTANCE = new AddProxyAuthorizationHeaderInterceptor();
	/**
	 * Shared through the singleton by all requests; the last scheme to register replaces any
	 * earlier one.
	 */
	private StoredProxyAuthorizer storedProxyAuthorizer;

	private AddProxyAuthorizationHeaderInterceptor() {
	}

	public static AddProxyAuthorizationHeaderInterceptor getInstance() {
		return INSTANCE;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
	    if (null != storedProxyAuthorizer) {
	    	Header proxyAuthorizationHeader = storedProxyAuthorizer.generateProxyAuthorizationHttpHeader(request, context);
	    	if (null != proxyAuthorizationHeader) {
	    		request.addHeader(proxyAuthorizationHeader);
	    	}
	    }
	}

	public void setStoredProxyAuthorizer(StoredProxyAuthorizer storedProxyAuthorizer) {
	    this.storedProxyAuthorizer = storedProxyAuthorizer;
	}

}
