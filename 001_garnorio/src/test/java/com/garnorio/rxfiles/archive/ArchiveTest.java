package com.garnorio.rxfiles.archive;

import static com.garnorio.rxfiles.archive.TestArchives.gzip;
import static com.garnorio.rxfiles.archive.TestArchives.tar;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.rxfiles.archive.reader.UnrecognizedArchiveException;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rx.Observable;
import rx.functions.Func1;
import rx.observers.TestSubscriber;
import rx.schedulers.TestScheduler;

class ArchiveTest {

    @TempDir
    Path dir;

    private static final Func1<Archive.Entry, String> NAME_AND_CONTENT = new Func1<Archive.Entry, String>() {
        @Override
        public String call(final Archive.Entry entry) {
            try {
                return entry.readAttributes(ArchiveEntryFileAttributes.class).name() + "="
                        + new String(ByteStreams.toByteArray(entry.getInputStream()), UTF_8);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private Observable<String> entries(final String fileName, final byte[] content) throws IOException {
        final Path file = dir.resolve(fileName);
        Files.write(file, content);
        return Archive.from(file).entries().map(NAME_AND_CONTENT);
    }

    private static Throwable failure(final Observable<String> entries) {
        return entries.materialize().toList().toBlocking().single().get(0).getThrowable();
    }

    @Test
    void formatComesFromTheContentNotTheName() throws IOException {
        final byte[] tar = tar("dir/t.txt", "tar".getBytes(UTF_8));
        assertEquals("dir/t.txt=tar", entries("data.bin", tar).toBlocking().single());
        assertEquals("dir/t.txt=tar", entries("noext", gzip(tar)).toBlocking().single());

        // Neither plain text nor a compressed text is an archive, whatever its name.
        final Throwable text = failure(entries("a.zip", "just text".getBytes(UTF_8)));
        assertTrue(text instanceof ArchiveTraversalException && text.getCause() instanceof UnrecognizedArchiveException, String.valueOf(text));
        final Throwable compressed = failure(entries("a.tar.gz", gzip("just text".getBytes(UTF_8))));
        assertEquals("gz", ((UnrecognizedArchiveException) compressed.getCause()).compressorName());
    }

    @Test
    void entriesAreReadAfterAnAsyncBoundary() throws IOException {
        final Path file = Files.write(dir.resolve("three.tar"),
                tar("a", "1".getBytes(UTF_8), "b", "2".getBytes(UTF_8), "c", "3".getBytes(UTF_8)));
        final TestScheduler scheduler = new TestScheduler();
        final TestSubscriber<String> subscriber = new TestSubscriber<>();
        Archive.from(file).observeOn(scheduler).compose(Archive.expand()).map(NAME_AND_CONTENT).subscribe(subscriber);
        scheduler.triggerActions();
        subscriber.assertNoErrors();
        subscriber.assertValues("a=1", "b=2", "c=3");
        subscriber.assertCompleted();
    }
}
