package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZalveZaHomeActivityTest {

    @Test
    public void listsSimulatorsAndFoundControllersAndOpensTheirScreens() {
        ZalveZaHomeActivity home = startHome();
        scan(REAL_602, advert("Layout One", "602"));
        scan("AA:BB:CC:00:00:09", new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18});
        scan(REAL_602, advert("Layout One", "602"));

        ListView list = home.findViewById(R.id.controllerListView);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).contains(Controller.SIMULATOR_602));
        assertTrue(((String) list.getAdapter().getItem(1)).contains(Controller.SIMULATOR_522));

        TrainControlActivity train = openRow(home, 2, TrainControlActivity.class);
        Controller controller = train.getIntent().getParcelableExtra("com.zalveza.ian.zalveza.Controller");
        assertEquals(REAL_602, controller.getMacAddress());
        assertEquals("Layout One", controller.getAdvertisedName());
        DualControlActivity dual = openRow(home, 1, DualControlActivity.class);
        Controller simulator = dual.getIntent().getParcelableExtra("com.zalveza.ian.zalveza.Controller");
        assertTrue(simulator.is522Simulator());
    }

    @Test
    public void autoConnectOpensAFoundControllersScreenAtOnce() {
        ZalveZaHomeActivity home = startHome();
        Utils.savePreferencesNew(home, REAL_522, Arrays.asList("A", "B", "", "", "", "", "", "", "", "", "", "", "", "", "true"));
        scan(REAL_522, advert("Two Tracks", "522"));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DualControlActivity.class.getName(), started.getComponent().getClassName());
    }
}
