/*
 * Ties each supported signature version to a Version, from 3.0.0 to 7.0.0;
 * getCurrentSignatureVersion always returns V7's 7.0.0.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.version.Version;

public enum SignatureVersion {
    V3(new Version(3, 0, 0)), V4(new Version(4, 0, 0)), V5(new Version(5, 0, 0)), V6(new Version(6, 0, 0)), V7(new Version(7, 0, 0));

    private Version version;

    private SignatureVersion(Version version) {
        this.version = version;
    };

    public Version get() {
        return version;
    }

    public static Version getCurrentSignatureVersion() {
        return SignatureVersion.V7.get();
    }

}
