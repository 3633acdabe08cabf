/*
 * Drives ZalveZaHomeActivity with simulated Bluetooth LE scan results. The list always starts with
 * the 602 and 522 simulators, followed by each distinct controller that is found. Picking a row
 * starts the screen for that controller's type, with the Controller parcelled in the intent. The
 * tests also cover auto-connect from saved preferences, keeping a simulator's auto setting across
 * settings screens and a new home start, and the location permission request before Android 12.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZalveZaHomeActivityTest {

    @Test
    public void listsSimulatorsAndFoundControllersAndOpensTheirScreens() {
        ZalveZaHomeActivity home = startHome();
        // Scanning the same address twice lists it once. The raw advert from another address does
        // not become a row, which leaves three rows in total.
        scan(REAL_602, advert("Layout One", "602"));
        scan("AA:BB:CC:00:00:09", new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18});
        scan(REAL_602, advert("Layout One", "602"));

        ListView list = home.findViewById(R.id.controllerListView);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).contains(Controller.SIMULATOR_602));
        assertTrue(((String) list.getAdapter().getItem(1)).contains(Controller.SIMULATOR_522));

        // Row 2 is the scanned 602, which opens TrainControlActivity with the address and
        // advertised name carried in the parcelled Controller.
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
        // The final "true" in the saved list makes the scan start DualControlActivity at once,
        // with no tap on a row.
        Utils.savePreferencesNew(home, REAL_522, Arrays.asList("A", "B", "", "", "", "", "", "", "", "", "", "", "", "", "true"));
        scan(REAL_522, advert("Two Tracks", "522"));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DualControlActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aSimulatorKeepsItsTickAndANewStartOpensIt() {
        TrainControlActivity train = TrainControlActivityTest.openSimulator();
        shadowOf(train).clickMenuItem(R.id.menu_settings);
        Intent request = shadowOf(train).getNextStartedActivity();
        // The settings activity is built from the intent the menu started, so the later rebuild
        // from the same intent reads what was saved.
        TrainSettingsActivity settings = Robolectric.buildActivity(TrainSettingsActivity.class, request).setup().get();
        ((CheckBox) settings.findViewById(R.id.autoCheckBox)).setChecked(true);
        settings.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the dialog raised by leaving settings, and idle lets the
        // queued work finish.
        idle(10);

        TrainSettingsActivity again = Robolectric.buildActivity(TrainSettingsActivity.class, request).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.autoCheckBox)).isChecked());
        // A fresh home start opens TrainControlActivity for the 602 simulator at once, without any
        // scan result.
        Intent started = shadowOf(startHome()).getNextStartedActivity();
        assertEquals(TrainControlActivity.class.getName(), started.getComponent().getClassName());
        Controller simulator = started.getParcelableExtra("com.zalveza.ian.zalveza.Controller");
        assertEquals(Controller.SIMULATOR_602, simulator.getMacAddress());
    }

    @Test
    public void beforeAndroid12AsksForLocationAndScansOnceAllowed() {
        shadowOf(adapter()).setEnabled(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to R, which is before Android 12, and the finally block restores it so
        // later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ZalveZaHomeActivity home = Robolectric.buildActivity(ZalveZaHomeActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
            // No scan is registered until permission is granted. After a granted result, exactly
            // one scan callback appears.
            assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
