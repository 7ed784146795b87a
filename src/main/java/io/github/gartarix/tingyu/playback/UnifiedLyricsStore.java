/*
 * Keeps one lyric record per song key in an access-ordered memory cache of at most 64 entries,
 * backed by one JSON file per key. put and markUserChoice run under the store's monitor. Each
 * looks up the current record, builds a new immutable Record with a higher revision, and replaces
 * the cached entry. It then queues a disk write on a single daemon thread and notifies observers
 * on the calling thread. get checks memory first and falls back to disk, caching what it loads;
 * "none" records older than three days count as absent. Disk writes go through a synced temp file
 * and a move, and every eighth successful move calls ResourceDiskBudget.prune with a 32 MiB limit.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/* Single Android writer for playable lyric records and their render models. */
public final class UnifiedLyricsStore {
  /**
   * Equals 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms and is checked only against records whose
   * status is "none".
   */
  private static final long ORPHAN_NONE_MAX_AGE_MS = 3 * 24L * 60 * 60 * 1000;
  /**
   * Bounds only the memory cache; files on disk are not counted against it.
   */
  static final int MAX_RECORDS = 64;
  /**
   * Volatile so the unsynchronized fast path in get(Context) sees a fully constructed store.
   */
  private static volatile UnifiedLyricsStore instance;

  @SuppressWarnings("serial")
  private final Map<String, Record> memory = new LinkedHashMap<String, Record>(8, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Record> eldest) {
      return size() > MAX_RECORDS;
    }
  };

  /**
   * All fields are final except renderModel, which attachRenderModel sets on the existing
   * instance.
   */
  public static final class Record {
    public final String songKey;
    public final String status;
    /** Raw timeline JSON; null when the record has none. */
    public final String json;
    public final boolean hasTranslation;
    public final boolean hasWordByWord;
    public final String sourceId;
    /**
     * Equals shortHash(json), or an empty string when json is null.
     */
    public final String lyricsHash;
    public final String confirmedBy;
    public final boolean userChoice;
    public final String variantRule;
    public final int revision;
    /**
     * Wall-clock creation time in milliseconds; used for the "none" expiry.
     */
    public final long at;
    /**
     * True for records built in this process; records loaded from files older than format version
     * 2 get false.
     */
    public final boolean offsetKnown;
    /** Lazily attached render model. */
    public volatile String renderModel;

    Record(String songKey, String status, String json, boolean hasTranslation,
        boolean hasWordByWord, String sourceId, String lyricsHash, String confirmedBy,
        boolean userChoice, String variantRule, int revision, long at) {
      // Records created without an explicit flag default to a known offset.
      this(songKey, status, json, hasTranslation, hasWordByWord, sourceId, lyricsHash,
          confirmedBy, userChoice, variantRule, revision, at, true);
    }

    Record(String songKey, String status, String json, boolean hasTranslation,
        boolean hasWordByWord, String sourceId, String lyricsHash, String confirmedBy,
        boolean userChoice, String variantRule, int revision, long at, boolean offsetKnown) {
      this.songKey = songKey;
      this.status = status;
      this.json = json;
      this.hasTranslation = hasTranslation;
      this.hasWordByWord = hasWordByWord;
      this.sourceId = sourceId;
      this.lyricsHash = lyricsHash;
      this.confirmedBy = confirmedBy;
      this.userChoice = userChoice;
      this.variantRule = variantRule;
      this.revision = revision;
      this.at = at;
      this.offsetKnown = offsetKnown;
    }

    public boolean hasTimeline() {
      // A "none" or other status never counts as a timeline, even with JSON present.
      return "ok".equals(status) && json != null && !json.isEmpty();
    }
  }

  public interface Observer {
    void onLyricsRecordChanged(String songKey);
  }

  /**
   * Copy-on-write lets notifyRecordChanged iterate while other threads add or remove observers.
   */
  private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
  /**
   * Holds record file names, not song keys, so they compare directly with files on disk; protect
   * replaces the whole set.
   */
  private volatile Set<String> protectedNames =
      Collections.emptySet();

  private final File dir;
  /**
   * One thread runs disk writes and clears in submission order, and being a daemon it does not
   * keep the process alive.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "unified-lyrics");
    t.setDaemon(true);
    return t;
  });
  /**
   * Only the writer thread touches this counter.
   */
  private int writesSincePrune;

  /**
   * Builds the store from the application context so a shorter-lived context is not retained.
   */
  public static UnifiedLyricsStore get(Context context) {
    UnifiedLyricsStore i = instance;
    if (i != null) return i;
    synchronized (UnifiedLyricsStore.class) {
      if (instance == null)
        instance = new UnifiedLyricsStore(new File(context.getApplicationContext().getFilesDir(), "unified-lyrics"));
      return instance;
    }
  }

  UnifiedLyricsStore(File dir) {
    this.dir = dir;
    dir.mkdirs();
  }

  public void observe(Observer observer) {
    if (observer != null && !observers.contains(observer)) observers.add(observer);
  }

  public void unobserve(Observer observer) {
    observers.remove(observer);
  }

  /**
   * Each observer's failure is swallowed, so the rest are still called and the writer's caller
   * never sees the exception.
   */
  private void notifyRecordChanged(String songKey) {
    for (Observer observer : observers) {
      try {
        observer.onLyricsRecordChanged(songKey);
      } catch (Throwable ignored) {}
    }
  }

  public synchronized Record get(String songKey) {
    if (songKey == null || songKey.isEmpty()) return null;
    // A hit here also refreshes the key's access order in the cache.
    Record hit = memory.get(songKey);
    // "none" records expire after 3 days; other records never expire by time.
    if (hit != null
        && (!"none".equals(hit.status)
            || System.currentTimeMillis() - hit.at <= ORPHAN_NONE_MAX_AGE_MS)) return hit;
    // Reached on a miss or for an expired "none" entry; readDisk applies the same expiry and
    // caches what it loads.
    return readDisk(songKey);
  }

  /** Stores raw truth; render preparation happens elsewhere. */
  public boolean put(String songKey, String status, String json, boolean hasTranslation,
      boolean hasWordByWord, String sourceId, String confirmedBy,
      boolean userChoice, String variantRule) {
    if (songKey == null || songKey.isEmpty()) return false;
    synchronized (this) {
    // Going through get lets a record that exists only on disk take part in the policy decision.
    Record current = get(songKey);
    String nextHash = json == null ? "" : shortHash(json);
    // An absent record is presented to the policy as status "ok" with null choice, confirmer and
    // hash.
    UnifiedLyricPolicy.Decision decision = UnifiedLyricPolicy.decide(
        current == null ? "ok" : current.status,
        current == null ? null : current.userChoice,
        current == null ? null : current.confirmedBy,
        current == null ? null : current.lyricsHash,
        status, userChoice, confirmedBy, nextHash);
    // Logged for every decision, rejected ones included, with the key anonymized.
    PlaybackDiagnostics.note("unified-lyrics", new JSObject()
        .put("song", PlaybackDiagnostics.anonKey(songKey)).put("op", "put")
        .put("decision", decision.reason).put("sourceId", sourceId == null ? "" : sourceId)
        .put("tier", UnifiedLyricPolicy.tierOf(userChoice, confirmedBy)).put("hash", nextHash));
    // An identical timeline may still replace a record whose offset is unknown.
    if (!decision.accept
        && !(current != null && !current.offsetKnown
            && "identical-hash".equals(decision.reason))) return false;
    // A first write gets revision 1; replacing revision 4 gives 5.
    int revision = (current != null ? current.revision : 0) + 1;
    // A platform-cache source without a user choice is recorded as confirmed by "platform".
    // Otherwise the confirmer falls back to "native" and the variant rule to "off". The new record
    // starts with no render model.
    Record record = new Record(songKey, status, json, hasTranslation, hasWordByWord,
        sourceId == null ? "" : sourceId, nextHash,
        "platform-cache".equals(sourceId) && !userChoice ? "platform"
            : (confirmedBy == null ? "native" : confirmedBy),
        userChoice, variantRule == null ? "off" : variantRule, revision,
        System.currentTimeMillis());
    synchronized (this) {
      memory.put(songKey, record);
    }
    // Memory is updated before the write is queued, so get returns the new record before the file
    // exists.
    writer.execute(() -> writeDisk(songKey, record));
    notifyRecordChanged(songKey);
      return true;
    }
  }

  /**
   * A verified manual choice can update the operator variant without resending or
   * replacing the user-confirmed timeline.
   */
  public boolean markUserChoice(String songKey, String variantRule) {
    if (songKey == null || songKey.isEmpty()) return false;
    synchronized (this) {
      Record current = get(songKey);
      if (current == null) {
        PlaybackDiagnostics.note("unified-lyrics", new JSObject()
            .put("song", PlaybackDiagnostics.anonKey(songKey))
            .put("op", "mark-user-choice").put("decision", "no-record"));
        return false;
      }
      // An existing user choice is left untouched, even when a different variant rule is passed.
      if (current.userChoice) return false;
      Record promoted = new Record(current.songKey, current.status, current.json,
          current.hasTranslation, current.hasWordByWord, current.sourceId,
          current.lyricsHash, current.confirmedBy, true,
          variantRule == null ? current.variantRule : variantRule, current.revision + 1,
          System.currentTimeMillis(), current.offsetKnown);
      // The render model carries over because the timeline and its hash are unchanged.
      promoted.renderModel = current.renderModel;
      synchronized (this) {
        memory.put(songKey, promoted);
      }
      writer.execute(() -> writeDisk(songKey, promoted));
      notifyRecordChanged(songKey);
      return true;
    }
  }

  /**
   * Because the executor is single-threaded and FIFO, the empty task completes only after earlier
   * writes. Interruption or rejection ends the wait silently.
   */
  void flushForTest() {
    try {
      // Waits until all previously queued writes have finished.
      writer.submit(() -> {}).get();
    } catch (Exception ignored) {}
  }

  private Record readDisk(String songKey) {
    File file = fileFor(songKey);
    // No file means no record; memory is not consulted again here.
    if (!file.isFile()) return null;
    try {
      JSONObject object = new JSONObject(new String(readAllBytes(file), StandardCharsets.UTF_8));
      // A file whose stored key differs from the requested key is treated as absent.
      if (!songKey.equals(object.optString("songKey"))) return null;
      // Files with no "v" field are read as version 1, so their offsetKnown comes out false.
      int version = object.optInt("v", 1);
      String status = object.optString("status", "ok");
      // A missing "json" field stays null, keeping "no timeline" distinct from an empty string.
      String json = object.has("json") ? object.optString("json", "") : null;
      // The hash is recomputed from the stored JSON rather than taken from the file. The
      // platform-confirmer rule matches put.
      Record record = new Record(songKey, status, json,
          object.optBoolean("hasTranslation", false),
          object.optBoolean("hasWordByWord", false),
          object.optString("sourceId", ""),
          object.has("json") ? shortHash(object.optString("json")) : "",
          "platform-cache".equals(object.optString("sourceId"))
              && !object.optBoolean("userChoice") ? "platform"
              : object.optString("confirmedBy", "native"),
          object.optBoolean("userChoice", false),
          object.optString("variantRule", "off"), object.optInt("revision", 0),
          object.optLong("at", 0), version >= 2 && object.optBoolean("offsetKnown", false));
      // An expired "none" record is reported as absent, but its file is left in place.
      if ("none".equals(record.status)
          && System.currentTimeMillis() - record.at > ORPHAN_NONE_MAX_AGE_MS) return null;
      record.renderModel = object.optString("renderModel", null);
      synchronized (this) {
        // Disk-loaded records are cached in memory like new writes.
        memory.put(songKey, record);
      }
      return record;
    } catch (Exception ignored) {
      return null;
    }
  }

  private void writeDisk(String songKey, Record record) {
    JSONObject object = new JSONObject();
    try {
      // Version 2 tells readDisk to honour the stored offsetKnown flag.
      object.put("v", 2);
      object.put("songKey", songKey);
      object.put("status", record.status);
      if (record.json != null) object.put("json", record.json);
      object.put("hasTranslation", record.hasTranslation);
      object.put("hasWordByWord", record.hasWordByWord);
      object.put("sourceId", record.sourceId);
      object.put("lyricsHash", record.lyricsHash);
      object.put("confirmedBy", record.confirmedBy);
      object.put("userChoice", record.userChoice);
      object.put("variantRule", record.variantRule);
      object.put("revision", record.revision);
      object.put("at", record.at);
      object.put("offsetKnown", record.offsetKnown);
      // renderModel is read when the task runs, so a model attached after queueing is still
      // written.
      if (record.renderModel != null) {
        object.put("renderModel", record.renderModel);
      }
    } catch (Exception ignored) {
      return;
    }
    File file = fileFor(songKey);
    // The temp file sits beside the target so the move stays inside one directory.
    File temp = new File(file.getParentFile(), file.getName() + ".tmp");
    try {
      try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(object.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Syncing before the move ensures the renamed file holds the full contents.
        out.getFD().sync();
      }
    } catch (Exception ignored) {
      // On a failed write the record stays only in memory until a later write.
      temp.delete();
      return;
    }
    // Try the move twice, then drop the temp file.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Pruning runs after successful moves 8, 16, 24 and so on. Its predicate matches protected
        // names and user-chosen files.
        if (++writesSincePrune % 8 == 0) {
          ResourceDiskBudget.prune(dir, 32L * 1024 * 1024,
              f -> protectedNames.contains(f.getName()) || manualFile(f));
        }
        return;
      } catch (NoSuchFileException ignored) {
        // The temp file or the directory is gone; retrying cannot help.
        break;
      } catch (Exception ignored) {
        // Only the first failure waits 50 ms; the second attempt falls out of the loop.
        if (attempt == 0) {
          try {
            Thread.sleep(50L);
          } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    // Reached after two failed moves, a missing file, or an interrupt.
    temp.delete();
  }

  /**
   * Attaches a lazy render-model override only for the same current timeline,
   * always inside the single application writer.
   */
  public synchronized void attachRenderModel(
      String songKey, String timelineJson, String renderModel) {
    // Null models and models longer than 2,000,000 characters are ignored.
    if (renderModel == null || renderModel.length() > 2_000_000) return;
    Record current = get(songKey);
    // Comparing shortHash values means timelines differing only in sessionGeneration or
    // capturedAtMs still match.
    if (current == null || !current.offsetKnown || !current.hasTimeline()
        || !shortHash(current.json).equals(shortHash(timelineJson))) return;
    // Sets the field in place with no revision bump and no observer notification, then rewrites
    // the whole file.
    current.renderModel = renderModel;
    writer.execute(() -> writeDisk(songKey, current));
  }

  /**
   * Declares records that must survive pruning and clearing.
   */
  public void protect(List<SongInfo> songs) {
    // An empty list clears all protection.
    Set<String> next = new HashSet<>();
    for (SongInfo song : songs) next.add(fileFor(song.songKey).getName());
    protectedNames = next;
  }

  public synchronized boolean hasDiskRecord(String songKey) {
    // Checks disk only, ignoring memory and "none" expiry.
    return fileFor(songKey).isFile();
  }

  public int diskRecordCount() {
    // Temp files end in ".json.tmp", so they are not counted.
    String[] names = dir.list((f, n) -> n.endsWith(".json"));
    return names == null ? 0 : names.length;
  }

  public long diskBytes() {
    return ResourceDiskBudget.bytes(dir);
  }

  /**
   * Removes records that are neither user-chosen nor protected, from memory and
   * from disk.
   */
  public void clearDownloadable() {
    // Running on the writer orders the clear after writes already queued; writes queued later
    // still land afterwards.
    writer.execute(() -> {
      synchronized (this) {
        memory.entrySet().removeIf(e -> !e.getValue().userChoice
            && !protectedNames.contains(fileFor(e.getKey()).getName()));
        // Disk files survive if protected or marked userChoice; unreadable files count as manual
        // and are kept.
        File[] files = dir.listFiles((f, n) -> n.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
          if (!protectedNames.contains(file.getName()) && !manualFile(file)) file.delete();
        }
      }
    });
  }

  private boolean manualFile(File file) {
    try {
      return new JSONObject(new String(readAllBytes(file), StandardCharsets.UTF_8))
          .optBoolean("userChoice", false);
    } catch (Exception ignored) {
      // Treating an unreadable file as user-chosen keeps it out of clearing and matches it in the
      // prune predicate.
      return true;
    }
  }

  private File fileFor(String songKey) {
    // The file name comes from NativeLyricsRepository.sha1 of the key, so the key itself never
    // appears in it.
    return new File(dir, NativeLyricsRepository.sha1(songKey) + ".json");
  }

  /**
   * Copies top-level keys except sessionGeneration and capturedAtMs, so two captures differing
   * only in those fields hash alike. Input that is not a JSON object is hashed raw. The result is
   * the first 16 characters of sha1.
   */
  static String shortHash(String timelineJson) {
    try {
      JSONObject object = new JSONObject(timelineJson);
      JSONObject stable = new JSONObject();
      List<String> keys = new ArrayList<>();
      object.keys().forEachRemaining(keys::add);
      Collections.sort(keys);
      for (String key : keys) {
        if ("sessionGeneration".equals(key) || "capturedAtMs".equals(key)) continue;
        stable.put(key, object.get(key));
      }
      return NativeLyricsRepository.sha1(stable.toString()).substring(0, 16);
    } catch (Exception ignored) {
      return NativeLyricsRepository.sha1(timelineJson).substring(0, 16);
    }
  }

  private static byte[] readAllBytes(File file) throws IOException {
    try (FileInputStream in = new FileInputStream(file)) {
      // The buffer is presized to the file length, at least 64, and filled in 8 KiB reads until
      // end of stream.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(64, file.length()));
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
      return out.toByteArray();
    }
  }
}
