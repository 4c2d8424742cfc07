package com.garnorio.scanframework.hash;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

public final class AsciiPrintableHashFunction extends AbstractHashFunction {

	private final HashFunction hashFunction;

	AsciiPrintableHashFunction(HashFunction hashFunction) {
		this.hashFunction = Preconditions.checkNotNull(hashFunction);
	}

	@Override
	public Hasher newHasher() {
		return new AsciiPrintableHasher(hashFunction.newHasher());
	}

	@Override
	public int bits() {
		return hashFunction.bits();
	}

	private static final class AsciiPrintableHasher extends AbstractHasher {

		private final Hasher hasher;

		private AsciiPrintableHasher(Hasher hasher) {
			this.hasher = Preconditions.checkNotNull(hasher);
		}

		private static boolean skip(byte b) {
			return b < '!' || b > '~'; // skips whitespace, control characters,
										// DEL and non-ASCII bytes
		}

		/**
		 * Returns the index of the first skipped byte in the given range, or -1
		 * if there is none.
		 */
		private static int indexIn(byte[] b, int off, int len) {
			for (int i = off; i < off + len; i++) {
				if (skip(b[i]))
					return i;
			}
			return -1;
		}

		/**
		 * Passes the printable runs of the given range on to the underlying
		 * hasher, leaving out every skipped byte.
		 */
		@Override
		public Hasher putBytes(byte[] bytes, int off, int len) {
			int pos = indexIn(bytes, off, len);
			if (pos == -1)
				hasher.putBytes(bytes, off, len);
			else {
				for (; pos >= 0; pos = indexIn(bytes, off, len)) {
					hasher.putBytes(bytes, off, pos - off);
					len -= (pos - off);
					off = pos;
					len--;
					off++;
				}
				if (len > 0)
					hasher.putBytes(bytes, off, len);
			}
			return this;
		}

		@Override
		public Hasher putByte(byte b) {
			if (!skip(b)) // Also filter DEL
				hasher.putByte(b);
			return this;
		}

		@Override
		public Hasher putBoolean(boolean b) {
			// no-op
			return this;
		}

		@Override
		public HashCode hash() {
			return hasher.hash();
		}

	}

}
