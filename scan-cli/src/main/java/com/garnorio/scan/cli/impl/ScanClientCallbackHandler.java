/*
 * Passes callbacks to a delegate, which is the console handler by default, but answers
 * certificate-trust prompts itself once a trust choice is known. That choice is preset to ONCE by
 * setTlsInsecure(true), or else taken from the first trust recorded on an
 * InvalidCertificateCallback after the delegate has handled it.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ConsoleCallbackHandler;
import com.garnorio.scan.cli.impl.resttemplate.InvalidCertificateCallback;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A {@link CallbackHandler} that delegates to another {@code CallbackHandler}
 * and remembers a selected TLS trust choice so that the user is only prompted
 * once.
 */
public class ScanClientCallbackHandler implements CallbackHandler {

	private CallbackHandler delegate = ConsoleCallbackHandler.getInstance();

	@Nullable
	private InvalidCertificateCallback.Trust invalidCertTrust;

	public void setDelegate(CallbackHandler delegate) {
		this.delegate = Objects.requireNonNull(delegate);
	}

	public void setTlsInsecure(boolean tlsInsecure) {
		// Passing false clears any remembered choice, including one learned from the delegate, so
		// the next prompt goes to the delegate again.
		this.invalidCertTrust = tlsInsecure ? InvalidCertificateCallback.Trust.ONCE : null;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		FluentIterable<Callback> delegateCallbacks = FluentIterable.of(callbacks);
		if (invalidCertTrust != null) {
			// A known trust is written straight onto each certificate callback, and those
			// callbacks are removed so the delegate never sees them.
			delegateCallbacks.filter(InvalidCertificateCallback.class).forEach(c -> c.setSelectedTrust(invalidCertTrust));
			delegateCallbacks = delegateCallbacks.filter(callback -> !(callback instanceof InvalidCertificateCallback));
		}
		delegate.handle(delegateCallbacks.toArray(Callback.class));
		// The choice is recorded only after the delegate has run. orNull covers a batch that holds
		// no certificate callback.
		if (invalidCertTrust == null) {
			invalidCertTrust = FluentIterable.of(callbacks).filter(InvalidCertificateCallback.class).transform(InvalidCertificateCallback::getSelectedTrust).first()
					.orNull();
		}
	}
}
