package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.hash.Hashing;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Asks whether to trust a certificate chain that no trust manager accepted. The server is named
 * by the common name of the leaf certificate's subject, or by the whole subject without one.
 */
public class TrustCertificateChainCallback extends InvalidCertificateCallback {

	private final String alias;

	public TrustCertificateChainCallback(final X509Certificate[] chain, final String authType) throws CertificateException {
		this(chain[0], commonName(chain[0]));
	}

	private TrustCertificateChainCallback(final X509Certificate leaf, final String name) throws CertificateException {
		super(name);
		// One alias per certificate: trusting the same certificate again replaces its entry,
		// while other certificates of the same name keep theirs.
		alias = name.toLowerCase(Locale.ROOT) + " [" + Hashing.sha1().hashBytes(leaf.getEncoded()) + "]";
	}

	/**
	 * The trust store alias for the leaf certificate, e.g. "example.com [3f5a...]" with the
	 * certificate's SHA-1 fingerprint in hex.
	 */
	public String getAlias() {
		return alias;
	}

	private static String commonName(final X509Certificate certificate) {
		String subject = certificate.getSubjectX500Principal().getName();
		try {
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (InvalidNameException e) {
		}
		return subject;
	}
}
