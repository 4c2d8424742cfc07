package com.garnorio.core.util;

import com.garnorio.core.exception.BlackDuckServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Checksum utility class.
 * <p/>
 * This is meant purely for comparative cases, not any security related work.
 *
 */

public final class ChecksumUtil {
    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private ChecksumUtil() throws InstantiationException {
        throw new InstantiationException("Unable to instantiate " + getClass().getName() + " because it is not supported.");
    }

    /**
     * Generate a checksum given a collection of objects.
     *
     * @param objects A Collection of objects to generate the checksum with.
     * @return the checksum for all the items.
     */
    public static BigInteger generateChecksum(final Collection<? extends Serializable> objects) {
        BigInteger checksum = null;
        if (objects != null) {
            if (!objects.isEmpty()) {
                // The cast routes to the Serializable overload instead of recursing into this one; a
                // collection whose class is not Serializable, such as a map's values, is copied.
                checksum = generateChecksum(objects instanceof Serializable ? (Serializable) objects : new ArrayList<>(objects));
            } else {
                checksum = BigInteger.ZERO;
            }
        } else {
            checksum = BigInteger.ZERO;
        }
        return checksum;
    }

    /**
     * Generate a checksum given an object.
     *
     * @param object The object to generate the checksum with.
     * @return the checksum for all the items.
     */
    public static BigInteger generateChecksum(final Serializable object) {
        // The result depends on the Java serialization bytes, so element order and the classes'
        // serialized form change the checksum.
        BigInteger checksum = null;
        if (object != null) {
            Exception exception = null;
            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
                objectOutputStream.writeObject(object);

                // MD5 is acceptable given this is for a comparative checksum.
                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                final byte[] objectBytes = byteArrayOutputStream.toByteArray();
                messageDigest.update(objectBytes);
                final byte[] digestedObjectBytes = messageDigest.digest();

                // Signum 1 keeps the value non-negative: a digest starting with byte 0xFF still
                // gives a positive number below 2^128.
                checksum = new BigInteger(1, digestedObjectBytes);
            } catch (final IOException e) {
                exception = e;
            } catch (final NoSuchAlgorithmException e) {
                exception = e;
            }
            // Thrown after the try block, so both streams are already closed when the failure is
            // wrapped.
            if (exception != null) {
                throw new BlackDuckServerException("Unable to generate checksum.", exception);
            }
        } else {
            // Null maps to ZERO rather than a digest.
            checksum = BigInteger.ZERO;
        }
        return checksum;
    }
}
