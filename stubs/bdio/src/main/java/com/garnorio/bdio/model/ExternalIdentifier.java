/*
 * Stand-in for the BDIO library's ExternalIdentifier, written from its callers: a component's id
 * in an outside system (npm, RubyGems) and the repository it came from. Built by
 * ExternalIdentifierBuilder; unset parts are left out of the JSON.
 */
package com.garnorio.bdio.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ExternalIdentifier {

    private final String externalSystemTypeId;
    private final String externalId;
    private final String externalRepositoryLocation;

    ExternalIdentifier(String externalSystemTypeId, String externalId, String externalRepositoryLocation) {
        this.externalSystemTypeId = externalSystemTypeId;
        this.externalId = externalId;
        this.externalRepositoryLocation = externalRepositoryLocation;
    }

    public String getExternalSystemTypeId() {
        return externalSystemTypeId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getExternalRepositoryLocation() {
        return externalRepositoryLocation;
    }

    public Set<ExternalIdentifier> asSet() {
        return Collections.singleton(this);
    }
}
