/*
 * Plain JUnit checks, run under Robolectric, of two helpers. The first is the PlaybackUtils
 * arithmetic for percent, duration text and seeking, which works in whole seconds. The second is
 * SimilarAppsParser, for parsing and picking titles and for reading a missing file.
 */
package com.garvevik.audiosoundsprojects;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

/** The playback arithmetic and the similar-apps parsing that the player and the drawer rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void playbackArithmeticUsesWholeSeconds() {
        // 90 s of 181 s once both are cut to whole seconds: 9000 / 181 is 49.7, kept as 49.
        assertEquals(49, PlaybackUtils.percentOf(90500, 181000));
        // 3725 s is 1 h 2 min 5 s. Minutes are not zero-padded after the hours, but seconds always
        // take two digits.
        assertEquals("1:2:05", PlaybackUtils.formatDuration(3725000));
        assertEquals("1:05", PlaybackUtils.formatDuration(65000));
        assertEquals(100000, PlaybackUtils.scaleByPercent(50, 200000));
        // 5500 ms is cut to 5 s, and 50 % of that is 2.5 s, cut to 2 s, so 2000 rather than 2750.
        assertEquals(2000, PlaybackUtils.scaleByPercent(50, 5500));
    }

    @Test
    public void parserKeepsEntriesBeforeAMalformedOne() {
        // The second entry lacks namesArray, so parsing stops there. The first package is kept
        // with one title per language.
        String json = "{\"similarapps\":[{\"package\":\"p1\",\"namesArray\":[[{\"lang\":\"en\"},{\"title\":\"T1\"}],"
                + "[{\"lang\":\"de\"},{\"title\":\"D1\"}]]},{\"package\":\"p2\"}]}";
        HashMap<String, HashMap<String, String>> apps = new SimilarAppsParser().parseSimilarApps(json);
        assertEquals(1, apps.size());
        assertEquals("T1", apps.get("p1").get("en"));
        assertEquals("D1", apps.get("p1").get("de"));
    }

    @Test
    public void missingFileReadsEmptyAndTooFewAppsPickNone() {
        SimilarAppsParser parser = new SimilarAppsParser();
        // A missing file reads as an empty string. An empty map has fewer apps than the 4
        // requested, so no titles are picked.
        assertEquals("", parser.readFileAsString(new File("does-not-exist.json")));
        assertTrue(parser.pickRandomTitles(parser.parseSimilarApps(""), 4).isEmpty());
    }
}
