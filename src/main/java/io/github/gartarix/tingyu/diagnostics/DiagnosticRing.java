package io.github.gartarix.tingyu.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thread-safe fixed-capacity ring buffer of structured diagnostic log lines.
 *
 * <p>The buffer is sized once at creation, so {@link #add(String)} never
 * allocates.
 *
 * <p>When full, the oldest line is overwritten. Readers get copies of the
 * stored lines, never a live reference into the array.
 */
public final class DiagnosticRing {
  public static final int DEFAULT_CAPACITY = 400;

  private final String[] lines;
  private int cursor;
  private int count;

  public DiagnosticRing() {
    this(DEFAULT_CAPACITY);
  }

  public DiagnosticRing(int capacity) {
    if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
    this.lines = new String[capacity];
  }

  /** Appends one already-encoded JSON line. Never allocates; overwrites oldest. */
  public synchronized void add(String line) {
    // Null or empty lines are dropped without moving cursor or count.
    if (line == null || line.isEmpty()) return;
    lines[cursor] = line;
    cursor = (cursor + 1) % lines.length;
    // count stops at capacity; from then on each add replaces the oldest line.
    if (count < lines.length) count++;
  }

  public synchronized int size() {
    return count;
  }

  public synchronized int capacity() {
    return lines.length;
  }

  /** Joined JSON Lines, oldest first, separated by newlines. */
  public synchronized String jsonl() {
    if (count == 0) return "";
    StringBuilder sb = new StringBuilder(count * 160);
    // The oldest kept line sits count slots behind cursor; adding lines.length keeps the left side
    // non-negative before %. With capacity 4, cursor 1 and count 4, reading starts at slot 1.
    int start = (cursor - count + lines.length) % lines.length;
    for (int i = 0; i < count; i++) {
      String line = lines[(start + i) % lines.length];
      if (line != null) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(line);
      }
    }
    return sb.toString();
  }

  /** Last {@code max} lines, oldest first. */
  public synchronized List<String> tail(int max) {
    List<String> out = new ArrayList<>();
    if (count == 0 || max <= 0) return out;
    int n = Math.min(max, count);
    // Same wrap-around as jsonl, but counted back only n slots, so just the newest n lines are
    // read.
    int start = (cursor - n + lines.length) % lines.length;
    for (int i = 0; i < n; i++) {
      String line = lines[(start + i) % lines.length];
      if (line != null) out.add(line);
    }
    return out;
  }

  public synchronized void clear() {
    // Nulling the slots lets cleared lines be collected, not only hidden by count.
    Arrays.fill(lines, null);
    cursor = 0;
    count = 0;
  }
}
