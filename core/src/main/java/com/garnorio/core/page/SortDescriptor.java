/*
 * Describes a sort by field name and direction. Equality, hashing and toString use the upper-cased
 * field name and ignore direction.
 */
package com.garnorio.core.page;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

public class SortDescriptor {
	private final String sortField;
	private final boolean ascending;

	public SortDescriptor(final String sortField, final Boolean ascending) {
		this.sortField = sortField;
		// A null direction defaults to ascending.
		this.ascending = (ascending != null) ? ascending : true;
	}

	public String getSortField() {
		return sortField;
	}

	@Deprecated
	public Boolean getDirection() {
		return ascending;
	}

	public boolean isAscending() {
		return ascending;
	}

	private String getConsistentCaseSortField() {
		return (getSortField() != null) ? getSortField().toUpperCase() : null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getConsistentCaseSortField());
	}

	@Override
	public boolean equals(@Nullable final Object obj) {
		boolean result = false;
		if (obj instanceof SortDescriptor) {
			final SortDescriptor compare = (SortDescriptor) obj;
			// Example: ("name", true) equals ("NAME", false), and two descriptors with null fields
			// are also equal.
			result = Objects.equals(compare.getConsistentCaseSortField(), getConsistentCaseSortField());
		}
		return result;
	}

	@Override
	public String toString() {
		// Prints only the upper-cased field, so direction does not appear.
		return MoreObjects.toStringHelper(getClass())
				.omitNullValues()
				.add("sortField", getConsistentCaseSortField())
				.toString();
	}
}
