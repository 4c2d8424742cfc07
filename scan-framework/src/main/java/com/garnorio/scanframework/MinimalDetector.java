package com.garnorio.scanframework;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.MagicDetector;
import org.apache.tika.mime.MediaType;

/**
 * Implements a subset {@link org.apache.tika.detect.DefaultDetector
 * DefaultDetector} magic types.
 * 
 * <p>The following types are supported:
 * <ul>
 * <li>image/png
 * </ul>
 * The supported types are currently hard coded.
 */
final class MinimalDetector extends CompositeDetector {

	/**
	 * A single magic rule that matches the signature string at offset 0.
	 */
	private static List<Detector> detectors() {

		ImmutableList.Builder<Detector> detectors = ImmutableList.builder();
		detectors.add(MagicDetector.parse(MediaType.image("png"), "string", "0", "\\x89PNG\\x0d\\x0a\\x1a\\x0a", null));
		return detectors.build();
	}

	/**
	 * Compute the (inclusive) minimal number of leading bytes required to
	 * detect all possible content types.
	 * 
	 * @param detectors
	 *            the detectors to probe
	 * @return the ({@code inclusive}) minimal leading bytes needed to detect
	 *         the content types.
	 */
	private static int minLength(List<Detector> detectors) {

		// Each detector is expected to call mark with the bytes it needs before reading. This
		// empty stream records those limits, so no real input is required.
		@SuppressWarnings("resource")
		final ReadMark dummyInput = new ReadMark();

		for (Detector detector : detectors) {
			try {
				detector.detect(dummyInput, null);
			} catch (IOException ignored) {}
		}

		return dummyInput.readLimit;
	}

	private final int minLength;

	MinimalDetector() {

		super(detectors());
		// Computed after super so getDetectors returns the list passed to the composite.
		this.minLength = minLength(getDetectors());
	}

	/**
	 * Computes the minimal number of inclusive leading bytes required to detect
	 * all specified media types.
	 * 
	 * @return the inclusive minimal number of leading bytes required to detect
	 *         all specific mime types
	 */
	public int getMinLength() {

		return minLength;
	}

	/**
	 * Empty stream that sums up the read limits passed to {@link #mark(int)}.
	 */
	private static final class ReadMark extends InputStream {

		private int readLimit = 0;

		@Override
		public int read() {

			return -1;
		}

		@Override
		public boolean markSupported() {

			return true;
		}

		@Override
		public void mark(int readlimit) {

			// Limits accumulate rather than replace, so marks of 8 and 4 give 12. The sum is never
			// below the largest single request.
			this.readLimit += readlimit;
		}

		@Override
		public void reset() {}
	}
}
