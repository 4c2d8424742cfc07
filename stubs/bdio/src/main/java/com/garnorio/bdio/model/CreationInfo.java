/*
 * Stand-in for the BDIO library's CreationInfo, written from its callers: who made the document
 * and when.
 */
package com.garnorio.bdio.model;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public final class CreationInfo {

    private final List<String> creator;
    private final String created;

    private CreationInfo(String tool, Instant created) {
        this.creator = Collections.singletonList("Tool: " + tool);
        this.created = created.toString();
    }

    /**
     * The tool is this library, with its jar's manifest version when it has one.
     */
    public static CreationInfo currentTool() {
        String version = CreationInfo.class.getPackage().getImplementationVersion();
        return new CreationInfo(version != null ? "bdio-" + version : "bdio", Instant.now());
    }

    public List<String> getCreator() {
        return creator;
    }

    public String getCreated() {
        return created;
    }
}
