/*
 * Holds one shared SHA-1 function that hashes only the bytes from '!' to '~' and drops every other
 * byte.
 */
package com.garnorio.scanframework.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public final class MoreHashing {

	private MoreHashing() {
	}

	private static final HashFunction SHA1_ASCII_PRINTABLE = new AsciiPrintableHashFunction(Hashing.sha1());

	public static HashFunction sha1AsciiPrintable() {
		return SHA1_ASCII_PRINTABLE;
	}

}
