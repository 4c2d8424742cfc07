package com.garnorio.core.tool.util;

import com.garnorio.core.util.SortedProperties;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last entered form values in a properties file inside the base folder, or inside the
 * user's home folder when no base folder is given. Failures are logged, never thrown.
 */
public final class PropertyFileUtils {

    public static final String FILE_NAME = "scan.cli.last.properties";

    private static final Logger logger = LoggerFactory.getLogger(PropertyFileUtils.class);

    private final Path file;

    public PropertyFileUtils(OptionalConfig baseDir) {
        file = baseDir.or(OptionalConfig.systemProperty(StandardSystemProperty.USER_HOME.key())).asRelativeFile(FILE_NAME)
                .getPath();
    }

    /**
     * The saved values; empty when nothing was saved yet or the file cannot be read.
     */
    public Map<String, String> getSavedProperties() {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (NoSuchFileException e) {
            logger.debug("No saved properties at {}", file);
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Unable to read saved properties from {}", file, e);
        }
        return Maps.fromProperties(properties);
    }

    /**
     * Replaces the saved values with the given ones, creating the base folder if needed.
     */
    public void savePropertyMap(Properties properties) {
        SortedProperties sorted = new SortedProperties();
        sorted.putAll(properties);
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(file.getParent()).resolve(FILE_NAME))) {
            sorted.store(out, null);
        } catch (IOException e) {
            logger.warn("Unable to save properties to {}", file, e);
        }
    }
}
