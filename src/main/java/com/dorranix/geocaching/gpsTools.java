/*
 * Stateless geographic helpers for decimal-degree coordinates. They compute the great-circle
 * distance in metres, compute a compass bearing from one point to another, and check that two
 * strings parse as coordinates. A test method logs their results for fixed coordinate pairs.
 */
package com.dorranix.geocaching;

import android.util.Log;

public class gpsTools {

    /**
     * Uses the spherical law of cosines: t1 + t2 reduce to cos(a1)·cos(b1)·cos(a2 - b2), and
     * adding t3 gives the cosine of the central angle. Scaling the arc by a 6366000 m radius gives
     * metres. For identical points the sum is 1 or a rounding step above it, so acos gives 0 or
     * NaN, and Math.round maps both to 0.
     */
    public int gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        // Degres par radian, calcule en simple precision
        double pk = (float) (180 / Math.PI);

        double a1 = lat_a / pk;
        double a2 = lng_a / pk;
        double b1 = lat_b / pk;
        double b2 = lng_b / pk;

        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        double tt = Math.acos(t1 + t2 + t3);
        return (int) Math.round(6366000 * tt);
    }

    /**
     * Treats the latitude and longitude differences as flat x/y offsets. atan2(Δlng, Δlat) then
     * measures clockwise from north: due east gives 90, due south 180, and due west -90, which
     * becomes 270 after the shift. The result is rounded to a whole degree, so values near 360 can
     * come out as 360.
     */
    public float getAngleDegree(double lat_a, double lng_a, double lat_b, double lng_b) {
        float angle = (float) Math.toDegrees(Math.atan2(lng_b - lng_a, lat_b - lat_a));

        if (angle < 0) {
            angle += 360;
        }
        return (Math.round(angle));
    }

    /**
     * Returns 1 only when both strings are non-null, each has at least 2 characters, and both
     * parse as doubles; otherwise it returns 0. For example, "5" fails the length check and "ab"
     * fails parsing.
     */
    public int isValidGpsPoint(String lat, String lng) {
        int iscoord = 0;
        if ((null != lat) && (null != lng)) {
            if ((lat.length() >= 2) && (lng.length() >= 2)) {
                try {
                    Double.parseDouble(lat);
                    Double.parseDouble(lng);
                    iscoord = 1;
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return (iscoord);
    }

    /**
     * Runs gps2m and getAngleDegree on fixed pairs of points in both hemispheres and writes each
     * result to the debug log, tagged with the expected label. It asserts nothing.
     */
    public void testGpsTools() {
        final String TAG = "DISTANCE TEST";

        double lat_a, lng_a;
        double lat_b, lng_b;
        int distance;
        float angle;
        Log.d(TAG, "**************** BEGIN ****************");

        lat_a = 48.051568;
        lng_a = -1.611885;
        lat_b = 48.051762;
        lng_b = -1.611456;
        distance = gps2m(lat_a, lng_a, lat_b, lng_b);
        Log.d("distance (Terrasse - Chemin) = ", " " + (double) distance);

        lat_a = 47.635784;
        lng_a = -2.385864;
        lat_b = 47.62838;
        lng_b = -1.693726;
        distance = gps2m(lat_a, lng_a, lat_b, lng_b);
        Log.d("distance (50km) = ", " " + distance);

        lat_a = 48.048220;
        lng_a = -0.308626;
        lat_b = 48.048222;
        lng_b = -0.308361;
        distance = gps2m(lat_a, lng_a, lat_b, lng_b);
        Log.d("distance (20m) = ", " " + distance);
        Log.d(TAG, "**************** END ****************");

        Log.d("ANGLE TEST", "**************** BEGIN ****************");
        Log.d("ANGLE TEST", "**************** TEST ANGLE HEMISPHERE NORD ****************");
        // Every bearing case in this block keeps the same origin and moves only the target around
        // it.
        lat_a = 48.051568;
        lng_a = -1.611885;

        lat_b = 48.051762;
        lng_b = -1.611456;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( NE) = ", " " + angle);

        lat_b = 48.051586;
        lng_b = -1.610844;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( E) = ", " " + angle);

        lat_b = 48.051098;
        lng_b = -1.611054;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( SE) = ", " " + angle);

        lat_b = 48.050564;
        lng_b = -1.611837;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( S) = ", " " + angle);

        lat_b = 48.050948;
        lng_b = -1.612690;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( SO) = ", " " + angle);

        lat_b = 48.051618;
        lng_b = -1.614288;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( O) = ", " " + angle);

        lat_b = 48.052378;
        lng_b = -1.613908;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle ( NO) = ", " " + angle);

        lat_b = 48.052719;
        lng_b = -1.611960;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("angle (Terrasse - N) = ", " " + angle);

        Log.d("ANGLE TEST", "**************** TEST ANGLE HEMISPHERE SUD ****************");
        // The same kind of bearing sweep, from an origin with a southern latitude and an eastern
        // longitude.
        lat_a = -37.814124;
        lng_a = 144.951782;

        lat_b = -36.949892;
        lng_b = 144.940796;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (NORD ) = ", " " + angle);

        lat_b = -37.099003;
        lng_b = 146.006470;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (NORD EST) = ", " " + angle);

        lat_b = -37.796763;
        lng_b = 146.522827;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (EST) = ", " " + angle);

        lat_b = -38.539573;
        lng_b = 145.951538;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (SUD EST) = ", " " + angle);

        lat_b = -38.401949;
        lng_b = 144.929809;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (SUD) = ", " " + angle);

        lat_b = -38.151837;
        lng_b = 144.336548;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (SUD OUEST) = ", " " + angle);

        lat_b = -37.770715;
        lng_b = 143.534546;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (OUEST) = ", " " + angle);

        lat_b = -37.099003;
        lng_b = 143.886108;
        angle = getAngleDegree(lat_a, lng_a, lat_b, lng_b);
        Log.d("Hemi SUD (NORD OUEST) = ", " " + angle);

        Log.d(TAG, "**************** END ****************");
    }



}
