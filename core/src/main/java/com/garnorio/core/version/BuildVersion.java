/*
 * Derives a version suffix from the jar file names in ./build/libs, resolved against the process
 * working directory. Jars are listed without recursion and sorted by name in descending order. The
 * text after the first hyphen of the first eligible name is returned. Any failure during the
 * search surfaces as a RuntimeException, and finding no eligible jar raises IllegalStateException
 * from the final check.
 */
package com.garnorio.core.version;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BuildVersion {
    private static Logger logger = LoggerFactory.getLogger(BuildVersion.class);

    private BuildVersion() {
    }

    public static String lookUpVersionExtension() {
        String result = null;
        try {
            File buildLibsDirectory = new File("./build/libs/");
            if (!buildLibsDirectory.isDirectory()) {
                logger.warn("Build libs directory does not exist or is not a directory: " + buildLibsDirectory.getAbsolutePath());
            }

            Collection<File> fileCollection = FileUtils.listFiles(buildLibsDirectory, new String[] { "jar" }, false);
            List<File> files = Lists.newArrayList(fileCollection);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Negating compareTo reverses the natural order, so "core-1.3.jar" is examined
                    // before "core-1.2.jar".
                    return f1.getName().compareTo(f2.getName()) * -1;
                }
            });
            for (File file : files) {
                String fileName = file.getName();
                // Splits at the first hyphen and keeps the file extension: "app-core-1.0.jar"
                // yields "core-1.0.jar", and a name without a hyphen yields an empty string and is
                // skipped.
                String extension = StringUtils.substringAfter(fileName, "-");
                if (StringUtils.isNotBlank(extension)) {
                    if (!fileName.contains("sources") && !fileName.contains("testsupport")) {
                        result = extension;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Preconditions.checkState(result != null, "Could not find jars to determine version");
        return result;
    }
}
