package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nullable;

/**
 * Base class for all scan assets.
 * 
 * <p>Resources represent assets that generate input streams. For example, a
 * resource could represent a file asset in a zip file. Using the resource
 * abstraction allows us to uniformly obtain size, id and other attributes for
 * various resource types.
 */
public abstract class Resource {

	private final ResourceAttributeView resourceAttributeView;

	protected Resource(ResourceAttributeView resourceAttributeView) {

		this.resourceAttributeView = Preconditions.checkNotNull(resourceAttributeView);
	}

	protected final ResourceAttributeView getResourceAttributeView() {

		return resourceAttributeView;
	}

	public abstract ByteSource content();

	/**
	 * Obtains the attributes of the file.
	 * 
	 * <p>Instances of {@link BasicFileAttributes basic} and
	 * {@link ResourceFileAttributes resource} file attributes are guaranteed to
	 * be returned. If an implementation can return attributes specific to
	 * another attribute type it can do so.
	 * 
	 * @param type
	 *            The {@code Class} object corresponding to the file attributes
	 *            type
	 * @return the file attributes
	 */
	@Nullable
	public final <A extends BasicFileAttributes> A attributes(Class<A> type) {

		// ResourceFileAttributes always come from the attribute view; every other type is
		// delegated to the subclass.
		try {
			if (type.equals(ResourceFileAttributes.class)) {
				return type.cast(getResourceAttributeView().readAttributes());
			} else {
				return readAttributes(type);
			}
		} catch (Exception e) {
			if (type.equals(BasicFileAttributes.class) || type.equals(ResourceFileAttributes.class)) {
				throw new IllegalStateException("request for " + type.getSimpleName() + " failed", e);
			}
		}

		return null;
	}

	@Nullable
	protected abstract <A extends BasicFileAttributes> A readAttributes(Class<A> type) throws Exception;
}
