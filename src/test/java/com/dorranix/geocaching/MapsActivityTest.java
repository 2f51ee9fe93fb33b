/*
 * Builds MapsActivity under Robolectric and checks that the root of its content view is a
 * FrameLayout, which is all this test asks of its layout.
 */
package com.dorranix.geocaching;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void opensItsMapsLayout() {
        // setup() runs creation through resume, so a layout that fails to inflate fails here.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ViewGroup content = maps.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}
