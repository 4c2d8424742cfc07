/*
 * Stand-in for the BDIO library's ExternalIdentifierBuilder, written from its callers. npm ids
 * are "name@version" as npm writes a package spec; RubyGems ids are "name-version" as a gem's
 * full name (the version may end in "-platform").
 */
package com.garnorio.bdio.model;

import com.garnorio.bdio.BlackDuckValue;

public final class ExternalIdentifierBuilder {

    private String systemTypeId;
    private String id;
    private String repositoryLocation;

    private ExternalIdentifierBuilder() {
    }

    public static ExternalIdentifierBuilder create() {
        return new ExternalIdentifierBuilder();
    }

    public ExternalIdentifierBuilder systemTypeId(String systemTypeId) {
        this.systemTypeId = systemTypeId;
        return this;
    }

    public ExternalIdentifierBuilder fromId(String id) {
        this.id = id;
        return this;
    }

    public ExternalIdentifierBuilder repositoryLocation(String repositoryLocation) {
        this.repositoryLocation = repositoryLocation;
        return this;
    }

    public ExternalIdentifierBuilder npm(String name, String version) {
        return systemTypeId(BlackDuckValue.EXTERNAL_IDENTIFIER_NPM).fromId(name + "@" + version);
    }

    public ExternalIdentifierBuilder rubygem(String name, String version) {
        return systemTypeId(BlackDuckValue.EXTERNAL_IDENTIFIER_RUBYGEMS).fromId(name + "-" + version);
    }

    /**
     * @throws IllegalStateException if no system type or id was set
     */
    public ExternalIdentifier build() {
        if (systemTypeId == null || id == null) {
            throw new IllegalStateException("external identifier needs a system type and an id");
        }
        return new ExternalIdentifier(systemTypeId, id, repositoryLocation);
    }
}
