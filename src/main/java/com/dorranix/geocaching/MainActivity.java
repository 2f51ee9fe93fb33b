/*
 * Guides the user toward a target coordinate with a compass view. GPS fixes update a status line,
 * and while tracking each fix re-reads the target from the edit fields and sends distance and
 * bearing to the compass. Accelerometer plus magnetometer readings give the device heading, and
 * rotation-vector readings switch a tilt alert on or off. The target lives in targetedGpsPoint and
 * is shown in decimal-degree or degree-minute form, following a saved preference. It is saved to
 * SharedPreferences on back press and restored in onCreate, which must find every view before
 * getDirection and startGps, since their listeners write to txtPosition and myCompassView.
 */
package com.dorranix.geocaching;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Marks a target as unset. Because writeGpsPointOnScreen blanks the fields when either
	 * coordinate equals this value, a real coordinate of exactly 0.0 (equator or prime meridian)
	 * is shown as no target.
	 */
	final static double INVALID_COORD = 0.0;
	
	/**
	 * Only TRACKING_STATUS_IN_PROGESS lets a GPS fix update the compass target; the other values
	 * just leave tracking inactive.
	 */
	final static int TRACKING_STATUS_UNKNOWN = 0;
	final static int TRACKING_STATUS_IN_PROGESS = 1;
	final static int TRACKING_STATUS_STOPPED = 3;
	
	
	/**
	 * The UNKNOWN start value makes the first rotation-vector reading always call either
	 * setAlertOrientation or clearAlertOrientation, so the compass gets an initial alert state.
	 */
	final static int ALERT_ORIENTATION_UNKNOWN = 0;
	final static int ALERT_ORIENTATION_ON = 1;
	final static int ALERT_ORIENTATION_OFF = 2;
	
	/**
	 * DM uses the cardinal spinners and degree fields, with minutes in editLatStr/editLonglStr; DD
	 * uses editLatStr/editLonglStr alone as decimal degrees; INVALID makes every target read as
	 * unset and stops the screen from being written.
	 */
	final static int GPS_FORMAT_INVALID = 0;
	final static int GPS_FORMAT_DM = 1;
	final static int GPS_FORMAT_DD = 2;
	
	/**
	 * Cardinal codes passed to gpsPoint.setValueDM and compared with the getDMD...Cardinal results
	 * when filling the spinners.
	 */
	final static int CARDINAL_UNDEF = 0;
	final static int CARDINAL_NORD  = 1;
	final static int CARDINAL_EST   = 2;
	final static int CARDINAL_SUD   = 3;
	final static int CARDINAL_OUEST = 4;	
	/**
	 * Stays -1 until the first fix sets it to 1; storeCurrentPosition refuses to store anything
	 * before that.
	 */
	int positionDetected = -1;
	int alertStatus = ALERT_ORIENTATION_UNKNOWN;
	int trackingStatus = TRACKING_STATUS_UNKNOWN;
	
	
	SensorManager mySensorManager;
	
	/**
	 * Latest raw sensor samples; both must be non-null before a heading can be computed, so
	 * nothing is drawn until each sensor has reported once.
	 */
	float [] accelerometer_values;
	float [] magnetic_field_values;
	
	MyCompassView myCompassView;
	
	/**
	 * This file treats a return of 1 from isValidGpsPoint as a valid latitude/longitude pair of
	 * strings.
	 */
	gpsTools gpsT = new gpsTools();
	
	LocationManager locManager = null;
	
	/**
	 * Starting at 0 makes the elapsed time huge, so the 60-second staleness check in the
	 * orientation listener shows the searching state until the first fix arrives.
	 */
	private long lastGpsNotificationTime = 0; // set to 0 at start of activity

	private AdView mAdView;
	
	Button startTracking;
	Button stopTracking;
	Button settingsBtn;
	
	TextView latitude;
	TextView longitude;
		
	SharedPreferences prefs;
	
	String gpsPositionSavedStr;
	String gpsPositionInvalidStr;
	String noQrCodeReaderStr;
	String gpsSearchInProgessStr;
	String gpsPositionAcquiredStr;
	String latitudeShortStr;
	String latitudeLongStr;
	String longitudeLongStr;
	String longitudeShortStr;
	/**
	 * Full-precision text of the last fix from Double.toString, null until the first fix; storing
	 * and sharing the position reuse these strings.
	 */
	String latStr;
	String lonStr;
	String myLocationStr;
	String shareViaStr;
	
	TextView txtPosition;

	/*
	 * Manage the assistant GUI for GPS target point definition
	 */
	Spinner spinnerLat;
	Spinner spinnerLong;
	/**
	 * Degree fields shown only in DM format; the minutes then go in editLatStr/editLonglStr.
	 */
	EditText editDecDMLatStr;
	EditText editDecDMLonglStr;
	
	EditText editLatStr;
	EditText editLonglStr;
	
	/**
	 * Defaults to 0 (GPS_FORMAT_INVALID) until onCreate reads the preference, so screen writes
	 * made before then do nothing.
	 */
	int currentGpsFormat;
	gpsPoint targetedGpsPoint;
	
	/**
	 * On each fix: stores the position text, shows it with five decimals in blue, refreshes the
	 * staleness timer and, while tracking, updates the compass target.
	 */
	LocationListener myGpsLocationListener = new LocationListener() {
    	public void onLocationChanged(Location location) {
    		positionDetected = 1;
    		
    		latStr = Double.toString(location.getLatitude());
    		lonStr =  Double.toString(location.getLongitude());
    		
    		// String.format uses the default locale, so the shown separator may be a comma; only
    		// latStr/lonStr, built with Double.toString, are parsed later.
    		String latStrTmp = String.format("%.5f", location.getLatitude());
    		String lonStrTmp =  String.format("%.5f", location.getLongitude());
    		txtPosition.setTextColor(Color.BLUE);
    		txtPosition.setText("Coord.: "+ latStrTmp + " , " + lonStrTmp);	
    		refreshGpsDetectionTime();
    		
    		if (TRACKING_STATUS_IN_PROGESS == trackingStatus) {
    			// Re-reading the fields on every fix makes edits take effect at the next fix;
    			// unparsable text turns the target invalid and the compass stops being updated.
    			fillTargetedGpsPointFromInfoScreen(targetedGpsPoint);
    			String targetLat = Double.toString(targetedGpsPoint.getDDLatitude());
    			String targetLng = Double.toString(targetedGpsPoint.getDDLongitude());
    			
    			// Both checks must pass: the string form of the target is validated, and the point
    			// itself must report a valid target.
    			if ((1 == gpsT.isValidGpsPoint(targetLat, targetLng)) && (true == targetedGpsPoint.isValidtargetedGpsPoint())) {
        			// Bearing and distance from current position to target; the bearing is rounded
        			// to whole degrees before display, e.g. 44.6 becomes 45.
        			double angle = gpsT.getAngleDegree(Double.parseDouble(latStr), Double.parseDouble(lonStr), Double.parseDouble(targetLat), Double.parseDouble(targetLng));
        		    int dist = gpsT.gps2m( Double.parseDouble(latStr), Double.parseDouble(lonStr), Double.parseDouble(targetLat), Double.parseDouble(targetLng));
        		    
        		    myCompassView.gpsOperationalStatusActif();
        			myCompassView.updateTargetDirection(dist,  (int)Math.round(angle));	
        		}
    		}	
    		
    	}
    	public void onProviderDisabled(String provider) {}
    	public void onProviderEnabled(String provider) {}
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    };    
    
    
    /**
     * Combines accelerometer and magnetometer samples into a compass heading; also serves as the
     * periodic timer that detects a stale GPS fix.
     */
    private SensorEventListener mySensorOrientationEventListener = 
       	    new SensorEventListener(){
    	
       	    @Override
       	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
       	    }

       	    @Override
       	    public void onSensorChanged(SensorEvent event) {
       	    
       	    switch(event.sensor.getType()) {
       	    case Sensor.TYPE_ACCELEROMETER:
       	    	// Cloned because the framework may reuse the event's values array for later
       	    	// events.
       	    	accelerometer_values = event.values.clone();
       	    break;
       	    case Sensor.TYPE_MAGNETIC_FIELD:
       	    	magnetic_field_values = event.values.clone();
       	    break;
       	    }      	    
       	    if(magnetic_field_values != null && accelerometer_values !=null ) {
       	    	float [] R = new float[9];
       	    	// When no rotation matrix can be computed the method returns false and the heading
       	    	// is left unchanged for this event.
       	    	boolean status = SensorManager.getRotationMatrix(R, null, accelerometer_values, magnetic_field_values );
       	    	if(status) {
       	    		float actual_orientation[] = new float[3];
	   	    		float direction;
	   	    		//Notice r0 = azimuth ,  r1 = pitch, r2=roll
	   	    		SensorManager.getOrientation(R, actual_orientation );
	   	    		// The azimuth comes out in radians in the range -pi..pi, so the direction is
	   	    		// between -180 and 180 degrees.
	   	    		direction = (float)Math.toDegrees(actual_orientation[0]);
	   	    		myCompassView.updateDirection(direction);

	   	    		// Without a fix for more than 60000 ms the status returns to searching in red
	   	    		// and the compass is marked inactive; the next fix turns it blue again.
	   	    		if (getNumberOfMillisecondsSinceLatestGpsNotification() > 60000) {
	   	    			txtPosition.setTextColor(Color.RED);
	   	    			txtPosition.setText(gpsSearchInProgessStr);
	   	    			myCompassView.gpsOperationalStatusInactif();
	   	    		}

       	    	}
       	    }
       	    }
       	    };
       	    
       	 /**
       	  * Raises or clears the tilt alert from the rotation vector's x and y components.
       	  */
       	 private SensorEventListener mySensorRotationVectorEventListener = 
              	    new SensorEventListener(){
       		 
       	    @Override
       	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
       	    }

       	    @Override
       	    public void onSensorChanged(SensorEvent event) {
       	    	// The sum of the absolute x and y components measures tilt away from flat; e.g.
       	    	// 0.25 + 0.15 = 0.40 exceeds 0.38 and turns the alert on, while 0.2 + 0.1 = 0.3
       	    	// clears it.
       	    	float valOrientation = Math.abs(event.values[0])+Math.abs(event.values[1]);
       	    	if (valOrientation > 0.38) {
       	    	   // alertStatus keeps set and clear calls to transitions only, instead of one
       	    	   // call on every sensor event.
       	    	   if ((ALERT_ORIENTATION_UNKNOWN == alertStatus) ||(ALERT_ORIENTATION_OFF == alertStatus)) {
	   	    			myCompassView.setAlertOrientation();     	    			
	   	    			alertStatus = ALERT_ORIENTATION_ON;
       	    	    }
       	    	} else {
       	    		if ((ALERT_ORIENTATION_UNKNOWN == alertStatus) ||(ALERT_ORIENTATION_ON == alertStatus)) {
	   	    			myCompassView.clearAlertOrientation();     	    			
	   	    			alertStatus = ALERT_ORIENTATION_OFF;
       	    	    }
       	    	}
       	    }
       	    };
    
	/**
	 * Order matters: strings and views first, then default target, spinners, ads, sensors, GPS,
	 * restore, and last the format, whose updateGpsFormatGUI call is what first fills the fields.
	 */
	@Override

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		gpsPositionSavedStr = getResources().getString(R.string.gpsPositionSaved);
		gpsPositionInvalidStr = getResources().getString(R.string.gpsPositionInvalid);
		noQrCodeReaderStr = getResources().getString(R.string.noQrCodeReader);
		gpsSearchInProgessStr = getResources().getString(R.string.gpsSearchInProgess);
		gpsPositionAcquiredStr = getResources().getString(R.string.gpsPositionAcquired);
		
		latitudeShortStr = getResources().getString(R.string.latitudeShort);
		latitudeLongStr= getResources().getString(R.string.latitudeLong);
		longitudeLongStr= getResources().getString(R.string.longitudeLong);
		longitudeShortStr= getResources().getString(R.string.longitudeShort);
		
		myLocationStr = getResources().getString(R.string.myLocation);
		shareViaStr = getResources().getString(R.string.shareVia);
	    latitude = (TextView) findViewById(R.id.textViewLat);
		longitude = (TextView) findViewById(R.id.textViewLLong);
		
		editLatStr = (EditText) findViewById(R.id.editTextLat);
		editLonglStr = (EditText) findViewById(R.id.editTextlong);
	    txtPosition = (TextView) findViewById(R.id.textGpsStatus);
	    startTracking = (Button) findViewById(R.id.buttonStartTracking);
	    stopTracking = (Button) findViewById(R.id.buttonStopTracking);
	    settingsBtn = (Button) findViewById(R.id.buttonSettings);
	    
	    spinnerLat = (Spinner) findViewById(R.id.spinnerLat);
	    spinnerLong = (Spinner) findViewById(R.id.spinnerLong);
	    
	    prefs = getPreferences(MODE_PRIVATE);
	    
	    editDecDMLatStr = (EditText) findViewById(R.id.editTextLatDecDm);
	    editDecDMLonglStr = (EditText) findViewById(R.id.editTextLongDecDm);
	    
	    txtPosition.setGravity(Gravity.CENTER);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // The request is asynchronous; if granted, onRequestPermissionsResult calls startGps again
	    // to start the location updates skipped the first time.
	    ActivityCompat.requestPermissions(this, 
				new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);

	    //initialisation GPS
	    targetedGpsPoint = new gpsPoint();
	    // Starts invalid so the fields stay blank unless restorePreviousTargetPoint finds a saved
	    // target.
	    initGpsPointToDefault(targetedGpsPoint);
	    
		// fillTargetedGpsPointFromInfoScreen maps latitude position 0 to north and 1 to south, and
		// longitude position 0 to west and 1 to east, so the array order must match.
		ArrayAdapter<CharSequence> adapterLat = ArrayAdapter.createFromResource(
		        this, R.array.array_direction_latitude, android.R.layout.simple_spinner_item);
		adapterLat.setDropDownViewResource(android.R.layout.simple_list_item_1);
		spinnerLat.setAdapter(adapterLat);

		ArrayAdapter<CharSequence> adapterLong = ArrayAdapter.createFromResource(
		        this, R.array.array_direction_longitude, android.R.layout.simple_spinner_item);
		adapterLong.setDropDownViewResource(android.R.layout.simple_list_item_1);
		spinnerLong.setAdapter(adapterLong);
		
		
		
	    // compass management
		myCompassView = (MyCompassView)findViewById(R.id.mycompassview);
		
		//Initialize the ADMOBS manager	with the application ID
		MobileAds.initialize(this,getString(R.string. id_application_admobs));
		
		

		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// orientation
		getDirection();
		
		// Opens the location settings screen if the GPS provider is off, then requests updates
		// only if permission is already granted.
		startGps();
		
		// synchronize the target point
		restorePreviousTargetPoint();
		
		LinearLayout myLayout = (LinearLayout)findViewById(R.id.mainLinear);  
		myLayout.setBackgroundColor(Color.LTGRAY);
		
		// Falls back to decimal degrees when no format has been saved yet.
		currentGpsFormat = getCurrentGpsFormat(prefs);
		updateGpsFormatGUI();
		
		// Shows a fixed heading until the first orientation reading replaces it.
		myCompassView.updateDirection(81);
		
		// Get start and info buttons
		startTracking.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {
	        	  // An invalid target only produces a warning; tracking still starts, and the GPS
	        	  // listener skips compass updates until the fields hold a valid point.
	        	  fillTargetedGpsPointFromInfoScreen(targetedGpsPoint);
	        	  if (!targetedGpsPoint.isValidtargetedGpsPoint()) {
	        		  Toast.makeText(getApplicationContext(),getResources().getString(R.string.valid_target_position_requested),
	    	                   Toast.LENGTH_LONG).show();
	        	  }
	        	  startTracking();
	        	  reportGoogleAnalyticsEvent("ui_action", "button_press", "Start Tracking");

	          }});
		
		stopTracking.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {
	        	  // Stopping only changes state and the compass display; removing the location
	        	  // listener here is what stops fixes until startTracking calls startGps.
	        	  stopTracking();
	        	  // Also stops location updates; startTracking requests them again.
	        	  if(locManager!=null)
                     locManager.removeUpdates(myGpsLocationListener);
	        	  reportGoogleAnalyticsEvent("ui_action", "button_press", "Stop Tracking");
	          }});
		
		settingsBtn.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {
	        	  openOptionsMenu();
	          }});
		
		getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );		
	}
	private void reportGoogleAnalyticsEvent(String catString, String actionString, String labelString)  {
		// Analytics reporting is disabled
	}
	 @Override
	  public void onStart() {
	    super.onStart();
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	  }

	  @Override
	  public void onDestroy() {
	    // mySensorManager is set by getDirection during onCreate, so it is non-null here.
	    mySensorManager.unregisterListener(mySensorOrientationEventListener);
	    mySensorManager.unregisterListener(mySensorRotationVectorEventListener);
	    if(locManager!=null)
	       locManager.removeUpdates(myGpsLocationListener);
	    super.onDestroy();
	  }
	 
	 /**
	  * Checks the menu item matching the current format; with GPS_FORMAT_INVALID neither item is
	  * checked.
	  */
	 @Override

     public boolean onCreateOptionsMenu(Menu menu) {

             MenuInflater inflater = getMenuInflater();

             inflater.inflate(R.menu.menu, menu);
             
             Log.d("CREATE MENU ", "onCreateOptionsMenu "+currentGpsFormat);
            
             if (GPS_FORMAT_DD == currentGpsFormat) {
            	 Log.d("CREATE MENU ", "GPS_FORMAT_DD CHECKED");
            	 menu.findItem(R.id.gpsdd).setChecked(true);
             } else if (GPS_FORMAT_DM == currentGpsFormat) {
            	 Log.d("CREATE MENU ", "GPS_FORMAT_DM CHECKED");
            	 menu.findItem(R.id.gpsdm).setChecked(true);
             }
             
             return true;

     }
     /**
      * Repeats the check each time the menu opens, so the mark follows format changes made after
      * the menu was created.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
    	 Log.d("CREATE MENU ", "onPrepareOptionsMenu "+currentGpsFormat);
    	 
         if (GPS_FORMAT_DD == currentGpsFormat) {
        	 Log.d("CREATE MENU ", "GPS_FORMAT_DD CHECKED");
        	 menu.findItem(R.id.gpsdd).setChecked(true);
         } else if (GPS_FORMAT_DM == currentGpsFormat) {
        	 Log.d("CREATE MENU ", "GPS_FORMAT_DM CHECKED");
        	 menu.findItem(R.id.gpsdm).setChecked(true);
         }

    	 
    	 return true;
     }
     private void initGpsPointToDefault(gpsPoint gpsPoint) {
    	 gpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
     }
     
    
     /**
      * Calls startGps so location updates resume after a stop removed the listener.
      */
     private void startTracking() {
    	 myCompassView.startTracking();
    	 trackingStatus = TRACKING_STATUS_IN_PROGESS;
    	 startGps();
     }
     private void stopTracking() {
    	 myCompassView.stopTracking();
    	 trackingStatus = TRACKING_STATUS_STOPPED;
     }

   /**
    * Writes the point into the fields in the current format; does nothing for GPS_FORMAT_INVALID
    * and blanks every field when either coordinate equals INVALID_COORD.
    */
   private void writeGpsPointOnScreen(gpsPoint gpsPoint) {
    		
       if (GPS_FORMAT_INVALID != currentGpsFormat) {
          if ((gpsPoint.getDDLatitude() != INVALID_COORD) && (gpsPoint.getDDLongitude() != INVALID_COORD)) {
             int myCardinal;
             int myCardinal2;
             int monDegre, monDegre2;
             double myMinute, myMinute2;
    		 
             // Cut after the sixth decimal whatever the sign and the number of degree digits, e.g.
             // "48.8566123" becomes "48.856612" and "-122.4194155" becomes "-122.419415".
             if (currentGpsFormat == GPS_FORMAT_DD) {
                 String tmp = Double.toString(gpsPoint.getDDLatitude());
                 if (tmp.length() > tmp.indexOf('.') + 7) {
                      tmp = tmp.substring(0,tmp.indexOf('.') + 7);
                 }
                 editLatStr.setText(tmp);
    		
                 tmp = Double.toString(gpsPoint.getDDLongitude());
                 if (tmp.length() > tmp.indexOf('.') + 7) {
                     tmp = tmp.substring(0,tmp.indexOf('.') + 7);
                 }
                 editLonglStr.setText(tmp);
             } else {
        
                 myCardinal= gpsPoint.getDMDLatitudeCardinal();
                 monDegre = gpsPoint.getDMDLatitudeDegre();
                 myMinute = gpsPoint.getDMDLatitudeMinute();
                 myCardinal2= gpsPoint.getDMDLongitudeCardinal();
                 monDegre2 = gpsPoint.getDMDLongitudeDegre();
                 myMinute2 = gpsPoint.getDMDLongitudeMinute();
    		
                 // Any cardinal other than north selects the south entry; likewise any other than
                 // west selects east.
                 if (CARDINAL_NORD == myCardinal) {
    		    spinnerLat.setSelection(0);
		        } else {
                    spinnerLat.setSelection(1);
                }
                editDecDMLatStr.setText(Integer.toString(monDegre));
                // Minute strings longer than 10 characters are cut to 9, e.g. "51.39738000001"
                // becomes "51.397380"; a string of exactly 10 characters is kept whole.
                String tmp = Double.toString(myMinute);
                if (tmp.length() > 10) {
                     tmp = tmp.substring(0,9);
                }
                editLatStr.setText(tmp);
    	        
    		    if (CARDINAL_OUEST == myCardinal2) {
    		       spinnerLong.setSelection(0);
    		    } else {
    		       spinnerLong.setSelection(1);
    		    }
                editDecDMLonglStr.setText(Integer.toString(monDegre2));
                tmp = Double.toString(myMinute2);
                if (tmp.length() > 10) {
                    tmp = tmp.substring(0,9);
                }
                editLonglStr.setText(tmp);
    		}
          } else {
    		    // The blank state also resets both spinners to their first entries (north and
    		    // west).
    		    spinnerLat.setSelection(0);
                editLatStr.setText("");
                editDecDMLatStr.setText("");
    		
    		    spinnerLong.setSelection(0);
                editLonglStr.setText("");
                editDecDMLonglStr.setText("");
	      }
       }
    }
    /**
     * Parses the fields under the current format into the given point; any parse failure,
     * including an empty field, leaves the point invalid instead of partly set.
     */
    private void fillTargetedGpsPointFromInfoScreen(gpsPoint gpsPoint) {
    	int monDegre=0;
    	int monDegre2=0;
    	double myMinute=0;
    	double myMinute2=0;
    	int myCardinal;    	
    	int myCardinal2;
    	boolean errorDetected;
    	
        if (GPS_FORMAT_INVALID == currentGpsFormat) {
        	gpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
    	} else if (GPS_FORMAT_DD == currentGpsFormat) {
    		String tmpLat = editLatStr.getText().toString();
    		String tmpLong = editLonglStr.getText().toString();

    		// The strings are validated before parsing, so parseDouble is reached only for text
    		// that isValidGpsPoint accepted.
    		if (1 == gpsT.isValidGpsPoint(tmpLat, tmpLong)) {
    			gpsPoint.setValueDD(Double.parseDouble(tmpLat), Double.parseDouble(tmpLong));
    		} else {
    			gpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
    		}
    	} else {
    		// Position 0 of each spinner is north or west, matching the order used by
    		// writeGpsPointOnScreen.
    		myCardinal = (spinnerLat.getSelectedItemPosition()==0)? CARDINAL_NORD : CARDINAL_SUD;
    		myCardinal2 = (spinnerLong.getSelectedItemPosition()==0)? CARDINAL_OUEST : CARDINAL_EST;
    		errorDetected = false;
    		try {
			    // Degrees are parsed as a decimal and rounded, so "48.6" gives 49 instead of an
			    // error.
			    monDegre = (int)Math.round(Double.parseDouble(editDecDMLatStr.getText().toString()));
    		} catch (java.lang.NumberFormatException nfe) {
    			errorDetected = true;
    		}
    		try {
    		   monDegre2 = (int)Math.round(Double.parseDouble(editDecDMLonglStr.getText().toString()));
    		} catch (java.lang.NumberFormatException nfe) {
    			errorDetected = true;
    		}
    		try {
			   myMinute = Double.parseDouble(editLatStr.getText().toString());
    		} catch (java.lang.NumberFormatException nfe) {
    			errorDetected = true;
    		}
    		try {
    		   myMinute2 = Double.parseDouble(editLonglStr.getText().toString());
    		} catch (java.lang.NumberFormatException nfe) {
    			errorDetected = true;
    		}
    		if (errorDetected == false) {
    		   gpsPoint.setValueDM(myCardinal, monDegre, myMinute, myCardinal2, monDegre2, myMinute2);
    		} else {
     			gpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
    		}
    	}
    }
     /**
      * Reads the saved format, with decimal degrees as the default.
      */
     private int getCurrentGpsFormat(SharedPreferences prefs) {
 		
	     return prefs.getInt("defaultGpsFormat", GPS_FORMAT_DD);
 		
     }
     
     /**
      * Shows the spinners and degree fields with short labels for DM and hides them with long
      * labels otherwise, then rewrites the fields from targetedGpsPoint in the new layout.
      */
     private void updateGpsFormatGUI() {
    	 if (currentGpsFormat == GPS_FORMAT_DM) {
	   	    spinnerLat.setVisibility(Spinner.VISIBLE);
	   	    spinnerLong.setVisibility(Spinner.VISIBLE);
	   	    
	   	    editDecDMLatStr.setVisibility(EditText.VISIBLE);
	   	    editDecDMLonglStr.setVisibility(EditText.VISIBLE);
	   	    latitude.setText(latitudeShortStr);
		    longitude.setText(longitudeShortStr);
	    	 
		    
	     } else {
	        spinnerLat.setVisibility(Spinner.GONE);
	       	spinnerLong.setVisibility(Spinner.GONE);
	        editDecDMLatStr.setVisibility(EditText.GONE);
	       	editDecDMLonglStr.setVisibility(EditText.GONE);	
	       	latitude.setText(latitudeLongStr);
	        longitude.setText(longitudeLongStr);	 
	     }
    	 writeGpsPointOnScreen(targetedGpsPoint);

     }
     /**
      * Makes the last fix the target and saves it under the storedLatitude/storedLongitude keys,
      * separate from the currentTargeted keys written on exit; with no valid fix the target is
      * cleared and the fields are blanked.
      */
     private void storeCurrentPosition() {
    	 
    	 if (1 == positionDetected && 1 == gpsT.isValidGpsPoint(latStr,lonStr)) {
    		 double curLat = Double.parseDouble(latStr);
    		 double curLng = Double.parseDouble(lonStr);
    		 
    		 targetedGpsPoint.setValueDD(curLat,curLng);
    		 
    	     SharedPreferences.Editor editor = prefs.edit();
             editor.putString("storedLatitude", latStr);
             editor.putString("storedLongitude", lonStr);
             editor.commit();
             
             Toast.makeText(getApplicationContext(), gpsPositionSavedStr+" Lat=" + latStr + "Long=" + lonStr, Toast.LENGTH_SHORT).show();

    	 } else {
    		 //pas de position valide courante !!!
    		 targetedGpsPoint.setValueDD(INVALID_COORD,INVALID_COORD);		 
    		 Toast.makeText(getApplicationContext(), gpsPositionInvalidStr, Toast.LENGTH_LONG).show();
    	 }
    	 writeGpsPointOnScreen(targetedGpsPoint);
     }
     /**
      * Absent keys clear the target; keys that are present but fail validation leave the target
      * and the screen as they were.
      */
     private void restoreTargetPosition(SharedPreferences prefs) {
    	 String defaultLatitude = prefs.getString("storedLatitude", null);
    	 String defaultLongitude = prefs.getString("storedLongitude", null);
    	 if ((null != defaultLatitude) && (null != defaultLongitude)) {
    	    if (1 == gpsT.isValidGpsPoint(defaultLatitude, defaultLongitude)) {
    	      targetedGpsPoint.setValueDD(Double.parseDouble(defaultLatitude), Double.parseDouble(defaultLongitude));
    	      writeGpsPointOnScreen(targetedGpsPoint);
    	    }
    	 } else {
    		 targetedGpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
    		 writeGpsPointOnScreen(targetedGpsPoint);
    	 }
     }
     /**
      * Loads the saved position into the target and starts tracking toward it.
      */
     private void guideToStoredPosition() {
    	 //restaurer la derniere position sauvegardée
		 restoreTargetPosition(prefs);
    	 startTracking(); 
    	 //demarrer la localisation jusqu'à la position couramment sauvegardée	 
     }
     /**
      * The fields are read under the old format first; reading them after the switch would parse
      * degree-minute text as decimal degrees or the reverse.
      */
     private void setGpsFormat(int gpsFormat) {
    	 //Recuperer la valeeur courante
    	 fillTargetedGpsPointFromInfoScreen(targetedGpsPoint);

    	 currentGpsFormat = gpsFormat;
    	 
    	 //sauver cette valeur
    	 SharedPreferences.Editor editor = prefs.edit();
 		 editor.putInt("defaultGpsFormat", currentGpsFormat);
 		 editor.commit();
 		 
 		 //et modifer l'IHM
 		 updateGpsFormatGUI();
 	}
     /**
      * Reads the keys written by finishProcess; with no keys the target keeps its current value,
      * and invalid saved values clear it with a warning.
      */
     private void restorePreviousTargetPoint() {
	   //recuperer precedente valeur	
	   String targetLat = prefs.getString("currentTargetedLatitude", null);
	   String targetLng = prefs.getString("currentTargetedLongitude", null);
	   if ((null != targetLat) && (null != targetLng)) {
	     if (1 == gpsT.isValidGpsPoint(targetLat, targetLng)) {
		     targetedGpsPoint.setValueDD(Double.parseDouble(targetLat),Double.parseDouble(targetLng));
		 } else {
			 targetedGpsPoint.setValueDD(INVALID_COORD, INVALID_COORD);
			 Toast.makeText(getApplicationContext(), gpsPositionInvalidStr, Toast.LENGTH_LONG).show();
		 }
	   }
	   writeGpsPointOnScreen(targetedGpsPoint);
    }
     /**
      * Shares the last fix as text with a map link through the system chooser; without a valid fix
      * only a warning is shown.
      */
     private void sharePosition() {
        if (1 == gpsT.isValidGpsPoint(latStr,lonStr)) {
    	   Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	   sharingIntent.setType("text/plain");

    	   String shareLocation= myLocationStr + ": Latitude / Longitude = " + latStr + " " + lonStr+"  -  Google Mpas: https://maps.google.fr" + "/maps?q=" + latStr +","+lonStr + "&hl=fr&num=1&t=m&z=12";
    	   sharingIntent.putExtra(Intent.EXTRA_SUBJECT, myLocationStr);
    	   sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLocation);
    	   startActivity(Intent.createChooser(sharingIntent, shareViaStr));
        } else {
        	Toast.makeText(getApplicationContext(), gpsPositionInvalidStr, Toast.LENGTH_LONG).show();
        }
     }
     /**
      * Saves the target read from the fields as decimal-degree strings, so an invalid target is
      * stored as the INVALID_COORD value, then clears the keep-screen-on flag and closes the
      * activity.
      */
     private void finishProcess() {
    	 //Conserver la position couramment en cours de saisie;
		 SharedPreferences.Editor editor = prefs.edit();
		 fillTargetedGpsPointFromInfoScreen(targetedGpsPoint);
		 String targetLat = Double.toString(targetedGpsPoint.getDDLatitude());
		 String targetLng = Double.toString(targetedGpsPoint.getDDLongitude());
		 editor.putString("currentTargetedLatitude", targetLat);
		 editor.putString("currentTargetedLongitude", targetLng);
		 editor.commit();
    	 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 finish();
     }
	/**
	 * The target is saved only on this path, not in onStop or onDestroy.
	 */
	@Override
	public void onBackPressed() {
		finishProcess();
	}
	/**
	 * Returns true for every known item, including back, which has no action; unknown ids return
	 * false so the framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	        boolean retour;



	        switch(item.getItemId())

	        {

	                case R.id.storeCurrentPosition :

	                        storeCurrentPosition();
	                        reportGoogleAnalyticsEvent("ui_action", "button_press", "Store Current Position");

	                        retour = true;

	                break;
	                
	                case R.id.backToStoredPosition:
	                	
	                        guideToStoredPosition();
	                        reportGoogleAnalyticsEvent("ui_action", "button_press", "Back to store Position");
	                        retour = true;	                	
	                break;
	                
	                case R.id.gpsdm:
	                	setGpsFormat(GPS_FORMAT_DM);
	                	reportGoogleAnalyticsEvent("ui_action", "button_press", "GPS Format DM");
	                	retour = true;	                		
	                break;

	                case R.id.gpsdd:
	                	setGpsFormat(GPS_FORMAT_DD);
	                	reportGoogleAnalyticsEvent("ui_action", "button_press", "GPS Format DD");
	                		                	
	                 retour = true;	
	                 break;

	                case R.id.sharePosition:
	                	sharePosition();
	                	reportGoogleAnalyticsEvent("ui_action", "button_press", "Share Position");
	                	retour = true;
	                break;

	                case R.id.flashQrCode:
	                	flashQrCode();
	                	reportGoogleAnalyticsEvent("ui_action", "button_press", "Flash QR Code");
	                	retour = true;
	                break;

	                case R.id.back :
	                	//Back on main menu
	                        retour = true;
	                break;

	                default:

	                	retour = false;

	            }
	        

	        return retour;
		}
	
	
	/**
	 * Starts a scanner only when some activity can handle the SCAN action; request code 123 is
	 * matched in onActivityResult.
	 */
	public void flashQrCode()
	
	{
		Intent intent1 = new Intent();
        intent1.setAction("com.google.zxing.client.android.SCAN");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
        if ( list.size() > 0 )
        {
        	startActivityForResult( intent1, 123);
        }
         else
        {
        	Toast.makeText(getApplicationContext(), noQrCodeReaderStr, Toast.LENGTH_LONG).show();
        }
	}	
	
	@Override 
	public  void  onActivityResult ( int  requestCode,  int  resultCode, Intent  data)
		{
		 super .onActivityResult (requestCode,  resultCode,  data);
	     // Any result other than RESULT_OK for the scan request, such as a cancel, shows the
	     // invalid-position warning.
	     if ( requestCode ==  123 )
	     {
	       if ( resultCode ==  RESULT_OK )
	       {
	          String result  = data.getStringExtra("SCAN_RESULT");
	          processFlashCodeData (result);
	       }
	        else
	       {
	       	//pret pour le traitement du canel de scan
				Toast.makeText(getApplicationContext(), gpsPositionInvalidStr, Toast.LENGTH_LONG).show();
	       
	       }
	     }
	}
	
	/**
	 * Accepts "geo:lat,lng" scan text, e.g. "geo:48.85,2.35" becomes "48.85,2.35" and then the
	 * tokens "48.85" and "2.35"; text with a third value such as altitude splits into three tokens
	 * and is ignored.
	 */
	public void processFlashCodeData (String codeData) {
		String geoStr = "GEO:";
		// The prefix check ignores case, but only the exact forms "GEO:" and "geo:" are removed,
		// so a mixed-case prefix stays attached to the latitude token.
		if (codeData.toLowerCase().contains(geoStr.toLowerCase())) {
 			codeData = codeData.replace("GEO:","");
 			codeData = codeData.replace("geo:","");
			String tok[];
 			tok = codeData.split(",");
			if (tok.length == 2) {
				// This local latStr shadows the field, so a scanned code never replaces the last
				// GPS fix.
				String latStr = tok[0];
			    String LongStr = tok[1];
			    	 
	            // Invalid coordinates are dropped without a message and the current target is
	            // kept.
	            if (1 == gpsT.isValidGpsPoint(latStr,LongStr)) {
	               targetedGpsPoint.setValueDD(Double.parseDouble(latStr),Double.parseDouble(LongStr));
	    	       writeGpsPointOnScreen(targetedGpsPoint);
	            }  
			}
		}
	}

	
	/**
	 * Registers one listener on the first magnetometer and the first accelerometer, and a second
	 * listener on the first rotation-vector sensor; a missing sensor is skipped, and without both
	 * of the first two the heading never updates.
	 */
	public void getDirection() {
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	
		//Get orientation of terminal
		List<Sensor> mySensorsMagneticField = mySensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if(mySensorsMagneticField.size()>0){
			mySensorManager.registerListener(mySensorOrientationEventListener, mySensorsMagneticField.get(0), SensorManager.SENSOR_DELAY_UI);			
		}
				
		List<Sensor> mySensorsAcceleration = mySensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(mySensorsAcceleration.size()>0){
			mySensorManager.registerListener(mySensorOrientationEventListener, mySensorsAcceleration.get(0), SensorManager.SENSOR_DELAY_UI);			
		}

		//monitor the rotation vector to manage alert process
		List<Sensor> mySensorsRotationVector = mySensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
		if(mySensorsRotationVector.size()>0){
			mySensorManager.registerListener(mySensorRotationVectorEventListener, mySensorsRotationVector.get(0), SensorManager.SENSOR_DELAY_UI);			
		}			

	}
	
	/**
	 * Called from onCreate, startTracking and the permission result; it shows the searching status
	 * in red before any fix arrives.
	 */
	public void startGps() {
		txtPosition.setTextColor(Color.RED);
		txtPosition.setText(gpsSearchInProgessStr);
		locManager = (LocationManager)    
    		getSystemService(Context.LOCATION_SERVICE);	
	    // Opening the location settings does not stop this method; updates are still requested for
	    // the GPS provider below.
	    if(true != locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	        Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(in);
        }
        // Minimum 500 ms and 1 m between updates. Without the location permission this waits
        // for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, myGpsLocationListener);
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults[0] belongs to the single permission requested in onCreate; the request code
		// is not checked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startGps();
		}
	}
	
	
	/**
	 * Milliseconds since the last fix, measured on the wall clock; huge until the first fix
	 * because lastGpsNotificationTime starts at 0.
	 */
	private long getNumberOfMillisecondsSinceLatestGpsNotification() {
        return System.currentTimeMillis() - lastGpsNotificationTime;		
	}
	
	/**
	 * Called on every fix so the orientation listener's 60-second staleness check restarts.
	 */
	private void refreshGpsDetectionTime() {
		lastGpsNotificationTime = System.currentTimeMillis();
	}
}
