/*
 * Tests that Archive picks a format from a file's bytes rather than its name, that entries can
 * still be read after the stream moves to another scheduler, and that a failing read closes the
 * channel it opened. Entries are turned into name=content strings, and failures are pulled out of
 * a stream by materializing it.
 */
package com.garnorio.rxfiles.archive;

import static com.garnorio.rxfiles.archive.TestArchives.gzip;
import static com.garnorio.rxfiles.archive.TestArchives.tar;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.rxfiles.archive.reader.UnrecognizedArchiveException;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
                // Builds, for example, dir/t.txt=tar from the entry's name attribute and its
                // content decoded as UTF-8.
                return entry.readAttributes(ArchiveEntryFileAttributes.class).name() + "="
                        + new String(ByteStreams.toByteArray(entry.getInputStream()), UTF_8);
            } catch (final IOException e) {
                // Func1 cannot throw checked exceptions, so a read failure is rethrown unchecked
                // and ends the stream.
                throw new IllegalStateException(e);
            }
        }
    };

    private Observable<String> entries(final String fileName, final byte[] content) throws IOException {
        final Path file = dir.resolve(fileName);
        Files.write(file, content);
        // The caller picks the file name so that a test can give a misleading extension.
        return Archive.from(file).entries().map(NAME_AND_CONTENT);
    }

    private static Throwable failure(final Observable<String> entries) {
        // Turns the terminal error into a value; get(0) is that error only when the stream fails
        // before emitting any entry, as every caller here expects.
        return entries.materialize().toList().toBlocking().single().get(0).getThrowable();
    }

    @Test
    void formatComesFromTheContentNotTheName() throws IOException {
        final byte[] tar = tar("dir/t.txt", "tar".getBytes(UTF_8));
        assertEquals("dir/t.txt=tar", entries("data.bin", tar).toBlocking().single());
        // The gzipped tar under a name with no extension is unwrapped and read just like the plain
        // tar.
        assertEquals("dir/t.txt=tar", entries("noext", gzip(tar)).toBlocking().single());

        // Neither plain text nor a compressed text is an archive, whatever its name.
        final Throwable text = failure(entries("a.zip", "just text".getBytes(UTF_8)));
        assertTrue(text instanceof ArchiveTraversalException && text.getCause() instanceof UnrecognizedArchiveException, String.valueOf(text));
        final Throwable compressed = failure(entries("a.tar.gz", gzip("just text".getBytes(UTF_8))));
        // The gzip layer is recognized and named in the exception, but what it holds is not an
        // archive.
        assertEquals("gz", ((UnrecognizedArchiveException) compressed.getCause()).compressorName());
    }

    @Test
    void entriesAreReadAfterAnAsyncBoundary() throws IOException {
        final Path file = Files.write(dir.resolve("three.tar"),
                tar("a", "1".getBytes(UTF_8), "b", "2".getBytes(UTF_8), "c", "3".getBytes(UTF_8)));
        final TestScheduler scheduler = new TestScheduler();
        final TestSubscriber<String> subscriber = new TestSubscriber<>();
        // observeOn queues delivery on the test scheduler, so nothing is expanded or read until
        // triggerActions runs; entries must still come out whole and in archive order.
        Archive.from(file).observeOn(scheduler).compose(Archive.expand()).map(NAME_AND_CONTENT).subscribe(subscriber);
        scheduler.triggerActions();
        subscriber.assertNoErrors();
        subscriber.assertValues("a=1", "b=2", "c=3");
        subscriber.assertCompleted();
    }

    @Test
    void aCorruptArchiveClosesTheChannelItOpened() throws IOException {
        final byte[] sevenZ = { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4, 1, 2, 3, 4, 5, 6, 7, 8 };
        final byte[] zip = { 'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        // The file is rewritten for each content, and each pass gets its own list of channels.
        for (final byte[] content : new byte[][] { sevenZ, zip }) {
            final Path file = Files.write(dir.resolve("bad"), content);
            final List<SeekableByteChannel> channels = new ArrayList<>();
            // Records every channel that Archive opens so the test can see whether it was closed;
            // openStream is not recorded.
            final ResourceByteSource bytes = new ResourceByteSource() {
                @Override
                public SeekableByteChannel openChannel() throws IOException {
                    final SeekableByteChannel channel = Files.newByteChannel(file);
                    channels.add(channel);
                    return channel;
                }

                @Override
                public InputStream openStream() throws IOException {
                    return Files.newInputStream(file);
                }
            };
            final Throwable failure = failure(Archive.from(file.toUri(), bytes).entries().map(String::valueOf));
            assertTrue(failure instanceof ArchiveTraversalException, String.valueOf(failure));
            // Exactly one channel is opened per attempt, and it must be closed once the stream has
            // failed.
            assertEquals(1, channels.size());
            assertFalse(channels.get(0).isOpen(), String.valueOf(failure.getCause()));
        }
    }
}
