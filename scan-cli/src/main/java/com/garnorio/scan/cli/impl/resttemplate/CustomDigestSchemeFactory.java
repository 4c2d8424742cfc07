/*
 * Supplies the HTTP client with CustomDigestScheme instances: each scheme the wrapped factory
 * makes is cast to DigestScheme and wrapped, so Digest proxy challenges register with the proxy
 * header interceptor.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.protocol.HttpContext;

public class CustomDigestSchemeFactory extends DigestSchemeFactory {

	private DigestSchemeFactory wrappedDigestSchemeFactory;

	public CustomDigestSchemeFactory(DigestSchemeFactory wrappedDigestSchemeFactory) {
		this.wrappedDigestSchemeFactory = wrappedDigestSchemeFactory;
	}

	@Override
	public AuthScheme create(HttpContext context) {
		DigestScheme digestScheme = (DigestScheme) wrappedDigestSchemeFactory.create(context);
		return new CustomDigestScheme(digestScheme);
	}

}
