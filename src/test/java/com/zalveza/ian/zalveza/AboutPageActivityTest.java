/*
 * Checks the about screen after one scan. Its list has a row for the device, a row for the app,
 * and a row for each listed controller.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {

    @Test
    public void listsDeviceAppAndEveryController() {
        ZalveZaHomeActivity home = startHome();
        // The scan adds one real controller after the two simulators, so it becomes the third
        // controller.
        scan(REAL_602, advert("Layout One", "602"));
        shadowOf(home).clickMenuItem(R.id.menu_about);
        AboutPageActivity about = start(home, AboutPageActivity.class);

        ListView list = about.findViewById(R.id.aboutListView);
        // Five rows: device, app, the two simulators, and the scanned controller at position 4.
        assertEquals(5, list.getAdapter().getCount());
        View device = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) device.findViewById(R.id.rowDetails)).getText().toString().startsWith("Device: "));
        View app = list.getAdapter().getView(1, null, list);
        assertEquals("Version = 1.0", ((TextView) app.findViewById(R.id.rowDetails)).getText().toString());
        View found = list.getAdapter().getView(4, null, list);
        assertEquals("Name = \"Layout One\"    BT Address = " + REAL_602, ((TextView) found.findViewById(R.id.rowTitle)).getText().toString());
        // The RSSI -60 and version "2.10" come from AppTestSupport.scan and AppTestSupport.advert.
        assertEquals("Model No. = 602   Software Version = 2.10   RSSI = -60", ((TextView) found.findViewById(R.id.rowDetails)).getText().toString());
    }
}
