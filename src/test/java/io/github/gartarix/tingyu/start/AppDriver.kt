package io.github.gartarix.tingyu.start

import android.app.Activity
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.os.Handler
import android.view.PixelCopy
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import io.github.gartarix.tingyu.standin.MediaProviderStandIn
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import java.io.File
import java.io.FileOutputStream
import java.util.IdentityHashMap

/**
 * Plays the page's part against the started app: posts plugin calls to the bridge as the page's JavaScript does,
 * idles the main looper, taps the window, and reads what the bridge sends back and what the window shows.
 */
class AppDriver(activityClass: Class<out Activity>) {
  val controller: ActivityController<out Activity>
  private var nextCallback = 1
  private var read = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"; versionName = "140.0.7339.207"
    })
    RecordingWebView.sent.clear()
    // Frames come only as the clock is advanced, so endless Compose animations cannot keep the looper busy.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // Compose's UI dispatchers live for the whole JVM: a dispatch that the previous test left scheduled was cleared
    // with its looper, and would keep them waiting for it forever.
    listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).forEach { context ->
      listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(context[ContinuationInterceptor], false)
      }
    }
    controller = Robolectric.buildActivity(activityClass).setup()
    idle(300)
  }

  val activity: Activity get() = controller.get()
  val webView: WebView? get() = (activity as? BridgeActivity)?.bridge?.webView

  /** Posts one call as Capacitor's page bridge does and returns its callback id. */
  fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
    val id = (nextCallback++).toString()
    val message = JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
    val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(message.toString())
    return id
  }

  /** Posts a call and waits for its reply (the `fromNative` message naming its callback id). */
  fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 5000): JSONObject =
    await(post(pluginId, methodName, options), timeoutMs) ?: throw AssertionError("no reply to $pluginId.$methodName")

  /** Idles until the reply to [callbackId] has come, or null after [timeoutMs]. */
  fun await(callbackId: String, timeoutMs: Long = 5000): JSONObject? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      reply(callbackId)?.let { return it }
      idle(20)
    }
    return null
  }

  fun reply(callbackId: String): JSONObject? = synchronized(RecordingWebView.sent) {
    RecordingWebView.sent.filter { it.startsWith("window.Capacitor.fromNative(") }
      .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
      .lastOrNull { it.optString("callbackId") == callbackId }
  }

  /** Everything the bridge sent to the page since the last call of this method. */
  fun drain(): List<String> = synchronized(RecordingWebView.sent) {
    val out = RecordingWebView.sent.subList(read, RecordingWebView.sent.size).toList()
    read = RecordingWebView.sent.size
    out
  }

  /** Events that reached listeners registered with `addListener` under the given event name. */
  fun events(listenerCallbackId: String): List<JSONObject> = synchronized(RecordingWebView.sent) {
    RecordingWebView.sent.filter { it.startsWith("window.Capacitor.fromNative(") }
      .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
      .filter { it.optString("callbackId") == listenerCallbackId }
      .map { it.optJSONObject("data") ?: JSONObject() }
  }

  /**
   * Runs [ms] of app time in 16 ms steps (bounded by wall time), letting worker threads post back. Never a plain
   * idle(): each vsync of an endless Compose animation advances the clock, so "everything due now" never ends.
   */
  /** The page's `TingyuLaunch.config()` / `ready()` (a JavaScript interface, not a plugin call). */
  fun launch(method: String): String? {
    val endpoint = shadowOf(webView).getJavascriptInterface("TingyuLaunch")
    return endpoint.javaClass.getMethod(method).invoke(endpoint)?.toString().also { idle(100) }
  }

  fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms * 4 + 1000
    var left = ms
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
      // Robolectric draws no frames, and Compose measures what it newly composes from its draw pass: measure here.
      if (controller.get() != null) windows().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
      left -= 16
      Thread.sleep(2)
    } while (left > 0 && System.currentTimeMillis() < end)
  }

  private val root: View get() = activity.window.decorView

  /** Every window's root view (the activity's, then dialogs and popups), as the window manager holds them. */
  @Suppress("UNCHECKED_CAST")
  private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
    val global = c.getMethod("getInstance").invoke(null)
    (c.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
  }.filter { view ->
    view === root || view.isAttachedToWindow &&
      generateSequence(view.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === activity }
  }.ifEmpty { listOf(root) }

  private fun composeRoots(view: View = root): List<RootForTest> = when {
    view is RootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

  private fun label(node: SemanticsNode): String? {
    val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
    val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
    return listOfNotNull(text, description).joinToString(" ").ifEmpty { null }
  }

  /** The text the window shows: framework text views and Compose text, in tree order. */
  fun windowText(): List<String> {
    val out = ArrayList<String>()
    fun walk(view: View) {
      if (view.visibility != View.VISIBLE) return
      if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    windows().forEach { walk(it) }
    windows().flatMap { composeRoots(it) }.forEach { r -> nodes(r.semanticsOwner.unmergedRootSemanticsNode).mapNotNullTo(out) { label(it) } }
    return out
  }

  /** Taps the middle of the first Compose node, else framework view, whose text or description is [label]. */
  fun tap(label: String): Boolean {
    for (window in windows().reversed()) for (r in composeRoots(window)) {
      val node = nodes(r.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { label(it) == label } ?: continue
      val b = node.boundsInWindow
      tap(b.center.x, b.center.y, window)
      return true
    }
    fun find(v: View): View? = v.takeIf { it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label) }
      ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    for (window in windows().reversed()) {
      val view = find(window) ?: continue
      // As a user would, scroll it into sight first.
      view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
      idle(50)
      val at = IntArray(2).also { view.getLocationInWindow(it) }
      // In Compose's AndroidView the tap goes to the holder: the window's Compose layers (native pages over the web) route
      // touches themselves.
      val holder = generateSequence(view.parent as? View) { it.parent as? View }.firstOrNull { it.parent?.javaClass?.simpleName == "AndroidViewsHandler" }
      val h = IntArray(2).also { holder?.getLocationInWindow(it) }
      tap(at[0] - h[0] + view.width / 2f, at[1] - h[1] + view.height / 2f, holder ?: window)
      return true
    }
    return false
  }

  private val services = HashMap<String, ServiceController<out Service>>()

  /** Runs the services the app started (Robolectric only records the intents): each is created once, then started. */
  @Suppress("UNCHECKED_CAST")
  fun runStartedServices() {
    val app = shadowOf(activity.application)
    while (true) {
      val intent = app.nextStartedService ?: break
      val name = intent.component?.className ?: continue
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>).create() }
        .withIntent(intent).startCommand(0, services.size)
      idle(50)
    }
  }

  private val jobsSeen = IdentityHashMap<JobInfo, Long>()
  private val jobsRunning = HashMap<Int, Pair<JobInfo, ServiceController<out JobService>>>()

  /**
   * Plays the system's part for the jobs scheduled on [context]'s JobScheduler: a pending job runs through the
   * JobService it names once its latency has passed (counted from when this first saw it) and its network is there;
   * a finished job leaves the scheduler unless the service scheduled another in its place.
   */
  @Suppress("UNCHECKED_CAST")
  fun runScheduledJobs(context: Context = activity.application) {
    val scheduler = context.getSystemService(JobScheduler::class.java)!!
    val now = SystemClock.elapsedRealtime()
    jobsRunning.entries.removeIf { (id, run) -> shadowOf(run.second.get()).isJobFinished.also { finished ->
      if (finished) { if (scheduler.getPendingJob(id) === run.first) scheduler.cancel(id); run.second.destroy() } } }
    val network = context.getSystemService(ConnectivityManager::class.java)!!.let { it.getNetworkCapabilities(it.activeNetwork) }
    for (job in scheduler.allPendingJobs) {
      if (job.id in jobsRunning || now - jobsSeen.getOrPut(job) { now } < job.minLatencyMillis) continue
      if (job.requiredNetwork != null && (network == null || !job.requiredNetwork!!.canBeSatisfiedBy(network))) continue
      val service = Robolectric.buildService(Class.forName(job.service.className) as Class<out JobService>).create()
      val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
      val params = constructor.newInstance(*constructor.parameterTypes.map { when (it) {
        Int::class.javaPrimitiveType -> job.id; Boolean::class.javaPrimitiveType -> false; else -> null } }.toTypedArray<Any?>()) as JobParameters
      jobsRunning[job.id] = job to service
      service.get().onStartJob(params)
    }
  }

  /** Gives the phone an active network with internet, over Wi-Fi (`"wifi"`) or mobile data (any other kind). */
  fun network(kind: String) {
    val manager = activity.application.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also { caps ->
      listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
        NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(caps).addCapability(it) }
      if (kind == "wifi") shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      shadowOf(caps).addTransportType(if (kind == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
    })
  }

  /**
   * Answers the document picker the app opened, as the system's picker would: RESULT_OK with [file]'s URI (its name
   * is the URI's last segment), or cancelled when [file] is null.
   */
  fun pick(file: File?) {
    val shadow = shadowOf(activity)
    // The plugin starts the picker from its own thread, through the main thread.
    var request = shadow.nextStartedActivityForResult
    for (i in 0 until 250) { if (request != null) break; idle(20); Thread.sleep(5); request = shadow.nextStartedActivityForResult }
    checkNotNull(request) { "no picker is open" }
    shadow.receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
      file?.let { Intent().setData(Uri.fromFile(it.absoluteFile)) })
    idle(300)
  }

  /** Gives the phone a music library made from [folder]: MediaProviderStandIn answers the `media` authority. */
  fun music(folder: File) {
    ContentProviderController.of(MediaProviderStandIn(folder)).create(MediaStore.AUTHORITY)
  }

  fun tap(x: Float, y: Float, window: View? = null) {
    val t = SystemClock.uptimeMillis()
    val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)
    val target: (MotionEvent) -> Unit = { e -> if (window == null || window === root) activity.dispatchTouchEvent(e) else window.dispatchTouchEvent(e) }
    target(down)
    idle(60)
    target(up)
    down.recycle(); up.recycle()
    idle(200)
  }

  @Suppress("DEPRECATION")
  fun back() {
    activity.onBackPressed()
    idle(200)
  }

  /** Draws the window into a PNG through PixelCopy (hardware rendering, which Compose's shaders need). */
  fun png(file: File) {
    System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    idle(50)
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
