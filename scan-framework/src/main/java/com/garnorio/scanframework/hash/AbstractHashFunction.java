/*
 * Implements every one-shot method of Guava's HashFunction the same way: each gets a fresh hasher
 * from the subclass's newHasher(), writes the single input into it and returns its hash. A
 * subclass therefore supplies only newHasher() and bits(), and all inputs reach the digest through
 * the same hasher code.
 */
package com.garnorio.scanframework.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.nio.charset.Charset;

/**
 * Answers every one-shot hash of {@link HashFunction} by feeding a new hasher.
 */
abstract class AbstractHashFunction implements HashFunction {

	@Override
	public Hasher newHasher(int expectedInputSize) {
		return newHasher();
	}

	@Override
	public HashCode hashInt(int input) {
		return newHasher().putInt(input).hash();
	}

	@Override
	public HashCode hashLong(long input) {
		return newHasher().putLong(input).hash();
	}

	@Override
	public HashCode hashBytes(byte[] input) {
		// Hashes the whole array through the ranged overload.
		return hashBytes(input, 0, input.length);
	}

	@Override
	public HashCode hashBytes(byte[] input, int off, int len) {
		return newHasher().putBytes(input, off, len).hash();
	}

	@Override
	public HashCode hashUnencodedChars(CharSequence input) {
		return newHasher().putUnencodedChars(input).hash();
	}

	@Override
	public HashCode hashString(CharSequence input, Charset charset) {
		return newHasher().putString(input, charset).hash();
	}

	@Override
	public <T> HashCode hashObject(T instance, Funnel<? super T> funnel) {
		return newHasher().putObject(instance, funnel).hash();
	}
}
