package com.garnorio.core.app.api;

/**
 * Constants for the REST APIs.
 *
 */
public final class ResourcePropertyConstants {
    /**
     * JSON property name under which a resource's metadata is carried.
     */
    public static final String JSON_METADATA_PROPERTY = "_meta";

    private ResourcePropertyConstants() {
        // Prevent instantiation
    }

}
