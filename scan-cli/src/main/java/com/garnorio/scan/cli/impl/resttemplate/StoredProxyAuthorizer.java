/*
 * An auth scheme that can also build a proxy authorization header for a given request and context,
 * in addition to the usual challenge-driven authentication.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.protocol.HttpContext;

public interface StoredProxyAuthorizer extends ContextAwareAuthScheme {

	Header generateProxyAuthorizationHttpHeader(HttpRequest request, HttpContext context) throws AuthenticationException;
}
