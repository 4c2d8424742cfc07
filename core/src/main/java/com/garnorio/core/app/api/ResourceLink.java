/*
 * Holds one immutable link (relation, href, optional label and name) that Jackson writes from its
 * fields and reads through the four-argument constructor, which the shorter constructors fill with
 * nulls. Identity rests on rel and href alone, so links that differ only in label or name are
 * equal and hash alike, while LABEL_COMPARATOR orders links by label.
 */
package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.Objects;

/**
 * Link to a resource. Similar to an HTTP Link header values.
 * The 'href' value carries no context path, so consumers MUST supply the
 * correct context path to the value provided by 'href'.
 *
 */
public class ResourceLink {
    /**
     * Shared stateless comparator; null labels sort first, e.g. labels "b", null, "a" sort as
     * null, "a", "b".
     */
    public static final Comparator<? super ResourceLink> LABEL_COMPARATOR = new ResourceLinkComparator();

    @JsonProperty
    private final String rel;

    @JsonProperty
    private final String href;

    @JsonProperty
    private final String label;

    @JsonProperty
    private final String name;

    public ResourceLink(final String rel, final String href) {
        this(rel, href, null, null);
    }

    public ResourceLink(final String rel, final String href, final String label) {
        this(rel, href, label, null);
    }

    /**
     * The label parameter binds to the JSON property "title", while the field and getter are
     * written out under the name label.
     */
    @JsonCreator
    public ResourceLink(@JsonProperty("rel") final String rel, @JsonProperty("href") final String href,
            @JsonProperty("title") final String label, @JsonProperty("name") final String name) {
        this.rel = rel;
        this.href = href;
        this.label = label;
        this.name = name;
    }

    public String getRel() {
        return rel;
    }

    /**
     * This value does not contain any prefix to the current context path.
     */
    public String getHref() {
        return href;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashes only rel and href, matching equals; label and name are left out so the two stay
        // consistent.
        return Objects.hash(getRel(), getHref());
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
            final ResourceLink left = this;
            final ResourceLink right = (ResourceLink) other;
            result = Objects.equals(left.getRel(), right.getRel()) && Objects.equals(left.getHref(), right.getHref());
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("rel", rel)
                .add("name", name)
                .add("label", label)
                .add("href", href)
                .toString();
    }

    private static class ResourceLinkComparator implements Comparator<ResourceLink> {
        @Override
        public int compare(final ResourceLink r1, final ResourceLink r2) {
            // Non-null labels compare with String.compareTo, which is case-sensitive ("B" sorts
            // before "a"). Two null labels tie, and a null label ranks below any non-null one.
            if (r1.getLabel() != null && r2.getLabel() != null) {
                return r1.getLabel().compareTo(r2.getLabel());
            } else if (r1.getLabel() == null && r2.getLabel() == null) {
                return 0;
            } else if (r1.getLabel() != null) {
                return 1;
            } else {
                return -1;
            }

        }
    }

}
