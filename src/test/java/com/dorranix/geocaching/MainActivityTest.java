/*
 * Drives MainActivity under Robolectric. start() builds the screen with three sensors and location
 * already allowed; fix() and sense() feed it simulated GPS fixes and sensor events; dial() reads
 * back what the compass view draws. The tests then assert on view text, toasts, started intents
 * and registered listeners. The activity field's initialiser calls start(), which also sets
 * sensors and controller, so each test begins with a fresh resumed screen. A second start() within
 * a test replaces all three, and the target and format set before it are still shown afterwards.
 */
package com.dorranix.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The jobs of the main screen, with GPS and sensors played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assigned by start(); the sensors are added to this manager, and sense() sends its events
     * through it.
     */
    SensorManager sensors;
    /**
     * Kept so that a test can take the activity from start() through the rest of its lifecycle
     * (pause, stop, destroy).
     */
    ActivityController<MainActivity> controller;
    /**
     * Runs for every test instance, so setup happens before each test method.
     */
    MainActivity activity = start();

    /**
     * Opens the screen as the launcher does, on a device with the three sensors the app uses, for a
     * user who has allowed location.
     */
    MainActivity start() {
        // Location is granted before the build, so the activity finds it allowed while it is
        // created and registers for GPS straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class);
        // The manager is taken from the activity once it is built but before setup() runs onCreate
        // through onResume, so the sensors exist before the app can look them up.
        sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        return controller.setup().get();
    }

    LocationManager gps() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix, delivered once the app's 500 ms minimum time has passed. */
    void fix(double latitude, double longitude) {
        // Moving the clock on by one second is more than the 500 ms minimum, so back-to-back fix()
        // calls are each delivered.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the clock time that was just advanced, so it counts as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps()).simulateLocation(location);
        // Runs what the delivery posted, so the screen is updated before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    void sense(int type, float... values) {
        // Delivered at once to the registered listeners; the values are the axes in the order the
        // sensor type defines.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void typeTargetInDd() {
        // The target most tests use. In DD mode these two fields hold the latitude and the
        // longitude; in DM mode they hold the minutes (see tracksTargetTypedInDm).
        type(R.id.editTextLat, "48.110755");
        type(R.id.editTextlong, "-1.673212");
    }

    /** Start, with no warning; a fix 8771 m from the target puts the arrow and distance on the dial. */
    void startAndSeeTheTarget() {
        // The assertNull needs no earlier toast in the test, which is why tracksTargetTypedInDd
        // resets toasts before calling this.
        press(R.id.buttonStartTracking);
        assertNull(ShadowToast.getLatestToast());
        fix(48.046185, -1.605234);
        // The whole dial text is passed as the message, so a failure shows everything that was
        // drawn.
        assertTrue(dial(), dial().contains("8771 m"));
    }

    void press(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action bar, which holds the options menu. */
    Toolbar actionBar() {
        // The platform action bar is found through its framework resource name "action_bar" and
        // returned as a Toolbar.
        return activity.findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
    }

    /** The texts the dial draws, each with its place. */
    String dial() {
        // Draws the compass onto a blank canvas and lists each drawText from ShadowCanvas as "text
        // at x,y", one per line with rounded coordinates; tests match substrings such as "8771 m",
        // or check that the first line starts with "N at ".
        Canvas canvas = new Canvas();
        activity.myCompassView.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            texts.append(text.text).append(" at ").append(Math.round(text.x)).append(',').append(Math.round(text.y)).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void opensSearchingWithDdFieldsDialSensorsAndGps() {
        // No fix has come yet, so the status shows red "searching".
        assertEquals("GPS: searching…", text(R.id.textGpsStatus));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.textGpsStatus)).getCurrentTextColor());
        assertEquals("Latitude", text(R.id.textViewLat));
        assertEquals("Longitude", text(R.id.textViewLLong));
        assertTrue(dial().startsWith("N at "));
        // Three sensors were added but only two listeners register; the heading test feeds
        // accelerometer and magnetic events, and the tilt test feeds rotation-vector events.
        assertEquals(2, shadowOf(sensors).getListeners().size()); // heading and tilt
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners().size());

        // At the first launch GPS waits until the user allows location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second activity is built while location is denied; it asks for permission and does not
        // register for GPS until the answer comes, here with request code 1.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        // The check is on this listener itself, so the registration from the field's activity
        // doesn't count.
        assertFalse(shadowOf(gps()).getLocationUpdateListeners().contains(first.myGpsLocationListener));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        first.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(gps()).getLocationUpdateListeners().contains(first.myGpsLocationListener));
    }

    /**
     * Instrumenting the app's own package lets Robolectric's clock stand in for the time the app
     * reads, so idling the looper 61 seconds makes the fix older than a minute.
     */
    @Test
    @Config(instrumentedPackages = "com.dorranix.geocaching")
    public void showsTheFixThenSearchesAgainAfterAMinuteWithout() {
        TextView status = activity.findViewById(R.id.textGpsStatus);
        fix(48.046185, -1.605234);
        // The status shows five decimals, rounded: 48.046185 becomes 48.04619 and -1.605234
        // becomes -1.60523.
        assertEquals("Coord.: 48.04619 , -1.60523", status.getText().toString());
        assertEquals(Color.BLUE, status.getCurrentTextColor());
        // Sensor readings just after a fix leave the status blue.
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        assertEquals(Color.BLUE, status.getCurrentTextColor());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // After a minute with no fix, the next sensor reading turns the status back to red
        // "searching".
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        assertEquals("GPS: searching…", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void headingTurnsTheDial() {
        // The readings describe a device lying flat (gravity on z) with the field along y; the
        // drawing changes, yet N is still the first text drawn.
        String before = dial();
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        assertNotEquals(before, dial());
        assertTrue(dial().startsWith("N at "));
    }

    @Test
    public void tiltShowsTheHoldFlatAlertUntilFlat() {
        // A rotation vector of 0.3, 0.2 tilts the device enough for the alert, and 0.1, 0.1 does
        // not.
        sense(Sensor.TYPE_ROTATION_VECTOR, 0.3f, 0.2f, 0);
        assertTrue(dial().contains("Hold the device flat"));
        sense(Sensor.TYPE_ROTATION_VECTOR, 0.1f, 0.1f, 0);
        assertFalse(dial().contains("Hold the device flat"));
    }

    @Test
    public void tracksTargetTypedInDd() {
        // Start with no target only warns. The reset clears that toast, so the assertNull in
        // startAndSeeTheTarget checks just its own press.
        press(R.id.buttonStartTracking);
        assertEquals("Enter a valid target position", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        typeTargetInDd();
        startAndSeeTheTarget();
    }

    @Test
    public void tracksTargetTypedInDm() {
        // DM mode is chosen from the menu. 48° 6.6453' is 48 + 6.6453/60 = 48.110755, and 1°
        // 40.39272' is 1 + 40.39272/60 = 1.673212, negated for west. This is the same target as
        // typeTargetInDd, so the dial shows the same 8771 m.
        shadowOf(activity).clickMenuItem(R.id.gpsdm);
        ((Spinner) activity.findViewById(R.id.spinnerLat)).setSelection(0); // North
        type(R.id.editTextLatDecDm, "48");
        type(R.id.editTextLat, "6.6453");
        ((Spinner) activity.findViewById(R.id.spinnerLong)).setSelection(0); // West
        type(R.id.editTextLongDecDm, "1");
        type(R.id.editTextlong, "40.39272");
        startAndSeeTheTarget();
    }

    @Test
    public void stopHidesArrowAndStartTracksAgain() {
        typeTargetInDd();
        startAndSeeTheTarget();
        press(R.id.buttonStopTracking);
        assertFalse(dial().contains(" m\n"));
        // Stop also gives up the GPS registration; start registers again, so a fix from another
        // spot shows its own distance, 7998 m.
        assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
        press(R.id.buttonStartTracking);
        fix(48.051568, -1.611885);
        assertTrue(dial(), dial().contains("7998 m"));
    }

    @Test
    public void sharesTheFixThroughAChooser() {
        // Before any fix, sharing only warns. After a fix it opens a chooser wrapping an
        // ACTION_SEND whose text holds the latitude and longitude with six decimals, separated by
        // a space.
        shadowOf(activity).clickMenuItem(R.id.sharePosition);
        assertEquals("No valid position", ShadowToast.getTextOfLatestToast());
        fix(48.046185, -1.605234);
        shadowOf(activity).clickMenuItem(R.id.sharePosition);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("48.046185 -1.605234"));
    }

    @Test
    public void scansTargetFromQrCode() {
        // With no app answering the zxing SCAN action, the menu only toasts. Once one is
        // registered, the scan starts, and a "geo:lat,long" SCAN_RESULT fills the two target
        // fields.
        shadowOf(activity).clickMenuItem(R.id.flashQrCode);
        assertEquals("No QR code reader is installed", ShadowToast.getTextOfLatestToast());

        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "scanner";
        scanner.activityInfo.name = "Scan";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
        shadowOf(activity).clickMenuItem(R.id.flashQrCode);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "geo:48.110755,-1.673212"));
        assertEquals("48.110755", text(R.id.editTextLat));
        assertEquals("-1.673212", text(R.id.editTextlong));

        shadowOf(activity).clickMenuItem(R.id.flashQrCode);
        // A cancelled scan with no data intent gives the no-position toast.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("No valid position", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeepsTheTargetForTheNextStart() {
        typeTargetInDd();
        // Back finishes the screen. Destroying it through the controller must remove every sensor
        // and GPS listener, and a new start() shows the typed target again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
        activity = start();
        assertEquals("48.110755", text(R.id.editTextLat));
        assertEquals("-1.673212", text(R.id.editTextlong));
    }

    @Test
    public void switchingFormatRewritesTheTargetAndIsKept() {
        typeTargetInDd();
        shadowOf(activity).clickMenuItem(R.id.gpsdm);
        assertEquals("Lat.", text(R.id.textViewLat));
        // Switching the typed target to DM: the latitude 48.110755 minus 48 comes out slightly
        // below 0.110755 in floating point, so the minutes show as 6.6452999, cut to seven
        // decimals; the longitude -1.673212 becomes West 1 40.39272.
        assertEquals("North 48 6.6452999", ((Spinner) activity.findViewById(R.id.spinnerLat)).getSelectedItem()
                + " " + text(R.id.editTextLatDecDm) + " " + text(R.id.editTextLat));
        assertEquals("West 1 40.39272", ((Spinner) activity.findViewById(R.id.spinnerLong)).getSelectedItem()
                + " " + text(R.id.editTextLongDecDm) + " " + text(R.id.editTextlong));
        shadowOf(activity).clickMenuItem(R.id.gpsdd);
        // Converting back gives 48 + 6.6452999/60 ≈ 48.1107549983, which is shown as 48.110754:
        // cut off, not rounded.
        assertEquals("48.110754", text(R.id.editTextLat));
        assertEquals("-1.673212", text(R.id.editTextlong));
        shadowOf(activity).clickMenuItem(R.id.gpsdm);

        // The DM choice outlives the restart: the new screen has the "Lat." label, and gpsdm is
        // checked in the action bar menu.
        activity = start();
        assertEquals("Lat.", text(R.id.textViewLat));
        assertTrue(actionBar().getMenu().findItem(R.id.gpsdm).isChecked());
    }

    @Test
    public void storingWithoutFixWarnsAndClears() {
        typeTargetInDd();
        // Storing without a fix warns and also empties both target fields.
        shadowOf(activity).clickMenuItem(R.id.storeCurrentPosition);
        assertEquals("No valid position", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.editTextLat));
        assertEquals("", text(R.id.editTextlong));
    }

    @Test
    public void storesTheFixAndGuidesBackToIt() {
        // After a fix is stored and the fields are cleared, back-to-stored fills them again, and a
        // fix elsewhere shows 8771 m to the stored spot.
        fix(48.110755, -1.673212);
        shadowOf(activity).clickMenuItem(R.id.storeCurrentPosition);
        assertEquals("Position saved: Lat=48.110755Long=-1.673212", ShadowToast.getTextOfLatestToast());
        type(R.id.editTextLat, "");
        type(R.id.editTextlong, "");
        shadowOf(activity).clickMenuItem(R.id.backToStoredPosition);
        assertEquals("48.110755", text(R.id.editTextLat));
        assertEquals("-1.673212", text(R.id.editTextlong));
        fix(48.046185, -1.605234);
        assertTrue(dial(), dial().contains("8771 m"));

        // A signed three-digit longitude keeps its sixth decimal on screen, so the target stays put.
        fix(37.7749295, -122.4194155);
        shadowOf(activity).clickMenuItem(R.id.storeCurrentPosition);
        shadowOf(activity).clickMenuItem(R.id.backToStoredPosition);
        fix(37.7749295, -122.4194155);
        // Standing on the restored spot must draw "0 m" at the start of a dial line; the leading
        // newline keeps a value such as "10 m" from matching.
        assertTrue(dial(), dial().contains("\n0 m at "));
    }

    @Test
    public void settingsOpensTheOptionsMenu() {
        // The settings button opens a popup as a second window, found through the window manager
        // shadow, and it holds the "Store current position" item.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        press(R.id.buttonSettings);
        // Idling first lets what the click posted run before the windows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, windows.getViews().size());
        ArrayList<View> items = new ArrayList<>();
        windows.getViews().get(1).findViewsWithText(items, "Store current position", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());
    }
}
