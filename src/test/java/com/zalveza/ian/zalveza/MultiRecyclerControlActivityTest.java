/*
 * Robolectric tests for the list screen that shows one row per controller. The first drives
 * simulator rows by their sliders and stop button, reading each row's stop-button visibility to
 * tell moving from standing. The others use connectRealController, which scans one or two
 * controllers, opens the list and connects them with fixed settings bytes and names. Those tests
 * check what a row shows, the bytes a slider writes, that the screen finishes on disconnection,
 * that broadcasts for an unknown address change nothing, and that a long click on a 522 row opens
 * its settings screen. Saved values there are written to the device and shown on the row at once.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultiRecyclerControlActivityTest {

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so this
     * helper works only for rows that are on screen.
     */
    private static View row(Activity multi, int position) {
        RecyclerView recycler = multi.findViewById(R.id.multiControlListViewRecycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void sliderDrivesTheSimulatedTrains() {
        ZalveZaHomeActivity home = startHome();
        // The simulators button is clicked before the list opens. The rows are then simulators:
        // row 0 has one motor and row 1 has two.
        home.findViewById(R.id.simulatorsButton).performClick();
        MultiRecyclerControlActivity multi = start(home, MultiRecyclerControlActivity.class);
        idle(500);

        View single = row(multi, 0);
        View dual = row(multi, 1);
        // The stop button is hidden while the row's train stands. The checks below treat its
        // visibility as a sign that the speed is non-zero.
        assertEquals(View.INVISIBLE, single.findViewById(R.id.stopButton1).getVisibility());
        View bar = single.findViewById(R.id.customScrollBar1);
        tap(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        // 2000 ms gives the simulated speed time to climb away from zero.
        idle(2000);
        assertEquals(View.VISIBLE, row(multi, 0).findViewById(R.id.stopButton1).getVisibility());
        // Row 1's motor 2 stays hidden, so the slider on row 0 moved only its own train.
        assertEquals(View.INVISIBLE, row(multi, 1).findViewById(R.id.stopButton2).getVisibility());

        // Motor 2 of the 522 simulator
        View bar2 = dual.findViewById(R.id.customScrollBar2);
        // A tap a quarter of the way along motor 2's bar starts that motor alone.
        tap(bar2, bar2.getWidth() / 4f, bar2.getHeight() / 2f);
        idle(2000);
        assertEquals(View.VISIBLE, row(multi, 1).findViewById(R.id.stopButton2).getVisibility());
        assertEquals(View.INVISIBLE, row(multi, 1).findViewById(R.id.stopButton1).getVisibility());

        // Stop sets 0 at once
        row(multi, 0).findViewById(R.id.stopButton1).performClick();
        // Idle lets the row redraw after the stop click.
        idle(300);
        assertEquals(View.INVISIBLE, row(multi, 0).findViewById(R.id.stopButton1).getVisibility());
    }

    /** A real 602 and, when a second gatt is asked for, a real 522: found, listed and connected in turn. */
    static MultiRecyclerControlActivity connectRealController(BluetoothGatt[] gattOut) {
        ZalveZaHomeActivity home = startHome();
        scan(REAL_602, advert("Layout One", "602"));
        // The length of gattOut picks the setup. One slot gives only the 602, and two slots also
        // scan and connect the 522.
        if (gattOut.length > 1) scan(REAL_522, advert("Two Tracks", "522"));
        home.findViewById(R.id.multiButton).performClick();
        // The list screen is open before the connections below are made.
        MultiRecyclerControlActivity multi = start(home, MultiRecyclerControlActivity.class);
        // The tests read index 1 as acceleration, 2 as deceleration and 3 as maximum speed. Here
        // the maximum is 90, which row 0 shows as "90%".
        byte[] settings = {5, 3, 2, 90, 0, 0, 0, 0, 1, 0, 7, 0, 0, 0, 2, 2};
        // The second name is empty because the 602 has one motor.
        gattOut[0] = connect(REAL_602, trainService(settings, "Train One", ""));
        if (gattOut.length > 1) {
            // For the 522, indices 0–3 hold motor 1 and 4–7 hold motor 2. Motor 1's maximum of 85
            // and acceleration of 9 show on its row and settings screen.
            byte[] settings522 = {6, 9, 4, 85, 8, 5, 2, 70, 0, 0, 3, 0, 11, 0, 2, 2};
            gattOut[1] = connect(REAL_522, trainService(settings522, "Express 1", "Goods 2"));
        }
        return multi;
    }

    @Test
    public void realControllerIsReadShownAndDrivenBySlider() {
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        MultiRecyclerControlActivity multi = connectRealController(gatt);

        View header = row(multi, 0).findViewById(R.id.header1);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Train One", ((TextView) row(multi, 0).findViewById(R.id.nameTextView1)).getText().toString());
        assertEquals("90%", ((TextView) row(multi, 0).findViewById(R.id.maximumTextView1)).getText().toString());

        // A notification with motor 1 at 0x80 + 30 makes the row's stop button appear.
        notifySpeed(gatt[0], 0x80 + 30, 20, 0, 0, 0, 0, 0, 0, 1, 0);
        idle(100);
        assertEquals(View.VISIBLE, row(multi, 0).findViewById(R.id.stopButton1).getVisibility());

        View bar = row(multi, 0).findViewById(R.id.customScrollBar1);
        tap(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        // A tap in the middle of the bar writes one byte, 0x80 + 50: speed 50 for the single
        // motor.
        assertArrayEquals(new byte[]{(byte) (0x80 + 50)}, shadowOf(gatt[0]).getLatestWrittenBytes());

        // When the only connected controller drops, the list screen finishes.
        shadowOf(gatt[0]).notifyDisconnection(REAL_602);
        idle(100);
        assertEquals(true, multi.isFinishing());
    }

    @Test
    public void broadcastsForAnAddressNoLongerListedOrWithoutGattAreLeft() {
        BluetoothGatt[] gatt = new BluetoothGatt[2];
        MultiRecyclerControlActivity multi = connectRealController(gatt);
        // Each of the three GATT actions is sent for an address that neither controller has. Both
        // rows stay, and row 1 keeps its name.
        for (String action : new String[]{"com.bluetooth.le.ACTION_GATT_DISCONNECTED", "com.bluetooth.le.ACTION_GATT_CONNECTED",
                "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"}) {
            // setPackage keeps the broadcast within the app's own package.
            multi.sendBroadcast(new Intent(action).setPackage(multi.getPackageName()).putExtra("com.bluetooth.le.DEVICE_ADDRESS", "AA:BB:CC:00:00:09"));
            idle(100);
        }
        assertEquals(2, ((RecyclerView) multi.findViewById(R.id.multiControlListViewRecycler)).getAdapter().getItemCount());
        assertEquals("Express 1", text(row(multi, 1), R.id.nameTextView1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOfA522RowAreWrittenAndShownAndA602RowHasNone() {
        BluetoothGatt[] gatt = new BluetoothGatt[2];
        MultiRecyclerControlActivity multi = connectRealController(gatt);
        // A 602 row has no settings screen, so a long click starts no activity.
        row(multi, 0).performLongClick();
        assertNull(shadowOf(multi).getNextStartedActivity());

        row(multi, 1).performLongClick();
        Intent request = shadowOf(multi).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the settings screen is
        // built from the captured intent.
        DualTrainSettingsActivity settings = Robolectric.buildActivity(DualTrainSettingsActivity.class, request).setup().get();
        assertEquals("Express 1", ((EditText) settings.findViewById(R.id.track_name1)).getText().toString());
        ((EditText) settings.findViewById(R.id.track_name1)).setText("Express");
        ((EditText) settings.findViewById(R.id.track_name2)).setText("Goods");
        ((SeekBar) settings.findViewById(R.id.startSeekBar1)).setProgress(12);
        ((SeekBar) settings.findViewById(R.id.maxSpeedSeekBar2)).setProgress(95);
        // Back brings up a save question, and its positive button confirms the changes.
        settings.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        // The settings screen's result is handed back to the list screen by hand, since nothing
        // else routes it there.
        shadowOf(multi).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle(100);
        // Index 7 of the written settings is motor 2's maximum, now 95.
        assertEquals(95, written(gatt[1], BleUUIDLibrary.ACC_DEC_MAX_SETTINGS)[7]);
        // Names are written zero-padded to 16 bytes.
        assertArrayEquals(Arrays.copyOf("Express".getBytes(), 16), written(gatt[1], BleUUIDLibrary.TRAIN_NAME));
        assertArrayEquals(Arrays.copyOf("Goods".getBytes(), 16), written(gatt[1], BleUUIDLibrary.TRAIN_NAME2));
        // The row shows the values written at once
        View dual = row(multi, 1);
        assertEquals("Express", text(dual, R.id.nameTextView1));
        assertEquals("12", text(dual, R.id.startTextView1));
        // Acceleration 9 was not edited, so it still comes from settings522[1].
        assertEquals("9", text(dual, R.id.accelerationTextView1));
        assertEquals("95%", text(dual, R.id.maximumTextView2));
    }
}
