/*
 * Represents a command-line error that carries an exit status, a key into the cli_messages bundle
 * and optional arguments. Instances come only from the static factories. Some factories give a
 * fixed ExitStatus, and the others pass a cause from which the status is derived.
 * getLocalizedMessage returns the bundle text for the key, while getMessage and toString give the
 * English message with the arguments appended.
 */
package com.garnorio.scan.cli.exception;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.tool.util.ExitStatus;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

public class ScanCliException extends GarnoRioException {

	/**
	 * The bundle is loaded when the class initializes. If it is missing, ResourceBundle throws
	 * MissingResourceException and class initialization fails.
	 */
	private final static ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");

	public static ScanCliException cannotCreateOutputDirectory(File directory) {
		return new ScanCliException("Cannot create output directory", ExitStatus.CANNOT_CREATE,
				"error.cannotCreateOutputDirectory", directory);
	}

	public static ScanCliException usernameMissing() {
		return new ScanCliException("Username missing", ExitStatus.USAGE, "error.usernameMissing");
	}

	public static ScanCliException authorizationFailure(String username) {
		return new ScanCliException("Authorization failure", ExitStatus.NO_PERMISSION, "error.authorizationFailure",
				username);
	}

	public static ScanCliException badExcludeFile(String userPath) {
		return new ScanCliException("Bad exclude file", ExitStatus.NO_INPUT, "error.badExcludeFile", userPath);
	}

	public static ScanCliException failedExcludeFile(String userPath, IOException failure) {
		// Factories that take a failure use the cause constructor, so the exit status comes from
		// ExitStatus.forThrowable on that failure rather than from a fixed value.
		return new ScanCliException("Failed exclude file", failure, "error.failedExcludeFile", userPath);
	}

	public static ScanCliException failedGlobalExcludeFile(String path, IOException failure) {
		return new ScanCliException("Failed global exclude file", failure, "error.failedGlobalExcludeFile", path);
	}

	public static ScanCliException invalidKeyStore(File keyStoreFile) {
		return new ScanCliException("Invalid key store", ExitStatus.FAILURE, "error.invalidKeyStore", keyStoreFile);
	}

	public static ScanCliException failedKeyStore(File keyStoreFile, IOException failure) {
		return new ScanCliException("Failed key store", failure, "error.failedKeyStore", keyStoreFile);
	}

	public static ScanCliException certificatePasswordMissing(UnrecoverableKeyException failure) {
		return new ScanCliException("Certificate password missing", failure, "error.certificatePasswordMissing");
	}

	public static ScanCliException invalidCertificatePassword(Throwable failure) {
		return new ScanCliException("Invalid certificate password", failure, "error.invalidCertificatePassword");
	}

	public static ScanCliException failedKeyPair(Throwable failure) {
		return new ScanCliException("Failed key pair", failure, "error.failedKeyPair");
	}

	private final ExitStatus status;

	private final String key;

	private final Object[] args;

	private ScanCliException(String message, ExitStatus status, String key, Object... args) {
		super(Objects.requireNonNull(message));
		// Throwable allows initCause only once, so setting it to null here fixes the cause as null
		// and any later initCause call throws IllegalStateException.
		initCause(null);
		this.status = status;
		this.key = key;
		this.args = args;
	}

	private ScanCliException(String message, Throwable cause, String key, Object... args) {
		// The message and the cause must both be non-null, otherwise NullPointerException is
		// thrown.
		super(Objects.requireNonNull(message), Objects.requireNonNull(cause));
		status = ExitStatus.forThrowable(cause);
		this.key = key;
		this.args = args;
	}

	@Override
	public String getLocalizedMessage() {
		// The arguments are not substituted here. A key missing from the bundle throws
		// MissingResourceException.
		return CLI_MESSAGES.getString(key);
	}

	@Override
	@Nonnull
	public String getMessage() {
		// For example, cannotCreateOutputDirectory with directory "out" gives "Cannot create
		// output directory [out]", and several arguments are joined with ", ". This Joiner throws
		// NullPointerException on a null argument.
		if (args.length > 0) {
			return Joiner.on(", ").appendTo(new StringBuilder(super.getMessage()).append(" ["), args).append("]")
					.toString();
		}
		return super.getMessage();
	}

	@Override
	public String toString() {
		// This builds the text from getMessage rather than getLocalizedMessage, so it stays in
		// English with the arguments and never reads the bundle.
		return getClass().getName() + ": " + getMessage();
	}

	public ExitStatus getExitStatus() {
		return status;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Object[] getErrorArguments() {
		return args;
	}
}
