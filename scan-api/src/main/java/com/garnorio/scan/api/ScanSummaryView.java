/*
 * Immutable summary of one scan, holding its status, status message, creation and update times and
 * resource metadata. Jackson fills all five through the constructor's named properties, reading
 * the metadata from "_meta". Swagger annotations shape how the fields appear in the API model, and
 * equals and hashCode compare the same five values.
 */
package com.garnorio.scan.api;

import com.garnorio.core.app.api.ResourceMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Summary rep of a scan
 */
public class ScanSummaryView {
    /**
     * Marked required in the API model, but the constructor itself accepts a null status.
     */
    @JsonProperty
    @ApiModelProperty(required = true)
    private final Status status;
    @JsonProperty
    private final String statusMessage;
    /**
     * Shown as read-only in the API model, yet the constructor still takes the value from incoming
     * JSON.
     */
    @JsonProperty
    @ApiModelProperty(readOnly = true)
    private final DateTime createdAt;
    @JsonProperty
    @ApiModelProperty(readOnly = true)
    private final DateTime updatedAt;
    /**
     * The field itself is excluded, and the getter exposes it under "_meta" instead.
     */
    @JsonIgnore
    private final ResourceMetadata resourceMetadata;

    public ScanSummaryView(@JsonProperty("status") final Status status,
            @JsonProperty("statusMessage") final String statusMessage,
            @JsonProperty("createdAt") final DateTime createdAt, @JsonProperty("updatedAt") final DateTime updatedAt,
            @JsonProperty("_meta") final ResourceMetadata resourceMetadata) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.resourceMetadata = resourceMetadata;
    }

    /**
     * Hidden from the Swagger model but still written as "_meta", the same name the constructor
     * reads, so metadata survives a serialize and deserialize round trip.
     */
    @ApiModelProperty(hidden = true)
    @JsonProperty("_meta")
    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal views always hash equally.
        return Objects.hash(getStatus(), getStatusMessage(), getCreatedAt(), getUpdatedAt(), getResourceMetadata());
    }

    @Override
    public boolean equals(final Object other) {
        // The same instance is equal at once, without comparing fields.
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // Requires the exact same class, so a subclass instance is never equal to a base instance.
        if (this.getClass() != other.getClass()) {
            return false;
        }

        // Objects.equals treats two nulls as equal, so two views that share a status and both have
        // null messages, times and metadata are equal.
        final ScanSummaryView left = (ScanSummaryView) other;
        return Objects.equals(getStatus(), left.getStatus())
                && Objects.equals(getStatusMessage(), left.getStatusMessage())
                && Objects.equals(getCreatedAt(), left.getCreatedAt())
                && Objects.equals(getUpdatedAt(), left.getUpdatedAt())
                && Objects.equals(getResourceMetadata(), left.getResourceMetadata());
    }
}
