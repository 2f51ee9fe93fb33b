/*
 * Activity that only shows the maps layout on creation; it also holds two fixed coordinates that
 * other classes in the package can read.
 */
package com.dorranix.geocaching;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

public class MapsActivity extends Activity {

    /**
     * Fixed latitude/longitude pairs in decimal degrees, shared package-wide as static constants.
     */
    static final LatLng VERN = new LatLng(48.046185, -1.605234);
    static final LatLng RENNES = new LatLng(48.110755, -1.673212);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView ( R.layout.maps );
  }
}
