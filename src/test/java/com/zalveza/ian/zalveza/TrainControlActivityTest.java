/*
 * Robolectric tests for the single-train control screen and its settings screen. The helpers open
 * the simulator row, tap the knob to speed 84, and change settings by saving through the
 * back-press dialog, then hand the result back. The tests cover a gallery photo that survives the
 * picker round trip and a later reopen, and a knob that drives the simulator. They also cover
 * direction changes only at standstill and settings saved in the simulator's preferences. For a
 * connected 602 they check the speed byte and settings written.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrainControlActivityTest {

    /** A tap on the knob's right-hand side, at 90 degrees: speed 84. */
    static void turnKnob(TrainControlActivity train) {
        RoundKnobViewSimple knob = train.findViewById(R.id.knob);
        // The wait lets the knob settle after the screen opens, before it is tapped.
        idle(300);
        tap(knob, knob.getWidth() / 2f + knob.getHeight() / 4f, knob.getHeight() / 2f);
    }

    static TrainControlActivity openSimulator() {
        // Row 0 of the home list is the single-motor simulator.
        TrainControlActivity train = openRow(startHome(), 0, TrainControlActivity.class);
        idle(500);
        return train;
    }

    /** Changes the acceleration and name on the settings screen and answers YES. */
    static void changeSettings(TrainControlActivity train, int acceleration, String name) {
        shadowOf(train).clickMenuItem(R.id.menu_settings);
        Intent request = shadowOf(train).getNextStartedActivity();
        TrainSettingsActivity settings = Robolectric.buildActivity(TrainSettingsActivity.class, request).setup().get();
        ((SeekBar) settings.findViewById(R.id.accelerationSeekBar)).setProgress(acceleration);
        ((EditText) settings.findViewById(R.id.train_name)).setText(name);
        // Back brings up the save question, and its positive button saves and sets the result that
        // is handed back below.
        settings.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        shadowOf(train).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle(10);
    }

    private static Bitmap shownImage(Activity settings) {
        // This cast assumes the image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.trainImage)).getDrawable()).getBitmap();
    }

    @Test
    public void pickedPhotoShowsAndStaysAndTheTickSurvivesThePicker() {
        TrainControlActivity train = openSimulator();
        shadowOf(train).clickMenuItem(R.id.menu_settings);
        Intent request = shadowOf(train).getNextStartedActivity();
        ActivityController<TrainSettingsActivity> controller = Robolectric.buildActivity(TrainSettingsActivity.class, request).setup();
        TrainSettingsActivity settings = controller.get();
        ((CheckBox) settings.findViewById(R.id.autoCheckBox)).setChecked(true);

        // The gallery hands back a 20 x 10 green photo
        Uri photo = Uri.parse("content://gallery/images/7");
        // The 20 px width is what later checks use to recognise this photo.
        Bitmap picked = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves the PNG bytes for the photo's URI. The cursor below answers
        // any column with a file path.
        shadowOf(settings.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "/sdcard/DCIM/loco.png"; }
            @Override public void close() { }
        });
        settings.findViewById(R.id.trainImage).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The screen is paused before the result and resumed after it, as when the picker covers
        // it. The auto tick must still be set afterwards.
        controller.pause();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        controller.resume();

        assertEquals(true, ((CheckBox) settings.findViewById(R.id.autoCheckBox)).isChecked());
        assertEquals(20, shownImage(settings).getWidth());
        settings.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        // Opened again, the screen shows the stored photo
        TrainSettingsActivity again = Robolectric.buildActivity(TrainSettingsActivity.class, request).setup().get();
        assertEquals(20, shownImage(again).getWidth());
        assertEquals(Color.GREEN, shownImage(again).getPixel(5, 5));
    }

    @Test
    public void knobDrivesTheSimulatedTrain() {
        TrainControlActivity train = openSimulator();
        RoundKnobViewSimple knob = train.findViewById(R.id.knob);
        // The simulator row opens in SIMULATING mode.
        assertEquals(TrainControlActivity.DisplayMode.SIMULATING, train.getDisplayMode());
        turnKnob(train);
        idle(1000);
        assertEquals(84f, knob.getActualSpeed(), 0f);

        // The direction turns only while the train stands
        train.findViewById(R.id.dir_button).performClick();
        // The click comes while the train runs at 84, so the direction stays FORWARD.
        assertEquals(Controller.Direction.FORWARD, train.getDirection());
        train.updateTrainSpeed(0, true);
        idle(500);
        train.findViewById(R.id.dir_button).performClick();
        assertEquals("REV", ((Button) train.findViewById(R.id.dir_button)).getText().toString());
    }

    @Test
    public void settingsReachTheSimulator() {
        TrainControlActivity train = openSimulator();
        changeSettings(train, 3, "Flyer");
        // Index 5 of the simulator's saved preference list holds the acceleration, as a string.
        assertEquals("3", Utils.loadPreferencesNew(train, Controller.SIMULATOR_602).get(5));
        turnKnob(train);
        // 1000 ms is eight ticks of 125 ms. At one step per four ticks the speed reaches about 2,
        // and the assertion allows 1 either way.
        idle(1000);
        RoundKnobViewSimple knob = train.findViewById(R.id.knob);
        // One speed step every four ticks of 125 ms
        assertEquals(2f, knob.getActualSpeed(), 1f);

        // The simulator's sliders stop at 127, which its preferences keep
        changeSettings(train, 255, "Flyer");
        // An acceleration of 255 is stored as 127.
        assertEquals("127", Utils.loadPreferencesNew(train, Controller.SIMULATOR_602).get(5));
    }

    @Test
    public void realControllerIsWrittenTheEncodedSpeedAndItsSettings() {
        ZalveZaHomeActivity home = startHome();
        scan(REAL_602, advert("Layout One", "602"));
        // Row 2 is the scanned controller, listed after the two simulator rows.
        TrainControlActivity train = openRow(home, 2, TrainControlActivity.class);
        // A deceleration above 127 is read and written back unsigned
        byte[] settings = {5, 3, (byte) 200, 90, 0, 0, 0, 0, 1, 0, 7, 0, 0, 0, 2, 2};
        BluetoothGatt gatt = connect(REAL_602, trainService(settings, "Train One", ""));
        // The screen keeps the connected gatt in a static field, which returns the same object.
        assertSame(gatt, TrainControlActivity.getBluetoothGatt());

        // A notification of 0x80 with speed 0 switches the screen to CONTROLLING.
        notifySpeed(gatt, 0x80, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        assertEquals(TrainControlActivity.DisplayMode.CONTROLLING, train.getDisplayMode());
        turnKnob(train);
        assertArrayEquals(new byte[]{(byte) (0x80 + 84)}, shadowOf(gatt).getLatestWrittenBytes());
        train.findViewById(R.id.dir_button).performClick();
        // After the direction click the same speed of 84 is written with bit 0x80 cleared, so the
        // top bit carries the direction.
        assertArrayEquals(new byte[]{84}, shadowOf(gatt).getLatestWrittenBytes());

        changeSettings(train, 9, "Express");
        assertEquals(9, written(gatt, BleUUIDLibrary.ACC_DEC_MAX_SETTINGS)[1]);
        // The deceleration byte of 200 from the connection settings is written back unchanged,
        // even though only acceleration and name were edited.
        assertEquals((byte) 200, written(gatt, BleUUIDLibrary.ACC_DEC_MAX_SETTINGS)[2]);
        assertArrayEquals(Arrays.copyOf("Express".getBytes(), 16), written(gatt, BleUUIDLibrary.TRAIN_NAME));
    }
}
