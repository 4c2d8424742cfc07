/*
 * Tests Filter's exclusion rules against a real temporary tree: anchored folder patterns, globs,
 * per-directory ignore files, and pattern lists read from a file through a function that decides
 * which patterns apply.
 */
package com.garnorio.rxfiles.file;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterTest {

    @TempDir
    Path root;

    private Path file(final String name) throws IOException {
        final Path file = root.resolve(name);
        Files.createDirectories(file.getParent());
        // Parent folders are created first, so a name like src/gen/build/g.java makes the whole
        // chain.
        Files.write(file, new byte[0]);
        return file;
    }

    private Set<String> kept(final PathMatcher matcher) throws IOException {
        final Set<String> kept = new TreeSet<>();
        // Collects the relative paths the matcher accepts; the root itself is left out, and
        // separators become slashes so the expected sets match on every platform.
        for (final Path path : Files.walk(root).toArray(Path[]::new)) {
            if (matcher.matches(path) && !path.equals(root)) {
                kept.add(root.relativize(path).toString().replace('\\', '/'));
            }
        }
        return kept;
    }

    @Test
    void anchoredDirectoryPatternsGlobsAndPerDirectoryFiles() throws IOException {
        file("build/out.bin");
        file("src/build");
        file("src/build.log");
        file("src/gen/build/g.java");
        Files.write(root.resolve("src/gen/.ignore"), "/build/\n".getBytes(UTF_8));
        file("lib/a/x.txt");

        final Filter filter = Filter.create(root);
        filter.exclude("/build/");
        filter.exclude("*.log");
        // The glob matches lib/a, so lib stays while lib/a and x.txt go; build/out.bin and
        // src/build.log are also absent from the expected set.
        filter.exclude("l?b/[ab]/");
        filter.excludePerDirectory(".ignore");

        // "/build/" is the folder at the root only: the file src/build stays, and the folder
        // src/gen/build goes because the ignore file of src/gen names it relative to itself.
        assertEquals(ImmutableSet.of("lib", "src", "src/build", "src/gen", "src/gen/.ignore"),
                kept(filter.asPathMatcher()));
    }

    @Test
    void patternFunctionDecidesWhichPatternsCountAndExcludeFromNeedsItsFile() throws IOException {
        file("a/x.txt");
        file("b/y.txt");
        final Path list = file("list");
        // The list holds a comment, a blank line, an unanchored b and /a/ with trailing spaces;
        // only /a/ passes the function, and it still removes folder a and its file.
        Files.write(list, "# ignored\n\nb\n/a/   \n".getBytes(UTF_8));

        final Filter filter = Filter.create(root, new Function<String, Iterable<String>>() {
            @Override
            public Iterable<String> apply(final String pattern) {
                return pattern.startsWith("/") ? ImmutableSet.of(pattern) : ImmutableSet.<String>of();
            }
        });
        filter.excludeFrom(list);

        assertEquals(ImmutableSet.of("b", "b/y.txt", "list"), kept(filter.asPathMatcher()));
        // A missing pattern file is an error, not an empty list.
        assertThrows(NoSuchFileException.class, () -> filter.excludeFrom(root.resolve("missing")));
    }
}
