/*
 * Stand-in for the BDIO library's Component, written from its callers: one declared component
 * with its external identifiers and its links to other components.
 */
package com.garnorio.bdio.model;

public class Component extends AbstractModel {

    public Component() {
        super("Component");
    }

    public void setVersion(String version) {
        put("version", version);
    }

    public void setHomepage(String homepage) {
        put("homepage", homepage);
    }

    public void addExternalIdentifier(ExternalIdentifier externalIdentifier) {
        add("externalIdentifier", externalIdentifier);
    }

    public void addRelationship(Relationship relationship) {
        add("relationship", relationship);
    }
}
