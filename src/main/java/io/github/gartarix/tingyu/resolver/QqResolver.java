package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QQ Music source resolver with three rungs:
 * <ol>
 *   <li>a user-supplied QQ music backend {@code GET {base}/getMusicPlay/{songmid}
 *       ?quality=}. Placeholder bases starting with {@code extension} or
 *       {@code folia-extension} are skipped.</li>
 *   <li>an authed QQ Music {@code musicu.fcg} vkey request using the login cookie.</li>
 *   <li>an anonymous {@code musicu.fcg} vkey request, gated by {@code allowAnonymous}
 *       and a miss breaker.</li>
 * </ol>
 */
public final class QqResolver implements SourceResolver {

    static final String WEB_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    static final String WEB_REFERER = "https://y.qq.com/";
    static final String DEFAULT_SIP = "https://isure.stream.qqmusic.qq.com/";
    public static final String MUSICU_URL =
            "https://u.y.qq.com/cgi-bin/musicu.fcg?format=json";
    static final String MUSICU_USER_AGENT = "okhttp/3.14.9";
    static final String MUSICU_COOKIE = "tmeLoginType=-1;";

    /** Anonymous musicu file prefixes, lowest quality first. */
    private static final String[] QUALITY_CHAIN = {"M500", "M800", "F000"};

    /** Backend quality ladder, lowest..highest. */
    private static final String[] BACKEND_CHAIN = {"128", "320", "flac"};
    private static final String QQ_SESSION_COOKIE = "qqmusic_session";

    /**
     * Miss breaker for the anonymous vkey rung: after a streak of misses, stop calling
     * musicu for a while; the backend and login rungs are unaffected. Static, so there is one
     * circuit state for the process.
     */
    private static final int MUSICU_MISS_LIMIT = 3;
    /**
     * 15 × 60,000 = 900,000 ms, so a tripped breaker skips the anonymous rung for fifteen minutes.
     */
    private static final long MUSICU_BLOCK_MS = 15 * 60_000L;

    /**
     * One shared client for every instance and every rung, with redirects followed.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    /**
     * Static, so the miss streak and block deadline are shared by every QqResolver in the process.
     */
    private volatile static int musicuMisses;
    private volatile static long musicuBlockedUntil;

    /**
     * Whether the anonymous-vkey rung is still worth a round-trip.
     *
     * @return true once the block window has elapsed
     */
    public static boolean musicuOpen() {
        // Also true while no block has ever been set, because musicuBlockedUntil starts at 0.
        return System.currentTimeMillis() >= musicuBlockedUntil;
    }

    private final String backendBase;
    private final String backendCookie;
    private final boolean cookieAsHeader;
    private final String loginCookie;
    private final boolean allowAnonymous;

    public QqResolver(String backendBase, String backendCookie, boolean cookieAsHeader) {
        this(backendBase, backendCookie, cookieAsHeader, true);
    }

    public QqResolver(String backendBase, String backendCookie,
            boolean cookieAsHeader, boolean allowAnonymous) {
        this(backendBase, backendCookie, cookieAsHeader, allowAnonymous, "");
    }

    /**
     * Runtime constructor. A non-empty {@code loginCookie} carrying {@code uin} and a music key
     * unlocks the authed vkey rung. {@code allowAnonymous} only gates the anonymous rung.
     */
    public QqResolver(String backendBase, String backendCookie,
            boolean cookieAsHeader, boolean allowAnonymous, String loginCookie) {
        // The base is trimmed but the cookies are kept as given. Null becomes "" so later isEmpty
        // checks never see null.
        this.backendBase = backendBase == null ? "" : backendBase.trim();
        this.backendCookie = backendCookie == null ? "" : backendCookie;
        this.cookieAsHeader = cookieAsHeader;
        this.allowAnonymous = allowAnonymous;
        this.loginCookie = loginCookie == null ? "" : loginCookie;
    }

    /** Build from ResolverCredentials, scrubbing out placeholder bases. */
    public static QqResolver fromCredentials() {
        String base = ResolverCredentials.value("qq", "base");
        if (!isUsableBackendBase(base)) {
            base = "";
        }
        // Built from credentials, the anonymous rung is always off. Only the backend and authed
        // rungs can produce a URL.
        return new QqResolver(base,
                ResolverCredentials.value("qq", "cookie"),
                Boolean.parseBoolean(ResolverCredentials.value("qq", "cookieAsHeader")),
                false,
                ResolverCredentials.value("qq", "loginCookie"));
    }

    /** True when this resolver can make a networkable backend request at all. */
    public boolean backendUsable() {
        return isUsableBackendBase(backendBase);
    }

    /** True when there is any path to a playable QQ URL — backend OR the authed login. */
    public boolean canAttempt() {
        return backendUsable() || hasLoginContext();
    }

    /**
     * Whether the login cookie carries both a {@code uin} and a music key, which the authed
     * vkey rung needs.
     */
    public boolean hasLoginContext() {
        // Both parts are required. A cookie with a uin but no qm_keyst or QQMusic_key does not
        // unlock the authed rung.
        return !uinFromCookie(loginCookie).isEmpty() && !musicKeyFromCookie(loginCookie).isEmpty();
    }

    /** uin digits from the login cookie ({@code o<digits>} normalized), or "" when absent. */
    static String uinFromCookie(String loginCookie) {
        String uin = cookieValue(loginCookie, "uin");
        // A leading "o" is dropped, so "o12345" gives "12345". Anything left that is not all
        // digits gives "".
        if (uin.startsWith("o")) {
            uin = uin.substring(1);
        }
        return uin.matches("\\d+") ? uin : "";
    }

    /** QQMusic key from the login cookie ({@code qm_keyst}, else {@code QQMusic_key}). */
    static String musicKeyFromCookie(String loginCookie) {
        String key = cookieValue(loginCookie, "qm_keyst");
        // qm_keyst wins when both keys are present. QQMusic_key is read only when qm_keyst is
        // absent or empty.
        return key.isEmpty() ? cookieValue(loginCookie, "QQMusic_key") : key;
    }

    static String cookieValue(String loginCookie, String name) {
        if (loginCookie == null) {
            return "";
        }
        // The first matching name wins. Only the first '=' splits, so a value may contain '='.
        // Parts with no name, such as "=x", are skipped.
        for (String part : loginCookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /** {ID prefix, extension} pairs, highest-fidelity first. */
    static final String[][] FILE_TEMPLATES = {
        {"RS01", ".flac"},          // hi-res
        {"F000", ".flac"},          // lossless
        {"M800", ".mp3"},           // 320 kbps
        {"M500", ".mp3"},           // 128 kbps
        {"C400", ".m4a"},           // AAC
    };

    /** Index into {@link #FILE_TEMPLATES} to start probing from for a given quality tier. */
    static int templateStart(String quality) {
        if ("standard".equals(quality)) {
            // For example, "standard" probes only M500 and then C400.
            return 3; // M500 — skip the higher tiers the user did not ask for
        }
        if ("lossless".equals(quality)) {
            return 1; // F000
        }
        if ("hires".equals(quality)) {
            return 0; // RS01
        }
        // Any other tier, including null or an unknown token, starts at M800.
        return 2; // M800 — "high"
    }

    /**
     * Ordered filename candidates for the authed vkey. Templates run from the requested tier
     * downward, and the id kind is the inner loop, so each template is tried with every id
     * before degrading to the next template.
     *
     * @param quality the user-scale tier (hires/lossless/high/standard); starts probing there
     */
    static String[] authedFilenameCandidates(
            String songmid, String songid, String quality) {
        // Example: songmid "A", songid "B", quality "standard" gives M500A.mp3, M500B.mp3,
        // C400A.m4a, C400B.m4a. With no usable ids the result is empty.
        ArrayList<String> ids = new ArrayList<>();
        if (songmid != null && !songmid.isEmpty()) {
            ids.add(songmid);
        }
        // Value-dedupe so potential duplicate ids don't produce duplicate filenames.
        if (songid != null && !songid.isEmpty() && !ids.contains(songid)) {
            ids.add(songid);
        }
        ArrayList<String> ordered = new ArrayList<>();
        for (int t = templateStart(quality); t < FILE_TEMPLATES.length; t++) {
            String[] pair = FILE_TEMPLATES[t];
            for (String id : ids) {
                ordered.add(pair[0] + id + pair[1]);
            }
        }
        return ordered.toArray(new String[0]);
    }

    /** Variant starting from the "high" tier, for callers without a quality context. */
    static String[] authedFilenameCandidates(String songmid, String songid) {
        return authedFilenameCandidates(songmid, songid, "high");
    }

    /** Authed body at the "high" tier; see {@link #authedFilenameCandidates}. */
    public static String buildAuthedMusicuBody(
            String songmid, String songid, String guid, String uin, String qmKeyst) {
        return buildAuthedMusicuBody(songmid, songid, guid, uin, qmKeyst, "high");
    }

    /** Authed body honoring the requested quality tier. */
    public static String buildAuthedMusicuBody(
            String songmid, String songid, String guid, String uin, String qmKeyst, String quality) {
        try {
            // The second id leads the filename candidates.
            String[] filenames = authedFilenameCandidates(songid, songmid, quality);
            JSONArray songmidArr = new JSONArray();
            JSONArray songtypeArr = new JSONArray();
            JSONArray filenameArr = new JSONArray();
            // Parallel arrays: one entry per filename candidate.
            for (int i = 0; i < filenames.length; i++) {
                // Every entry carries songmid, whichever id its filename was built from, so the
                // three arrays stay the same length.
                songmidArr.put(songmid);
                songtypeArr.put(0);
                filenameArr.put(filenames[i]);
            }
            // With no filename candidates, the request still names the song once and the filename
            // key is left out.
            if (filenames.length == 0) {
                songmidArr.put(songmid);
                songtypeArr.put(0);
            }
            JSONObject innerParam = new JSONObject()
                    .put("guid", guid)
                    .put("songmid", songmidArr)
                    .put("songtype", songtypeArr)
                    .put("uin", uin)
                    .put("loginflag", 1)
                    .put("platform", "20");
            if (filenameArr.length() > 0) {
                innerParam.put("filename", filenameArr);
            }
            JSONObject comm = new JSONObject()
                    .put("uin", uin)
                    .put("format", "json")
                    .put("ct", qmKeyst.isEmpty() ? 24 : 19)
                    .put("cv", 0)
                    .put("platform", "yqq.json");
            if (!qmKeyst.isEmpty()) {
                // The music key rides in comm.authst.
                comm.put("authst", qmKeyst);
            }
            JSONObject req0 = new JSONObject()
                    .put("module", "vkey.GetVkeyServer")
                    .put("method", "CgiGetVkey")
                    .put("param", innerParam);
            return new JSONObject().put("comm", comm).put("req_0", req0).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parse an authed musicu.fcg response into {url, filename}; the first entry with a
     * {@code purl} wins.
     */
    static String[] parseAuthedMusicu(String body) {
        if (body == null || body.isEmpty()) {
            return new String[] {"", ""};
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject req0 = root.optJSONObject("req_0");
            if (req0 == null) {
                return new String[] {"", ""};
            }
            JSONObject data = req0.optJSONObject("data");
            if (data == null) {
                return new String[] {"", ""};
            }
            JSONArray midurlinfo = data.optJSONArray("midurlinfo");
            if (midurlinfo == null) {
                return new String[] {"", ""};
            }
            JSONArray sip = data.optJSONArray("sip");
            String host = "";
            if (sip != null && sip.length() > 0) {
                host = sip.optString(0, "");
                if (!host.isEmpty()) {
                    // The host is normalized to end in '/' so it can be joined directly to purl.
                    host = host.endsWith("/") ? host : host + "/";
                }
            }
            if (host.isEmpty()) {
                host = DEFAULT_SIP;
            }
            // Entries without a purl are skipped. The filename is taken from the same entry as the
            // winning purl.
            for (int i = 0; i < midurlinfo.length(); i++) {
                JSONObject info = midurlinfo.optJSONObject(i);
                if (info == null) {
                    continue;
                }
                String purl = info.optString("purl", "");
                if (!purl.isEmpty()) {
                    return new String[] {
                            host + purl,
                            info.optString("filename", "")
                    };
                }
            }
            return new String[] {"", ""};
        } catch (Exception e) {
            return new String[] {"", ""};
        }
    }

    /**
     * Authed vkey rung. 18-digit random guid + the login cookie; takes the first candidate
     * that yields a {@code purl}.
     */
    private SourceResolution viaAuthedMusicu(String songmid, String songid, String quality) {
        String uin = uinFromCookie(loginCookie);
        String musicKey = musicKeyFromCookie(loginCookie);
        String guid = randomGuid();
        String body = buildAuthedMusicuBody(songmid, songid, guid, uin, musicKey, quality);
        if (body.isEmpty()) {
            return SourceResolution.failure("failed to build authed musicu body");
        }
        Request request = new Request.Builder()
                .url(MUSICU_URL)
                .addHeader("Content-Type", "application/json;charset=UTF-8")
                .addHeader("Referer", WEB_REFERER)
                .addHeader("User-Agent", WEB_USER_AGENT)
                .addHeader("Cookie", loginCookie)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            int code = response.code();
            // 401 and 403 get their own message so a rejected session can be told apart from other
            // HTTP errors.
            if (code == 401 || code == 403) {
                return SourceResolution.failure("authed musicu rejected the session (HTTP " + code + ")");
            }
            if (code < 200 || code >= 300) {
                return SourceResolution.failure("authed musicu HTTP " + code);
            }
            String[] parsed = parseAuthedMusicu(response.body() == null ? "" : response.body().string());
            if (!isPlayable(parsed[0])) {
                return SourceResolution.failure(
                        "authed musicu returned no purl (login may be expired)");
            }
            // The second value is the server-reported filename from parseAuthedMusicu.
            return SourceResolution.okDirect(parsed[0], parsed[1], System.currentTimeMillis());
        } catch (IOException e) {
            return SourceResolution.failure("authed musicu unreachable: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Whether the anonymous vkey rung may be attempted.
     *
     * @return true if the anonymous rung is allowed
     */
    public boolean allowsAnonymous() {
        return allowAnonymous;
    }

    /** Test-only seam: account a musicu miss without a round-trip through resolve(). */
    static void noteMusicuMissForTest() {
        noteMusicuMiss();
    }

    /** Test-only seam: reset the breaker between cases. */
    public static void resetMusicuBreakerForTest() {
        musicuMisses = 0;
        musicuBlockedUntil = 0L;
    }

    private static void noteMusicuMiss() {
        musicuMisses++;
        // The streak is not cleared when a block expires. After three misses, every further miss,
        // including the first one after the window, pushes the deadline another fifteen minutes
        // out.
        if (musicuMisses >= MUSICU_MISS_LIMIT) {
            musicuBlockedUntil = System.currentTimeMillis() + MUSICU_BLOCK_MS;
        }
    }

    // A hit resets the streak, so the breaker only opens on consecutive misses.
    private static void noteMusicuHit() {
        musicuMisses = 0;
        musicuBlockedUntil = 0L;
    }

    /**
     * A backend base is usable only if it is a real http(s) URL. Bases starting with
     * {@code extension} or {@code folia-extension} are placeholders and never usable.
     */
    static boolean isUsableBackendBase(String base) {
        if (base == null) {
            return false;
        }
        String trimmed = base.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("extension") || lower.startsWith("folia-extension")) {
            return false;
        }
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public String id() {
        return "qq";
    }

    @Override
    public boolean supports(String providerId) {
        return "qq".equals(providerId);
    }

    /** Backend file prefix for a quality token. */
    static String filePrefix(String quality) {
        if ("standard".equals(quality)) {
            return "M500";
        }
        if ("lossless".equals(quality) || "hires".equals(quality)) {
            return "F000";
        }
        return "M800";
    }

    /** Quality chain starting at the requested tier and degrading downward. */
    static String[] qualityChain(String quality) {
        // QUALITY_CHAIN is stored lowest first and is returned reversed from the start tier.
        // "standard" gives [M500], "high" gives [M800, M500], and anything else, including
        // "lossless", "hires" and null, gives [F000, M800, M500].
        int start;
        if ("standard".equals(quality)) {
            start = 0;
        } else if ("high".equals(quality)) {
            start = 1;
        } else {
            start = 2;
        }
        String[] out = new String[start + 1];
        if (start == 0) {
            out[0] = QUALITY_CHAIN[0];
        } else if (start == 1) {
            out[0] = QUALITY_CHAIN[1];
            out[1] = QUALITY_CHAIN[0];
        } else {
            out[0] = QUALITY_CHAIN[2];
            out[1] = QUALITY_CHAIN[1];
            out[2] = QUALITY_CHAIN[0];
        }
        return out;
    }

    /** Build the anonymous musicu body. */
    public static String buildMusicuBody(String songmid, String prefix, String guid) {
        try {
            // Only F-prefixes get .flac, so M800 with songmid "X" gives "M800X.mp3". A null prefix
            // throws inside the try and yields "".
            String extension = prefix.startsWith("F") ? ".flac" : ".mp3";
            String filename = prefix + songmid + extension;
            JSONObject req = new JSONObject()
                    .put("guid", guid)
                    .put("loginflag", 0)
                    .put("platform", "20")
                    .put("uin", "0")
                    .put("songmid", new JSONArray().put(songmid))
                    .put("songtype", new JSONArray().put(0))
                    .put("filename", new JSONArray().put(filename));
            JSONObject essence = new JSONObject()
                    .put("module", "vkey.GetVkeyServer")
                    .put("method", "CgiGetVkey")
                    .put("param", req);
            JSONObject comm = new JSONObject()
                    .put("ct", 11)
                    .put("cv", "1003006")
                    .put("v", "1003006")
                    .put("tmeAppID", "qqmusiclight")
                    .put("nettype", "NETWORK_WIFI")
                    .put("udid", "0")
                    .put("uid", "0");
            JSONObject root = new JSONObject()
                    .put("comm", comm)
                    .put("req_0", essence);
            return root.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parse a musicu response into a fully-formed playable URL, or "" when none. Handles both
     * the {@code request} wrapper and the {@code req_0} wrapper, and prepends the {@code sip}
     * domain (default {@link #DEFAULT_SIP}) to the {@code purl} fragment.
     */
    public static String parseMusicu(String body) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject field = root.optJSONObject("req_0");
            if (field == null) {
                field = root.optJSONObject("request");
            }
            if (field == null) {
                return "";
            }
            // A missing code counts as success. A present non-zero code returns "" before data is
            // read.
            if (field.optInt("code") != 0 && field.has("code")) {
                return "";
            }
            JSONObject data = field.optJSONObject("data");
            if (data == null) {
                return "";
            }
            JSONArray midurlinfo = data.optJSONArray("midurlinfo");
            if (midurlinfo == null || midurlinfo.length() == 0) {
                return "";
            }
            // Only the first midurlinfo entry is considered, unlike parseAuthedMusicu, which scans
            // every entry.
            JSONObject first = midurlinfo.optJSONObject(0);
            if (first == null) {
                return "";
            }
            String purl = first.optString("purl", "");
            if (purl.isEmpty()) {
                return "";
            }
            JSONArray sip = data.optJSONArray("sip");
            String domain = "";
            if (sip != null && sip.length() > 0) {
                domain = sip.optString(0, "");
                if (!domain.isEmpty()) {
                    domain = domain.endsWith("/") ? domain : domain + "/";
                }
            }
            if (domain.isEmpty()) {
                domain = DEFAULT_SIP;
            }
            return domain + purl;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Build the backend URL, or "" when no backend is usable. */
    public String buildBackendUrl(String songmid, String mediaId, String quality, long now) {
        if (!isUsableBackendBase(backendBase)) {
            return "";
        }
        StringBuilder out = new StringBuilder(backendBase);
        while (out.length() > 0 && out.charAt(out.length() - 1) == '/') {
            out.setLength(out.length() - 1);
        }
        out.append("/getMusicPlay/").append(encode(songmid));
        out.append("?quality=").append(encode(quality));
        if (mediaId != null && !mediaId.isEmpty()) {
            out.append("&mediaId=").append(encode(mediaId));
        }
        // The cookie travels in the query only when it is not sent as a header. The two options
        // are mutually exclusive; see viaBackend.
        if (!backendCookie.isEmpty() && !cookieAsHeader) {
            out.append("&cookie=").append(encode(backendCookie));
        }
        // now is appended raw, not encoded, as the last parameter.
        out.append("&timestamp=").append(now);
        return out.toString();
    }

    /** True when a URL is a non-empty http(s) URL. */
    public static boolean isPlayable(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /** Extract the {@code qqmusic_session} token from a cookie string. */
    static String tokenFromCookie(String cookie) {
        if (cookie == null) {
            return "";
        }
        String[] parts = cookie.split(";");
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(QQ_SESSION_COOKIE)) {
                return part.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /** {@code mediaMid} from the track's provider JSON, or "" when absent or unparsable. */
    static String mediaMidFrom(NativePlaylist.Track track) {
        // The track itself must be non-null; only its providerData may be null or empty.
        if (track.providerData == null || track.providerData.isEmpty()) {
            return "";
        }
        try {
            return new JSONObject(track.providerData).optString("mediaMid", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public SourceResolution resolve(NativePlaylist.Track track, String quality) {
        // The rungs run in a fixed order: backend, then authed, then anonymous. Each later rung is
        // reached only when the earlier ones are unavailable or fail.
        if (!supports(track.providerId)) {
            return SourceResolution.unsupported("not a QQ track");
        }
        String songmid = track.mediaId;
        if (songmid == null || songmid.isEmpty()) {
            return SourceResolution.failure("QQ track carries no songmid");
        }
        // Media mid from the provider data. May be empty.
        String songid = mediaMidFrom(track);
        if (isUsableBackendBase(backendBase)) {
            // "standard" asks the backend only for "128". Every other tier walks BACKEND_CHAIN
            // downward from the requested tier, and the first ok result is returned.
            String[] candidates = "standard".equals(quality)
                    ? new String[] {BACKEND_CHAIN[0]}
                    : "high".equals(quality)
                            ? new String[] {BACKEND_CHAIN[1], BACKEND_CHAIN[0]}
                            : new String[] {BACKEND_CHAIN[2], BACKEND_CHAIN[1], BACKEND_CHAIN[0]};
            for (String step : candidates) {
                SourceResolution attempt = viaBackend(songmid, songid, step);
                if (attempt.ok()) {
                    return attempt;
                }
            }
        }
        // Authed rung: uses the login cookie.
        if (hasLoginContext()) {
            // Once a login context exists, the authed result is final, even when it fails. The
            // anonymous rung and its breaker are never reached.
            return viaAuthedMusicu(songmid, songid, quality);
        }
        if (!allowAnonymous) {
            return SourceResolution.failure(
                    "anonymous musicu disabled: proven to return no url (result=104003)");
        }
        // Anonymous rung, bounded by the miss breaker.
        if (!musicuOpen()) {
            return SourceResolution.failure(
                    "musicu circuit open (anonymous vkey keeps returning no url)");
        }
        // This sentinel is compared by value below, so changing the text here also requires
        // changing the check.
        String failure = "musicu returned no playable url";
        for (String step : qualityChain(quality)) {
            try {
                String url = requestMusicu(songmid, step);
                if (isPlayable(url)) {
                    noteMusicuHit();
                    return SourceResolution.okDirect(url, resolvedQuality(step),
                            System.currentTimeMillis());
                }
            } catch (IOException e) {
                // A later no-url step does not restore the sentinel, so one exception anywhere in
                // the chain keeps this call from counting as a miss.
                failure = "musicu unreachable: " + e.getClass().getSimpleName();
            } catch (RuntimeException e) {
                failure = "musicu failed: " + e.getClass().getSimpleName();
            }
        }
        // Only a clean "no url" at every step counts toward the breaker. Network and runtime
        // failures never trip it.
        if ("musicu returned no playable url".equals(failure)) {
            noteMusicuMiss();
        }
        return SourceResolution.failure(failure);
    }

    /** Primary rung: one backend request. */
    private SourceResolution viaBackend(String songmid, String mediaId, String quality) {
        String href = buildBackendUrl(songmid, mediaId, quality, System.currentTimeMillis());
        if (href.isEmpty()) {
            return SourceResolution.failure("no usable QQ backend");
        }
        try {
            Request.Builder builder = new Request.Builder().url(href).get();
            // The header carries only the qqmusic_session token, not the whole cookie. It is sent
            // empty when that name is absent.
            if (!backendCookie.isEmpty() && cookieAsHeader) {
                builder.header("X-QQ-Session", tokenFromCookie(backendCookie));
            }
            try (Response response = CLIENT.newCall(builder.build()).execute()) {
                int code = response.code();
                // 401 and 404 are reported separately from other non-2xx codes. In resolve, every
                // failure still falls through to the next step.
                if (code == 401) {
                    return SourceResolution.failure("QQ backend rejected the session (401)");
                }
                if (code == 404) {
                    return SourceResolution.failure("QQ backend has no getMusicPlay route (404)");
                }
                if (code < 200 || code >= 300) {
                    return SourceResolution.failure("QQ backend HTTP " + code);
                }
                String url = parseBackendUrl(response.body() == null ? "" : response.body().string()
                        , songmid);
                if (isPlayable(url)) {
                    return SourceResolution.okDirect(url, resolvedQuality(quality),
                            System.currentTimeMillis());
                }
                return SourceResolution.failure("QQ backend returned no url at " + quality);
            }
        } catch (IOException e) {
            return SourceResolution.failure("QQ backend unreachable: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Anonymous rung for one quality level: musicu.fcg vkey request without a login cookie.
     */
    String requestMusicu(String songmid, String prefix) throws IOException {
        String body = buildMusicuBody(songmid, prefix, randomGuid());
        Request request = new Request.Builder()
                .url(MUSICU_URL)
                .addHeader("Content-Type", "application/json")
                .addHeader("Cookie", MUSICU_COOKIE)
                .addHeader("User-Agent", MUSICU_USER_AGENT)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            int code = response.code();
            if (code < 200 || code >= 300) {
                // Non-2xx is raised as IOException, so resolve reports it as unreachable and does
                // not count a miss.
                throw new IOException("musicu HTTP " + code);
            }
            return parseMusicu(response.body() == null ? "" : response.body().string());
        }
    }

    /**
     * Read the playable URL for a song from the backend response, falling back to any entry.
     *
     * <pre>data.playUrl[songmid].url</pre>
     */
    public static String parseBackendUrl(String body, String songmid) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                return "";
            }
            JSONObject playUrl = data.optJSONObject("playUrl");
            if (playUrl == null) {
                return "";
            }
            // An exact songmid key is preferred. Failing that, the first entry with a non-empty
            // url is taken, in the key iteration order of playUrl.
            JSONObject entry = playUrl.optJSONObject(songmid);
            String url = entry == null ? "" : entry.optString("url", "");
            if (!url.isEmpty()) {
                return url;
            }
            // Fall through to any available playUrl entry.
            Iterator<String> keys = playUrl.keys();
            while (keys.hasNext()) {
                JSONObject q = playUrl.optJSONObject(keys.next());
                if (q == null) {
                    continue;
                }
                String candidate = q.optString("url", "");
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Quality token for a prefix or backend step: M500|128 -> standard, F000|flac -> lossless. */
    static String resolvedQuality(String prefix) {
        // Any other step, including "320", "M800", "RS01" and null, maps to "high".
        if ("M500".equals(prefix) || "128".equals(prefix)) {
            return "standard";
        }
        if ("F000".equals(prefix) || "flac".equals(prefix)) {
            return "lossless";
        }
        return "high";
    }

    /**
     * The {@link #FILE_TEMPLATES} prefix encoded in a filename, or "".
     *
     * @param filename the server-reported filename, e.g. {@code C400003Xv59U4cUa.m4a}
     */
    public static String prefixFromFilename(String filename) {
        if (filename == null) {
            return "";
        }
        for (String[] t : FILE_TEMPLATES) {
            // The first template prefix found anywhere in the name wins, checked highest-fidelity
            // first. The example filename gives "C400".
            if (filename.contains(t[0])) {
                return t[0];
            }
        }
        return "";
    }

    /** The next rung down the template ladder, or "" when already at the floor or unknown. */
    public static String nextLowerPrefix(String prefix) {
        // The loop stops one short of the end, so C400 yields "". For example, RS01 gives F000 and
        // M500 gives C400.
        for (int i = 0; i < FILE_TEMPLATES.length - 1; i++) {
            if (FILE_TEMPLATES[i][0].equals(prefix)) {
                return FILE_TEMPLATES[i + 1][0];
            }
        }
        return "";
    }

    /** Map a template prefix to a quality token. */
    public static String qualityTokenForPrefix(String prefix) {
        if ("RS01".equals(prefix)) {
            return "hires";
        }
        if ("F000".equals(prefix)) {
            return "lossless"; // FLAC
        }
        if ("M500".equals(prefix)) {
            return "standard"; // 128kbps MP3
        }
        if ("C400".equals(prefix)) {
            return "aac"; // AAC
        }
        // Both M800 and any unrecognized prefix map to "high".
        return "high"; // M800 = 320kbps MP3
    }

    /** 18-digit random guid. */
    static String randomGuid() {
        StringBuilder guid = new StringBuilder();
        Random random = new Random();
        // Each character is a digit from 0 to 9, so the guid may start with zero and always has
        // exactly 18 characters.
        for (int i = 0; i < 18; i++) {
            guid.append(random.nextInt(10));
        }
        return guid.toString();
    }

    private static String encode(String value) {
        String raw = value == null ? "" : value;
        try {
            return URLEncoder.encode(raw, "UTF-8");
        } catch (Exception ignored) {
            // On failure the raw, unencoded value is returned, and null is still mapped to "".
            return value == null ? "" : value;
        }
    }

    public String describe() {
        return "qq{backend=" + isUsableBackendBase(backendBase) + ",musicu=true}";
    }
}
