/*
 * Holds the settings for one scan run, as filled in from the command line by callers through the
 * setters. It also holds the option names, display labels and default texts those callers use.
 * Each default text doubles as a marker for "option not provided": the is…Specified-style checks
 * compare a field against it, and setName, setRelease and setProject turn it into an empty
 * Optional. The label arrays group labels for display and list which ones each mode requires. One
 * handler object is shared: setNoPrompt picks its delegate, setTlsInsecure forwards to it, and
 * setTlsCertPass(null) wraps it to ask for the client-certificate password.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.AbstractCallbackHandler;
import com.garnorio.core.tool.util.ConsoleCallbackHandler;

import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.cli.CommandLine;

public final class ScanClientSettings {

	/**
	 * A single static callback object shared by every instance and caller; the false argument
	 * turns echo off, so the typed password is not shown.
	 */
	public static final PasswordCallback PASSWORD_CALLBACK = new PasswordCallback("Password has not been set. Please enter password: ",
			false);

	/*
	 * Command line arguments
	 */
	/* HUB config info command line arguments */
	public static final String NO_PROMPT_OPT = "no-prompt";

	public static final String NO_PROMPT_ENV = "BD_HUB_NO_PROMPT";

	public static final String SCHEME_OPT = "scheme";
	/**
	 * A trailing asterisk marks a required field: every label that ends in "*" appears in
	 * REQUIRE_IN_SCAN_TO_HUB or REQUIRE_IN_SCAN_TO_FILE, and every entry in those two arrays ends
	 * in "*".
	 */
	public static final String SCHEME_OPT_LABEL = "Scheme*";
	public static final String SCHEME_DEFAULT_VALUE = "http";

	public static final String NAME_OPT = "name";
	public static final String NAME_OPT_LABEL = "Scan Name";

	public static final String HOST_OPT = "host";
	public static final String HOST_OPT_LABEL = "Host*";
	public static final String HOST_DEFAULT_VALUE = "localhost";

	public static final String PORT_OPT = "port";
	public static final String PORT_OPT_LABEL = "Port*";
	public static final String PORT_DEFAULT_VALUE = "8080";

	public static final String CONTEXT_OPT = "context";
	public static final String CONTEXT_OPT_LABEL = "Context";

	public static final String USERNAME_OPT = "username";
	public static final String USERNAME_OPT_LABEL = "Username*";
	public static final String USERNAME_DEFAULT_VALUE = "none";

	public static final String PASSWORD_OPT = "password";
	public static final String PASSWORD_OPT_LABEL = "Password*";
	public static final String PASSWORD_DEFAULT_VALUE = "none";
	public static final String PASSWORD_ENV = "BD_HUB_PASSWORD";

	public static final String TLSINSECURE_OPT = "insecure";

	public static final String TLSKEY_OPT = "tlskey";

	public static final String TLSCERT_OPT = "tlscert";

	public static final String TLSCERTPASS_OPT = "tlscertpass";

	public static final String TLSCERTPASS_ENV = "BD_HUB_CLIENTCERT_PASS";

	public static final String DRY_RUN_WRITE_DIR_OPT = "dryRunWriteDir";
	public static final String DRY_RUN_WRITE_DIR_OPT_LABEL = "Save scan file to*";
	/**
	 * isWriteDryRunFileOnly treats this exact text as "not provided", so a caller must pass this
	 * same text to setDryRunWriteDir when the option is absent.
	 */
	public static final String DRY_RUN_WRITE_DIR_DEFAULT_VALUE = "No dry run file.";

	public static final String STATUS_WRITE_DIR_OPT = "statusWriteDir";
	public static final String STATUS_WRITE_DIR_DEFAULT_VALUE = "No status file.";

	public static final String LOG_DIR_OPT = "logDir";
	public static final String LOG_DIR_OPT_LABEL = "Log Directory";
	public static final String LOG_DIR_DEFAULT_VALUE = "Unspecified Value";

	public static final String BASE_DIR_OPT = "baseDir";
	public static final String BASE_DIR_DEFAULT_VALUE = "Unspecified Value";

	public static final String RELEASE_OPT = "release";
	public static final String RELEASE_OPT_LABEL = "Version";
	public static final String RELEASE_DEFAULT_VALUE = "Unspecified Value For Release";

	public static final String PROJECT_OPT = "project";
	public static final String PROJECT_OPT_LABEL = "Project";

	public static final String SCAN_PATH_OPT = "path";
	public static final String SCAN_PATH_OPT_LABEL = "Scan Path*";

	public static final String NAME_DEFAULT_VALUE = "Unspecified Value For Name";

	public static final String PROJECT_DEFAULT_VALUE = "Unspecified Value For Project";

	/* Dry run mode command line arguments */
	public static final String DRY_RUN_READ_FILE_OPT = "dryRunReadFile";
	public static final String DRY_RUN_READ_FILE_OPT_LABEL = "Read scan from file";
	public static final String DRY_RUN_READ_FILE_DEFAULT_VALUE = "No dry run file.";

	public static final String SELF_TEST_OPT = "selfTest";
	public static final String SELF_TEST_DEFAULT_VALUE = "false";

	public static final String EXCLUDE_OPT = "exclude";
	public static final String EXCLUDE_OPT_LABEL = "Excluded Directories";

	public static final String EXCLUDE_FROM_OPT = "exclude-from";
	public static final String EXCLUDE_FROM_OPT_LABEL = "Ignore file";

	/**
	 * Same text as SCAN_TO_FILE_LABEL, so code that compares labels by equality cannot tell these
	 * two apart.
	 */
	public static final String ADVANCED_LABEL = "Scan to local file";

	public static final String NORMAL_SCAN_LABEL = "Scan directly to Hub";

	public static final String SCAN_TO_FILE_LABEL = "Scan to local file";

	/**
	 * These arrays hold label texts, not option names, so they line up with the *_OPT_LABEL
	 * constants and not with the *_OPT ones.
	 */
	public static final String[] SERVER_INFO_LABELS = { SCHEME_OPT_LABEL, HOST_OPT_LABEL, PORT_OPT_LABEL, CONTEXT_OPT_LABEL };

	public static final String[] SCAN_INFO_LABELS = { SCAN_PATH_OPT_LABEL, NAME_OPT_LABEL, DRY_RUN_WRITE_DIR_OPT_LABEL, EXCLUDE_OPT_LABEL,
			EXCLUDE_FROM_OPT_LABEL };

	public static final String[] PROJECT_INFO_LABELS = { PROJECT_OPT_LABEL, RELEASE_OPT_LABEL };

	public static final String[] HUB_LOGIN_LABELS = { USERNAME_OPT_LABEL, PASSWORD_OPT_LABEL };

	public static final String[] ADVANCED_LABELS = { DRY_RUN_WRITE_DIR_OPT_LABEL, DRY_RUN_READ_FILE_OPT_LABEL };

	/* Define required options based on chosen command */
	public static final String[] REQUIRE_IN_SCAN_TO_HUB = { SCHEME_OPT_LABEL, HOST_OPT_LABEL, PORT_OPT_LABEL, USERNAME_OPT_LABEL, PASSWORD_OPT_LABEL,
			SCAN_PATH_OPT_LABEL };

	/**
	 * Scanning to a file needs only the scan path and the output directory; scanning to the server
	 * also needs the connection and login fields listed in REQUIRE_IN_SCAN_TO_HUB.
	 */
	public static final String[] REQUIRE_IN_SCAN_TO_FILE = { SCAN_PATH_OPT_LABEL, DRY_RUN_WRITE_DIR_OPT_LABEL };

	private CommandLine commandLine;

	/**
	 * Stays null until setFileUriSet is called; the getter returns the same set object that was
	 * passed in.
	 */
	private Set<URI> fileUriSet;

	private String dryRunReadFile;
	private String dryRunWriteDir;

	private String statusWriteDir;

	private String logDir;

	private String baseDir;

	/**
	 * These three stay null until their setters run, so getName, getRelease and getProject return
	 * null and isReleaseSpecified or isProjectSpecified would throw before that.
	 */
	private Optional<String> name;
	private Optional<String> release;
	private Optional<String> project;
	private boolean selfTest;
	private String scheme;
	private String host;
	private String port;
	private String context;
	private String username;
	private String password;
	private String tlsKey;
	private String tlsCert;
	/**
	 * Starts as a non-null protection with a null password, so until setTlsCertPass runs,
	 * isTlsClientAuth depends only on whether tlsCert is set.
	 */
	private KeyStore.ProtectionParameter tlsCertProtection = new KeyStore.PasswordProtection(null);
	/**
	 * Final and only ever appended to; the getters return these live lists, so callers see, and
	 * can change, the same contents.
	 */
	private final List<String> excludePatterns = new LinkedList<>();
	private final List<String> excludeFromFiles = new LinkedList<>();
	/**
	 * The same object is passed to the certificate-password protection in setTlsCertPass and
	 * returned by getHandler, so its delegate and TLS flag affect both uses.
	 */
	private final ScanClientCallbackHandler handler = new ScanClientCallbackHandler();

	public CommandLine getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	/**
	 * setTlsCertPass(null) wraps this handler object itself, not the delegate chosen here.
	 */
	public void setNoPrompt(boolean noPrompt) {
		/*
		 * If the no-prompt option was set, then use the default callback handler instead of prompting on the console.
		 */
		handler.setDelegate(noPrompt ? new AbstractCallbackHandler.DefaultCallbackHandler()
				: ConsoleCallbackHandler.getInstance());
	}

	public Set<URI> getFileUriSet() {
		return fileUriSet;
	}

	public void setFileUriSet(Set<URI> fileUriSet) {
		this.fileUriSet = fileUriSet;
	}

	/**
	 * Returns true only for a non-null value that differs from the marker: "scan.json" gives true,
	 * while null or DRY_RUN_READ_FILE_DEFAULT_VALUE gives false.
	 */
	public boolean readFromDryRunFile() {
		if (dryRunReadFile != null) {
			// if it equals the default value then it was not provided
			if (!DRY_RUN_READ_FILE_DEFAULT_VALUE.equals(dryRunReadFile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same null-or-marker rule as readFromDryRunFile, applied to the write directory and its
	 * own marker text.
	 */
	public boolean isWriteDryRunFileOnly() {
		if (dryRunWriteDir != null) {
			// if it equals the default value then it was not provided
			if (!DRY_RUN_WRITE_DIR_DEFAULT_VALUE.equals(dryRunWriteDir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same null-or-marker rule, applied to STATUS_WRITE_DIR_DEFAULT_VALUE.
	 */
	public boolean isStatusDirSpecified() {
		if (statusWriteDir != null) {
			// if it equals the default value then it was not provided
			if (!STATUS_WRITE_DIR_DEFAULT_VALUE.equals(statusWriteDir)) {
				return true;
			}
		}
		return false;
	}

	public void setDryRunReadFile(String dryRunReadFile) {
		this.dryRunReadFile = dryRunReadFile;
	}

	/**
	 * The same null-or-marker rule, applied to LOG_DIR_DEFAULT_VALUE; getLogDir still returns the
	 * marker text unchanged.
	 */
	public boolean isLogDirSpecified() {
		if (logDir != null) {
			// if it equals the default value then it was not provided
			if (!LOG_DIR_DEFAULT_VALUE.equals(logDir)) {
				return true;
			}
		}
		return false;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public Optional<String> getRelease() {
		return release;
	}

	/**
	 * Both the marker text and null give an empty Optional; "2.1" gives Optional.of("2.1").
	 */
	public void setRelease(String release) {
		if (RELEASE_DEFAULT_VALUE.equals(release)) {
			this.release = Optional.ofNullable(null);
		} else {
			this.release = Optional.ofNullable(release);
		}
	}

	/**
	 * Needs setRelease to have been called first, because the field starts as null.
	 */
	public boolean isReleaseSpecified() {
		return release.isPresent();
	}

	public Optional<String> getProject() {
		return project;
	}

	/**
	 * Both PROJECT_DEFAULT_VALUE and null give an empty Optional; any other text is kept as given.
	 */
	public void setProject(String project) {
		if (PROJECT_DEFAULT_VALUE.equals(project)) {
			this.project = Optional.ofNullable(null);
		} else {
			this.project = Optional.ofNullable(project);
		}
	}

	public boolean isProjectSpecified() {
		return project.isPresent();
	}

	/**
	 * Returns the raw value, which may be the marker text; use readFromDryRunFile to tell whether
	 * a file was really given.
	 */
	public String getDryRunReadfile() {
		return dryRunReadFile;
	}

	public void setDryRunWriteDir(String dryRunWriteDir) {
		this.dryRunWriteDir = dryRunWriteDir;
	}

	public String getDryRunWriteDir() {
		return dryRunWriteDir;
	}

	public void setStatusWriteDir(String statusWriteDir) {
		this.statusWriteDir = statusWriteDir;
	}

	public String getStatusWriteDir() {
		return statusWriteDir;
	}

	public boolean isSelfTest() {
		return selfTest;
	}

	public void setSelfTest(boolean selfTest) {
		this.selfTest = selfTest;
	}

	public Optional<String> getName() {
		return name;
	}

	/**
	 * Works like setRelease: both the marker text and null give an empty Optional.
	 */
	public void setName(String name) {
		if (NAME_DEFAULT_VALUE.equals(name)) {
			this.name = Optional.empty();
		} else {
			this.name = Optional.ofNullable(name);
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    /**
     * Nothing is stored in this object; the flag goes straight to the shared handler.
     */
    public void setTlsInsecure(boolean tlsInsecure) {
        handler.setTlsInsecure(tlsInsecure);
    }

	/**
	 * tlsCertProtection is never null in this class, because it starts non-null and setTlsCertPass
	 * always assigns it, so in practice this tests tlsCert only; tlsKey plays no part in the test.
	 */
	public boolean isTlsClientAuth() {
		return tlsCert != null && tlsCertProtection != null;
	}

	public void setTlsKey(String tlsKey) {
		this.tlsKey = tlsKey;
	}

	public String getTlsKey() {
		return tlsKey;
	}

	public void setTlsCert(String tlsCert) {
		this.tlsCert = tlsCert;
	}

	public String getTlsCert() {
		return tlsCert;
	}

	public KeyStore.ProtectionParameter getTlsCertProtection() {
		return tlsCertProtection;
	}

	/**
	 * A given password becomes a fixed char array. Null means the password is asked for through
	 * the shared handler whenever the protection is used.
	 */
	public void setTlsCertPass(@Nullable String pass) {
		if (pass != null) {
			tlsCertProtection = new KeyStore.PasswordProtection(pass.toCharArray());
		} else {
			tlsCertProtection = new KeyStore.CallbackHandlerProtection(handler);
		}
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * A null array is ignored; otherwise every element is appended in order, with duplicates and
	 * null elements kept.
	 */
	public void addExcludePatterns(String... patterns) {
		if (patterns != null) {
			this.excludePatterns.addAll(Arrays.asList(patterns));
		}
	}

	/**
	 * The same append rule as addExcludePatterns, applied to the list of ignore-file paths.
	 */
	public void addExcludeFromFiles(String... files) {
		if (files != null) {
			this.excludeFromFiles.addAll(Arrays.asList(files));
		}
	}

	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	public List<String> getExcludeFromFiles() {
		return excludeFromFiles;
	}

	public CallbackHandler getHandler() {
		return handler;
	}

	/* Do NOT print the password */
	@Override
	public String toString() {
		// Besides the password, this also leaves out the TLS key, certificate, certificate
		// protection, context, status and base directories, selfTest and the exclude lists.
		return "ScanClientSettings [commandLine=" + commandLine + ", fileUriSet=" + fileUriSet + ", dryRunWriteDir=" + dryRunWriteDir
				+ ", dryRunReadFile=" + dryRunReadFile + ", logDir=" + logDir + ", scheme=" + scheme + ", host=" + host + ", port=" + port
				+ ", name=" + name + ", project=" + project + ", release=" + release + ", username=" + username + ", password=<NOT SHOWN>]";
	}
}
