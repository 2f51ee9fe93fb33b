/*
 * Declares permission-name string constants, grouped under a nested permission class, for
 * reference from code.
 */
package com.dorranix.geocaching;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "com.example.geocaching.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE =
                "com.example.geocaching.permission.MAPS_RECEIVE";
    }
}
