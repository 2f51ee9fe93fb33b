/*
 * Checks that gpsPoint converts degree-minute input to signed decimal degrees and back, in the
 * north-west and south-east quadrants, and that a cardinal given on the wrong axis leaves the
 * point invalid. Both tests share the point field, but JUnit builds a new test instance for each
 * test method, so each test starts from a fresh point.
 */
package com.dorranix.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GpsPointTest {

    gpsPoint point = new gpsPoint();

    @Test
    public void convertsDmToDdAndBackInEachHemisphere() {
        // 48°30' N gives 48 + 30/60 = 48.5, and 1°36' W gives 1 + 36/60 = 1.6, negated for west to
        // -1.6; the DM getters then hand back the cardinal, the whole degrees and the minutes.
        point.setValueDM(gpsPoint.CARDINAL_NORD, 48, 30.0, gpsPoint.CARDINAL_OUEST, 1, 36.0);
        assertEquals(48.5, point.getDDLatitude(), 1e-9);
        assertEquals(-1.6, point.getDDLongitude(), 1e-9);
        assertEquals(gpsPoint.CARDINAL_NORD, point.getDMDLatitudeCardinal());
        assertEquals(gpsPoint.CARDINAL_OUEST, point.getDMDLongitudeCardinal());
        assertEquals(1, point.getDMDLongitudeDegre());
        assertEquals(36.0, point.getDMDLongitudeMinute(), 1e-9);

        // 37 + 48/60 = 37.8, negated for south, and 144 + 57/60 = 144.95, kept positive for east;
        // reusing the same point shows that this call replaces the first one's values.
        point.setValueDM(gpsPoint.CARDINAL_SUD, 37, 48.0, gpsPoint.CARDINAL_EST, 144, 57.0);
        assertEquals(-37.8, point.getDDLatitude(), 1e-9);
        assertEquals(144.95, point.getDDLongitude(), 1e-9);
        assertEquals(gpsPoint.CARDINAL_SUD, point.getDMDLatitudeCardinal());
        assertEquals(gpsPoint.CARDINAL_EST, point.getDMDLongitudeCardinal());
        assertEquals(37, point.getDMDLatitudeDegre());
        assertEquals(48.0, point.getDMDLatitudeMinute(), 1e-9);
    }

    @Test
    public void cardinalOnTheWrongAxisClearsThePoint() {
        // The point is made valid first, so the assertFalse shows that the bad call clears it, not
        // that it was never set.
        point.setValueDD(48.5, -1.6);
        // East is given on the latitude axis.
        point.setValueDM(gpsPoint.CARDINAL_EST, 48, 30.0, gpsPoint.CARDINAL_OUEST, 1, 36.0);
        assertFalse(point.isValidtargetedGpsPoint());

        point.setValueDD(48.5, -1.6);
        // South is given on the longitude axis.
        point.setValueDM(gpsPoint.CARDINAL_NORD, 48, 30.0, gpsPoint.CARDINAL_SUD, 1, 36.0);
        assertFalse(point.isValidtargetedGpsPoint());
    }
}
