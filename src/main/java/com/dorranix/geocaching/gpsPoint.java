/*
 * Holds one position as decimal-degree latitude and longitude. It can be set directly, or from a
 * cardinal letter code plus degrees and minutes, and it can be read back in either form. A value
 * of 0 in either coordinate means unset. The DM getters split the stored decimal degrees, so they
 * give back what the DM setter took in.
 */
package com.dorranix.geocaching;

public class gpsPoint {

    static final int CARDINAL_UNDEF = 0;
    static final int CARDINAL_NORD = 1;
    static final int CARDINAL_EST = 2;
    static final int CARDINAL_SUD = 3;
    static final int CARDINAL_OUEST = 4;
    /**
     * Because unset is 0, a point lying exactly on the equator or the prime meridian is reported
     * as not valid by isValidtargetedGpsPoint.
     */
    static final double INVALID_COORD = 0;

    private double lat = INVALID_COORD;
    private double lng = INVALID_COORD;

    public void setValueDD(double latitude, double longitude) {
        lat = latitude;
        lng = longitude;
    }

    /**
     * Mismatched cardinals (east or west given for latitude, north or south for longitude) clear
     * both coordinates. CARDINAL_UNDEF passes the check and is converted as south or west.
     */
    public void setValueDM(int latCardinal, int latDegre, double latMinute, int lngCardinal, int lngDegre, double lngMinute) {
        if ( ( CARDINAL_EST == latCardinal) || ( CARDINAL_OUEST == latCardinal)
                || (CARDINAL_NORD == lngCardinal) || ( CARDINAL_SUD == lngCardinal)) {
            lat = INVALID_COORD;
            lng = INVALID_COORD;
        } else  {
            storeDMtoDDLatitude( latCardinal, latDegre, latMinute);
            storeDMtoDDLongitude(lngCardinal, lngDegre, lngMinute );
        }
    }

    public boolean isValidtargetedGpsPoint() {
        if ((lat != INVALID_COORD) && (lng != INVALID_COORD)) {
            return(true);
        } else {
            return(false);
        }
    }

    public double getDDLatitude() {
        return(lat);
    }

    public double getDDLongitude() {
        return(lng);
    }

    /**
     * A positive latitude reports north; zero or negative reports south.
     */
    public int getDMDLatitudeCardinal() {
        if ((lat > INVALID_COORD) ) {
            return CARDINAL_NORD;
        }  else {
            return CARDINAL_SUD;
        }
    }
    public int getDMDLatitudeDegre() {
        return (int)Math.abs(lat);
    }
    /**
     * The minutes are the fractional degrees times 60; for example, -47.5 gives south, 47 degrees
     * and 30.0 minutes.
     */
    public double getDMDLatitudeMinute() {
        return (Math.abs(lat)-getDMDLatitudeDegre()) * 60;
    }
    public int getDMDLongitudeCardinal() {
        if ((lng > INVALID_COORD) ) {
            return CARDINAL_EST;
        }  else {
            return CARDINAL_OUEST;
        }
    }
    public int getDMDLongitudeDegre() {
        return(int)Math.abs(lng);
    }
    public double getDMDLongitudeMinute() {
        return (Math.abs(lng)-getDMDLongitudeDegre()) * 60;
    }

    /**
     * The sign is negative unless the cardinal is north; for example, north 48 degrees and 3
     * minutes stores 48.05.
     */
    private void storeDMtoDDLatitude(int cardinal, int Degre, double Minute) {
        int signe = -1;
        if ( cardinal == CARDINAL_NORD) {
            signe = 1;
        }
        lat = signe * (Degre + (Minute / 60));
    }

    private void storeDMtoDDLongitude(int cardinal, int Degre, double Minute) {
        int signe = -1;
        if ( cardinal == CARDINAL_EST) {
            signe = 1;
        }
        lng = signe * (Degre + (Minute / 60));
    }

}
