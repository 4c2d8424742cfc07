/*
 * Pairs a consumer and a producer Version and reports how they order, both as the sign of
 * consumerVersion.compareTo(producerVersion) and as one of the characters '<', '=' or '>'. Both
 * results are recomputed on each call. Jackson serializes them as numericResult and operatorResult
 * next to the two versions.
 */
package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class VersionComparisonResult {
    protected static final char LESS_THAN_OPERATOR = '<';
    protected static final char EQUAL_OPERATOR = '=';
    protected static final char GREATER_THAN_OPERATOR = '>';

    private final Version consumerVersion;
    private final Version producerVersion;

    @JsonCreator
    public VersionComparisonResult(@JsonProperty("consumerVersion") Version consumerVersion, @JsonProperty("producerVersion") Version producerVersion) {
        this.consumerVersion = consumerVersion;
        this.producerVersion = producerVersion;
    }

    public Version getConsumerVersion() {
        return consumerVersion;
    }

    public Version getProducerVersion() {
        return producerVersion;
    }

    @JsonProperty("numericResult")
    public int getNumericResult() {
        // Both versions must be non-null; the sign, not the magnitude, carries the meaning, since
        // compareTo may return any negative or positive int.
        return consumerVersion.compareTo(producerVersion);
    }

    @JsonProperty("operatorResult")
    public char getOperatorResult() {
        // Maps by sign: -3 gives '<', 0 gives '=', and 2 gives '>'.
        int numericResult = getNumericResult();
        if (numericResult < 0) {
            return LESS_THAN_OPERATOR;
        } else if (0 == numericResult) {
            return EQUAL_OPERATOR;
        }
        return GREATER_THAN_OPERATOR;
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerVersion, producerVersion);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }
        VersionComparisonResult otherVersionComparisonResult = (VersionComparisonResult) otherObject;
        // Compares this object's fields to the other's getters; two results are equal only when
        // both version pairs are equal in the same order, so swapping consumer and producer gives
        // an unequal result.
        return Objects.equals(consumerVersion, otherVersionComparisonResult.getConsumerVersion())
                && Objects.equals(producerVersion, otherVersionComparisonResult.getProducerVersion());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("consumerVersion", consumerVersion)
                .add("producerVersion", producerVersion)
                .toString();
    }
}
