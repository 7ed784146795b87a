package io.github.gartarix.tingyu.lx

import android.content.Context
import io.github.gartarix.tingyu.playback.PlaybackDiagnostics
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Process-wide host for the embedded LX-compatible script. The user installs exactly one
 * script; it is persisted, run in a single shared engine, and asked to resolve playback URLs.
 */
object LxRuntimeHost {

    private const val DIR = "lx-source"
    private const val FILE = "active.json"
    private const val INIT_COOLDOWN_MS = 120_000L

    private data class Installed(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val author: String,
        val homepage: String,
        val code: String,
    )

    private val lock = Any()
    @Volatile private var installed: Installed? = null
    @Volatile private var engine: LxScriptEngine? = null
    @Volatile private var initFailedAt = 0L
    @Volatile private var lastError: String? = null
    @Volatile private var appContext: Context? = null

    private val counterLock = Any()
    @Volatile private var requests = 0
    @Volatile private var successes = 0
    @Volatile private var failures = 0
    @Volatile private var lastHost = ""
    @Volatile private var lastStatus = 0
    @Volatile private var lastMethod = ""
    @Volatile private var lastOptionKeys = ""

    private val hooks = object : LxHooks {
        override fun note(event: String, fields: JSONObject) {
            if (event == "lx-http-error") {
                lastHttpError =
                    "type=${fields.optString("type")} cause=${fields.optString("cause").ifEmpty { "-" }} msg=${fields.optString("message").ifEmpty { "-" }} host=${fields.optString("host")} ms=${fields.optLong("elapsedMs")}"
                lastHttpErrorAt = System.currentTimeMillis()
            }
            PlaybackDiagnostics.note(event, fields)
        }
        override fun http(host: String, status: Int, bytes: Int) {
            // Remember only the coarse shape of the most recent call for field diagnosis.
            // Never retain full URLs, headers, cookies, or any other request credential.
            lastHost = host
            lastStatus = status
            PlaybackDiagnostics.note(
                "lx-http",
                JSONObject().put("host", take(host, 48)).put("status", status)
                    .put("method", lastMethod).put("bytes", bytes)
            )
        }
        override fun request(url: String, options: JSONObject) {
            // A missing method is recorded as GET, and any method is upper-cased.
            lastMethod = options.optString("method", "GET").uppercase()
            // Only the shape may leave the request boundary: key names, never values.
            // Values can carry credentials or signatures, so they must not reach any
            // diagnostic surface even by accident.
            lastOptionKeys = take(options.keys().asSequence().toList().sorted().joinToString(","), 48)
        }
    }

    fun attach(context: Context) {
        appContext = context.applicationContext
        synchronized(lock) {
            // Disk is read only when nothing is installed yet, so an install made before attach is
            // not overwritten by an older file.
            if (installed == null) installed = read()
        }
        val script = installed
        if (script != null) {
            PlaybackDiagnostics.note(
                "lx-restored",
                JSONObject().put("name", script.name.take(32)).put("bytes", script.code.length)
            )
        }
    }

    fun install(
        id: String,
        name: String,
        version: String,
        description: String,
        author: String,
        homepage: String,
        code: String,
    ): Boolean {
        // Blank code removes whatever is installed and reports false.
        if (code.isBlank()) {
            clear()
            return false
        }
        // The 1 MiB cap counts UTF-16 chars, not encoded bytes.
        if (code.length > 1024 * 1024) {
            PlaybackDiagnostics.note("lx-install", JSONObject().put("result", "too-large"))
            return false
        }
        val script = Installed(id, take(name, 64), take(version, 24), take(description, 120),
            take(author, 48), take(homepage, 120), code)
        synchronized(lock) {
            // Only the code decides whether this counts as a change. New metadata with the same
            // code replaces the record but keeps the running engine.
            val changed = installed?.code != code
            installed = script
            if (changed) {
                // Only a different script invalidates the running engine.
                val stale = engine
                engine = null
                // The engine is closed while the lock is still held, so ensureEngine cannot hand
                // out the stale engine in the meantime.
                if (stale != null) runBlocking { stale.close() }
                // A new script gets a fresh attempt at once instead of waiting out a cooldown
                // earned by the old one.
                initFailedAt = 0L
            }
        }
        // This is written outside the lock. Without an attached context nothing is persisted, and
        // the script lives only in memory.
        write(script)
        PlaybackDiagnostics.note(
            "lx-install",
            JSONObject().put("name", take(script.name, 32))
                .put("version", script.version).put("bytes", code.length)
        )
        return true
    }

    fun clear() {
        synchronized(lock) {
            val closing = engine
            engine = null
            installed = null
            // Closing happens under the lock. The file is deleted afterwards, and only when a
            // context is attached.
            if (closing != null) runBlocking { closing.close() }
        }
        appContext?.let { context ->
            File(context.filesDir, DIR).resolve(FILE).delete()
        }
        PlaybackDiagnostics.note("lx-install", JSONObject().put("result", "cleared"))
    }

    fun hasScript(): Boolean = installed != null

    /** The reason the most recent engine initialization failed, already redacted. */
    fun lastInitError(): String? = lastError

    /**
     * Start and initialize the engine ahead of the first real resolve, so the values the
     * script advertises are ready and a broken script is caught early.
     *
     * A failure here sets the init cooldown.
     */
    fun warmUp(): Boolean {
        val script = installed ?: return false
        val ready = ensureEngine(script)
        PlaybackDiagnostics.note(
            "lx-warmup",
            JSONObject().put("started", ready?.started == true)
                .put("sources", ready?.capabilities?.keys?.joinToString(",") ?: "")
                .put("reason", take(redact(lastError), 160))
        )
        return ready != null
    }

    /**
     * Start the engine if needed and return the qualities the script advertises for the
     * source behind [providerId]. A platform without any source returns null without
     * touching the engine.
     */
    fun prepare(providerId: String): List<String>? {
        val source = LxPlatform.sourceFor(providerId) ?: return null
        val script = installed ?: return null
        val ready = ensureEngine(script) ?: return null
        return ready.capabilities[source]
    }

    /**
     * Advertised qualities for the source providing [providerId], or null when none is
     * enabled/started. Never starts the engine (prepare/resolve own that) and records no
     * request/diagnostics, so reading it is safe on a broad track list.
     */
    fun capabilitiesFor(providerId: String): List<String>? {
        val source = LxPlatform.sourceFor(providerId) ?: return null
        installed ?: return null
        // This reads the current engine under the lock and never creates one.
        return synchronized(lock) { engine?.capabilities?.get(source) }
    }

    /**
     * Ask the script to resolve one track (`musicUrl`) at the given LX quality.
     */
    @JvmOverloads
    fun resolve(source: String, quality: String, musicInfo: JSONObject, timeoutMs: Long = 45_000): LxOutcome {
        val script = installed ?: return LxOutcome(false, null, "未安装洛雪音源脚本")
        val ready = ensureEngine(script) ?: return LxOutcome(false, null, lastError ?: "音源引擎不可用")
        synchronized(counterLock) { requests++ }
        val payload = JSONObject().put("source", source).put("action", "musicUrl").put(
            "info",
            JSONObject().put("type", quality).put("musicInfo", musicInfo)
        )
        val outcome = runCatching {
            // The outer limit is 5 s longer than the one passed to the engine, so the engine's own
            // timeout normally reports first. With the default, that is 45 s inside and 50 s
            // outside. If the outer limit fires, runCatching turns it into a failure whose reason
            // is the exception's simple class name.
            runBlocking { withTimeout(timeoutMs + 5_000) { ready.request(payload, timeoutMs) } }
        }.getOrElse { LxOutcome(false, null, it.javaClass.simpleName) }
        synchronized(counterLock) { if (outcome.ok) successes++ else failures++ }
        PlaybackDiagnostics.note(
            if (outcome.ok) "lx-resolved" else "lx-failed",
            JSONObject().put("source", source).put("quality", quality).put("host", take(lastHost, 48))
                .put("status", lastStatus).put("reason", take(redact(outcome.reason), 160))
        )
        // A successful outcome is returned unchanged. A failure reason is redacted and capped at
        // 160 chars before it reaches the caller.
        return if (outcome.ok) outcome else outcome.copy(reason = take(redact(outcome.reason), 160))
    }

    fun release() {
        synchronized(lock) {
            val closing = engine
            engine = null
            initFailedAt = 0L
            // Clearing the cooldown lets the next call retry at once. The installed script is
            // kept.
            if (closing != null) runBlocking { closing.close() }
        }
        PlaybackDiagnostics.note(
            "lx-release",
            JSONObject().put("requests", requests).put("ok", successes)
        )
    }

    fun snapshot(): JSONObject {
        val script = installed
        // This read is done without the lock, so the fields in one snapshot may come from
        // different moments.
        val ready = engine
        return JSONObject()
            .put("installed", script != null)
            .put("name", script?.name?.take(32) ?: "")
            .put("version", script?.version ?: "")
            .put("started", ready?.started == true)
            .put("sources", ready?.capabilities?.keys?.joinToString(",") ?: "")
            .put("requests", requests)
            .put("ok", successes)
            .put("failed", failures)
            .put("lastHost", take(lastHost, 48))
            .put("lastStatus", lastStatus)
            .put("lastMethod", lastMethod)
            .put("lastOptionKeys", lastOptionKeys)
            .put("lastError", take(redact(lastError), 160))
            .put("lastHttpError", take(lastHttpError, 200))
            .put("lastHttpErrorAgeMs",
                if (lastHttpErrorAt <= 0) -1L else System.currentTimeMillis() - lastHttpErrorAt)
    }

    private fun ensureEngine(script: Installed): LxScriptEngine? = synchronized(lock) {
        // Since synchronized is inline, this return leaves ensureEngine and releases the lock.
        engine?.let { return it }
        // A failed start blocks new attempts for INIT_COOLDOWN_MS. With initFailedAt at 0 the
        // difference is huge, so there is no wait. Example: a failure at t means a call at t+60 s
        // returns null, and one at t+120 s tries again.
        if (System.currentTimeMillis() - initFailedAt < INIT_COOLDOWN_MS) return null
        val created = LxScriptEngine(hooks)
        val info = JSONObject()
            .put("name", script.name).put("version", script.version)
            .put("description", script.description).put("author", script.author)
            .put("homepage", script.homepage)
        try {
            runBlocking { created.start(script.code, info) }
            lastError = null
            engine = created
            created
        } catch (failure: Throwable) {
            // lastError is stored already redacted and capped at 160 chars.
            lastError = take(redact(failure.message ?: failure.javaClass.simpleName), 160)
            initFailedAt = System.currentTimeMillis()
            // The partly started engine is closed, and engine stays null, so the next call after
            // the cooldown starts from scratch.
            runBlocking { created.close() }
            PlaybackDiagnostics.note("lx-init-failed", JSONObject().put("reason", lastError))
            null
        }
    }

    private fun write(script: Installed) {
        val context = appContext ?: return
        runCatching {
            val folder = File(context.filesDir, DIR)
            // Write failures, including a folder that cannot be created, are swallowed, and the
            // in-memory script stays active.
            if (folder.exists() || folder.mkdirs()) {
                File(folder, FILE).writeText(
                    JSONObject()
                        .put("id", script.id).put("name", script.name)
                        .put("version", script.version).put("description", script.description)
                        .put("author", script.author).put("homepage", script.homepage)
                        .put("code", script.code).toString()
                )
            }
        }
    }

    private fun read(): Installed? {
        val context = appContext ?: return null
        return runCatching {
            val file = File(File(context.filesDir, DIR), FILE)
            // This return exits read itself, because runCatching is inline.
            if (!file.exists()) return null
            val json = JSONObject(file.readText())
            val code = json.optString("code", "")
            // A stored blank script counts as no script, the same rule install applies.
            if (code.isBlank()) return null
            Installed(
                id = json.optString("id", ""),
                name = json.optString("name", ""),
                version = json.optString("version", ""),
                description = json.optString("description", ""),
                author = json.optString("author", ""),
                homepage = json.optString("homepage", ""),
                code = code,
            )
        }.getOrNull()
    }

    /** Error strings can echo URLs; mask them and flatten line breaks and tabs. */
    private fun redact(text: String?): String {
        return text.orEmpty().replace(URL_PATTERN, "[地址]").replace(Regex("[\\r\\n\\t]"), " ")
    }

    /**
     * This cuts by char count, so take("abcdef", 4) gives "abcd".
     */
    private fun take(text: String, max: Int): String = if (text.length > max) text.substring(0, max) else text

    private val URL_PATTERN = Regex("https?://[^\\s\"'<>]+")

    // Summary of the last http-error event reported by the script, for diagnostics.
    @Volatile private var lastHttpError = ""
    @Volatile private var lastHttpErrorAt: Long = 0
}
