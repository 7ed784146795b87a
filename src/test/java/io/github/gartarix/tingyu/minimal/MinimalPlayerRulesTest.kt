/*
 * Checks the parsers and small helpers the minimal player reads: MinimalQueue, MinimalBridgeFrame
 * and MinimalTools snapshots, MinimalLyrics with active-line and grapheme timing, the
 * MinimalPlayback clock, and cover colours with the palette built from them. Each parser answers a
 * malformed snapshot with null, or with a dropped part, rather than a partial value.
 */
package io.github.gartarix.tingyu.minimal

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Queue and tools snapshots, lyric timing and the cover palette the native player rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MinimalPlayerRulesTest {

    @Test
    fun queueSnapshotParsesAndItsCurrentRowIsFoundBySongKey() {
        // Three rows, two with key s1; the last also has its own "u".
        val q = MinimalQueue.parse(JSONObject(
            """{"v":3,"i":1,"ck":"s2","mode":"one","items":[{"k":"s1","t":"A"},{"k":"s2","t":"B"},{"k":"s1","u":"x","t":"A"}]}""",
        ))!!
        // A row without "u" gets key#index as uid, so duplicate s1 rows stay distinct; an explicit
        // "u" is used as-is.
        assertEquals(listOf("s1#0", "s2#1", "x"), q.items.map { it.uid })
        assertEquals("one", q.mode)
        // The current key is a song key: the row is found by songKey, never by uid.
        assertEquals(q.currentIndex, q.items.indexOfFirst { it.songKey == q.currentKey })
        assertNotEquals(q.currentKey, q.items[1].uid)
        // A count that disagrees, an empty key or a missing version rejects the snapshot.
        assertNull(MinimalQueue.parse(JSONObject("""{"v":1,"n":2,"items":[{"k":"a"}]}""")))
        assertNull(MinimalQueue.parse(JSONObject("""{"v":1,"items":[{"k":""}]}""")))
        assertNull(MinimalQueue.parse(JSONObject("""{"items":[{"k":"a"}]}""")))
        // An index past the items is kept as -1 while the snapshot is still accepted.
        assertEquals(-1, MinimalQueue.parse(JSONObject("""{"v":1,"i":5,"items":[{"k":"a"}]}"""))!!.currentIndex)
    }

    @Test
    fun bridgeFrameWithAnEmptyColourDropsOnlyThePalette() {
        // One empty colour string among six; 5L is the second parse argument.
        val frame = MinimalBridgeFrame.parse(JSONObject(
            """{"session":"s","trackKey":"k","palette":["#101316","","#2b2633","#6f8796","#6dbdad","#6dbdad"]}"""), 5L)
        assertEquals("k", frame.trackKey)
        // trackKey survives while palette becomes null.
        assertNull(frame.palette)
    }

    @Test
    fun toolsSnapshotKeepsEffectValuesInKeyOrder() {
        val tools = MinimalTools.parse(JSONObject(
            """{"v":2,"quality":{},"effects":{"gains":[3,-2],"effects":{"drive":0.5,"punch":0.25}},"lyrics":{},"lx":{}}""",
        ))!!
        // Two gains are padded with zeros to ten.
        assertEquals(listOf(3, -2) + List(8) { 0 }, tools.effects.gains)
        assertEquals(0.5f, tools.effects.effectValues[MinimalTools.EFFECT_KEYS.indexOf("drive")])
        // punch's value sits at index 8, its place in EFFECT_KEYS; values follow key order, not
        // JSON order.
        assertEquals(0.25f, tools.effects.effectValues[8])
        // Without the "lx" section the tools snapshot is rejected.
        assertNull(MinimalTools.parse(JSONObject("""{"v":2,"quality":{},"effects":{},"lyrics":{}}""")))
    }

    @Test
    fun lyricRowsGiveTimedLinesAndTheActiveLine() {
        val rows = """{"songKey":"s1","state":"ready","lines":[
            {"fullText":"one","startTime":1.0,"endTime":3.0},
            {"fullText":"ab","startTime":3.0,"endTime":2.0,"words":[{"text":"a","startTime":3.0,"endTime":3.2},{"text":"b","startTime":3.2,"endTime":3.6}]},
            {"fullText":"  ","startTime":5.0}]}"""
        val ly = MinimalLyrics.fromRows(rows, "s1", "e1", "v1")
        assertEquals(MinimalLyricsStatus.READY, ly.status)
        // The third row has blank text and is dropped, leaving two lines.
        assertEquals(2, ly.lines.size)
        // The second line's end time 2.0 falls before its start 3.0 and is not kept; endSec comes
        // out as 3.5.
        assertEquals(3.5, ly.lines[1].endSec, 1e-9)
        // Before the first start (0.5) gives -1, exactly at 1.0 gives 0, and 99.0 stays on the
        // last line.
        assertEquals(listOf(-1, 0, 1, 1), listOf(0.5, 1.0, 3.1, 99.0).map { ly.activeIndex(it) })
        val timeline = buildGraphemeTimeline(ly.lines[1])
        assertEquals(3.2, timeline.graphemes[1].startSec, 1e-9)
        // At 3.3 only "a", ending at 3.2, counts as sung.
        assertEquals(1, timeline.sungCount(3.3))
        // Rows for s1 read as song s2 are STALE.
        assertEquals(MinimalLyricsStatus.STALE, MinimalLyrics.fromRows(rows, "s2", "e1", "v1").status)
        assertEquals(MinimalLyricsStatus.NONE, MinimalLyrics.fromRows("""{"state":"none","lines":[]}""", "s1", "e1", "v1").status)
        // A bridge clock runs on from its anchor, but no further than its extrapolation cap.
        val playback = MinimalPlayback(
            track = MinimalTrack(key = "s1", durationMs = 100_000L), playing = true,
            anchorPositionMs = 10_000L, anchorElapsedMs = 1_000L,
            source = MinimalClockSource.BRIDGE, maxExtrapolationMs = 4_000L,
        )
        // Anchor 10_000 at elapsed 1_000: at 3_000 two seconds pass, giving 12_000; at 60_000 the
        // run is capped at 4_000 beyond the anchor, giving 14_000.
        assertEquals(12_000L, playback.positionMsAt(3_000L))
        assertEquals(14_000L, playback.positionMsAt(60_000L))
    }

    @Test
    fun coverColoursComeFromTheMostCommonHues() {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Forty red pixels (rows 0 to 4) and twenty-four blue (rows 5 to 7), so red is the most
        // common hue.
        for (y in 0 until 8) for (x in 0 until 8) bitmap.setPixel(x, y, if (y < 5) 0xFFD02020.toInt() else 0xFF2040C0.toInt())
        val colors = coverColorsOf(bitmap)!!
        assertEquals(0f, colors.primary.h, 2f)
        assertEquals(228f, colors.secondary.h, 2f)
        // With only two hues, accent repeats primary.
        assertEquals(colors.primary, colors.accent)
        val palette = paletteOf(colors, light = false)
        val base = rgbToHsl(Rgb(Color.red(palette.base), Color.green(palette.base), Color.blue(palette.base)))
        // The dark palette's base lands near lightness 0.105.
        assertEquals(0.105f, base.l, 0.04f)
        // A grey cover has no hue to pick: every colour is its average.
        bitmap.eraseColor(0xFF808080.toInt())
        val grey = coverColorsOf(bitmap)!!
        assertEquals(grey.average, grey.primary)
        assertEquals(0f, grey.average.s)
        assertNull(coverColorsOf(null))
        // RGB to HSL and back returns the same integer colour.
        assertEquals(Rgb(208, 32, 32), hslToRgb(rgbToHsl(Rgb(208, 32, 32))))
    }
}
