package com.garnorio.rxfiles.archivers.zip;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ZipDetector} is a finite state machine that monitors bytes written to a ZIP file and determines the byte
 * offset in the ZIP file where the zip archive begins (if there is ZIP header data). The determination is made by
 * looking for local file header signatures, file header signatures, and the end of central directory signature. The
 * state machine also determines the appropriate byte offset to include for a ZIP header when writing the output ZIP.
 */
public final class ZipDetector {

  // Combine the "PK" signature and signature delimiter to a single integer for more efficient detection:
  /**
   * Local file header: "PK\003\004".
   */
  private static final int LOCAL_FILE_HEADER_SIGNATURE = ('P' | 'K' << 8 | 3 << 16 | 4 << 24);

  /**
   * Central directory file header: "PK\001\002".
   */
  private static final int FILE_HEADER_SIGNATURE = ('P' | 'K' << 8 | 1 << 16 | 2 << 24);

  /**
   * End of central directory record: "PK\005\006".
   */
  private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = ('P' | 'K' << 8 | 5 << 16 | 6 << 24);

  /** Expected first byte - used to minimize integer manipulation */
  private static final int SIGNATURE_START = 'P';

  /** Set of offsets in the ZIP file where a file header begins. */
  private final Set<Long> fileHeaderOffsets = new HashSet<>();

  /** Temporary buffer used to determine signature matches */
  private final ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);

  /** Cached 4 bytes for extracting the central directory offset */
  private final ByteBuffer offsetBuffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);

  /** Offset where the central directory offset will be found. */
  private long offsetOffset = -1;

  /**
   * Delta between file header offsets and header offsets relative to the beginning of the ZIP file (which begins at the
   * first occurrence of a local file header signature).
   */
  private long offsetDelta = -1;

  /** Number of bytes written to the file. */
  private long count = 0;

  /** @see ZipDetector */
  private ZipDetector() {

  }

  /** @see ZipDetector */
  public static ZipDetector create() {
    return new ZipDetector();
  }

  /* Marker written in front of the archive offset: "PK\377\377". */
  private static final int ENTRY_OFFSET_HEADER = 0xffff4b50;

  /* Length of the marker followed by the archive offset. */
  private static final int ENTRY_OFFSET_HEADER_LENGTH = Integer.BYTES + Long.BYTES;

  /**
   * Returns true if the signature {@code bytes} includes an offset header.
   */
  public static boolean matches(byte[] signature, int length) {
    // True only when at least 12 bytes are given and the first four match the "PK\377\377" marker.
    return offset(signature, length) >= 0;
  }

  /**
   *
   * Returns a {@link SeekableByteChannel} with contents of the archive {@code bytes} starting at the offset given by
   * the {@code bytes} signature.
   *
   * @throws IOException
   *           if an I/O error occurs while reading {@code bytes}
   */
  public static SeekableByteChannel openOffsetChannel(ResourceByteSource bytes) throws IOException {
    // The buffer is sized for exactly the 4-byte marker plus the 8-byte offset, 12 bytes.
    byte[] signature = new byte[ENTRY_OFFSET_HEADER_LENGTH];
    // A source shorter than 12 bytes yields a smaller count, so offset() reports no marker.
    int count = ByteStreams.read(bytes.head(), signature, 0, signature.length);
    long offset = offset(signature, count);

    // A missing marker (-1) or an offset of 0 opens the whole source. A positive offset skips that
    // many leading bytes, and the Long.MAX_VALUE length reads to the end.
    return (offset > 0 ? bytes.slice(offset, Long.MAX_VALUE) : bytes).openChannel();
  }

  private static long offset(byte[] bytes, int length) {
    if (length >= ENTRY_OFFSET_HEADER_LENGTH) {
      // Little-endian to match the layout produced by writeSignature.
      ByteBuffer signature = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN);

      if (signature.getInt() == ENTRY_OFFSET_HEADER) {
        return signature.getLong();
      }
    }

    // -1 means no marker, which callers treat as "not an offset header".
    return -1;
  }

  /**
   * Returns the byte offset of the archive in the zip file or -1 if no zip is found.
   */
  public long offset() {
    // A local file header at the very start means the archive begins at offset 0:
    if (count < 0)
      return 0;

    // Check for central directory offset signature if present:
    if (!offsetBuffer.hasRemaining()) {

      // The four bytes are read little-endian, the byte order the end of central directory record
      // uses.
      long centralDirectoryOffset = ((ByteBuffer) offsetBuffer.flip()).getInt();

      // Check for a file offset relative to beginning of zip file:
      if (fileHeaderOffsets.contains(centralDirectoryOffset)) {
        // The stored offset already points at a recorded header from the start of the file, so no
        // shift is needed.
        return 0;
      }

      // Check for a file offset relative to beginning of zip archive:
      if (fileHeaderOffsets.contains(centralDirectoryOffset + offsetDelta)) {
        // Stored offsets count from the first local header, so adding the delta gives file
        // positions. With a 1000-byte prefix, a stored 5000 matches a header seen at 6000, and
        // 1000 is returned.
        return offsetDelta;
      }
    }

    return -1;
  }

  /**
   * Writes the appropriate signature to {@code bytes} indicating the offset of the file archive.
   *
   * @param bytes
   *          to which the signature and offset are written
   *
   * @throws IOException
   *           if there is an error writing to {@code bytes}
   */
  public void writeSignature(ResourceByteSource bytes) throws IOException {
    // A negative value means no archive start was determined. count < 0 means the archive already
    // starts at byte 0, so no marker is written.
    long offset = offset();
    if (offset < 0 || count < 0)
      return;

    // The layout is a 4-byte marker then an 8-byte offset, both little-endian, and is read back by
    // offset(byte[], int).
    ByteBuffer signature = (ByteBuffer) ByteBuffer.allocate(ENTRY_OFFSET_HEADER_LENGTH)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt(ENTRY_OFFSET_HEADER)
        .putLong(offset)
        .flip();

    // The head buffer is reset to exactly the 12 bytes of the marker and offset.
    OutputStream head = bytes.resetHeadBuffer(signature.remaining());
    head.write(signature.array(), signature.arrayOffset(), signature.remaining());
  }

  /**
   * Updates the state of the detector given the specified {@code byte[]} {@code b}. Once a local file header is found
   * at the very start, no subsequent bytes are checked.
   */
  public void putBytes(byte[] b, int off, int len) throws IOException {
    // Stop once the search has finished:
    for (int i = 0; i < len && count >= 0; i++) {
      // The loop also stops as soon as a byte sets count to -1.
      putByte(b[off + i]);
    }
  }

  /**
   * Updates the state of the detector given the byte {@code b}. Once a local file header is found at the very start,
   * no subsequent bytes are checked.
   */
  public void putByte(int b) throws IOException {
    // If count is negative, search has finished:
    if (count < 0)
      return;

    // Increment the count as we go:
    count++;

    // Populate the offset buffer with the central directory offset bytes following the EOCD signature,
    // first, so that a 'P' among or just before them does not start a signature:
    if (offsetOffset > 0 && count > offsetOffset && offsetBuffer.hasRemaining()) {
      // This captures the bytes at positions offsetOffset through offsetOffset + 3, since count is
      // one past the current byte.
      offsetBuffer.put((byte) b);
      return;
    }

    // Start caching bytes at a "P":
    if (b == SIGNATURE_START) {
      // Any 'P' restarts collection, even mid-signature. No signature has a 'P' after its first
      // byte, so no match is lost.
      buffer.clear();
      buffer.put((byte) b);
      return;
    }

    // Collect the rest of a signature once its first byte was found:
    if (buffer.position() > 0 && buffer.hasRemaining()) {
      // Bytes are buffered only after a 'P' and until four bytes are held.
      buffer.put((byte) b);

      // If all signature bytes are collected, check which signature it is:
      if (!buffer.hasRemaining()) {
        // count already includes this byte, so the signature began four bytes earlier. Bytes at
        // positions 0..3 give count 4 and offset 0.
        long signatureOffset = count - Integer.BYTES;
        int signature = ((ByteBuffer) buffer.flip()).getInt();
        buffer.clear();

        if (signature == FILE_HEADER_SIGNATURE) {
          // Each central directory header is recorded by its absolute position in the file.
          fileHeaderOffsets.add(signatureOffset);
        } else if (signature == END_OF_CENTRAL_DIRECTORY_SIGNATURE) {
          // The central directory offset is stored 16 bytes into the end of central directory record:
          offsetOffset = signatureOffset + 16;
          // A later end of central directory signature restarts capture of the offset bytes.
          offsetBuffer.clear();
        } else if (signature == LOCAL_FILE_HEADER_SIGNATURE) {
          // A local file header at the very start ends the search:
          if (signatureOffset == 0) {
            // Setting count to -1 freezes all further tracking and makes offset() return 0.
            count = -1;
          } else if (offsetDelta < 0) {
            // Only the first local header after the start sets the delta.
            offsetDelta = signatureOffset;
          }
        }
      }
    }
  }
}
