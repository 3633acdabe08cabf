package com.zalveza.ian.zalveza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalveZaHomeActivityTest {

    @Test
    public void launcherStartsWithBothSimulators() {
        System.out.println("clock " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        ZalveZaHomeActivity activity = Robolectric.buildActivity(ZalveZaHomeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.controllerListView);
        assertEquals(2, list.getAdapter().getCount());
    }
}
