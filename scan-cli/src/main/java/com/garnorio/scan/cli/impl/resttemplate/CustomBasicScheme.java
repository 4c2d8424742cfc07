/*
 * Wraps a Basic auth scheme so that, after a proxy challenge, the same credentials can be sent on
 * later requests. authenticate remembers the credentials it is given. processChallenge parses into
 * both this object and the wrapped scheme, then registers this object with the shared interceptor,
 * which calls generateProxyAuthorizationHttpHeader to rebuild the header.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public class CustomBasicScheme extends BasicScheme implements StoredProxyAuthorizer {

    private Credentials credentials;
	private BasicScheme wrappedBasicScheme;

	public CustomBasicScheme(BasicScheme basicScheme) {
    	this.wrappedBasicScheme = basicScheme;
    }

	@Override
	public Header generateProxyAuthorizationHttpHeader(HttpRequest request, HttpContext context) throws AuthenticationException {
		return wrappedBasicScheme.authenticate(credentials, request, context);
	}

	@Override
	public void processChallenge(Header header) throws MalformedChallengeException {
		// The superclass parse keeps this object's own state, such as isProxy, in step with the
		// wrapped scheme.
		super.processChallenge(header);
		wrappedBasicScheme.processChallenge(header);

		// Registration happens after parsing, so the interceptor never holds an unparsed scheme,
		// and only for a proxy's challenge, so a target's credentials go to no other host.
		if (isProxy()) {
			AddProxyAuthorizationHeaderInterceptor.getInstance().setStoredProxyAuthorizer(this);
		}
	}

    @Override
	public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) throws AuthenticationException {
    	this.credentials = credentials;
		return wrappedBasicScheme.authenticate(credentials, request, context);
    }

}
