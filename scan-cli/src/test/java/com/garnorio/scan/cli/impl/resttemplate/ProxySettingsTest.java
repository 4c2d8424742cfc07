/*
 * Checks how ProxySettings.buildFromSystemProperties reads the JVM proxy properties: no proxy
 * without a host, https settings alone, and http settings taking precedence once an http host is
 * set.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ProxySettingsTest {

    private static String describe(final ProxySettings settings) {
        return settings.getHost() + ":" + settings.getPort() + " " + settings.getUsername() + "/" + settings.getPassword();
    }

    @Test
    void proxyFromSystemProperties() {
        // System properties are global to the JVM, so a copy is taken and put back in the finally
        // block.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            for (String name : new String[] { "Host", "Port", "User", "Password" }) {
                // Clears both schemes' properties so that settings from the environment cannot
                // change the results.
                System.clearProperty("http.proxy" + name);
                System.clearProperty("https.proxy" + name);
            }
            assertFalse(ProxySettings.buildFromSystemProperties().useProxy());
            System.setProperty("https.proxyHost", "secure");
            // An https host alone gives port 443, and the "/" shows empty rather than null user
            // and password.
            assertEquals("secure:443 /", describe(ProxySettings.buildFromSystemProperties()));
            // The http properties win as soon as http.proxyHost is set; a bad port falls back to the default
            System.setProperty("http.proxyHost", " plain ");
            System.setProperty("http.proxyPort", "x");
            System.setProperty("http.proxyUser", "u");
            System.setProperty("http.proxyPassword", "p");
            // The host " plain " is trimmed to "plain", and the unparsable port "x" gives 80.
            assertEquals("plain:80 u/p", describe(ProxySettings.buildFromSystemProperties()));
            System.setProperty("http.proxyPort", "3128");
            assertEquals(3128, ProxySettings.buildFromSystemProperties().getPort());
        } finally {
            System.setProperties(saved);
        }
    }
}
