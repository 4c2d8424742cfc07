/*
 * Base prompt for a server whose certificate could not be verified: a single-choice ChoiceCallback
 * whose three labels are indexed by the Trust ordinals and whose default is NEVER.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.text.MessageFormat;

import javax.security.auth.callback.ChoiceCallback;

public abstract class InvalidCertificateCallback extends ChoiceCallback {
	public enum Trust {
		NEVER,
		ONCE,
		ALWAYS
	}

	protected InvalidCertificateCallback(String host) {
		// Multiple selection is off, and the default index is NEVER's ordinal, 0.
		super(prompt(host), choices(), Trust.NEVER.ordinal(), false);
	}

	public Trust getSelectedTrust() {
		final int[] selectedIndexes = getSelectedIndexes();
		if (selectedIndexes != null && selectedIndexes.length > 0) {
			// Maps the first selected index back by ordinal, so index 2 gives ALWAYS.
			return Trust.values()[selectedIndexes[0]];
		}
		// We default to the safest selection in the unlikely case that we can't get the selected index
		return Trust.NEVER;
	}

	public void setSelectedTrust(Trust trust) {
		setSelectedIndex(trust.ordinal());
	}

	private static final String prompt(String host) {
		return MessageFormat.format(
				"Cannot verify the identity of the server \"{0}\". The certificate for this server is invalid. Would you like to connect anyway?",
				host);
	}

	private static final String[] choices() {
		// The labels are placed by ordinal, so they stay aligned with Trust if the constants are
		// reordered.
		final String[] choices = new String[Trust.values().length];
		choices[Trust.NEVER.ordinal()] = "Cancel";
		choices[Trust.ONCE.ordinal()] = "Continue";
		choices[Trust.ALWAYS.ordinal()] = "Always Connect";
		return choices;
	}
}
