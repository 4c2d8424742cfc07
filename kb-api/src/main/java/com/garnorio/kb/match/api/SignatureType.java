/*
 * Lists the signature kinds, each with flags for deep and SHA-1 matching and a priority number;
 * lower numbers rank ahead, from MATCH_SHA1 at 0 to SHALLOW_NO_SIZE at 600.
 */
package com.garnorio.kb.match.api;

import com.google.common.base.Preconditions;

public enum SignatureType {
    MATCH_SHA1(false, true, 0), MATCH_CLEAN_SHA1(false, true, 100), DEEP_WITH_SIZE(true, false, 200), DEEP_NO_SIZE(true, false, 300), STRUCTURE_ONLY(true, false, 400), SHALLOW_WITH_SIZE(
            false, false, 500), SHALLOW_NO_SIZE(false, false, 600);

    private final boolean isDeep;
    private final boolean isSha1;
    private final int priority;

    private SignatureType(final boolean isDeep, final boolean isSha1, final int priority) {
        this.isDeep = isDeep;
        this.isSha1 = isSha1;
        this.priority = priority;
    }

    public boolean isDeep() {
        return isDeep;
    }

    public boolean isSha1() {
        return isSha1;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns -1, 0 or 1 by priority alone, so DEEP_NO_SIZE (300) against MATCH_CLEAN_SHA1 (100)
     * gives 1. A null argument throws NullPointerException.
     */
    public int comparePriority(final SignatureType otherSignatureType) {
        Preconditions.checkNotNull(otherSignatureType, "Signature type must be initialized.");
        final int otherPriority = otherSignatureType.getPriority();
        int result = 0;
        if (priority < otherPriority) {
            result = -1;
        } else if (priority > otherPriority) {
            result = 1;
        }
        return result;
    }
}
