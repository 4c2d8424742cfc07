/*
 * Stand-in for the BDIO library's Relationship, written from its callers: a link from a node to
 * the node with the related IRI.
 */
package com.garnorio.bdio.model;

public final class Relationship {

    private final String related;
    private final String relationshipType;

    private Relationship(String related, String relationshipType) {
        this.related = related;
        this.relationshipType = relationshipType;
    }

    /**
     * The node depends on the related one, which it links to at run time.
     */
    public static Relationship dynamicLink(String related) {
        return new Relationship(related, "DYNAMIC_LINK");
    }

    public String getRelated() {
        return related;
    }

    public String getRelationshipType() {
        return relationshipType;
    }
}
