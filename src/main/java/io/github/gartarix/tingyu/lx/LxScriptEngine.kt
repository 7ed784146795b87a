/*
 * Runs a JavaScript music-source script inside one QuickJS runtime and turns the script's
 * callbacks into Kotlin results. start discards any previous runtime, binds four host functions,
 * then evaluates the bootstrap, the script info and the script. It succeeds only if the script
 * reported capabilities through an 'inited' message. request assigns an id, parks a
 * CompletableDeferred in pending and calls the script's __request, then waits until emit receives
 * the matching 'result' or the timeout passes. QuickJS is only touched through the single-thread
 * dispatcher, and shutdown ends the instance for good.
 */
package io.github.gartarix.tingyu.lx

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.asyncFunction
import com.dokar.quickjs.binding.function
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * 常驻的音源引擎：在专用的单线程上独占一个 QuickJS 运行时。
 *
 * 本引擎里对 QuickJS 的调用（包括 `close()`）都经 `withContext(dispatcher)`
 * 在这一条 single-thread 调度器的线程上执行。
 */
class LxScriptEngine internal constructor(
    private val hooks: LxHooks = LxHooks.NONE,
) {

    /**
     * One named thread. Every withContext(dispatcher) below runs on it, which keeps all QuickJS
     * access on that thread; only shutdown closes it.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("tingyu-lx")
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Null before start and after closeLocked; request answers "not started" while it is null.
     */
    private var quickJs: QuickJs? = null

    /**
     * Maps a request id to the deferred awaiting its result. request fills it, emit completes
     * entries, and request's finally and closeLocked remove them.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<LxOutcome>>()
    /**
     * Ids start at 1 because incrementAndGet runs before first use, so the -1 fallback in emit
     * never matches an entry.
     */
    private val serial = AtomicLong(0)

    /**
     * True only after a start passed the capability check; closeLocked resets it.
     */
    @Volatile
    var started: Boolean = false
        private set

    /**
     * Maps a platform name to its list of entries. Only an 'inited' message replaces it, and start
     * reads it to decide success.
     */
    @Volatile
    var capabilities: Map<String, List<String>> = emptyMap()
        private set

    /** 起一轮引擎：关掉旧的，建 QuickJS，注入桥，载入源脚本。在引擎线程上串行。 */
    suspend fun start(code: String, info: JSONObject, timeoutMs: Long = 20_000L) {
        withContext(dispatcher) {
            // Closing first means a restart also cancels requests still waiting on the old
            // runtime.
            closeLocked()
            // Reset so that only an 'inited' sent during this start can satisfy the check below.
            capabilities = emptyMap()
            val js = QuickJs.create(Dispatchers.IO)
            quickJs = js
            // A 64 MiB heap (67_108_864 = 64 × 1024 × 1024) and a 256 KiB stack (262_144 = 256 ×
            // 1024).
            js.memoryLimit = 67_108_864L
            js.maxStackSize = 262_144L

            val engine = this@LxScriptEngine
            // __emit and __utility are synchronous, and __emit always hands the script an empty
            // string. A missing argument becomes an empty string, which emit ignores.
            js.function("__emit") { engine.emit(it.firstOrNull()?.toString().orEmpty()); "" }
            js.function("__utility") { LxUtility.handle(it.firstOrNull()?.toString().orEmpty()) }
            // These two bindings reach the script as promises that resolve with the string the
            // suspend function returns, or reject when it throws.
            js.asyncFunction("__http") { engine.http(it) }
            js.asyncFunction("__sleep") { engine.sleep(it) }

            // The order is required: the bootstrap creates lx before currentScriptInfo is assigned
            // to it, and both exist before the script runs. One timeout covers all three
            // evaluations.
            withTimeout(timeoutMs) {
                js.evaluate<Any?>(BOOTSTRAP, "main.js")
                // 先注入 currentScriptInfo，再执行源脚本
                js.evaluate<Any?>("lx.currentScriptInfo=$info;", "main.js")
                js.evaluate<Any?>(code, "main.js")
            }

            // 能力由脚本通过 send('inited') 经 [emit] 写入；没声明 musicUrl 平台则启动失败。
            if (capabilities.isEmpty()) {
                // The runtime stays in quickJs with started false, and the next start or close
                // disposes of it.
                throw IllegalStateException("音源脚本未声明可用的 musicUrl 平台")
            }
            started = true
            // The bytes field is the script length in characters.
            hooks.note(
                "lx-init",
                JSONObject()
                    .put("sources", capabilities.keys.joinToString(","))
                    .put("bytes", code.length),
            )
        }
    }

    /** 取一道播放地址。进引擎、登记、投喂、等候＋限时，都在引擎线程上。 */
    suspend fun request(payload: JSONObject, timeoutMs: Long = 45_000L): LxOutcome =
        withContext(dispatcher) {
            val js = quickJs ?: return@withContext LxOutcome(false, null, "音源引擎未启动")
            val id = serial.incrementAndGet()
            val ack = CompletableDeferred<LxOutcome>()
            // The entry is registered before evaluation, so a result emitted while __request is
            // still running finds it.
            pending[id] = ack
            try {
                // The evaluated text looks like __request({"id":3,"payload":{...}}); the
                // bootstrap's __request answers later through emit with kind 'result' and the same
                // id.
                js.evaluate<Any?>(
                    "__request(${JSONObject().put("id", id).put("payload", payload)});",
                    "main.js",
                )
            } catch (cause: Throwable) {
                // Evaluation failed before the script could answer, so the entry is dropped and
                // describe's text is returned as the failure reason.
                pending.remove(id)
                ack.cancel()
                hooks.note("lx-request-error", JSONObject().put("reason", describe(cause)))
                return@withContext LxOutcome(false, null, describe(cause))
            }
            try {
                // Only a timeout becomes a failure outcome. If closeLocked cancels ack meanwhile,
                // await throws a CancellationException that is not a TimeoutCancellationException,
                // so it reaches the caller.
                withTimeout(timeoutMs) { ack.await() }
            } catch (_: TimeoutCancellationException) {
                LxOutcome(false, null, "音源取流超时")
            } finally {
                // This runs on every exit, so pending keeps no entries for finished, timed-out or
                // cancelled requests.
                pending.remove(id)
            }
        }

    /** 关闭 QuickJS、取消未完成的请求，在引擎线程上执行。 */
    suspend fun close() {
        withContext(dispatcher) { closeLocked() }
    }

    /**
     * The caller must already be on the engine thread; start and close both call it inside
     * withContext(dispatcher).
     */
    private fun closeLocked() {
        // Errors while closing are swallowed so the state below is always reset.
        runCatching { quickJs?.close() } // 只在引擎线程上调用
        quickJs = null
        started = false
        // Cancelling wakes each waiting request at once instead of leaving it to run into its own
        // timeout.
        pending.values.forEach { if (!it.isCompleted) it.cancel() }
        pending.clear()
    }

    /** 彻底关闭：关引擎、停调度器。本实例寿终。 */
    suspend fun shutdown() {
        // close runs first because it still has to dispatch onto the thread that dispatcher.close
        // then stops.
        close()
        scope.cancel()
        dispatcher.close()
    }

    // ---- 脚本桥的回调对侧 ----

    /**
     * 处理脚本经 `__emit` 发来的一句 JSON：
     *  - `result`：完成对应 id 的请求
     *  - `inited`：记下本源的能力
     *  - `updateAlert`：只记一笔
     */
    internal fun emit(raw: String) {
        if (raw.isEmpty()) return
        // Malformed JSON is dropped silently, and so is a missing or unknown kind.
        val message = runCatching { JSONObject(raw) }.getOrElse { return }
        when (message.optString("kind")) {
            "result" -> {
                // A missing id reads as -1, which no request uses. Late results for an id that
                // timed out or was removed are ignored as well.
                val entry = pending[message.optLong("id", -1L)] ?: return
                // An error field wins over value. For example, value '  ' is blank and yields the
                // "no play URL" failure, while value ' abc ' succeeds as 'abc'.
                val outcome = when {
                    message.has("error") ->
                        LxOutcome(false, null, message.optString("error", "音源返回错误").take(160))
                    message.opt("value") is String && (message.opt("value") as String).isNotBlank() ->
                        LxOutcome(true, (message.opt("value") as String).trim(), "")
                    else -> LxOutcome(false, null, "音源未返回播放地址")
                }
                // complete does nothing on a deferred that is already completed or cancelled, so a
                // duplicate result changes nothing.
                entry.complete(outcome)
            }
            "inited" -> {
                // validateCapabilities receives null when data is absent, data.sources (or
                // JSONObject.NULL if sources is missing) when data is an object, and
                // JSONObject.NULL for anything else, including JSON null.
                val data = message.opt("data")
                capabilities = LxPlatform.validateCapabilities(
                    when (data) {
                        null -> null
                        is JSONObject -> data.opt("sources") ?: JSONObject.NULL
                        else -> JSONObject.NULL
                    },
                )
                // A later 'inited' overwrites the capabilities, even after start has finished.
                hooks.note("lx-inited", JSONObject().put("sources", capabilities.keys.joinToString(",")))
            }
            "updateAlert" -> hooks.note("lx-update-alert", JSONObject())
        }
    }

    /**
     * 脚本的网络请求：交给 [LxHttp] 在 IO 线程上执行，返回 JSON 文本。
     * 失败时记一笔诊断再抛出。
     */
    internal suspend fun http(args: Array<Any?>): String {
        // Throwing here rejects the script's promise. The options argument arrives as JSON text
        // because the bootstrap stringifies it.
        val maybeUrl = args.getOrNull(0) ?: throw IllegalArgumentException("missing url")
        val url = maybeUrl.toString()
        val options = LxJson.toJsonObject(args.getOrNull(1))
        return withContext(Dispatchers.IO) {
            val host = LxHttp.hostOf(url)
            // The method is only used for the error note below.
            val method = options.optString("method", "GET").uppercase()
            hooks.request(url, options)
            val requestStartedAt = System.nanoTime()
            try {
                val responseJson = LxHttp.request(url, options)
                // The response text itself resolves the script's promise, where the bootstrap runs
                // JSON.parse on it; statusOf only extracts a status for the hook.
                hooks.http(host, statusOf(responseJson), responseJson.length)
                responseJson
            } catch (failure: Throwable) {
                hooks.http(host, -1, 0) // 失败记为状态 -1
                hooks.note(
                    "lx-http-error",
                    JSONObject()
                        .put("host", host.take(48)) // 只记主机，不记完整 URL
                        .put("method", method)
                        .put("type", failure.javaClass.simpleName)
                        .put("cause", failure.cause?.javaClass?.simpleName.orEmpty())
                        .put("message", describeNetwork(failure))
                        .put("elapsedMs", (System.nanoTime() - requestStartedAt) / 1_000_000L),
                )
                // Rethrown so that lx.request's promise rejects, and a callback, if given,
                // receives the error.
                throw failure
            }
        }
    }

    /** 脚本定时器的等待：毫秒数限制在 0..15000 之间。 */
    internal suspend fun sleep(args: Array<Any?>): String {
        val raw = args.getOrNull(0)
        // Examples: 250 → 250, '20000' → 15000, -5 → 0, 'abc' or null → 0.
        val ms = when (raw) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: 0L
            else -> 0L
        }.coerceIn(0L, 15_000L)
        // delay(0) returns at once; the empty string only serves to resolve the script's promise.
        delay(ms)
        return ""
    }

    /** 从响应 JSON 中读取 statusCode，读不到为 0。 */
    internal fun statusOf(responseJson: String): Int =
        runCatching { JSONObject(responseJson).optInt("statusCode", 0) }.getOrDefault(0)

    /**
     * For example, an IllegalStateException with message 'boom' becomes 'IllegalStateException:
     * boom', and with no message it is just the class name. The message is capped at 160
     * characters.
     */
    private fun describe(failure: Throwable): String {
        val message = failure.message?.take(160).orEmpty()
        return failure.javaClass.simpleName + if (message.isEmpty()) "" else ": $message"
    }

    /**
     * 网络异常的简短描述：URL 替换为 `<url>`，换行与制表压成空格，最长 96 字。
     */
    internal fun describeNetwork(failure: Throwable): String {
        // No message gives an empty string. Any http or https address becomes <url>, and a run of
        // line breaks or tabs becomes a single space.
        val message = failure.message ?: return ""
        return message
            .replace(Regex("https?://\\S+"), "<url>")
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .take(96)
    }

    /**
     * The bootstrap copies the four bridge functions into closures and deletes the globals, so the
     * source script reaches the host only through lx and the timer shims. setTimeout clamps delays
     * to 0..15000, the same range as sleep. clearTimeout deletes the callback, so the pending
     * sleep resolves into nothing. setInterval chains timeouts and turns 0 into 10. lx.on keeps
     * only the last 'request' handler, and __request turns its value or error into a 'result' emit
     * carrying the same id.
     */
    private companion object {
        // 引导脚本：取走宿主桥接函数，提供定时器、编解码工具与 lx 全局对象。
        val BOOTSTRAP = "\n" + """
            (() => {
              const emit = globalThis.__emit; delete globalThis.__emit;
              const utility = globalThis.__utility; delete globalThis.__utility;
              const http = globalThis.__http; delete globalThis.__http;
              const sleep = globalThis.__sleep; delete globalThis.__sleep;
              const callbacks = new Map();
              let serial = 0;
              let handler = null;
              const nextId = () => ++serial;
              const callUtility = (op, ...args) => {
                const raw = utility(JSON.stringify({ op, args }));
                const parsed = JSON.parse(raw);
                if (parsed.error) throw Error(parsed.error);
                return parsed.value;
              };
              const encode = value => Array.from(value || []);
              globalThis.console = { log(){}, warn(){}, error(){}, info(){}, debug(){}, trace(){} };
              globalThis.setTimeout = (fn, ms, ...args) => {
                const id = nextId();
                callbacks.set(id, () => fn(...args));
                const delay = Math.max(0, Math.min(15000, Number(ms) || 0));
                sleep(delay).then(() => {
                  const callback = callbacks.get(id);
                  if (!callback) return;
                  callbacks.delete(id);
                  callback();
                }, () => {});
                return id;
              };
              globalThis.clearTimeout = id => { callbacks.delete(id); };
              globalThis.setInterval = (fn, ms) => {
                let stopped = false;
                const tick = () => globalThis.setTimeout(() => { if (!stopped) { fn(); tick(); } }, ms || 10);
                tick();
                const id = nextId();
                callbacks.set(id, Object.assign(() => { stopped = true; }, { isInterval: true }));
                return id;
              };
              globalThis.clearInterval = id => {
                const stop = callbacks.get(id);
                if (stop) { if (stop.isInterval) stop(); callbacks.delete(id); }
              };
              globalThis.btoa = value => callUtility('btoa', String(value));
              globalThis.atob = value => callUtility('atob', String(value));
              const buffer = {
                from: (data, format='utf8') => new Uint8Array(callUtility('buffer', data, format)),
                bufToString: (data, format='utf8') => callUtility('string', encode(data), format),
              };
              globalThis.lx = {
                version: '2.0.0',
                env: 'mobile',
                currentScriptInfo: {},
                EVENT_NAMES: { request: 'request', inited: 'inited', updateAlert: 'updateAlert' },
                on: (name, fn) => { if (name === 'request') handler = fn; },
                send: (name, data) => { emit(JSON.stringify({ kind: name, data })); return Promise.resolve(); },
                request: (url, options, callback) => {
                  if (typeof options === 'function') { callback = options; options = {}; }
                  // options 必须序列化成 JSON 文本再交给宿主：QuickJS 绑定把 JS 对象交给 Kotlin 时
                  // 用的是它自己的 JsObject，直接传对象会让宿主认不出 method/body/headers
                  // （曾经的后果：POST 变 GET、请求体消失 → 服务端 Cannot GET）。
                  // JSON.stringify 的语义与 WebView 侧把 options 交给 CapacitorHttp 时的桥序列化一致。
                  const promise = http(String(url), JSON.stringify(options || {})).then(text => JSON.parse(text));
                  if (typeof callback === 'function') {
                    promise.then(response => callback(null, response, response && response.body),
                      error => callback(error instanceof Error ? error : Error(String(error))));
                    return () => {};
                  }
                  return promise;
                },
                utils: {
                  buffer,
                  crypto: {
                    md5: data => callUtility('md5', data),
                    randomBytes: size => new Uint8Array(callUtility('random', size)),
                    aesEncrypt: (data, mode, key, iv) => new Uint8Array(callUtility('aes', encode(data), mode, encode(key), encode(iv))),
                    rsaEncrypt: () => { throw Error('此版本不支持 RSA 工具，请使用兼容移动端的音源'); },
                  },
                },
              };
              globalThis.__request = data => Promise.resolve()
                .then(() => {
                  if (!handler) throw Error('音源未注册请求处理器');
                  return handler(data.payload);
                })
                .then(value => emit(JSON.stringify({ kind: 'result', id: data.id, value })),
                  error => emit(JSON.stringify({ kind: 'result', id: data.id, error: String((error && error.message) || error) })));
            })();
        """.trimIndent() + "\n"
    }
}
