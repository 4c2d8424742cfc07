/*
 * Stand-in for the BDIO library's Node, written from its callers: one JSON-LD node of a bill of
 * materials, an @id and @type plus its properties.
 */
package com.garnorio.bdio;

import java.util.Map;

public interface Node {

    String id();

    String type();

    /**
     * Property name to JSON value (string, list or value object), in the order set; no nulls.
     */
    Map<String, Object> data();
}
