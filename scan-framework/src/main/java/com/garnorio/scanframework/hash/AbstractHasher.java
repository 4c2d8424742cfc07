/*
 * Reduces every multi-byte primitive to a little-endian byte array handed to putBytes(byte[], int,
 * int): each put allocates a buffer of exactly the value's width, fills it and passes on the bytes
 * written. Floating values go through their raw bit patterns and strings through their chars or
 * encoded bytes, so a subclass sees one ordered byte stream.
 */
package com.garnorio.scanframework.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Turns every primitive into little-endian bytes for {@link #putBytes(byte[], int, int)}, the
 * one write a subclass must implement besides {@link #putByte(byte)} and {@link #hash()}.
 */
abstract class AbstractHasher implements Hasher {

	@Override
	public Hasher putBytes(byte[] bytes) {
		return putBytes(bytes, 0, bytes.length);
	}

	private Hasher put(ByteBuffer buffer) {
		// The buffer is filled from index 0, so position() is the count of bytes written;
		// putInt(1) passes 01 00 00 00.
		return putBytes(buffer.array(), 0, buffer.position());
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public Hasher putShort(short s) {
		return put(buffer(2).putShort(s));
	}

	@Override
	public Hasher putInt(int i) {
		return put(buffer(4).putInt(i));
	}

	@Override
	public Hasher putLong(long l) {
		return put(buffer(8).putLong(l));
	}

	@Override
	public Hasher putFloat(float f) {
		return putInt(Float.floatToRawIntBits(f));
	}

	@Override
	public Hasher putDouble(double d) {
		return putLong(Double.doubleToRawLongBits(d));
	}

	@Override
	public Hasher putBoolean(boolean b) {
		return putByte(b ? (byte) 1 : (byte) 0);
	}

	@Override
	public Hasher putChar(char c) {
		return put(buffer(2).putChar(c));
	}

	@Override
	public Hasher putUnencodedChars(CharSequence charSequence) {
		// Each char goes in as two little-endian bytes, with no length prefix.
		for (int i = 0; i < charSequence.length(); i++) {
			putChar(charSequence.charAt(i));
		}
		return this;
	}

	@Override
	public Hasher putString(CharSequence charSequence, Charset charset) {
		return putBytes(charSequence.toString().getBytes(charset));
	}

	@Override
	public <T> Hasher putObject(T instance, Funnel<? super T> funnel) {
		funnel.funnel(instance, this);
		return this;
	}
}
