/*
 * Builds and sends outbound HTTP calls from a URL plus a JSON options object, and returns the
 * outcome as JSON text. plan checks the URL and method, filters headers, clamps the timeout and
 * encodes the body into an LxRequestPlan. request passes each plan to execute, and on a 3xx reply
 * with a Location header it builds the next plan itself, re-running validateUrl on the target.
 * execute derives a per-call client from CLIENT, so the pool and dispatcher are shared while
 * timeouts vary per request.
 */
package io.github.gartarix.tingyu.lx

import java.net.IDN
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object LxHttp {
  /**
   * Response cap in bytes; execute throws when more than this can be buffered.
   */
  private const val MAX_RESPONSE = 2 * 1024 * 1024
  /**
   * Request body cap in characters, checked in plan after encoding.
   */
  private const val MAX_BODY = 1 * 1024 * 1024
  private const val MAX_REDIRECTS = 5
  private val METHODS = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD")
  /**
   * Caller headers with these names, compared in lowercase, are dropped in plan.
   */
  private val BLOCKED_HEADERS = setOf("cookie", "host", "origin")
  /**
   * Removed in request when a redirect moves to a different host.
   */
  private val SENSITIVE_HEADERS = setOf("authorization", "cookie", "x-token")
  private val POOL = ConnectionPool(8, 5, TimeUnit.MINUTES); private val DISPATCHER = Dispatcher()
  /**
   * Redirects are off so that request can check each target and strip headers itself.
   */
  private val CLIENT = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).connectionPool(POOL).dispatcher(DISPATCHER).build()

  /**
   * timeoutMs is applied to both connect and read in execute.
   */
  data class LxRequestPlan(val url: String, val method: String, val headers: Map<String, String>, val body: String?, val timeoutMs: Long)

  fun plan(rawUrl: String, options: JSONObject): LxRequestPlan {
    val url = validateUrl(rawUrl)
    val headers = linkedMapOf<String, String>()
    (options.opt("headers") as? JSONObject)?.let { h -> h.keys().forEach { k -> if (k.lowercase(Locale.US) !in BLOCKED_HEADERS) headers[k] = h.opt(k).toString() } }
    // A number or numeric string is clamped to 1000..30000 ms, e.g. 50000 becomes 30000; a missing
    // or non-numeric value gives 15000.
    val timeout = clamp(options.opt("timeout"), 1000, 30000).toLong()
    // A missing or empty method means GET, and case is normalised, so post becomes POST.
    var method = options.optString("method", "GET").uppercase(Locale.US).ifEmpty { "GET" }
    require(method in METHODS) { "HTTP method unsupported: $method" }
    // Added only when the caller set no User-Agent, preferring the system http.agent property.
    if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) headers["User-Agent"] = System.getProperty("http.agent")?.takeIf { it.isNotBlank() } ?: "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
    val body = when {
      // form takes priority over formData and body: keys and values are URL-encoded and joined,
      // e.g. {a:1,b:"x y"} gives a=1&b=x+y, and Content-Type is set to form encoding.
      options.opt("form") is JSONObject -> (options.opt("form") as JSONObject).let { form ->
        buildString { form.keys().forEach { k -> if (isNotEmpty()) append('&'); append(enc(k)).append('=').append(enc(form.opt(k).toString())) } }.also { headers["Content-Type"] = "application/x-www-form-urlencoded" }
      }
      // Multipart formData is refused outright.
      options.has("formData") -> throw IllegalArgumentException("multipart unsupported")
      // isNull is true for a missing or JSON-null body, so no body is sent.
      options.isNull("body") -> null
      else -> LxJson.bodyText(options.opt("body")).also { if (headers.keys.none { k -> k.equals("Content-Type", ignoreCase = true) }) headers["Content-Type"] = "application/json" }
    }
    // Checked after encoding, so the limit applies to the text actually sent.
    if ((body?.length ?: 0) > MAX_BODY) throw IllegalArgumentException("Request too large")
    return LxRequestPlan(url, method, headers, body, timeout)
  }

  // Follows 3xx redirects manually, dropping credentials when the host changes.
  fun request(rawUrl: String, options: JSONObject): String { var p = plan(rawUrl, options); var reds = 0
    // Each pass sends the current plan, then either returns its result or replaces p with the next
    // hop.
    while (true) {
      val res = execute(p.url, p.method, p.headers, p.body, p.timeoutMs)
      // Location is found regardless of case; a missing headers object or header gives an empty
      // string, which ends the loop.
      val location = res.optJSONObject("headers")?.let { hs -> hs.keys().asSequence().firstOrNull { it.equals("Location", ignoreCase = true) }?.let { hs.optString(it, "") } }.orEmpty()
      val code = res.optInt("statusCode", 0)
      // A status outside 301..308, or a 3xx without Location such as 304, is returned unchanged.
      if (code !in 301..308 || location.isEmpty()) return res.toString()
      // The sixth redirect throws, so at most five hops are followed.
      if (++reds > MAX_REDIRECTS) throw IllegalArgumentException("too many redirects")
      val target = validateUrl(URI(URI(p.url).toString()).resolve(location).toString(), true)
      val h = LinkedHashMap(p.headers); if (hostOf(target) != hostOf(p.url)) h.keys.removeAll { it.lowercase(Locale.US) in SENSITIVE_HEADERS }
      // A 303, or a 301/302 after POST, switches to GET and drops the body; 307, 308 and other
      // cases keep both.
      p = LxRequestPlan(target, if (code == 303 || (code in 301..302 && p.method == "POST")) "GET" else p.method, h, if (code == 303 || (code in 301..302 && p.method == "POST")) null else p.body, p.timeoutMs)
    }
  }

  private fun execute(url: String, method: String, headers: Map<String, String>, body: String?, timeoutMs: Long): JSONObject {
    // header replaces any earlier value set under the same name.
    val b = Request.Builder().url(url); headers.forEach { (k, v) -> b.header(k, v) }
    // GET and HEAD never carry a body; other methods without one get an empty body, since OkHttp
    // requires one for POST, PUT and PATCH.
    if (body != null && method != "GET" && method != "HEAD") b.method(method, body.toRequestBody(contentType(headers))) else b.method(method, if (method == "GET" || method == "HEAD") null else "".toRequestBody(null))
    // newBuilder keeps the shared pool and dispatcher and applies this plan's timeout.
    val client = CLIENT.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS).readTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
    // request(MAX_RESPONSE + 1) is true only when more than the cap can be buffered, so oversized
    // bodies fail before being read into a string.
    client.newCall(b.build()).execute().use { resp -> if (resp.body?.source()?.request(MAX_RESPONSE + 1L) == true) throw IllegalArgumentException("Response too large"); val bytes = resp.body?.string() ?: ""; val out = JSONObject()
      // Repeated header names keep only their last value.
      val hs = JSONObject(); resp.headers.forEach { (k, v) -> hs.put(k, v) }
      // The body is tried as an object, then as an array, else kept as raw text; an empty body
      // stays an empty string.
      val parsed = try { if (bytes.isEmpty()) "" else JSONObject(bytes) } catch (_: Throwable) { try { if (bytes.isEmpty()) "" else JSONArray(bytes) } catch (_: Throwable) { bytes } }
      // request reads back statusCode and headers from this shape.
      return out.put("statusCode", resp.code).put("headers", hs).put("body", parsed) } }

  /**
   * The name is matched regardless of case, with application/json as the fallback.
   */
  private fun contentType(headers: Map<String, String>): MediaType = (headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value ?: "application/json").toMediaType()
  // Rejects non-http(s), credentialed, local and private targets, also an IPv4 address inside an IPv6 literal.
  @JvmOverloads
  fun validateUrl(input: String, allowRedirectTarget: Boolean = false): String { val uri = URI(input.trim()); require(uri.scheme?.lowercase(Locale.US) in setOf("http", "https")) { "only http(s) is allowed" }; require(uri.userInfo.isNullOrEmpty()) { "credentials in URL are not allowed" }; var host = (uri.host ?: throw IllegalArgumentException("missing host")).lowercase(Locale.US).trim(*charArrayOf()).removeSurrounding("[", "]"); if (host.startsWith("")) host = IDN.toUnicode(host); require(host.contains('.')) { "host must be public" }; require(host != "localhost" && !host.endsWith(".local")) { "local host is not allowed" }; if (host=="::1"||host=="0.0.0.0"||host=="") throw IllegalArgumentException("loopback is not allowed"); if (Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(host.substringAfterLast(':'))) { val p = host.substringAfterLast(':').split('.').map { it.toInt() }; if (p[0]==10||p[0]==172&&p[1] in 16..31||p[0]==192&&p[1]==168||p[0]==127||p[0]==0||p[0]==169&&p[1]==254) throw IllegalArgumentException("private address is not allowed") }; return uri.toString() }
  /**
   * Gives an empty string for an unparsable URL or one without a host; request uses it to compare
   * hosts across a redirect.
   */
  fun hostOf(url: String): String = try { URI(url).host?.lowercase(Locale.US).orEmpty() } catch (_: Throwable) { "" }
  /**
   * Absent or non-numeric input gives max capped at 15000.
   */
  private fun clamp(value: Any?, min: Int, max: Int): Int { val n = when (value) { is Number -> value.toInt(); is String -> value.toIntOrNull(); else -> null }; return n?.coerceIn(min, max) ?: max.coerceAtMost(15000) }
  /**
   * Form encoding: spaces become + and other bytes are UTF-8 percent-encoded.
   */
  private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
