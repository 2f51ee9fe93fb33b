package com.dorranix.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

/** The jobs of the main screen, with GPS and sensors played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    SensorManager sensors;
    MainActivity activity = start();

    /** Opens the screen as the launcher does, on a device with the three sensors the app uses. */
    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        return controller.setup().get();
    }

    LocationManager gps() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts the dial draws, each with its place. */
    String dial() {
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
        assertEquals("GPS: searching…", text(R.id.textGpsStatus));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.textGpsStatus)).getCurrentTextColor());
        assertEquals("Latitude", text(R.id.textViewLat));
        assertEquals("Longitude", text(R.id.textViewLLong));
        assertTrue(dial().startsWith("N at "));
        assertEquals(2, shadowOf(sensors).getListeners().size()); // heading and tilt
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners().size());
    }
}
