/*
 * Checks two parts of the REST client setup: RestTemplateBuilder.keyStoreAlgorithm, which picks a
 * key store type from a file's first bytes, and the shared proxy-authorization interceptor, which
 * must only answer a challenge that came from a proxy. Key store failures are checked through the
 * exit status carried by the thrown ScanCliException.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.cli.exception.ScanCliException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestTemplateBuilderTest {

    @TempDir
    Path dir;

    /**
     * Each int is truncated to a byte and written to a file named store, whose key store algorithm
     * is then returned.
     */
    private String algorithm(final int... bytes) throws IOException {
        byte[] content = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            content[i] = (byte) bytes[i];
        }
        return RestTemplateBuilder.keyStoreAlgorithm(Files.write(dir.resolve("store"), content).toFile());
    }

    @Test
    void keyStoreAlgorithmFromTheFirstBytes() throws IOException {
        assertEquals("jks", algorithm(0xFE, 0xED, 0xFE, 0xED, 0));
        assertEquals("jceks", algorithm(0xCE, 0xCE, 0xCE, 0xCE));
        assertEquals("pkcs12", algorithm(0x30, 0x82, 0x0A, 0x1B));
        // Leading bytes that match no known type fail with FAILURE.
        assertEquals(ExitStatus.FAILURE, assertThrows(ScanCliException.class, () -> algorithm('-', '-', '-', '-')).getExitStatus());
        // The same first two bytes as the pkcs12 case, but with no further bytes, also fail with
        // FAILURE.
        assertEquals(ExitStatus.FAILURE, assertThrows(ScanCliException.class, () -> algorithm(0x30, 0x82)).getExitStatus());
        // A file that does not exist fails with NO_INPUT rather than FAILURE.
        assertEquals(ExitStatus.NO_INPUT,
                assertThrows(ScanCliException.class, () -> RestTemplateBuilder.keyStoreAlgorithm(dir.resolve("none").toFile())).getExitStatus());
    }

    @Test
    void onlyAProxysChallengeIsAnsweredUpFront() throws Exception {
        // The interceptor is a single shared instance, so its stored authorizer is reset before
        // and after the test to keep other tests from seeing it.
        AddProxyAuthorizationHeaderInterceptor interceptor = AddProxyAuthorizationHeaderInterceptor.getInstance();
        interceptor.setStoredProxyAuthorizer(null);
        // Challenges from the server itself, in Basic and in Digest form, must not lead the
        // interceptor to add any header.
        new CustomBasicScheme(new BasicScheme()).processChallenge(new BasicHeader(AUTH.WWW_AUTH, "Basic realm=\"hub\""));
        new CustomDigestScheme(new DigestScheme()).processChallenge(new BasicHeader(AUTH.WWW_AUTH, "Digest realm=\"hub\", nonce=\"n1\""));
        HttpRequest request = new BasicHttpRequest("GET", "/");
        interceptor.process(request, new BasicHttpContext());
        assertEquals(0, request.getAllHeaders().length);

        CustomBasicScheme proxy = new CustomBasicScheme(new BasicScheme());
        proxy.processChallenge(new BasicHeader(AUTH.PROXY_AUTH, "Basic realm=\"proxy\""));
        // After a proxy challenge and authentication, the interceptor must add a
        // Proxy-Authorization header to the request.
        proxy.authenticate(new UsernamePasswordCredentials("u", "p"), request, null);
        interceptor.process(request, new BasicHttpContext());
        assertEquals(AUTH.PROXY_AUTH_RESP, request.getAllHeaders()[0].getName());
        interceptor.setStoredProxyAuthorizer(null);
    }
}
