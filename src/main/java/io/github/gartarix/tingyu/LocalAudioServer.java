/*
 * Runs a loopback-only HTTP/1.1 server that answers one request per connection and then closes it.
 * The accept thread hands each socket to the dispatcher, and serve parses the request line and
 * headers before routing. Paths under /audio/ stream a LocalAudioAccess ref, using parseRange for
 * byte ranges. Paths under /resolved/ look up a token that registerResolvedAudio stored in the
 * shared resolved map, then relay that upstream through OkHttp or LxAudioProxy.
 * registerResolvedAudio calls start itself, so a returned URL always carries the live port.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loopback HTTP server for the native player: {@code /audio/<ref>} serves local audio refs (see
 * LocalAudioAccess) with byte ranges, and {@code /resolved/<token>/<name>} proxies a registered
 * upstream URL, reporting the upstream's status in X-Tingyu-Upstream-Status.
 */
public final class LocalAudioServer {
    private static final String TAG = "LocalAudioServer";
    /**
     * Caps the token table: registering a 65th token evicts the least recently used one, and URLs
     * for an evicted token then get 404.
     */
    private static final int MAX_RESOLVED = 64;
    /**
     * Shared by every non-custom upstream fetch; a connect over 8s or a read stall over 15s fails
     * the call, which serveUpstream turns into 502.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build();
    private static LocalAudioServer shared;

    private final Context context;
    /**
     * serve runs on this dispatcher; when it rejects a task, acceptLoop answers 503 instead.
     */
    private final NativeHttpDispatcher dispatcher = new NativeHttpDispatcher(4, 16);
    /**
     * The access-order flag (true) makes each get in serve count as use, so eviction drops the
     * least recently used token rather than the oldest. LinkedHashMap is not thread-safe, so every
     * access synchronizes on this map.
     */
    private final Map<String, Upstream> resolved = new LinkedHashMap<String, Upstream>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Upstream> eldest) {
            return size() > MAX_RESOLVED;
        }
    };
    private ServerSocket socket;

    private static final class Upstream {
        final String url;
        final boolean custom;

        Upstream(String url, boolean custom) {
            this.url = url;
            this.custom = custom;
        }
    }

    private LocalAudioServer(Context context) {
        this.context = context;
    }

    /**
     * The application context is preferred so the singleton does not hold an activity. After the
     * first call the argument is ignored, so a null context only throws before the server exists.
     */
    public static synchronized LocalAudioServer shared(Context context) {
        if (shared == null) {
            if (context == null) throw new IllegalStateException("no context for the local audio server");
            Context app = context.getApplicationContext();
            shared = new LocalAudioServer(app != null ? app : context);
        }
        return shared;
    }

    public File importedAudioDirectory() {
        File directory = new File(context.getFilesDir(), "imported-audio");
        if (!directory.isDirectory()) directory.mkdirs();
        return directory;
    }

    /** Starts the server once and returns its port on 127.0.0.1. */
    public synchronized int start() throws IOException {
        // An open socket is reused. If it has been closed, a new one binds a fresh port, and URLs
        // built with the old port stop working.
        if (socket != null && !socket.isClosed()) return socket.getLocalPort();
        ServerSocket server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        socket = server;
        Thread acceptor = new Thread(() -> acceptLoop(server), "tingyu-local-audio");
        // A daemon acceptor does not keep the process alive on its own.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /**
     * Returns a loopback URL that proxies upstreamUrl. A custom URL (user-supplied audio) is
     * fetched through LxAudioProxy, which refuses private addresses.
     */
    public String registerResolvedAudio(String upstreamUrl, boolean custom) throws IOException {
        if (upstreamUrl == null || !(upstreamUrl.startsWith("http://") || upstreamUrl.startsWith("https://"))) {
            throw new IOException("not an http(s) audio URL");
        }
        // Validation happens before registration, so a refused custom URL never receives a token.
        if (custom) LxAudioProxy.validate(upstreamUrl);
        int port = start();
        // Yields 32 hex characters; serve uses only this segment for lookup.
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (resolved) {
            resolved.put(token, new Upstream(upstreamUrl, custom));
        }
        // The upstream's file name is kept last, so the engine still reads its quality prefix.
        String path = okhttp3.HttpUrl.get(upstreamUrl).encodedPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return "http://127.0.0.1:" + port + "/resolved/" + token + "/" + (name.isEmpty() ? "audio" : name);
    }

    static boolean isAudioFileName(String name) {
        if (name == null) return false;
        int dot = name.lastIndexOf('.');
        // "song.MP3" is true because mimeForExtension lowercases. A bare "mp3" has no dot and is
        // false.
        return dot >= 0 && !mimeForExtension(name.substring(dot + 1)).isEmpty();
    }

    /** Accepts a MIME type (returned lower-cased) or a file name or extension. */
    static String guessMimeType(String nameOrType) {
        String value = nameOrType == null ? "" : nameOrType.trim().toLowerCase(Locale.ROOT);
        // A value already shaped like type/subtype is returned as is, so "Audio/MPEG" gives
        // "audio/mpeg".
        if (value.matches("[a-z]+/[a-z0-9.+-]+")) return value;
        // With no dot, lastIndexOf gives -1 and the whole value is used as the extension: "mp3"
        // maps to audio/mpeg and "a.FLAC" to audio/flac.
        String mime = mimeForExtension(value.substring(value.lastIndexOf('.') + 1));
        return mime.isEmpty() ? "application/octet-stream" : mime;
    }

    private static String mimeForExtension(String extension) {
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "m4a": case "mp4": case "alac": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/wav";
            case "ogg": case "oga": return "audio/ogg";
            case "opus": return "audio/opus";
            case "wma": return "audio/x-ms-wma";
            case "ape": return "audio/x-ape";
            case "aif": case "aiff": return "audio/aiff";
            case "amr": return "audio/amr";
            case "mka": return "audio/x-matroska";
            case "webm": return "audio/webm";
            default: return "";
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            Socket client;
            try {
                // accept throws once the server socket is closed, which ends this thread.
                client = server.accept();
            } catch (IOException closed) {
                return;
            }
            try {
                dispatcher.execute(() -> serve(client));
            } catch (RejectedExecutionException busy) {
                // The rejected socket gets a 503 head and is closed by try-with-resources.
                try (Socket ignored = client) {
                    writeHead(client.getOutputStream(), 503, "Service Unavailable", new LinkedHashMap<>());
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket ignored = client) {
            // A 20s read timeout bounds how long a stalled client can hold a dispatcher thread.
            client.setSoTimeout(20_000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            // readLine returns "" at end of stream as well as at the blank line, so a truncated
            // header block also ends this loop.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                // Names are lowercased so lookups use "range". Lines without a colon, or starting
                // with one, are skipped, and a repeated header keeps its last value.
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            OutputStream out = client.getOutputStream();
            if (requestLine.length < 2 || !("GET".equals(requestLine[0]) || "HEAD".equals(requestLine[0]))) {
                writeHead(out, 405, "Method Not Allowed", new LinkedHashMap<>());
                return;
            }
            boolean head = "HEAD".equals(requestLine[0]);
            String path = requestLine[1];
            int query = path.indexOf('?');
            // The query is dropped before routing, so "/audio/x?t=1" serves ref "x".
            if (query >= 0) path = path.substring(0, query);
            if (path.startsWith("/audio/")) {
                serveLocal(path.substring("/audio/".length()), headers.get("range"), head, out);
            } else if (path.startsWith("/resolved/")) {
                String rest = path.substring("/resolved/".length());
                int slash = rest.indexOf('/');
                Upstream upstream;
                synchronized (resolved) {
                    // Only the segment before the next slash is the token; the trailing file name
                    // is cosmetic. This get also refreshes the token's recency.
                    upstream = resolved.get(slash < 0 ? rest : rest.substring(0, slash));
                }
                if (upstream == null) writeHead(out, 404, "Not Found", new LinkedHashMap<>());
                else serveUpstream(upstream, headers.get("range"), head, out);
            } else {
                writeHead(out, 404, "Not Found", new LinkedHashMap<>());
            }
        } catch (Exception error) {
            // The socket is still closed by try-with-resources. If the head was already written,
            // the client just sees a short body.
            Log.w(TAG, "request failed: " + error);
        }
    }

    private void serveLocal(String ref, String range, boolean head, OutputStream out) throws IOException {
        // A negative length means unknown. MediaStore ids are still served then, but without
        // ranges or Content-Length, so the body ends when the connection closes.
        long length = LocalAudioAccess.length(context, ref);
        Map<String, String> headers = new LinkedHashMap<>();
        if (length < 0 && !LocalAudioAccess.isMediaStoreId(ref)) {
            writeHead(out, 404, "Not Found", headers);
            return;
        }
        headers.put("Content-Type", LocalAudioAccess.mimeType(ref, null));
        headers.put("Accept-Ranges", "bytes");
        long start = 0;
        long end = length - 1;
        int status = 200;
        long[] span = length < 0 ? null : parseRange(range, length);
        if (span != null && span.length == 0) {
            headers.put("Content-Range", "bytes */" + length);
            writeHead(out, 416, "Range Not Satisfiable", headers);
            return;
        }
        if (span != null) {
            start = span[0];
            end = span[1];
            status = 206;
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // For length 1000 and "bytes=100-", this sends 206 with Content-Range "bytes 100-999/1000"
        // and Content-Length 900.
        if (length >= 0) headers.put("Content-Length", String.valueOf(end - start + 1));
        writeHead(out, status, status == 206 ? "Partial Content" : "OK", headers);
        if (head) return;
        try (InputStream source = LocalAudioAccess.open(context, ref)) {
            // skip may move fewer bytes than asked, so it loops until start is reached. A zero or
            // negative step is treated as a source shorter than its length.
            for (long skipped = 0; skipped < start; ) {
                long step = source.skip(start - skipped);
                if (step <= 0) throw new IOException("short audio source");
                skipped += step;
            }
            // Unknown length copies until end of stream.
            copy(source, out, length < 0 ? Long.MAX_VALUE : end - start + 1);
        }
        out.flush();
    }

    private void serveUpstream(Upstream upstream, String range, boolean head, OutputStream out) throws IOException {
        // Identity encoding keeps byte ranges and lengths those of the audio file itself.
        Request.Builder request = new Request.Builder().url(upstream.url).header("Accept-Encoding", "identity");
        if (head) request.head();
        // The Range header is forwarded verbatim, and the upstream decides whether to answer 206.
        if (range != null) request.header("Range", range);
        Map<String, String> headers = new LinkedHashMap<>();
        Response response;
        try {
            // Custom URLs go through LxAudioProxy. A failed request becomes 502 without
            // X-Tingyu-Upstream-Status.
            response = upstream.custom ? LxAudioProxy.execute(request.build()) : CLIENT.newCall(request.build()).execute();
        } catch (IOException unreachable) {
            writeHead(out, 502, "Bad Gateway", headers);
            return;
        }
        try (Response upstreamResponse = response) {
            int code = upstreamResponse.code();
            // Only these four upstream headers are relayed; all others are dropped.
            for (String name : new String[] {"Content-Type", "Content-Range", "Accept-Ranges", "Retry-After"}) {
                String value = upstreamResponse.header(name);
                if (value != null) headers.put(name, value);
            }
            String contentLength = upstreamResponse.header("Content-Length");
            long declared = RemoteAudioRange.bodyLength(upstreamResponse.header("Content-Range"));
            // When a 206 lacks Content-Length, the length comes from RemoteAudioRange.bodyLength
            // of Content-Range, if that result is non-negative.
            if (contentLength == null && code == 206 && declared >= 0) contentLength = String.valueOf(declared);
            // An upstream error is passed on by its status alone, without its body.
            if (contentLength != null && code < 400) headers.put("Content-Length", contentLength);
            headers.put("X-Tingyu-Upstream-Status", String.valueOf(code));
            // An empty upstream reason phrase becomes "Upstream" so the status line stays well
            // formed.
            writeHead(out, code, upstreamResponse.message().isEmpty() ? "Upstream" : upstreamResponse.message(), headers);
            ResponseBody body = upstreamResponse.body();
            // Error statuses send no body; writeHead has already set Content-Length 0 for them.
            if (!head && code < 400 && body != null) copy(body.byteStream(), out, Long.MAX_VALUE);
            out.flush();
        }
    }

    /** Null for no usable single range (serve whole), an empty array when unsatisfiable. */
    static long[] parseRange(String value, long length) {
        // Null means serve the whole file with 200. That happens for a missing header, a unit
        // other than bytes, or multiple ranges.
        if (value == null || !value.trim().startsWith("bytes=") || value.contains(",")) return null;
        String spec = value.trim().substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            // Suffix form: "bytes=-500" with length 1000 gives 500..999, and a suffix over the
            // length starts at 0. "bytes=-0" or an empty file is unsatisfiable.
            if (first.isEmpty()) {
                long suffix = Long.parseLong(last);
                if (suffix <= 0 || length == 0) return new long[0];
                return new long[] {Math.max(0, length - suffix), length - 1};
            }
            long start = Long.parseLong(first);
            // The end is clamped, so "bytes=900-2000" with length 1000 gives 900..999.
            long end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            // "bytes=1000-" on 1000 bytes, or a reversed span such as "bytes=5--3", is
            // unsatisfiable.
            if (start >= length || end < start) return new long[0];
            return new long[] {start, end};
        } catch (NumberFormatException malformed) {
            // Non-numeric bounds fall back to a whole-file reply rather than 416.
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long remaining = limit;
        while (remaining > 0) {
            // Each read is capped by the remaining limit, so no more than limit bytes are written;
            // end of stream stops early.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) break;
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    private static void writeHead(OutputStream out, int status, String reason, Map<String, String> headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        // Mutates the caller's map. Errors without a length get Content-Length 0, and every reply
        // gets Connection: close because each socket carries one request.
        if (status >= 400 && !headers.containsKey("Content-Length")) headers.put("Content-Length", "0");
        headers.put("Connection", "close");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // CR bytes are dropped and LF or end of stream ends the line, so immediate end of stream
        // returns "". Lines over 16 KiB throw.
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
            if (line.size() > 16 * 1024) throw new IOException("header line too long");
        }
        return line.toString("ISO-8859-1");
    }
}
