/*
 * Supplies the HTTP client with CustomBasicScheme instances: each scheme the wrapped factory
 * creates is cast to BasicScheme and wrapped, so Basic proxy challenges register with the proxy
 * header interceptor.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.protocol.HttpContext;

public class CustomBasicSchemeFactory extends BasicSchemeFactory {

	private BasicSchemeFactory wrappedBasicSchemeFactory;

	public CustomBasicSchemeFactory(BasicSchemeFactory basicSchemeFactory) {
		this.wrappedBasicSchemeFactory = basicSchemeFactory;
	}

	@Override
	public AuthScheme create(HttpContext context) {
		BasicScheme basicScheme = (BasicScheme) wrappedBasicSchemeFactory.create(context);
		return new CustomBasicScheme(basicScheme);
	}

}
