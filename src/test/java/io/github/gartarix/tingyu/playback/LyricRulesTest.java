/*
 * Checks three parts of the lyric chain: LrcParser turning LRC text into timed lines with
 * translations, LyricMatch picking the best search candidate by title, artist and duration, and
 * LyricVariantConverter rewriting lyric JSON only once a conversion rule is set. Each runs on its
 * own input.
 */
package io.github.gartarix.tingyu.playback;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LrcParser, LyricMatch and LyricVariantConverter: the rules the native lyric chain rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LyricRulesTest {

    @Test
    public void lrcParserFoldsTranslationsAppliesOffsetAndKeepsOrder() {
        // The [ti:] tag yields no line, and +500 ms is added to every time.
        List<LrcParser.Line> lines = LrcParser.parse(
                "[ti:Song]\n[offset:+500]\n[00:01.5]one\n[00:01.5]eins\n[00:03][00:02.25]two\n[00:04]");
        assertEquals(3, lines.size());
        // 00:01.5 plus 500 gives 2000; the second row at the same time becomes its translation.
        assertEquals(2000, lines.get(0).startMs);
        assertEquals("one", lines.get(0).text);
        assertEquals("eins", lines.get(0).translation);
        // Both tags of a row share its text; a tag earlier than the line before is raised to keep order.
        assertEquals(3500, lines.get(1).startMs);
        assertEquals(3500, lines.get(2).startMs);
        assertTrue(LrcParser.parse("plain text only").isEmpty());
    }

    /**
     * Only id, title, artist and duration vary; every candidate carries the same one-line synced
     * lyric.
     */
    private static LyricMatch.Candidate candidate(long id, String title, String artist, long durationMs) {
        return new LyricMatch.Candidate(id, title, artist, "", durationMs, false, "[00:01]x", "x");
    }

    @Test
    public void lyricMatchNeedsTitlePlusAnotherSignalAndRefusesContradictions() {
        LyricMatch.Score best = LyricMatch.pick(Arrays.asList(
                candidate(1, "Song", "Other Band", 200_000),      // contradicting artist
                candidate(2, "Song (Live)", "Singer", 230_000),    // 30 s off
                candidate(3, "Song", "Singer", 203_000),
                candidate(4, "song", "Singer", 200_500)), "Song", "Singer", "", 200_000);
        // Candidate 4 beats 3 on duration (500 ms off against 3 s), and its lowercase title still
        // matches.
        assertEquals(4, best.candidate.id);
        assertEquals(10, best.score);
        assertEquals(500, best.durationDeltaMs);
        // An exact title alone scores 3, below the floor.
        assertNull(LyricMatch.pick(Arrays.asList(candidate(5, "Song", "", 0)), "Song", "", "", 0));
        // The right artist and duration can't rescue a title that differs.
        assertNull(LyricMatch.pick(Arrays.asList(candidate(6, "Song", "Singer", 200_000)), "Other", "Singer", "", 200_000));
    }

    @Test
    public void variantConverterAppliesT2sOnlyWhenTheRuleIsOn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String json = new JSONObject().put("lyric", "[00:01.000]這個\n").put("translationLyric", "[00:01.000]們").toString();
        // With no rule set the same String instance comes back, unconverted.
        assertSame(json, LyricVariantConverter.convertLyricInfoJson(ctx, json));
        assertTrue(LyricVariantConverter.setRule(ctx, "T2S"));
        // The lowercase spelling is refused.
        assertFalse(LyricVariantConverter.setRule(ctx, "t2s"));
        JSONObject out = new JSONObject(LyricVariantConverter.convertLyricInfoJson(ctx, json));
        // Both the lyric and the translation field are converted.
        assertEquals("[00:01.000]这个\n", out.getString("lyric"));
        assertEquals("[00:01.000]们", out.getString("translationLyric"));
    }
}
