/*
 * Holds a parsed Version plus an optional build identifier and build-time text, and can be read as
 * a JSON value through Jackson's creator constructor. Nullable build fields are wrapped in
 * Optional on construction. getBuildDateTime parses the build time on each call with a fixed
 * pattern. Equality, hashing and toString all cover the same three values.
 */
package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about the application's version.
 */
public class Manifest {

    /**
     * Fallback used by CurrentVersion; its build time is DateTime's ISO-8601 text, which does not
     * match DATE_TIME_FORMATTER, so getBuildDateTime returns an empty Optional for it.
     */
    public static final Manifest EMPTY_MANIFEST = new Manifest(new Version(0, 0, 0, 0), "0", DateTime.now().toString());

    /**
     * Same layout as java.util.Date.toString(): abbreviated day and month names, day of month,
     * time, zone name, then a four-digit year.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy");

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Version version;
    private final Optional<String> build;
    private Optional<String> buildTime;

    @JsonCreator
    public Manifest(@JsonProperty("version") Version version, @JsonProperty("build") @Nullable String build, @JsonProperty("buildTime") @Nullable String buildTime) {
        this.version = version;
        // Null build values become Optional.empty(), so the getters never return null.
        this.build = Optional.ofNullable(build);
        this.buildTime = Optional.ofNullable(buildTime);
    }

    public final Version getVersion() {
        return version;
    }

    public final Optional<String> getBuild() {
        return build;
    }

    public final Optional<String> getBuildTime() {
        return buildTime;
    }

    /**
     * @return {@link Optional} {@link DateTime} if the build time was defined and could be parsed
     */
    @JsonIgnore
    public final Optional<DateTime> getBuildDateTime() {
        DateTime buildDateTime = null;
        // An absent, blank or unparseable build time all give an empty Optional; a parse failure
        // is logged at debug level instead of thrown.
        if (buildTime.isPresent()) {
            String buildTimeString = buildTime.get();
            if (StringUtils.isNotBlank(buildTimeString)) {
                try {
                    buildDateTime = DATE_TIME_FORMATTER.parseDateTime(buildTimeString);
                } catch (RuntimeException e) {
                    logger.debug("Unable to convert build time, '{}', to date time.", buildTime, e);
                }
            }
        }

        return Optional.ofNullable(buildDateTime);
    }

    @Override
    public int hashCode() {
        // Hashes the Optional wrappers, which hash their contents, so two instances built with the
        // same version and null build values are equal and hash alike.
        return Objects.hash(version, build, buildTime);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }
        Manifest otherManifest = (Manifest) otherObject;
        return Objects.equals(version, otherManifest.version)
                && Objects.equals(build, otherManifest.build)
                && Objects.equals(buildTime, otherManifest.buildTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("version", version)
                .add("build", build.orElse(null))
                .add("buildTime", buildTime.orElse(null))
                .toString();
    }
}
