/*
 * Carries a resource's allowed methods, its own href and its links. The public four-argument
 * constructor also takes a location that is never serialized, while the Jackson constructor leaves
 * it null. Both constructors snapshot the collections into Guava immutable lists. Location counts
 * only in toString, not in equals or hashCode.
 */
package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Metadata for a resource. Does not contain any of the resource-specific
 * properties.
 *
 */
public class ResourceMetadata {
    @JsonProperty
    private final Collection<String> allow;

    @JsonProperty
    private final String href;

    @JsonProperty("links")
    private final List<ResourceLink> links;

    /**
     * Excluded from JSON, so a round trip through Jackson drops it and the result has location
     * null.
     */
    @JsonIgnore
    private final String location;

    public ResourceMetadata(final Collection<String> allow, final String href, final List<ResourceLink> links,
            final String location) {
        // Copying decouples this object from later changes to the caller's collection. Null stays
        // null, but a null element makes ImmutableList.copyOf throw NullPointerException.
        this.allow = allow == null ? null : ImmutableList.copyOf(allow);
        this.links = links == null ? null : ImmutableList.copyOf(links);
        this.href = href;
        this.location = location;
    }

    @JsonCreator
    public ResourceMetadata(@JsonProperty("allow") final List<String> allow, @JsonProperty("href") final String href,
            @JsonProperty("links") final List<ResourceLink> links) {
        this.allow = allow == null ? null : ImmutableList.copyOf(allow);
        this.links = links == null ? null : ImmutableList.copyOf(links);
        this.href = href;
        location = null;
    }

    public Collection<String> getAllow() {
        return allow;
    }

    public String getHref() {
        return href;
    }

    public List<ResourceLink> getLinks() {
        return links;
    }

    public String getLocation() {
        return location;
    }

    @JsonIgnore
    public Map<String, String> getLinksAsMap() {
        // Keys links by rel with href as the value, and a repeated rel keeps the first, e.g.
        // (self,/a),(self,/b) gives {self=/a}. Requires links to be non-null, and Collectors.toMap
        // throws on a null href.
        return links.stream().collect(Collectors.toMap(ResourceLink::getRel, ResourceLink::getHref, (c1, c2) -> c1));
    }

    @Override
    public int hashCode() {
        // Location is left out of equality, so two instances that differ only in location are
        // equal.
        return Objects.hash(getAllow(), getHref(), getLinks());
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if (other == this) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (getClass() != other.getClass()) {
            result = false;
        } else {
            final ResourceMetadata left = this;
            final ResourceMetadata right = (ResourceMetadata) other;
            result = Objects.equals(left.getAllow(), right.getAllow()) &&
                    Objects.equals(left.getHref(), right.getHref()) &&
                    Objects.equals(left.getLinks(), right.getLinks());
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("allow", allow)
                .add("href", href)
                .add("links", links)
                .add("location", location)
                .toString();
    }

}
