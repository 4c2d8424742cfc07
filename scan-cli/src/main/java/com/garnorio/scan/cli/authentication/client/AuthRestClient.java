/*
 * Checks a user's credentials against the server by posting a form login and turning the HTTP
 * outcome into a boolean. The constructor fixes the scheme, host, port and context once. Each
 * authenticate call builds the login URL from those values and sends it through the injected
 * RestOperations.
 */
package com.garnorio.scan.cli.authentication.client;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.scan.api.util.ContextPathUtil;
import com.garnorio.scan.cli.authentication.api.IAuthApi;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class AuthRestClient implements IAuthApi {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final RestOperations restTemplate;

	private final String host;

	private final int port;

	private final String context;

	private final String scheme;

	public AuthRestClient(String scheme, String host, Integer port, @Nullable String context, RestTemplate restTemplate) {
		this.scheme = scheme;
		this.host = host;
		// The boxed port is unboxed here, so a null port throws NullPointerException when the
		// client is built.
		this.port = port;
		// The context is passed through ContextPathUtil.fixUpContextPath once, so authenticate can
		// append the stored value right after the port.
		this.context = ContextPathUtil.fixUpContextPath(context);
		this.restTemplate = restTemplate;
	}

	@Override
	public boolean authenticate(String userId, String password) {

		logger.debug("authenticate {}...", userId);

		String url = null;

		try {
			url = String.format("%s://%s:%s%s/j_spring_security_check", scheme, host, port, context);
			MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("j_username", userId);
			form.add("j_password", password);

			// A MultiValueMap body is written by Spring's form converter as form-encoded fields.
			ResponseEntity<String> result = restTemplate.postForEntity(url, form, String.class);

			// Only 204 No Content counts as success. Any other status that returns without an
			// exception, such as 200, yields false.
			if (!HttpStatus.NO_CONTENT.equals(result.getStatusCode())) {
				return false;
			}
		} catch (RestException e) {
			if (HttpStatus.UNAUTHORIZED.equals(e.getHttpStatus())) {
				return false;
			} else {
				throw e;
			}
		} catch (HttpClientErrorException e) {
			if (HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())) {
				return false;
			} else {
				throw e;
			}
		}

		return true;
	}
}
