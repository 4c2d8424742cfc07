package com.garnorio.scanframework;

import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Extends the basic attributes with the identifier, archive flag and content type. It is obtained
 * through Resource.attributes(ResourceFileAttributes.class).
 */
public interface ResourceFileAttributes extends BasicFileAttributes {

	/**
	 * Returns the resource identifier.
	 * 
	 * @return the resource identifier
	 */
	URI identifier();

	HID hierarchicalIdentifier();

	/**
	 * Indicate whether a resource represents an archive.
	 * 
	 * @return true iff the aggregate attributes reveal this resource to be an
	 *         archive.
	 */
	boolean isArchive();

	/**
	 * Returns the detected content type of a resource.
	 * 
	 * @return the detected content type of a resource.
	 */
	MediaType contentType();
}
