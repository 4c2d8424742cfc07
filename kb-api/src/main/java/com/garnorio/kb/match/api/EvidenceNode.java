/*
 * Read-only view of one evidence node: signature type and value, size, counts, path scraps.
 */
package com.garnorio.kb.match.api;

public interface EvidenceNode {
    SignatureType getSignatureType();

    Long getSize();

    Integer getFileCount();

    Integer getDirectoryCount();

    Integer getComponentCount();

    String getSignatureValue();

    String[] getPathScraps();
}
