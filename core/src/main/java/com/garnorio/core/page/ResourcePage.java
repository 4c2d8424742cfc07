/*
 * Extends a page of items with a mutable map of named links, built either from JSON or by wrapping
 * an existing Page.
 */
package com.garnorio.core.page;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class ResourcePage<T> extends Page<T> {

	private Map<String, String> links;

	@JsonCreator
	public ResourcePage(@JsonProperty("totalCount") int totalCount, @JsonProperty("items") List<T> items,
			@JsonProperty("links") Map<String, String> links) {
		super(totalCount, items);
		this.links = links;
	}

	/**
	 * Takes the total count and the items reference from the given page, which must be non-null.
	 */
	public ResourcePage(Page<T> page, Map<String, String> links) {
		super(page.getTotalCount(), page.getItems());
		this.links = links;
	}

	public Map<String, String> getLinks() {
		return links;
	}

	public void setLinks(Map<String, String> links) {
		this.links = links;
	}

}
