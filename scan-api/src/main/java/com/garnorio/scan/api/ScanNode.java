/*
 * Immutable description of one scanned entry: its id and parentId, NodeType, name, path, size,
 * archive URI, timestamps, and hashes keyed by ClientSignatureType. Jackson reads the hash map
 * under the property name "signatures", which getSignatures also writes back. getSignatureHash
 * looks up one hash and is hidden from JSON, and toString prints only the SHA-1 and MD5 entries
 * plus the size of the map.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

public class ScanNode {

	public ScanNode(@JsonProperty("id") final Long id, @JsonProperty("parentId") final Long parentId,
			@JsonProperty("type") final NodeType type, @JsonProperty("name") final String name,
			@JsonProperty("path") final String path, @JsonProperty("size") final long size,
			@JsonProperty("archiveUri") final String archiveUri,
			@JsonProperty("lastModifiedOn") final DateTime lastModifiedOn,
			@JsonProperty("createdOn") final DateTime createdOn,
			@JsonProperty("signatures") final Map<ClientSignatureType, String> clientSignatures) {
		this.id = id;
		this.parentId = parentId;
		this.type = type;
		this.name = name;
		this.path = path;
		this.size = size;
		this.archiveUri = archiveUri;
		this.lastModifiedOn = lastModifiedOn;
		this.createdOn = createdOn;
		// Null becomes an empty map; otherwise an unmodifiable view of the caller's map, so
		// changes the caller makes later still show through.
		this.clientSignatures = clientSignatures == null ? Collections.emptyMap()
				: Collections.unmodifiableMap(clientSignatures);
	}

	private final Long id;

	private final Long parentId;

	private final NodeType type;

	private final String name;

	private final String path;

	/**
	 * A primitive long, unlike the Long id and parentId, so it can never be null.
	 */
	private final long size;

	private final String archiveUri;

	private final DateTime createdOn;

	private final DateTime lastModifiedOn;

	private final Map<ClientSignatureType, String> clientSignatures;

	public Long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}

	public NodeType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public String getArchiveUri() {
		return archiveUri;
	}

	public DateTime getLastModifiedOn() {
		return lastModifiedOn;
	}

	public DateTime getCreatedOn() {
		return createdOn;
	}

	public Map<ClientSignatureType, String> getSignatures() {
		return clientSignatures;
	}

	@JsonIgnore
	public String getSignatureHash(final ClientSignatureType clientSignatureType) {
		return clientSignatures.get(clientSignatureType);
	}

	@Override
	public String toString() {
		// FILE_CLEAN_SHA1 is not printed by itself; it only counts toward clientSignatures.size.
		return MoreObjects.toStringHelper(this).add("id", id).add("path", path).add("parentId", parentId)
				.add("type", type).add("name", name).add("size", size).add("archiveUri", archiveUri)
				.add("clientSignatures.size", clientSignatures.size())
				.add("sha1", getSignatureHash(ClientSignatureType.FILE_SHA1))
				.add("md5", getSignatureHash(ClientSignatureType.FILE_MD5)).add("modifiedOn", lastModifiedOn)
				.add("createdOn", createdOn).toString();
	}

}
