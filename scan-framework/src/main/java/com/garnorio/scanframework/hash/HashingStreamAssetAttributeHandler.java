/*
 * Hashes the bytes written for an asset: generateState takes a fresh Hasher from the given
 * function, generateStream wraps that same Hasher as an OutputStream so every byte written feeds
 * it, and get finishes it into the HashCode for the key.
 */
package com.garnorio.scanframework.hash;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StreamAssetAttributeHandler;
import com.google.common.base.Preconditions;
import com.google.common.hash.Funnels;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.io.OutputStream;

public class HashingStreamAssetAttributeHandler extends StreamAssetAttributeHandler<Hasher, HashCode> {

	private final HashFunction hashFunction;

	public HashingStreamAssetAttributeHandler(Asset.Key<HashCode> key, HashFunction hashFunction) {
		super(key);
		this.hashFunction = Preconditions.checkNotNull(hashFunction);
	}

	@Override
	protected Hasher generateState() {
		return hashFunction.newHasher();
	}

	@Override
	protected OutputStream generateStream(Hasher hasher) {
		// Funnels.asOutputStream writes straight into the hasher and keeps no copy of the bytes.
		return Funnels.asOutputStream(hasher);
	}

	@Override
	protected HashCode get(Hasher hasher) throws Exception {
		return hasher.hash(); // TODO Needs to only be hashed ONCE since it
								// finalizes stuff!
	}

}
