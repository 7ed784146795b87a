/*
 * Fetches cover art from URLs or inline data URIs, downsamples it so no edge exceeds 768 px, and
 * keeps it in a byte-bounded memory LRU plus a JPEG file cache under the app cache dir. Callers
 * bind a job key to a URL, and memoryKey and fileFor then resolve that key to the URL's artwork
 * identity, so several jobs can share one image. Network fetches go through ensureFile, which
 * merges concurrent requests per identity, limits parallel downloads, honours a 429 back-off
 * window and prunes the directory every eighth write.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class NativeArtworkRepository {
    public enum Status { CACHE_HIT, FETCHED, MISSING_URI, HTTP_ERROR, NETWORK, TOO_LARGE, DECODE_FAILED }

    /**
     * httpStatus is 200 for any fetched image (including data URIs), -1 for NETWORK and 0
     * otherwise. bytes is the encoded size, or 0 for a memory hit.
     */
    public static final class Result {
        public final Status status;
        public final Bitmap bitmap;
        public final int httpStatus, bytes, width, height;
        Result(Status status, Bitmap bitmap, int httpStatus, int bytes, int width, int height) {
            this.status=status; this.bitmap=bitmap; this.httpStatus=httpStatus; this.bytes=bytes; this.width=width; this.height=height;
        }
    }

    /**
     * Decoded bitmaps are ARGB_8888 with edges of at most 768 px, so one entry takes at most
     * 768*768*4 = 2,359,296 bytes and about five full-size covers fit in MEMORY_BYTES. MAX_BYTES
     * caps a single download body.
     */
    private static final int TARGET_EDGE_PX = 768, MEMORY_BYTES = 12 * 1024 * 1024, MAX_BYTES = 6 * 1024 * 1024;
    private static final String USER_AGENT = "Tingyu/1.3.50 (+https://tingyu.example)";
    private static volatile NativeArtworkRepository instance;
    /**
     * Only the first caller's context is used, to locate the cache dir.
     */
    public static NativeArtworkRepository get(Context ctx) {
        if (instance != null) return instance;
        synchronized (NativeArtworkRepository.class) {
            if (instance == null) instance = new NativeArtworkRepository(ctx);
            return instance;
        }
    }

    private final OkHttpClient client;
    private final File dir;
    private final AtomicInteger writesSincePrune = new AtomicInteger();
    /**
     * Access-ordered and capped at 256 entries, so the least recently used binding is dropped. A
     * dropped job key then resolves to itself in memoryKey and fileFor.
     */
    private final Map<String, String> aliases = Collections.synchronizedMap(
        new LinkedHashMap<String, String>(16, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 256; }
        });
    private final Map<String, FutureTask<File>> flights = new ConcurrentHashMap<>();
    /**
     * Every download holds one of two download permits, and non-priority downloads first take the
     * single background permit. At most one background fetch therefore runs, and a slot always
     * remains for priority work.
     */
    private final Semaphore backgroundDownloads = new Semaphore(1, true), downloads = new Semaphore(2, true);
    /**
     * Epoch millis before which new downloads fail fast; it is set only from a 429 response.
     */
    private volatile long retryNotBefore;
    private volatile Set<String> protectedNames = Collections.emptySet();
    public long retryNotBefore() { return retryNotBefore; }

    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(MEMORY_BYTES) {
        @Override protected int sizeOf(String key, Bitmap value) { return value == null ? 0 : value.getByteCount(); }
    };

    private NativeArtworkRepository(Context ctx) {
        dir = new File(ctx.getApplicationContext().getCacheDir(), "native-artwork"); dir.mkdirs();
        // callTimeout caps the whole call, retries included, at 16 s, while connect and read allow
        // 8 s and 12 s each.
        client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(16, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    /** Memory/disk-only read; never touches the network. */
    public Result readCache(String jobKey) {
        // Returns null rather than a miss Result. A file that no longer decodes is deleted so the
        // next load fetches it again.
        if (jobKey == null || jobKey.isEmpty()) return null;
        Bitmap bmp = memory.get(memoryKey(jobKey));
        if (bmp != null && !bmp.isRecycled()) return new Result(Status.CACHE_HIT, bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
        File f = fileFor(jobKey); if (!f.isFile()) return null;
        bmp = decode(Files.readAll(f));
        if (bmp == null) { f.delete(); return null; }
        memory.put(memoryKey(jobKey), bmp);
        return new Result(Status.CACHE_HIT, bmp, 0, (int)f.length(), bmp.getWidth(), bmp.getHeight());
    }

    public Result load(String jobKey, String url) { return load(jobKey, url, true); }

    /**
     * Checks run in order: missing URL, inline data URI, cache through the job binding, then
     * network. Any exception from ensureFile, including HTTP errors, rate limiting and oversize
     * bodies, comes back as NETWORK with httpStatus -1.
     */
    public Result load(String jobKey, String url, boolean priority) {
        if (url == null || url.trim().isEmpty()) return new Result(Status.MISSING_URI, null, 0, 0, 0, 0);
        // Inline images are decoded from the base64 payload after the first comma and are never
        // cached.
        if (url.startsWith("data:image/") && url.contains(";base64,")) {
            try {
                byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                Bitmap bmp = decode(bytes);
                return bmp == null ? new Result(Status.DECODE_FAILED, null, 0, 0, 0, 0)
                    : new Result(Status.FETCHED, bmp, 200, bytes.length, bmp.getWidth(), bmp.getHeight());
            } catch (Exception e) { return new Result(Status.DECODE_FAILED, null, 0, 0, 0, 0); }
        }

        // Binding first makes readCache look under this URL's identity rather than the bare job
        // key.
        bind(jobKey, url);
        Result cached = readCache(jobKey); if (cached != null) return cached;
        try {
            File f = ensureFile(url, priority);
            // A priority download has already put its bitmap in memory under this identity. A
            // background download recycled its bitmap, so the file is decoded again.
            Bitmap bmp = memory.get(ResourceCachePolicy.artworkIdentity(url));
            if (bmp == null) bmp = decode(Files.readAll(f)); if (bmp == null) return new Result(Status.DECODE_FAILED, null, 0, 0, 0, 0);
            memory.put(ResourceCachePolicy.artworkIdentity(url), bmp); return new Result(Status.FETCHED, bmp, 200, (int)f.length(), bmp.getWidth(), bmp.getHeight());
        } catch (Exception e) {
            return new Result(Status.NETWORK, null, -1, 0, 0, 0);
        }
    }

    public void bind(String jobKey, String url) {
        // Skips the put when the URL is unchanged, although the lookup still refreshes the entry's
        // access order. url must be non-null.
        if (!url.equals(aliases.getOrDefault(jobKey, ""))) aliases.put(jobKey, url);
    }

    private String memoryKey(String jobKey) {
        String url = aliases.getOrDefault(jobKey, "");
        return url.isEmpty() ? jobKey : ResourceCachePolicy.artworkIdentity(url);
    }

    public boolean matches(String jobKey, String url) { return url.equals(aliases.getOrDefault(jobKey, "")); }

    /**
     * A zero-length file counts as a miss, the same as an absent one.
     */
    public File cachedFile(String url) {
        File f = new File(dir, NativeLyricsRepository.sha1(ResourceCachePolicy.artworkIdentity(url)) + ".img");
        return f.isFile() && f.length() > 0 ? f : null;
    }

    public File ensureFile(String url) throws Exception { return ensureFile(url, true); }

    /**
     * The cache is checked again inside the task after the permits are taken, because another
     * flight may have written the file while this one waited. A hit here touches the file's
     * modified time.
     */
    public File ensureFile(String url, boolean priority) throws Exception {
        if (url == null || url.isEmpty()) throw new IOException("missing-uri");
        File cached = cachedFile(url); if (cached != null) { cached.setLastModified(System.currentTimeMillis()); return cached; }
        String identity = ResourceCachePolicy.artworkIdentity(url);
        FutureTask<File> task = new FutureTask<File>(() -> {
            if (!priority) backgroundDownloads.acquire();
            try {
            downloads.acquire();
            try {
            File worker = cachedFile(url); if (worker != null) return worker;
            // While the 429 window is open, queued tasks fail here without sending a request.
            if (System.currentTimeMillis() < retryNotBefore) throw new IOException("rate-limited");
            Request request = new Request.Builder().url(ResourceCachePolicy.artworkDownloadUrl(url))
                .header("User-Agent", USER_AGENT).header("Accept", "image/*").build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 429)
                    retryNotBefore = ResourceCachePolicy.retryNotBefore(response.header("Retry-After"), System.currentTimeMillis());
                if (!response.isSuccessful()) throw new IOException("http-" + response.code());
                if (response.body() == null) throw new IOException("empty-body");
                // readLimited returns null past 6 MiB, and decode turns null into null, so
                // oversize and undecodable bodies both end as decode-or-size.
                byte[] bytes = readLimited(response.body(), MAX_BYTES); Bitmap bmp = decode(bytes);
                if (bmp == null) throw new IOException("decode-or-size");
                File out = new File(dir, NativeLyricsRepository.sha1(identity) + ".img");
                // Only priority callers keep the bitmap in memory. Background callers recycle it
                // straight away, even when the write failed.
                try { writeImage(out, bmp); } finally { if (priority) memory.put(identity, bmp); else bmp.recycle(); }
                if (!out.isFile()) throw new IOException("disk-write");
                // Prunes after every eighth write across all threads, e.g. writes 8, 16 and 24.
                // The new file can itself be pruned, which is reported as disk-budget.
                if (writesSincePrune.incrementAndGet() % 8 == 0) prune();
                if (out.isFile()) return out;
                throw new IOException("disk-budget");
            } }
            finally { downloads.release(); }
            } finally { if (!priority) backgroundDownloads.release(); }
        });
        // The first caller to register runs the task on its own thread, and later callers block on
        // that result. Task failures reach every caller wrapped in ExecutionException.
        FutureTask<File> owner = flights.putIfAbsent(identity, task);
        if (owner != null) return owner.get();
        // The two-argument remove drops only this call's task, leaving any newer flight under the
        // same identity alone.
        try { task.run(); return task.get(); } finally { flights.remove(identity, task); }
    }

    public void protect(List<SongInfo> rows) {
        Set<String> names = new HashSet<>();
        for (SongInfo item : rows) if (!item.artworkUrl.isEmpty()) names.add(NativeLyricsRepository.sha1(ResourceCachePolicy.artworkIdentity(item.artworkUrl)) + ".img");
        protectedNames = names;
    }
    public long diskBytes() { return ResourceDiskBudget.bytes(dir); }
    /**
     * Keeps .tmp files so an in-progress write can still be renamed into place; protected names
     * survive too.
     */
    public void clearDownloadable() { memory.evictAll(); File[] files = dir.listFiles(); if (files != null) for (File f : files) if (!protectedNames.contains(f.getName()) && !f.getName().endsWith(".tmp")) f.delete(); }
    public Bitmap peek(String jobKey) { Bitmap bmp = memory.get(memoryKey(jobKey)); return bmp == null || bmp.isRecycled() ? null : bmp; }

    /**
     * Reads the bounds first, so non-images are rejected before any pixels are allocated, then
     * decodes with a power-of-two sample size. An out-of-memory error during decode yields null.
     */
    private Bitmap decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp;
        try { bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); }
        catch (OutOfMemoryError e) { return null; }
        return bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0 ? null : bmp;
    }

    /**
     * Returns the smallest power of two that brings the longest edge to 768 or less, capped at
     * 4096. Example: for 3000x2000, 3000 and 1500 exceed 768 but 750 does not, so the size is 4
     * and the bitmap is 750x500.
     */
    static int sampleSize(int width, int height) {
        int size = 1, edge = Math.max(width, height);
        while (edge / size > TARGET_EDGE_PX && size < 4096) size *= 2;
        return size;
    }

    private static byte[] readLimited(ResponseBody body, int max) throws IOException {
        InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024]; int total = 0;
        for (int n; (n = in.read(buffer)) != -1; ) { total += n; if (total > max) return null; out.write(buffer, 0, n); }
        return out.toByteArray();
    }

    /**
     * Writes to a sibling .tmp and then renames it, so no partial .img is visible. The stored file
     * is the downsampled bitmap re-encoded as JPEG at quality 88, not the downloaded bytes.
     */
    private void writeImage(File out, Bitmap bmp) {
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (FileOutputStream s = new FileOutputStream(tmp)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, s); s.flush();
        } catch (Exception e) { tmp.delete(); return; }
        if (!tmp.renameTo(out)) tmp.delete();
    }

    private void prune() {
        ResourceDiskBudget.prune(dir, 192L * 1024 * 1024, file -> protectedNames.contains(file.getName()));
    }
    /**
     * Resolves keys exactly as memoryKey does, then hashes them, so disk and memory lookups name
     * the same image.
     */
    private File fileFor(String jobKey) { String url=aliases.getOrDefault(jobKey, ""); return new File(dir, NativeLyricsRepository.sha1(url.isEmpty() ? jobKey : ResourceCachePolicy.artworkIdentity(url)) + ".img"); }

    private static final class Files {
        static byte[] readAll(File file) {
            try (FileInputStream stream = new FileInputStream(file)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.max(64L, file.length())); byte[] buffer = new byte[8192];
                for (int count; (count=stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
                return output.toByteArray();
            } catch (Exception ignored) { return null; }
        }
    }
}
