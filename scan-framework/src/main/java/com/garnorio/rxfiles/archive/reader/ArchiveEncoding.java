/*
 * Widens entry-name decoding for archive streams that keep a zipEncoding field: the field is
 * replaced by a wrapper that decodes with the stream's own encoding first and falls back to
 * ISO-8859-1 when that result contains the replacement character U+FFFD.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.zip.ZipEncoding;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

public final class ArchiveEncoding {

	private static final class Iso8859_1ZipEncoding
			implements ZipEncoding {

		private static final ZipEncoding INSTANCE = new Iso8859_1ZipEncoding();

		@Override
		public boolean canEncode(String name) {
			return true;
		}

		@Override
		public ByteBuffer encode(String name) throws IOException {
			return StandardCharsets.ISO_8859_1.encode(name);
		}

		@Override
		public String decode(byte[] data) throws IOException {
			// Every byte maps to a character in ISO-8859-1, so this decode never yields U+FFFD
			// and, as the last fallback, always ends the retry loop.
			return StandardCharsets.ISO_8859_1.decode(ByteBuffer.wrap(data)).toString();
		}
	}

	/**
	 * Tries each encoding in turn until one decodes without replacement characters.
	 */
	private static final class RetryZipEncoding
			implements ZipEncoding {

		private final static CharMatcher REPLACEMENT_CHARACTER = CharMatcher.is((char) 0xFFFD);

		private final Deque<ZipEncoding> encodings = new LinkedList<>();

		private RetryZipEncoding(Collection<ZipEncoding> encodings) {
			this.encodings.addAll(encodings);
		}

		@Override
		public ByteBuffer encode(String name) throws IOException {
			// Only the first, primary encoding is used for encoding; the fallbacks affect decoding
			// and canEncode alone.
			return encodings.getFirst().encode(name);
		}

		@Override
		public boolean canEncode(String name) {
			for (ZipEncoding encoding : encodings) {
				if (encoding.canEncode(name)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String decode(byte[] data) throws IOException {
			// If every encoding leaves U+FFFD in its result, the first encoding's output is
			// returned rather than the last.
			String firstResult = null;
			for (ZipEncoding encoding : encodings) {
				String result = encoding.decode(data);
				if (firstResult == null) {
					firstResult = result;
				}

				if (REPLACEMENT_CHARACTER.matchesNoneOf(result)) {
					return result;
				}
			}
			return firstResult;
		}
	}

	/**
	 * Reflection-based modification of an archive stream instance having a {@code zipEncoding} field to support an
	 * alternate/more lenient character encoding.
	 * 
	 * @param archive
	 *            the archive stream to modify
	 */
	public static void lenientEntryNameDecoding(Object archive) {
		try {
			// getDeclaredField looks only at the runtime class itself, not its superclasses; when
			// no such field exists the catch returns and the stream keeps its original encoding.
			Field zipEncoding = archive.getClass().getDeclaredField("zipEncoding");
			zipEncoding.setAccessible(true);

			Collection<ZipEncoding> encodings = new ArrayList<>(2);
			encodings.add((ZipEncoding) zipEncoding.get(archive));
			encodings.add(Iso8859_1ZipEncoding.INSTANCE);

			zipEncoding.set(archive, new RetryZipEncoding(encodings));
		} catch (ReflectiveOperationException ignored) {
			return;
		}
	}

}
