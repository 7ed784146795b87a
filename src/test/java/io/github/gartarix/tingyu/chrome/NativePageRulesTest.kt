/*
 * Checks how native page, settings and panel packets are parsed from JSON, and how the shell cache
 * boots and commits the home page. Also covers slider quantizing and confirms that the bundled
 * icon set draws every name the screens use. Parsing is tested both ways: fields are read, and
 * input that does not fit is dropped or rejected. The cache test commits through one
 * NativeShellCache and reads the page back through a new instance, so the committed page must
 * outlive the instance that wrote it.
 */
package io.github.gartarix.tingyu.chrome

import androidx.core.graphics.PathParser
import android.app.Application
import android.content.Context
import io.github.gartarix.tingyu.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativePageRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Wraps a model in the envelope shared by every page packet here, with session s1 and viewport
     * width 390, so only the id and the model vary.
     */
    private fun packet(id: String, model: JSONObject) = JSONObject()
        .put("id", id).put("session", "s1").put("viewportWidth", 390).put("enabled", true).put("model", model)

    @Test
    fun pagePacketFillsRowsKeyAndSettingsFlow() {
        val rows = JSONObject().put("id", "songs").put("layout", "rows").put("key", "v2").put("total", 250)
            .put("items", JSONArray().put(JSONObject().put("id", "a").put("title", "A")))
        val flow = JSONObject().put("key", "flow:1").put("nodes", JSONArray()
            .put(JSONObject().put("kind", "bogus").put("id", "x"))
            .put(JSONObject().put("kind", "slider").put("min", 0).put("max", 10)))
            .put("modal", JSONObject().put("key", "m").put("nodes", JSONArray().put(JSONObject().put("kind", "switch").put("id", "on"))))
        val page = NativePage.parse(packet("settings", JSONObject().put("key", "settings:x")
            .put("sections", JSONArray().put(rows)).put("document", JSONObject().put("flow", flow))))
        // The row cache and paged requests are keyed on dataKey; the packet calls it "key".
        assertEquals("v2", page.sections.single().dataKey)
        val parsed = page.document!!.flow!!
        // The bogus node is dropped, and the slider, which has no id, receives the generated id
        // node1.
        assertEquals(listOf("node1"), parsed.nodes.map { it.id })
        assertEquals("on", parsed.modal!!.nodes.single().id)
        // A stage packet fails to parse, and so does a settings document whose flow is a number
        // rather than an object.
        assertTrue(runCatching { NativePage.parse(packet("stage", JSONObject().put("key", "k"))) }.isFailure)
        assertTrue(runCatching { NativeSettingsDocument.parse(JSONObject().put("flow", 3)) }.isFailure)
    }

    @Test
    fun shellCacheBootsFromPlaceholderThenFromCommittedHome() {
        // Before any commit, the home page comes from the placeholder: three hero items, all
        // showing the loading summary.
        val boot = NativeShellCache(context).page("home", 390f, 800f, 0f)
        val hero = boot.sections.first { it.layout == "hero" }.items
        assertEquals(3, hero.size)
        hero.forEach { assertEquals("正在加载推荐", it.summary) }
        val home = JSONObject().put("key", "home:main").put("title", "Cached")
        // preparePage returns null for a non-home packet, and for a home page whose section has an
        // offset of 100.
        assertNull(NativeShellCache.preparePage(packet("collection", home)))
        assertNull(NativeShellCache.preparePage(packet("home", JSONObject(home.toString())
            .put("sections", JSONArray().put(JSONObject().put("id", "r").put("offset", 100))))))
        // Only a prepared home page is committed, and a new cache instance then serves its title.
        NativeShellCache(context).commit(NativeShellCache.preparePage(packet("home", home)))
        assertEquals("Cached", NativeShellCache(context).page("home", 390f, 800f, 0f).title)
    }

    @Test
    fun panelPacketBlocksAnchorAndRevisionOrder() {
        // Builds a panel packet with a fixed id and session; extra adds fields to the JSON before
        // it is parsed.
        fun panel(revision: Int, extra: JSONObject.() -> Unit = {}) =
            TyPanel.parse(JSONObject().put("id", "p").put("session", "s").put("revision", revision).put("kind", "menu").apply(extra))
        val menu = panel(1) {
            put("anchor", JSONObject().put("x", 10).put("y", 20).put("w", 120).put("h", 40))
            put("blocks", JSONArray()
                .put(JSONObject().put("kind", "input").put("id", "name"))
                .put(JSONObject().put("kind", "select").put("id", "q").put("options", JSONArray().put(JSONObject().put("value", "hq")))))
        }
        assertEquals(TyPanelAnchor(10f, 20f, 120f, 40f), menu.anchor)
        // With an anchor the panel stays a menu; without one it resolves to a sheet.
        assertEquals("menu", resolvePanelKind(menu, false))
        assertEquals("sheet", resolvePanelKind(panel(1), false))
        // An input with no label of its own gets the default confirm label. An option given only a
        // value uses that value as its label too.
        assertEquals("确定", (menu.blocks[0] as TyPanelBlock.Input).confirmLabel)
        assertEquals(TyPanelOption("hq", "hq"), (menu.blocks[1] as TyPanelBlock.Select).options.single())

        val host = TyPanelHost()
        // The host takes revision 2, ignores the older 1, and takes 3. Because 3 is disabled, no
        // panel remains.
        assertTrue(host.update(panel(2)))
        assertFalse(host.update(panel(1)))
        assertTrue(host.update(panel(3) { put("enabled", false) }))
        assertNull(host.panel)
    }

    @Test
    fun sliderQuantizeSnapsFromMinAndClamps() {
        // Steps count from the minimum, so 7.4 on a grid of 5 snaps to 5.
        assertEquals(5f, settingsSliderQuantize(0f, 13f, 5f, 7.4f))
        // The maximum of 13 is kept even though it lies off the 5-step grid.
        assertEquals(13f, settingsSliderQuantize(0f, 13f, 5f, 13f))
        // From a minimum of 0.5 with a step of 1, the grid is 0.5, 1.5, 2.5, so 2.4 snaps to 2.5.
        assertEquals(2.5f, settingsSliderQuantize(0.5f, 10f, 1f, 2.4f))
        // With a zero step, −3 still comes back clamped to the minimum 0.
        assertEquals(0f, settingsSliderQuantize(0f, 1f, 0f, -3f))
    }

    @Test
    fun iconSetDrawsEveryNameTheScreensUse() {
        // Each icon name maps to a list of commands, and the first element of each command names
        // its kind.
        val icons = JSONObject(context.resources.openRawResource(R.raw.native_page_icons).bufferedReader().use { it.readText() })
        val used = listOf(
            "arrow-left", "back", "captions", "check", "chevron-down", "chevron-left", "chevron-right", "chevron-up", "close", "coffee",
            "ellipsis-vertical", "heart", "messages-square", "more", "music2", "pause", "play", "plus", "search", "settings", "settings2",
            "trash2", "x", "sparkles", "languages", "play-circle", "keyboard", "server", "database", "gauge", "flask-conical", "terminal",
            "circle-help", "smartphone", "activity", "info",
        )
        used.forEach { name ->
            val commands = icons.optJSONArray(name)
            // The icon name is the assert message, so a missing icon is reported by name.
            assertTrue(name, commands != null && commands.length() > 0)
            repeat(commands!!.length()) { index ->
                val command = commands.getJSONArray(index)
                // A path command carries SVG path data under d in its second element, and
                // PathParser must turn it into a Path.
                if (command.getString(0) == "path") assertNotNull(name, PathParser.createPathFromPathData(command.getJSONObject(1).getString("d")))
            }
        }
    }
}
