/*
 * Spring request factory over an Apache HttpClient that wraps each created request so its body is
 * gzip-compressed when the request has a Content-Encoding: gzip header. Every other call passes
 * straight to the request the parent factory built.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.Preconditions;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class CustomClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory  {

	private static final class WrappedClientHttpRequest implements ClientHttpRequest {

		private final ClientHttpRequest delegate;
		/**
		 * Created on the first getBody call and then reused, so later writes go to the same,
		 * possibly compressing, stream.
		 */
		private volatile OutputStream body;

		private WrappedClientHttpRequest(ClientHttpRequest delegate) {
			this.delegate = Preconditions.checkNotNull(delegate);
		}

		// Accessors

		protected ClientHttpRequest delegate() {
			return delegate;
		}

		// ClientHttpRequest
		@Override
		public OutputStream getBody() throws IOException {
			if (body == null) {
				body = delegate().getBody();

				// The header must be set before the first getBody call; adding it later does not
				// switch on compression.
				if (Objects.equals(getHeaders().getFirst("Content-Encoding"), "gzip")) {
					body = new FilterOutputStream(new GZIPOutputStream(body)) {
						// Flushing closes the gzip stream, and the delegate body under it, so the
						// gzip trailer is written; no more data can follow a flush.
						@Override public void flush() throws IOException {
							out.close();
						}
					};
				}
			}
			return body;
		}

		// HttpMessage

		@Override
		public HttpMethod getMethod() {
			return delegate().getMethod();
		}

		@Override
		public URI getURI() {
			return delegate().getURI();
		}

		@Override
		public HttpHeaders getHeaders() {
			return delegate().getHeaders();
		}

		@Override
		public ClientHttpResponse execute() throws IOException {
			return delegate().execute();
		}

	}

	public CustomClientHttpRequestFactory(HttpClient httpClient) {
		super(httpClient);
	}

	@Override
	public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
		return new WrappedClientHttpRequest(super.createRequest(uri, httpMethod));
	}

}
