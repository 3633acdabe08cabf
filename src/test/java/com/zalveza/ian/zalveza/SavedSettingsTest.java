/*
 * Robolectric tests for saving a screen's settings and recalling them later. recall opens the
 * saved list through the screen's recall menu item, clicks the select button on one row and passes
 * the list's result back to the screen. The single and dual tests each save, then change a value,
 * then recall and check that the saved values return. The last test fills SavedSettings directly
 * with nine 48-byte records and checks that eight remain, with the first kept record listed first.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedSettingsTest {

    /** Recalls the given row of the saved settings list into the screen. */
    private static void recall(Activity screen, int row) {
        shadowOf(screen).clickMenuItem(R.id.menu_recall_settings);
        Intent request = shadowOf(screen).getNextStartedActivity();
        SavedSettingsActivity list = Robolectric.buildActivity(SavedSettingsActivity.class, request).setup().get();
        ListView listView = list.findViewById(R.id.savedSettingsListView);
        // getView builds the row straight from the adapter, without laying out the ListView, so
        // the click reaches that row's select button.
        listView.getAdapter().getView(row, null, listView).findViewById(R.id.selectButton).performClick();
        // The list's result has to be passed back by hand, because Robolectric does not route it
        // to the screen.
        shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savedSingleSettingsComeBackIntoTheSettingsScreen() {
        TrainControlActivity train = TrainControlActivityTest.openSimulator();
        shadowOf(train).clickMenuItem(R.id.menu_settings);
        TrainSettingsActivity settings = Robolectric.buildActivity(TrainSettingsActivity.class, shadowOf(train).getNextStartedActivity()).setup().get();
        ((SeekBar) settings.findViewById(R.id.startSeekBar)).setProgress(12);
        ((SeekBar) settings.findViewById(R.id.accelerationSeekBar)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.maxSpeedSeekBar)).setProgress(70);
        ((SeekBar) settings.findViewById(R.id.startBoostSeekBar)).setProgress(6);
        // A name longer than its 16 bytes is cut to them
        ((EditText) settings.findViewById(R.id.train_name)).setText("Flying-Scotsman-4472 of the LNER A3");
        // The values set above are saved here. The two lines after it change them again, so the
        // recall must restore them.
        shadowOf(settings).clickMenuItem(R.id.menu_save_settings);

        ((SeekBar) settings.findViewById(R.id.startSeekBar)).setProgress(1);
        ((EditText) settings.findViewById(R.id.train_name)).setText("Other");
        recall(settings, 0);
        // Only the first 16 characters survive: "Flying-Scotsman-" is exactly 16 bytes.
        assertEquals("Flying-Scotsman-", text(settings, R.id.train_name));
        assertEquals(12, ((SeekBar) settings.findViewById(R.id.startSeekBar)).getProgress());
        assertEquals("4", text(settings, R.id.accelerationValue));
        assertEquals("70%", text(settings, R.id.maxSpeedValue));
        assertEquals("6", text(settings, R.id.startBoostValue));
    }

    @Test
    public void savedDualSettingsComeBackIntoTheDualSettingsScreen() {
        BluetoothGatt[] gatt = new BluetoothGatt[2];
        // The dual settings screen is reached through the 522 row of the list screen.
        MultiRecyclerControlActivity multi = MultiRecyclerControlActivityTest.connectRealController(gatt);
        RecyclerView recycler = multi.findViewById(R.id.multiControlListViewRecycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        DualTrainSettingsActivity settings = Robolectric.buildActivity(DualTrainSettingsActivity.class, shadowOf(multi).getNextStartedActivity()).setup().get();
        ((SeekBar) settings.findViewById(R.id.decelerationSeekBar2)).setProgress(9);
        ((SeekBar) settings.findViewById(R.id.startBoostSeekBar2)).setProgress(11);
        ((EditText) settings.findViewById(R.id.track_name2)).setText("Goods");
        shadowOf(settings).clickMenuItem(R.id.menu_save_settings);

        ((SeekBar) settings.findViewById(R.id.decelerationSeekBar2)).setProgress(0);
        ((EditText) settings.findViewById(R.id.track_name2)).setText("");
        recall(settings, 0);
        // Track name 1 was never edited; it came from the controller and is recalled with the
        // rest.
        assertEquals("Express 1", text(settings, R.id.track_name1));
        assertEquals("Goods", text(settings, R.id.track_name2));
        assertEquals("9", text(settings, R.id.decelerationTextView2));
        assertEquals("11", text(settings, R.id.startBoostTextView2));
        // 85% is motor 1's maximum from the 522's connection settings.
        assertEquals("85%", text(settings, R.id.maxSpeedTextView1));
    }

    @Test
    public void aNinthSaveDropsTheOldest() {
        SavedSettings saved = new SavedSettings();
        for (int i = 1; i <= 9; i++) {
            byte[] record = new byte[48];
            // Byte 0 carries the record's number, and it shows up as the row's start value.
            record[0] = (byte) i;
            record[14] = 1;
            saved.saveRecord(RuntimeEnvironment.getApplication(), record);
        }
        // Nine saves leave eight records.
        assertEquals(8, saved.loadRecords(RuntimeEnvironment.getApplication()).size());
        SavedSettingsActivity list = Robolectric.buildActivity(SavedSettingsActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.savedSettingsListView);
        assertEquals(8, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView);
        // Row 0 shows 2, so record 1 was the one dropped and the rest are listed oldest first.
        assertEquals("2", ((TextView) first.findViewById(R.id.startTextView1)).getText().toString());

        // The list's adapter shows a ninth row too
        java.util.ArrayList<SavedLocalSetting> lines = new java.util.ArrayList<>();
        // i % 8 makes the ninth line a copy of record index 0, which shows "2".
        for (int i = 0; i < 9; i++) lines.add(new SavedLocalSetting(0, saved.loadRecords(list).get(i % 8)));
        // The adapter draws a ninth row, so the limit of eight comes from saving, not from the
        // adapter.
        View ninth = new CustomSavedSettingsArrayAdapter(list, lines).getView(8, null, listView);
        assertEquals("2", ((TextView) ninth.findViewById(R.id.startTextView1)).getText().toString());
    }
}
