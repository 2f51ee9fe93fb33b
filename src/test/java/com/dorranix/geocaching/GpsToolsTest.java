/*
 * Checks gpsTools through its logged distances, its bearings and its input check. Robolectric runs
 * it because testGpsTools writes through the Android log, which ShadowLog captures by tag.
 */
package com.dorranix.geocaching;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GpsToolsTest {

    gpsTools tools = new gpsTools();

    /**
     * Parses the first message logged under the tag after trimming it, and fails if nothing was
     * logged there; the tags used are whole label strings that end in " = ".
     */
    double logged(String tag) {
        return Double.parseDouble(ShadowLog.getLogsForTag(tag).get(0).msg.trim());
    }

    /** testGpsTools logs great-circle distances, here checked against a haversine on the same radius. */
    @Test
    public void logsSampleDistancesInMetres() {
        tools.testGpsTools();
        // The tolerance is 1 m here and 2 m for the 50 km case.
        assertEquals(38.5, logged("distance (Terrasse - Chemin) = "), 1);
        assertEquals(51829.6, logged("distance (50km) = "), 2);
        assertEquals(19.7, logged("distance (20m) = "), 1);
    }

    @Test
    public void bearingsOnEachSideOfNorth() {
        // The tolerance is 0, so the bearings must match exactly. The second point lies north-east
        // of the first, at 66; the third lies just west of north, and it is reported as 356 rather
        // than as a negative angle.
        assertEquals(66, tools.getAngleDegree(48.051568, -1.611885, 48.051762, -1.611456), 0);
        assertEquals(356, tools.getAngleDegree(48.051568, -1.611885, 48.052719, -1.611960), 0);
    }

    @Test
    public void validPointNeedsTwoNumbersOfTwoCharacters() {
        // The result is 1 or 0 rather than a boolean; null, a one-character string and text that
        // is not a number each give 0.
        assertEquals(1, tools.isValidGpsPoint("48.1", "-1.6"));
        assertEquals(0, tools.isValidGpsPoint(null, "-1.6"));
        assertEquals(0, tools.isValidGpsPoint("4", "-1.6"));
        assertEquals(0, tools.isValidGpsPoint("48.1", "west"));
    }
}
