package io.github.gartarix.tingyu.start

import android.app.Activity
import android.media.MediaMetadata
import android.os.Build
import io.github.gartarix.tingyu.MainActivity
import io.github.gartarix.tingyu.RearDevice
import io.github.gartarix.tingyu.standin.MusicStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The app's start under its Android host: `mvn -B -q test -Dtest=AppStart -Dcalls=FILE [-Dpng=FILE]`.
 * Each line of FILE is a plugin call `{"pluginId":…,"methodName":…,"options":{…}}`, a tap `{"tap":"label"}` or
 * `{"tap":[x,y]}`, `{"back":true}`, `{"idle":ms}` or `{"launch":"config"|"ready"}` (the page's TingyuLaunch calls); it prints what the bridge sends back and what the window shows.
 * Also `{"standin":"MEDIA_DIR"}` (starts the music stand-in; `${standin}` in later lines is its http base) and
 * `{"device":{BUILD_FIELD:…},"props":{KEY:…}}` (Build fields, system properties), `{"network":"wifi"}` (an active network),
 * `{"pick":"FILE"|null}` (answers the document picker), `{"music":"DIR"}` (a music library); `${reply:a.0.b}` in a line
 * is that field of the data of the last plugin call's reply; `{"png":"FILE"}` draws the window at that point.
 * Services the app starts and jobs it schedules are run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [ShadowServiceWorkerController::class, RecordingWebView::class, RecordingMediaSession::class])
class AppStart {
  @Test
  fun start() {
    // -Dactivity=SafeModeActivity starts another of the app's activities in MainActivity's place.
    @Suppress("UNCHECKED_CAST")
    val app = AppDriver(System.getProperty("activity")?.let { Class.forName("io.github.gartarix.tingyu.$it") as Class<out Activity> } ?: MainActivity::class.java)
    printSent(app)
    val calls = System.getProperty("calls")?.let { File(it) }
    var standIn: MusicStandIn? = null
    var lastCall: String? = null
    calls?.readLines()?.filter { it.isNotBlank() && !it.trimStart().startsWith("//") }?.forEach { raw ->
      // A line that reads the last reply waits for it (the plugin may answer from its own thread).
      val reply = if (raw.contains("\${reply:")) lastCall?.let { app.await(it) }?.optJSONObject("data") else null
      val line = Regex("""\$\{reply:([^}]+)}""").replace(standIn?.let { raw.replace("\${standin}", it.httpBase()) } ?: raw) { m ->
        m.groupValues[1].split('.').fold<String, Any?>(reply) { at, key ->
          if (at is JSONArray) at.opt(key.toInt()) else (at as? JSONObject)?.opt(key) }.toString() }
      val step = JSONObject(line)
      println(">> $line")
      when {
        step.has("tap") -> {
          val target = step.get("tap")
          if (target is String) println("tapped: " + app.tap(target))
          else step.getJSONArray("tap").let { app.tap(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
        }
        step.has("back") -> app.back()
        step.has("launch") -> println("launch: " + app.launch(step.getString("launch")))
        step.has("idle") -> app.idle(step.getLong("idle"))
        // What a phone with a rear screen has (RearDevice): the display, Shizuku, LSPosed, the shell, the rear-screen app.
        step.has("rearDisplay") -> println("rear display: " + step.getJSONArray("rearDisplay").let { RearDevice.rearDisplay(it.getInt(0), it.getInt(1)) })
        step.has("shizuku") -> println(RearDevice.shizuku(app.activity))
        step.has("xposed") -> println(RearDevice.xposed(app.activity.application, step.getString("xposed"))).also { app.idle(300) }
        step.has("lsp") -> println("lsp: " + RearDevice.lsp(step.getInt("lsp"))).also { app.idle(100) }
        step.has("amStart") -> println(RearDevice.amStart(app.activity)).also { app.idle(step.optLong("wait", 1000)) }
        step.has("rearGet") -> println("rear page: " + RearDevice.get(step.getString("rearGet")))
        step.has("host") -> RearDevice.host(app.activity, step.getString("host"), step.optJSONObject("extras")).let { b ->
          println("host: " + b?.keySet()?.sorted()?.joinToString { "$it=${b.get(it)}" }); app.idle(step.optLong("wait", 300))
        }
        step.has("standin") -> standIn = MusicStandIn(File(step.getString("standin")),
          File(System.getProperty("javax.net.ssl.trustStore")).parentFile, 0, 443).also { println("standin: " + it.httpBase()) }
        step.has("png") -> app.png(File(step.getString("png"))).also { println("png written to " + step.getString("png")) }
        step.has("network") -> app.network(step.getString("network"))
        step.has("pick") -> app.pick(if (step.isNull("pick")) null else File(step.getString("pick")))
        step.has("music") -> app.music(File(step.getString("music")))
        step.has("device") || step.has("props") -> {
          step.optJSONObject("device")?.let { d -> d.keys().forEach { ReflectionHelpers.setStaticField(Build::class.java, it, d.getString(it)) } }
          step.optJSONObject("props")?.let { p -> p.keys().forEach { ShadowSystemProperties.override(it, p.getString(it)) } }
        }
        else -> {
          lastCall = app.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options") ?: JSONObject())
          app.idle(step.optLong("wait", 300))
        }
      }
      app.runStartedServices()
      app.runScheduledJobs()
      printSent(app)
    }
    standIn?.close()
    println("== window text")
    app.windowText().forEach { println(it) }
    System.getProperty("png")?.let { app.png(File(it)); println("== png written to $it") }
  }

  private var session: MediaMetadata? = null

  private fun printSent(app: AppDriver) {
    app.drain().forEach { println(if (it.startsWith("window.")) "<< $it" else "<< (script of ${it.length} characters)") }
    RecordingMediaSession.last?.takeIf { it !== session }?.let { m -> session = m
      println("session: " + m.keySet().sorted().joinToString { k -> "$k=" + (m.getString(k) ?: if (m.getBitmap(k) != null) "bitmap" else m.getLong(k)) })
    }
  }
}
