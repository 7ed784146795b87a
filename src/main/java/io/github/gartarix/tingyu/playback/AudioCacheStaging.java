/*
 * Stages audio that arrives in ordered chunks into a scratch directory, with each transfer keyed
 * by a random lease string. A caller calls begin with the total size, appends chunks strictly in
 * order at the current offset, then calls finish, which renames the .part file to .audio once the
 * byte count matches. release deletes both files and forgets the lease. All lease operations are
 * synchronized on the instance, which guards the map and each entry's counters. Construction
 * removes leftover staged files.
 */
package io.github.gartarix.tingyu.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Owns only transferred-but-not-fetched temporary audio files. */
public final class AudioCacheStaging {
  /**
   * begin refuses a fourth open lease until one is released.
   */
  public static final int MAX_ENTRIES = 3;
  public static final int CHUNK_BYTES = 64 * 1024;
  /**
   * 256 MiB, that is 268,435,456 bytes.
   */
  public static final long MAX_BYTES = 256L * 1024L * 1024L;

  private final File directory;
  private final Map<String, Entry> entries = new HashMap<>();

  public AudioCacheStaging(File directory) throws IOException {
    this.directory = directory;
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Scratch directory unavailable");
    }
    File[] old = directory.listFiles();
    if (old != null) {
      for (File item : old) {
        // Only names of hex digits and dashes with these two suffixes are deleted, matching the
        // UUID-based names Entry builds and leaving other files in place.
        if (item.getName().matches("[0-9a-f-]+\\.(part|audio)")) item.delete();
      }
    }
  }

  public synchronized String begin(long bytes) throws IOException {
    // The lower bound is 16 KiB (16,384 bytes).
    if (bytes < 16 * 1024 || bytes > MAX_BYTES || entries.size() >= MAX_ENTRIES) {
      throw new IOException("Scratch capacity exceeded");
    }
    String lease = UUID.randomUUID().toString();
    Entry entry = new Entry(directory, lease, bytes);
    if (!entry.part.createNewFile()) throw new IOException("Scratch create failed");
    entries.put(lease, entry);
    return lease;
  }

  public synchronized void append(String lease, long offset, byte[] bytes) throws IOException {
    Entry entry = require(lease);
    // Chunks cannot be rewritten or skipped: after 65,536 bytes the next chunk must carry offset
    // 65536, and a resent earlier offset throws.
    if (entry.ready
        || offset != entry.written
        || bytes.length == 0
        || bytes.length > CHUNK_BYTES
        || entry.written + bytes.length > entry.expected) {
      throw new IOException("Invalid cache chunk");
    }
    try (FileOutputStream out = new FileOutputStream(entry.part, true)) {
      out.write(bytes);
    }
    // The counter moves only after the write returns, and finish also checks the file length.
    entry.written += bytes.length;
  }

  public synchronized File finish(String lease) throws IOException {
    Entry entry = require(lease);
    // A repeated finish returns the same file; finish never drops the lease, so callers must still
    // release it.
    if (entry.ready) return entry.complete;
    if (entry.written != entry.expected || entry.part.length() != entry.expected) {
      throw new IOException("Incomplete cached audio");
    }
    if (!entry.part.renameTo(entry.complete)) throw new IOException("Cache commit failed");
    entry.ready = true;
    return entry.complete;
  }

  public synchronized void release(String lease) {
    Entry entry = entries.remove(lease);
    if (entry != null) {
      entry.part.delete();
      entry.complete.delete();
    }
  }

  private Entry require(String lease) throws IOException {
    Entry entry = entries.get(lease);
    if (entry == null) throw new IOException("Unknown cache lease");
    return entry;
  }

  private static final class Entry {
    final File part;
    final File complete;
    final long expected;
    long written;
    boolean ready;

    Entry(File directory, String lease, long expected) {
      part = new File(directory, lease + ".part");
      complete = new File(directory, lease + ".audio");
      this.expected = expected;
    }
  }
}
