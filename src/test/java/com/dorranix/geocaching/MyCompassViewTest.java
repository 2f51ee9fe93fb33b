/*
 * Feeds headings to MyCompassView.updateDirection and reads the smoothed result through
 * directionArray[0] and getAverageDirection. Each test gets a new view, so its heading history
 * starts empty.
 */
package com.dorranix.geocaching;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The heading smoothing behind the dial. */
@RunWith(RobolectricTestRunner.class)
public class MyCompassViewTest {

    MyCompassView compass = new MyCompassView(RuntimeEnvironment.getApplication());

    @Test
    public void limitsEachMoveToFiveDegrees() {
        // From 100, asking for 120 moves only to 105; then asking for 80 moves from 105 only down
        // to 100. Each step is held to five degrees either way.
        compass.updateDirection(100);
        compass.updateDirection(120);
        assertEquals(105, compass.directionArray[0], 0);
        compass.updateDirection(80);
        assertEquals(100, compass.directionArray[0], 0);
    }

    @Test
    public void jumpOver180ClearsTheHistory() {
        // Going from 10 to 350 is a 340-degree jump, over 180, so the history is dropped; the
        // average is just 350, with no five-degree limit.
        compass.updateDirection(10);
        compass.updateDirection(350);
        assertEquals(350, compass.getAverageDirection(), 0);
    }

    @Test
    public void averagesWithTheNewestWeighingMost() {
        compass.updateDirection(100);
        compass.updateDirection(104);
        // A weighted mean with weight 20 for the newest reading (104) and 19 for the one before
        // (100): (2080 + 1900) / 39 ≈ 102.05.
        assertEquals((20 * 104 + 19 * 100) / 39f, compass.getAverageDirection(), 1e-3);
    }
}
