package io.github.gartarix.tingyu.start

import io.github.gartarix.tingyu.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class ScratchProbe {
  @Test fun a() {
    val app = AppDriver(MainActivity::class.java).apply { launch("config"); launch("ready"); idle(1500) }
    val l = app.post("TingyuChrome", "addListener", JSONObject().put("eventName", "pageAction"))
    app.call("TingyuChrome", "shell", JSONObject("""{"route":"home","navigation":"n1","generation":1,"revision":1}"""))
    app.call("TingyuChrome", "pageUpdate", JSONObject("""{"id":"home","session":"home:main","generation":1,"revision":1,"enabled":true,"viewportWidth":360,"width":360,"height":760,"navigation":"n1","model":{"key":"home:main","title":"T","sections":[{"id":"songs","layout":"rows","title":"Songs","items":[{"id":"s1","title":"Morning Light","subtitle":"Example Band","action":"play:s1"}]}]}}"""))
    app.idle(600)
    app.drain()
    println("TEXT ${app.windowText()}")
    println("TAP ${app.tap("Morning Light")}")
    app.drain().forEach { println("SENT ${it.take(400)}") }
    println("EV ${app.events(l)}")
    app.png(java.io.File("/tmp/probe/scratch.png"))
  }
}
