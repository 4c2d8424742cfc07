package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.Strings;

/**
 * One proxy for every request, taken from the standard Java proxy system properties. The http.*
 * properties win; https.* are used only when http.proxyHost is unset. A user or password that is
 * not set reads as the empty string, as the credentials built from them must not be null.
 */
public final class ProxySettings {

	private final String host;
	private final int port;
	private final String username;
	private final String password;

	private ProxySettings(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public static ProxySettings buildFromSystemProperties() {
		String prefix = Strings.isNullOrEmpty(System.getProperty("http.proxyHost")) ? "https" : "http";
		String host = Strings.nullToEmpty(System.getProperty(prefix + ".proxyHost")).trim();
		// An unset or unparsable port falls back to the protocol default, as the JDK does.
		int port = "https".equals(prefix) ? 443 : 80;
		try {
			port = Integer.parseInt(System.getProperty(prefix + ".proxyPort", "").trim());
		} catch (NumberFormatException e) {
		}
		return new ProxySettings(host, port, Strings.nullToEmpty(System.getProperty(prefix + ".proxyUser")),
				Strings.nullToEmpty(System.getProperty(prefix + ".proxyPassword")));
	}

	public boolean useProxy() {
		return !host.isEmpty();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
