package com.garnorio.core.tool.util;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;

/**
 * An immutable configuration value that may be absent, taken from a command-line option, a flag, an
 * environment variable, a system property or a default. Empty values count as absent. Sources are
 * chained with the {@code or} methods: the first present value wins.
 */
public final class OptionalConfig {

    private static final OptionalConfig ABSENT = new OptionalConfig(null);

    @Nullable
    private final String value;

    private OptionalConfig(@Nullable String value) {
        this.value = Strings.emptyToNull(value);
    }

    public static OptionalConfig absent() {
        return ABSENT;
    }

    public static OptionalConfig defaultValue(@Nullable String value) {
        return new OptionalConfig(value);
    }

    /**
     * The value of the option; absent when the option is not given or was given without a value.
     */
    public static OptionalConfig option(CommandLine commandLine, String name) {
        return new OptionalConfig(commandLine.getOptionValue(name));
    }

    /**
     * {@code valueIfPresent} when the flag is on the command line, otherwise absent.
     */
    public static OptionalConfig flag(CommandLine commandLine, String name, OptionalConfig valueIfPresent) {
        return commandLine.hasOption(name) ? valueIfPresent : ABSENT;
    }

    public static OptionalConfig env(String name) {
        return new OptionalConfig(System.getenv(name));
    }

    public static OptionalConfig systemProperty(String name) {
        return new OptionalConfig(System.getProperty(name));
    }

    public OptionalConfig or(OptionalConfig other) {
        return isPresent() ? this : other;
    }

    public OptionalConfig or(String defaultValue) {
        return or(defaultValue(defaultValue));
    }

    public OptionalConfig orEnv(String name) {
        return isPresent() ? this : env(name);
    }

    /**
     * The file {@code child} inside the folder this value names; absent when this is absent.
     */
    public OptionalConfig asRelativeFile(String child) {
        return isPresent() ? new OptionalConfig(new File(value, child).getPath()) : this;
    }

    /**
     * This value if it names an existing file or folder, otherwise absent.
     */
    public OptionalConfig asExistingPath() {
        return isPresent() && Files.exists(getPath()) ? this : ABSENT;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Whether the value is one of "true", "yes", "on" or "1", ignoring case; absent is false.
     */
    public boolean isTruthy() {
        if (!isPresent()) {
            return false;
        }
        switch (value.toLowerCase(Locale.ROOT)) {
        case "true":
        case "yes":
        case "on":
        case "1":
            return true;
        default:
            return false;
        }
    }

    /**
     * @throws IllegalStateException if the value is absent
     */
    public String get() {
        if (value == null) {
            throw new IllegalStateException("Configuration value is absent");
        }
        return value;
    }

    @Nullable
    public String orNull() {
        return value;
    }

    /**
     * @throws IllegalStateException if the value is absent
     */
    public Path getPath() {
        return Paths.get(get());
    }

    @Override
    public String toString() {
        return isPresent() ? "OptionalConfig[" + value + "]" : "OptionalConfig.absent()";
    }
}
