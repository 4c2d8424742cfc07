/*
 * Wraps a Digest auth scheme so the interceptor can answer a proxy's Digest challenge on later
 * requests without a new challenge. processChallenge parses the header into this object and the
 * wrapped scheme and keeps the challenge's nonce and realm. It registers this object with the
 * interceptor when a proxy sent the challenge. authenticate stores the credentials and pushes the
 * saved realm and nonce into the wrapped scheme before building the header.
 * generateProxyAuthorizationHttpHeader replays authenticate with those stored credentials.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.protocol.HttpContext;

public class CustomDigestScheme extends DigestScheme implements StoredProxyAuthorizer {

    // From the 'realm' and 'nonce' attributes in the challenge header
    private String realm;

    private String nonce;

    private Credentials credentials;

	private DigestScheme wrappedDigestScheme;

	public CustomDigestScheme(DigestScheme digestScheme) {
    	this.wrappedDigestScheme = digestScheme;
    }

	@Override
	public Header generateProxyAuthorizationHttpHeader(HttpRequest request, HttpContext context) throws AuthenticationException {
		return authenticate(credentials, request, context);
	}

	@Override
	public void processChallenge(Header header) throws MalformedChallengeException {
		super.processChallenge(header);
		wrappedDigestScheme.processChallenge(header);

	    // Remember the nonce and realm from the challenge
		nonce = getAttributeValueInHeaderValue("nonce", header.getValue());
		realm = getAttributeValueInHeaderValue("realm", header.getValue());

		if (isProxy()) {
			AddProxyAuthorizationHeaderInterceptor.getInstance().setStoredProxyAuthorizer(this);
		}
	}

	@Override
	public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) throws AuthenticationException {
    	this.credentials = credentials;
		// Each header then reuses the realm and nonce saved from the last challenge.
		wrappedDigestScheme.overrideParamter("realm", realm);
		wrappedDigestScheme.overrideParamter("nonce", nonce);
    	return wrappedDigestScheme.authenticate(credentials, request, context);
    }

    /**
     * Example: for Digest realm="r", nonce="n", the text does not start with realm=", so the
     * search is for a space before it; the start lands after the opening quote and r is cut off at
     * the next quote.
     */
    private String getAttributeValueInHeaderValue(String attributeName, String headerValue) {
        // Find the value of the attribute in the server response header
    	String fixedAttributeName = attributeName + "=\"";
    	if (!headerValue.startsWith(fixedAttributeName)) {
    		fixedAttributeName = " " + fixedAttributeName;
    	}
        int startOfAttributeValueIndex = headerValue.indexOf(fixedAttributeName) + fixedAttributeName.length();
        int endOfAttributeValueIndex = headerValue.indexOf("\"", startOfAttributeValueIndex);
        return headerValue.substring(startOfAttributeValueIndex, endOfAttributeValueIndex);
    }

}
