/*
 * Holds one signature as a type plus a text value, built from JSON through the annotated
 * constructor or from the colon-joined text that toEncodedPair writes. Equality and hashing use
 * both fields, while compareTo orders by the type's priority alone, so two pairs with different
 * values can compare as 0 and still be unequal.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class SignaturePair implements Comparable<SignaturePair> {
    @NotNull
    private final SignatureType signatureType;
    private final String signatureValue;

    @JsonCreator
    public SignaturePair(@JsonProperty("signatureType") final SignatureType signatureType, @JsonProperty("signatureValue") final String signatureValue) {
        this.signatureType = signatureType;
        this.signatureValue = signatureValue;
    }

    /**
     * Splits on every colon and keeps only the first two pieces, so "MATCH_SHA1:abc" gives
     * MATCH_SHA1 and "abc", and a value that holds a colon is cut at it. Text with no colon, or
     * with nothing after it, throws ArrayIndexOutOfBoundsException, and an unknown type name
     * throws IllegalArgumentException from valueOf.
     */
    public SignaturePair(final String encodedPair) {
        this.signatureType = SignatureType.valueOf(encodedPair.split(":")[0]);
        this.signatureValue = encodedPair.split(":")[1];
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public String getSignatureValue() {
        return signatureValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signatureType, signatureValue);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }
        final SignaturePair otherSignaturePair = (SignaturePair) otherObject;
        return Objects.equal(signatureType, otherSignaturePair.getSignatureType()) && Objects.equal(this.signatureValue, otherSignaturePair.getSignatureValue());
    }

    /**
     * Writes the enum name, a colon and the value, for example "MATCH_SHA1:abc", which the String
     * constructor reads back when the value has no colon.
     */
    public String toEncodedPair() {
        return signatureType + ":" + signatureValue;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues().add("signatureType", signatureType).add("signatureValue", signatureValue).toString();
    }

    /**
     * Lower priority numbers sort first, so MATCH_SHA1 (0) comes before DEEP_WITH_SIZE (200); a
     * null type on the other pair throws NullPointerException.
     */
    @Override
    public int compareTo(final SignaturePair otherSignaturePair) {
        final SignatureType otherSignatureType = otherSignaturePair.getSignatureType();
        return signatureType.comparePriority(otherSignatureType);
    }

    /**
     * Returns null rather than a pair when the type is null or the value is null, empty or only
     * whitespace, so callers must check the result.
     */
    public static SignaturePair valueOf(final SignatureType sourceSignatureType, final String sourceSignatureValue) {
        if (sourceSignatureType != null && StringUtils.isNotBlank(sourceSignatureValue)) {
            return new SignaturePair(sourceSignatureType, sourceSignatureValue);
        }
        return null;
    }

}
