/*
 * Stand-in for the BDIO library's LinkedDataContext, written from its callers: the spec version
 * and the JSON-LD @context that the writer puts at the top of a document.
 */
package com.garnorio.bdio.io;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedDataContext {

    private static final String SPEC_VERSION = "1.1.0";

    /**
     * Terms without a prefix are taken from this vocabulary; "related" links hold node IRIs.
     */
    private static final String VOCABULARY = "urn:bdio:terms#";

    public String getSpecVersion() {
        return SPEC_VERSION;
    }

    Map<String, Object> serialize() {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("@vocab", VOCABULARY);
        Map<String, String> related = new LinkedHashMap<>();
        related.put("@type", "@id");
        context.put("related", related);
        return context;
    }
}
