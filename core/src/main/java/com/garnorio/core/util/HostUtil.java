package com.garnorio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for host information / interrogation.
 *
 */

public final class HostUtil {
    private static final Logger logger = LoggerFactory.getLogger(HostUtil.class);

    private static final String DEFAULT_NAME = "localhost";

    private HostUtil() {
        // Prevent instantiation
    }

    /**
     * Returns the host name for the current platform/environment
     *
     * @return The host name, or the host ip address if the name cannot be determined
     */
    public static String getHostName() {
        String hostName = null;
        try {
            // The name lookup and the fallback both call InetAddress.getLocalHost(), so the first
            // failure usually means the fallback also ends up at DEFAULT_NAME.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            logger.debug("Unable to determine hostname - default to IP...");
            final String ip = getHostIpAddr();
            // getHostIpAddr returns DEFAULT_NAME on failure, so null is returned here only if
            // getHostAddress() itself yielded null.
            if (ip != null) {
                return ip;
            }
        }
        return hostName;
    }

    /**
     * Returns the host ip address for the current platform/environment
     *
     * @return The host ip address, or "localhost" if it cannot be determined
     */
    public static String getHostIpAddr() {
        String ip = null;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException e1) {
            // Falls back to the name "localhost", not to a numeric address.
            ip = DEFAULT_NAME;
            logger.warn("Unable to determine IP - default to {}.", ip);
        }
        return ip;
    }

}
