package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

/**
 * Release version object.
 */
public final class Version implements Comparable<Version> {
    public static final Version EMPTY_VERSION = new Version(0, 0, 0, 0);
    public static final String UNSPECIFIED_VERSION_STRING = "<unspecified>";
    /**
     * Parsed during class initialisation, after EMPTY_VERSION. If parsing throws, the Version
     * class fails to initialise.
     */
    public static final Version UNSPECIFIED_VERSION = Version.parse(UNSPECIFIED_VERSION_STRING);
    public static final String UNNAMED_VERSION_STRING = "unnamed";

    private static final String SEPARATOR = ".";
    private static final String QUALIFIER_SEPARATOR = "-";

    private final int major;
    private final int minor;
    private final int micro;
    private final int nano;
    private final String qualifier;
    /**
     * Not final because parse and the three-part constructors overwrite it after the delegated
     * constructor runs.
     */
    private String versionString;

    public Version(int major, int minor, int micro, int nano) {
        this(major, minor, micro, nano, null);
    }

    public Version(int major, int minor, int micro) {
        this(major, minor, micro, 0, null);
        this.versionString = computeVersionStringWithoutNano();
    }

    public Version(int major, int minor, int micro, int nano, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.nano = nano;
        // A null qualifier is stored as "", so hashCode and compareTo never see null. Callers of
        // the protected constructor must pass a non-null qualifier themselves.
        this.qualifier = qualifier == null ? "" : qualifier;
        this.versionString = computeVersionString();
    }

    public Version(int major, int minor, int micro, String qualifier) {
        this(major, minor, micro, 0, qualifier);
        // Drops nano from the string but keeps the qualifier: (1,2,3,"rc1") gives "1.2.3-rc1".
        this.versionString = computeVersionStringWithoutNano();
    }

    /**
     * Stores every argument as given. The string is not checked against the parts, yet toString
     * returns it and equals compares it.
     */
    protected Version(int major, int minor, int micro, int nano, String qualifier, String versionString) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.nano = nano;
        this.qualifier = qualifier;
        this.versionString = versionString;
    }

    public static Version parse(String version) {
        VersionParser parser = new VersionParser();
        Version result = parser.parseVersion(version);
        // toString then returns the parser's string rather than a recomputed one.
        result.versionString = parser.getVersionString();
        return result;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public int getNano() {
        return nano;
    }

    public String getQualifier() {
        return qualifier;
    }

    @JsonIgnore
    public String toKeyString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Uses only major, minor and micro, joined by underscores. (1,2,3,4,"x") gives "1_2_3", so
        // versions that differ only in nano or qualifier share a key.
        stringBuilder = stringBuilder.append(this.getMajor()).append('_').append(getMinor()).append('_').append(getMicro());
        return stringBuilder.toString();
    }

    @Override
    @JsonValue
    public String toString() {
        return versionString;
    }

    @Override
    public int hashCode() {
        // Shifted parts overlap above 255. For example, (0,1,0,0) and (0,0,256,0) both give 65536
        // plus the qualifier hash.
        return (major << 24) + (minor << 16) + (micro << 8) + nano + qualifier.hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Requires the exact same class, so an instance of any other class is never equal.
        if (getClass() != object.getClass()) {
            return false;
        }

        Version other = (Version) object;
        return
                Objects.equal(other.getMajor(), getMajor())
                        && Objects.equal(other.getMinor(), getMinor())
                        && Objects.equal(other.getMicro(), getMicro())
                        && Objects.equal(other.getNano(), getNano())
                        && Objects.equal(other.getQualifier(), getQualifier())
                        && Objects.equal(other.toString(), toString());
    }

    @Override
    public int compareTo(Version other) {
        // A null argument throws NullPointerException. Qualifiers compare as plain strings, so the
        // empty qualifier sorts first: 1.2.3 comes before 1.2.3-rc1.
        Preconditions.checkNotNull(other);
        if (other == this) {
            return 0;
        }

        // Compare the major, minor, micro, nano and qualifier fields
        return ComparisonChain.start()
                .compare(this.getMajor(), other.getMajor())
                .compare(this.getMinor(), other.getMinor())
                .compare(this.getMicro(), other.getMicro())
                .compare(this.getNano(), other.getNano())
                .compare(this.getQualifier(), other.getQualifier())
                .result();
    }

    @JsonCreator
    public static Version valueOf(String version) {
        // Null maps to null when Jackson reads a missing value.
        return version == null ? null : parse(version);
    }

    private String computeVersionString() {
        String part1 = Joiner.on(SEPARATOR).join(major, minor, this.micro, this.nano);
        return this.qualifier.length() > 0 ? part1 + QUALIFIER_SEPARATOR + this.qualifier : part1;
    }

    private String computeVersionStringWithoutNano() {
        // Same as computeVersionString but without nano. It is used only by the three-part
        // constructors.
        String part1 = Joiner.on(SEPARATOR).join(major, minor, this.micro);
        return this.qualifier.length() > 0 ? part1 + QUALIFIER_SEPARATOR + this.qualifier : part1;
    }
}
