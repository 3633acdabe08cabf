/*
 * Edits the motion settings of two trains, train 1 and train 2, and returns them to the activity
 * that started this one. onCreate unpacks a 16-byte settings array and two names from the launch
 * intent into decimal strings. displayValues then pushes those strings into labels and seek bars,
 * and after that onProgressChanged keeps each label in step with its seek bar. Pressing back opens
 * a YES/NO/CANCEL dialog: YES packs the seek bars into a fresh 16-byte array and returns it with
 * the names and device address, NO finishes without a result, and CANCEL stays. The menu can store
 * the current values as a local record or recall one through SavedSettingsActivity, which replaces
 * the strings and redisplays them.
 */
package com.zalveza.ian.zalveza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Registers itself as the change listener for all ten seek bars, so one onProgressChanged switch
 * on the view id serves every bar.
 */
public class DualTrainSettingsActivity extends AppCompatActivity   implements SeekBar.OnSeekBarChangeListener{

    /**
     * Passed in by the caller and echoed back unchanged under "ADDRESS", so the caller can tell
     * which device the updated settings belong to.
     */
    private String mDeviceAddress = "";

    /**
     * The string fields are the display model: they hold decimal text that displayValues writes to
     * the labels and parses into seek bar positions, so each must hold a parseable integer before
     * displayValues runs.
     */
    private String name1Str = "", name2Str = "";
    private String locoStartStr1 = "", locoAccelerationStr1 = "",  locoDecelerationStr1 = "", locoMaxSpeedStr1 = "";
    private String locoStartStr2 = "", locoAccelerationStr2 = "",  locoDecelerationStr2 = "", locoMaxSpeedStr2 = "";

    /**
     * Start boost values for the two trains, taken from indexes 10 and 12 of the settings array.
     */
    private String locoStartBoost1 = "", locoStartBoost2 = "";

    /**
     * Names read from the edit boxes when YES is chosen, and sent back as UPDATED_NAME1 and
     * UPDATED_NAME2.
     */
    private String newTrackName1Str = "", newTrackName2Str = "";

    private SeekBar startSeekBar1, accelerationSeekBar1, decelerationSeekBar1, maxSpeedSeekBar1;
    private SeekBar startSeekBar2, accelerationSeekBar2, decelerationSeekBar2, maxSpeedSeekBar2;

    private SeekBar startBoostSeekBar1, startBoostSeekBar2;

    private TextView startTextView1, accelerationTextView1, decelerationTextView1, maxSpeedTextView1, startBoostTextView1;
    private TextView startTextView2, accelerationTextView2, decelerationTextView2, maxSpeedTextView2, startBoostTextView2;

    private EditText name1EditText, name2EditText;

    /**
     * Settings exactly as received from the caller. Index layout: 0 to 3 are train 1 start,
     * acceleration, deceleration and max speed, 4 to 7 are the same for train 2, 10 is train 1
     * boost and 12 is train 2 boost.
     */
    private byte[] settings = new byte[16];
    /**
     * Built from the seek bars when YES is pressed, in the same index layout as settings, and
     * returned under "UPDATED_SETTINGS".
     */
    private byte[] newSettings = new byte[16];
    /**
     * Chooses between RESULT_OK with the result intent and RESULT_CANCELED with none.
     */
    private Boolean somethingChanged = false;

    private Toast customToast;
    private static final String TAG = "DualTrainSettingsActiv";

    /**
     * Request code that tags the SavedSettingsActivity launch, so onActivityResult can match the
     * reply to it.
     */
    public static final int SAVED_SETTINGS  = 3;

    /**
     * Everything is wired up here before displayValues runs, because displayValues touches every
     * view and seek bar and would fail on an unassigned reference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.GeeksforGeeks);
        // Back presses go to this callback, which shows the update dialog instead of leaving
        // straight away.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Log.e(TAG, "YES YES ------------------------------------");
                displayAlert();
                // Once disabled, this callback no longer takes later back presses, so pressing
                // back again after choosing CANCEL is not routed through it.
                setEnabled(false);
            }
        });
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dual_train_settings);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Pads the root content view by the system bar insets and returns CONSUMED, so child views
        // get no further insets and content is not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets inset= windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            Log.e(TAG, "Inserts..........left " + inset.left + ", top " + inset.top + ", right " + inset.right + ", bottom " + inset.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        //  Retrieve current settings passed from the caller

        mDeviceAddress = getIntent().getExtras().getString("android.intent.extra.PREFERENCES_NAME");

        // Precondition: the launch intent must carry extras with a SETTINGS array of at least 13
        // bytes, because indexes up to 12 are read below.
        settings = getIntent().getExtras().getByteArray("SETTINGS");
        mDeviceAddress = getIntent().getExtras().getString("android.intent.extra.PREFERENCES_NAME");
        name1Str = getIntent().getExtras().getString("DEVICE_NAME1");
        name2Str = getIntent().getExtras().getString("DEVICE_NAME2");

        // Java bytes are signed, so they are read unsigned: a stored 200 reads back as "200".
        locoStartStr1 = Integer.toString(settings[0] & 0xFF);
        locoAccelerationStr1 = Integer.toString(settings[1] & 0xFF);
        locoDecelerationStr1 = Integer.toString(settings[2] & 0xFF);
        locoMaxSpeedStr1 = Integer.toString(settings[3] & 0xFF);

        locoStartStr2 = Integer.toString(settings[4] & 0xFF);
        locoAccelerationStr2 = Integer.toString(settings[5] & 0xFF);
        locoDecelerationStr2 = Integer.toString(settings[6] & 0xFF);
        locoMaxSpeedStr2 = Integer.toString(settings[7] & 0xFF);

        // Indexes 8, 9, 11 and 13 to 15 are not shown; only the two boost bytes are read besides 0
        // to 7.
        locoStartBoost1 = Integer.toString(settings[10] & 0xFF);
        locoStartBoost2 = Integer.toString(settings[12] & 0xFF);

        name1EditText = (EditText) findViewById(R.id.track_name1);
        name2EditText = (EditText) findViewById(R.id.track_name2);

        startTextView1 = (TextView) findViewById(R.id.startTextView1);
        accelerationTextView1 = (TextView) findViewById(R.id.accelerationTextView1);
        decelerationTextView1 = (TextView) findViewById(R.id.decelerationTextView1);
        maxSpeedTextView1 = (TextView) findViewById(R.id.maxSpeedTextView1);

        startTextView2 = (TextView) findViewById(R.id.startTextView2);
        accelerationTextView2 = (TextView) findViewById(R.id.accelerationTextView2);
        decelerationTextView2 = (TextView) findViewById(R.id.decelerationTextView2);
        maxSpeedTextView2 = (TextView) findViewById(R.id.maxSpeedTextView2);

        startBoostTextView1 = (TextView) findViewById(R.id.startBoostTextView1);
        startBoostTextView2 = (TextView) findViewById(R.id.startBoostTextView2);

        //  Train 1 seek bars
        startSeekBar1 = (SeekBar) findViewById(R.id.startSeekBar1);
        // Each bar reports to this activity, so changing a bar here or calling setProgress in
        // displayValues updates its label through onProgressChanged.
        startSeekBar1.setOnSeekBarChangeListener(this);

        accelerationSeekBar1 = (SeekBar) findViewById(R.id.accelerationSeekBar1);
        accelerationSeekBar1.setOnSeekBarChangeListener(this);

        decelerationSeekBar1 = (SeekBar) findViewById(R.id.decelerationSeekBar1);
        decelerationSeekBar1.setOnSeekBarChangeListener(this);

        maxSpeedSeekBar1 = (SeekBar) findViewById(R.id.maxSpeedSeekBar1);
        maxSpeedSeekBar1.setOnSeekBarChangeListener(this);

        //  Train 2 seek bars
        startSeekBar2 = (SeekBar) findViewById(R.id.startSeekBar2);
        startSeekBar2.setOnSeekBarChangeListener(this);

        accelerationSeekBar2 = (SeekBar) findViewById(R.id.accelerationSeekBar2);
        accelerationSeekBar2.setOnSeekBarChangeListener(this);

        decelerationSeekBar2 = (SeekBar) findViewById(R.id.decelerationSeekBar2);
        decelerationSeekBar2.setOnSeekBarChangeListener(this);

        maxSpeedSeekBar2 = (SeekBar) findViewById(R.id.maxSpeedSeekBar2);
        maxSpeedSeekBar2.setOnSeekBarChangeListener(this);

        //  Start boost seek bars
        startBoostSeekBar1 = (SeekBar) findViewById(R.id.startBoostSeekBar1);
        startBoostSeekBar1.setOnSeekBarChangeListener(this);

        startBoostSeekBar2 = (SeekBar) findViewById(R.id.startBoostSeekBar2);
        startBoostSeekBar2.setOnSeekBarChangeListener(this);

        // Get a reference to the action bar.
        try {
            ActionBar actionBar = getSupportActionBar();
        } catch (NullPointerException npe) {
        } catch (Exception e) {
        }

        // Fills every label and seek bar from the strings just unpacked from the intent.
        displayValues();
    }

    /**
     * The label for each bar is rewritten on every change, including changes made by code through
     * setProgress, so the labels match the bars after displayValues or a clamp.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.startSeekBar1:
                startTextView1.setText(Integer.toString(progress));
                break;
            case R.id.accelerationSeekBar1:
                accelerationTextView1.setText(Integer.toString(progress));
                break;
            case R.id.decelerationSeekBar1:
                decelerationTextView1.setText(Integer.toString(progress));
                break;
            case R.id.maxSpeedSeekBar1:
                // Max speed has a floor of 10. For example, dragging to 4 raises progress to 10,
                // pushes 10 back into the bar and shows "10%". Values of 10 and above pass through
                // unchanged with a percent sign.
                if (progress < 10) progress = 10;
                maxSpeedSeekBar1.setProgress(progress);
                maxSpeedTextView1.setText(Integer.toString(progress) + "%");
                break;

            case R.id.startSeekBar2:
                startTextView2.setText(Integer.toString(progress));
                break;
            case R.id.accelerationSeekBar2:
                accelerationTextView2.setText(Integer.toString(progress));
                break;
            case R.id.decelerationSeekBar2:
                decelerationTextView2.setText(Integer.toString(progress));
                break;
            case R.id.maxSpeedSeekBar2:
                if (progress < 10) progress = 10;
                maxSpeedSeekBar2.setProgress(progress);
                maxSpeedTextView2.setText(Integer.toString(progress) + "%");
                break;

            // The boost bars are labelled with the plain number and no percent sign, like the
            // start, acceleration and deceleration bars.
            case R.id.startBoostSeekBar1:
                startBoostTextView1.setText(Integer.toString(progress));
                break;

            case R.id.startBoostSeekBar2:
                startBoostTextView2.setText(Integer.toString(progress));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "*** ON-RESUME ***");
    }

    /**
     * Shows the same YES/NO/CANCEL dialog as displayAlert, with identical handling of each button.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "*** ON-BACK_PRESSED ***");
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_options_dual)
                .setMessage("Update Options?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            //	Update new settings & names
                            newTrackName1Str = name1EditText.getText().toString();
                            newTrackName2Str = name2EditText.getText().toString();

                            // The byte cast keeps the low 8 bits, so progress values from 128 to
                            // 255 are stored as negative bytes. For example, 200 becomes -56, and
                            // onCreate turns it back into 200 with & 0xFF.
                            newSettings[0] = (byte) startSeekBar1.getProgress();
                            newSettings[1] = (byte) accelerationSeekBar1.getProgress();
                            newSettings[2] = (byte) decelerationSeekBar1.getProgress();
                            // Applies the same floor of 10 as the label, so a max speed below 10
                            // is never returned even if the bar reads lower.
                            if (maxSpeedSeekBar1.getProgress() < 10) {
                                newSettings[3] = (byte) 10;
                            } else {
                                newSettings[3] = (byte) maxSpeedSeekBar1.getProgress();
                            }

                            newSettings[4] = (byte) startSeekBar2.getProgress();
                            newSettings[5] = (byte) accelerationSeekBar2.getProgress();
                            newSettings[6] = (byte) decelerationSeekBar2.getProgress();
                            if (maxSpeedSeekBar2.getProgress() < 10) {
                                newSettings[7] = (byte) 10;
                            } else {
                                newSettings[7] = (byte) maxSpeedSeekBar2.getProgress();
                            }

                            //  Hard code these for now...
                            newSettings[8] = 0;
                            newSettings[9] = 0;

                            newSettings[10] = (byte) startBoostSeekBar1.getProgress();
                            newSettings[11] = 0;

                            newSettings[12] = (byte) startBoostSeekBar2.getProgress();
                            newSettings[13] = 0;

                            newSettings[14] = 0;
                            newSettings[15] = 2;

                            // The result intent is built before the comparison, but it only
                            // reaches the caller through setResult on the RESULT_OK branch.
                            Intent intent = new Intent();

                            intent.putExtra("ADDRESS", mDeviceAddress);
                            intent.putExtra("UPDATED_SETTINGS", newSettings);
                            intent.putExtra("UPDATED_NAME1", newTrackName1Str);
                            intent.putExtra("UPDATED_NAME2", newTrackName2Str);

                            somethingChanged = true;

                            // Compares the new array byte by byte with the received one, over the
                            // length of the received array. That array must not be longer than 16,
                            // or newSettings would be indexed past its end.
                            for (int i=0; i < settings.length; i++) {
                                if (newSettings[i] != settings[i]) {
                                    somethingChanged = true;
                                    break;
                                }
                            }

                            // On RESULT_OK the caller receives the address, the 16 bytes and both
                            // names. RESULT_CANCELED carries no data.
                            if (somethingChanged) {
                                setResult(RESULT_OK, intent);
                                Log.d(TAG, "Settings UPDATED");
                            } else {
                                setResult(RESULT_CANCELED);
                                Log.d(TAG, "Settings NOT UPDATED");
                            }
                        } catch (Exception m) {

                        }
                        // finish runs even when the block above throws, so a failure while reading
                        // the views ends the activity without this handler having set a result.
                        finish();
                    }
                })

                .setNeutralButton("NO", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // NO leaves without calling setResult, so the caller sees the activity
                        // default of RESULT_CANCELED and the edits are discarded.
                        dialog.cancel();
                        finish();
                    }
                })

                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // CANCEL only closes the dialog, leaving the user on the settings screen
                        // with the edits intact.
                        dialog.cancel();
                    }
                })

                .setIcon(R.drawable.zalveza_icon)

                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "*** ON-PAUSE ***");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "*** ON-DESTROY ***");
    }

    /**
     * After inflating the menu, both action titles are wrapped in a span that colours the whole
     * title white. A menu without either item id would make findItem return null here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dual_train_settings, menu);

        //  Extract the action-bar button & set colour
        MenuItem deviceAction = menu.findItem(R.id.menu_recall_settings);
        SpannableString s1 = new SpannableString(deviceAction.getTitle());
        s1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        deviceAction.setTitle(s1);

        deviceAction = menu.findItem(R.id.menu_save_settings);
        SpannableString s2 = new SpannableString(deviceAction.getTitle());
        s2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        deviceAction.setTitle(s2);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Saving builds the same 16 bytes that YES returns, including the max speed floor and the
        // fixed bytes, so saved and returned values agree.
        if (id == R.id.menu_save_settings) {
            SavedSettings savedSettings = new SavedSettings();
            // A new array is zero-filled, so any record bytes not copied below stay 0. That
            // includes the unused tail of a short name's slot.
            byte[] settingsToSave = new byte[SavedSettings.RECORD_SIZE];
            byte[] tempSettings = new byte[16];

            tempSettings[0] = (byte) startSeekBar1.getProgress();
            tempSettings[1] = (byte) accelerationSeekBar1.getProgress();
            tempSettings[2] = (byte) decelerationSeekBar1.getProgress();
            if (maxSpeedSeekBar1.getProgress() < 10) {
                tempSettings[3] = (byte) 10;
            } else {
                tempSettings[3] = (byte) maxSpeedSeekBar1.getProgress();
            }

            tempSettings[4] = (byte) startSeekBar2.getProgress();
            tempSettings[5] = (byte) accelerationSeekBar2.getProgress();
            tempSettings[6] = (byte) decelerationSeekBar2.getProgress();
            if (maxSpeedSeekBar2.getProgress() < 10) {
                tempSettings[7] = (byte) 10;
            } else {
                tempSettings[7] = (byte) maxSpeedSeekBar2.getProgress();
            }

            //  Hard code these for now...
            tempSettings[8] = 0;
            tempSettings[9] = 0;

            tempSettings[10] = (byte) startBoostSeekBar1.getProgress();
            tempSettings[11] = 0;

            tempSettings[12] = (byte) startBoostSeekBar2.getProgress();
            tempSettings[13] = 0;

            tempSettings[14] = 0;
            tempSettings[15] = 2;

            // getBytes uses the platform default charset, so the 16-byte limit below counts
            // encoded bytes, not characters.
            byte[] temp1 = name1EditText.getText().toString().getBytes();
            byte[] temp2 = name2EditText.getText().toString().getBytes();

            //  Each name has a 16 byte slot in the record
            System.arraycopy(tempSettings, 0, settingsToSave, 0, 16);
            // Names go at offsets 16 and 32 and are cut to 16 bytes. For example, a 9-byte name
            // fills 16 to 24 and leaves 25 to 31 as zeros, while a 20-byte name loses its last 4
            // bytes. RECORD_SIZE must be at least 48 for these copies.
            System.arraycopy(temp1, 0, settingsToSave, 16, Math.min(temp1.length, 16));
            System.arraycopy(temp2, 0, settingsToSave, 32, Math.min(temp2.length, 16));

            // saveRecord reports success as a boolean, and the user is told either way with a
            // toast.
            if (!savedSettings.saveRecord(this, settingsToSave)) {
                Utils.showToastMessage(this, "Settings NOT Saved !!!!!!!!!!!!");
            } else {
                Utils.showToastMessage(this, "Settings have been saved");
            }

            return true;
        }

        // Opens the saved record list, and its answer comes back to onActivityResult under
        // SAVED_SETTINGS.
        if (id == R.id.menu_recall_settings) {
            Intent settingsIntent = new Intent(this, SavedSettingsActivity.class);

            startActivityForResult(settingsIntent, SAVED_SETTINGS);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "OnActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " !!!!!!!!!!!!!!!!!!!!!");

        // Only an OK reply to the recall request is handled, and data is then expected to hold a
        // RECORD byte array. Any other reply leaves the screen unchanged.
        if (requestCode == SAVED_SETTINGS && resultCode == RESULT_OK) {
            // LINE_NO is read only for logging, and 8 is just the fallback if the extra is
            // missing.
            Log.d(TAG, "onActivityResult pos = " + data.getIntExtra("LINE_NO", 8));

            byte[] record = data.getByteArrayExtra("RECORD");
            // The stored record is decoded by SavedLocalSetting into name and value strings, which
            // replace the display model wholesale.
            SavedLocalSetting savedLocalSetting = new SavedLocalSetting(0,  record);

            name1Str = savedLocalSetting.name1;
            name2Str = savedLocalSetting.name2;

            locoStartStr1 = savedLocalSetting.start1;
            locoStartBoost1 = savedLocalSetting.boost1;
            locoAccelerationStr1 = savedLocalSetting.acceleration1;
            locoDecelerationStr1 = savedLocalSetting.deceleration1;
            locoMaxSpeedStr1 = savedLocalSetting.maxSpeed1;
            locoStartStr2 = savedLocalSetting.start2;
            locoStartBoost2 = savedLocalSetting.boost2;
            locoAccelerationStr2 = savedLocalSetting.acceleration2;
            locoDecelerationStr2 = savedLocalSetting.deceleration2;
            locoMaxSpeedStr2 = savedLocalSetting.maxSpeed2;

            Log.d(TAG, "onActivityResult pos = " + data.getIntExtra("LINE_NO", 8) + " name1 = " + name1Str + " name2 = " + name2Str);

            // Redisplaying moves the seek bars to the recalled values, so a later YES or save
            // picks them up. The settings array used for comparison is not touched.
            displayValues();
        }
    }

    /**
     * Labels are set from the strings first, then the seek bars are positioned. Each setProgress
     * that changes a bar also rewrites its label through onProgressChanged. Integer.parseInt
     * throws on any string that is not a decimal integer, so every loco string must be numeric.
     */
    private void displayValues () {
        //  Display old or new values
        name1EditText.setText(name1Str);
        name2EditText.setText(name2Str);

        startTextView1.setText(locoStartStr1);
        accelerationTextView1.setText(locoAccelerationStr1);
        decelerationTextView1.setText(locoDecelerationStr1);
        maxSpeedTextView1.setText(locoMaxSpeedStr1 + "%");

        startTextView2.setText(locoStartStr2);
        accelerationTextView2.setText(locoAccelerationStr2);
        decelerationTextView2.setText(locoDecelerationStr2);
        maxSpeedTextView2.setText(locoMaxSpeedStr2 + "%");

        startBoostTextView1.setText(locoStartBoost1);
        startBoostTextView2.setText(locoStartBoost2);

        startSeekBar1.setProgress(Integer.parseInt(locoStartStr1));
        accelerationSeekBar1.setProgress(Integer.parseInt(locoAccelerationStr1));
        decelerationSeekBar1.setProgress(Integer.parseInt(locoDecelerationStr1));
        // The max speed bar gets the stored value, and onProgressChanged lifts anything below 10
        // to 10.
        maxSpeedSeekBar1.setProgress(Integer.parseInt(locoMaxSpeedStr1));

        startSeekBar2.setProgress(Integer.parseInt(locoStartStr2));
        accelerationSeekBar2.setProgress(Integer.parseInt(locoAccelerationStr2));
        decelerationSeekBar2.setProgress(Integer.parseInt(locoDecelerationStr2));
        maxSpeedSeekBar2.setProgress(Integer.parseInt(locoMaxSpeedStr2));

        startBoostSeekBar1.setProgress(Integer.parseInt(locoStartBoost1));
        startBoostSeekBar2.setProgress(Integer.parseInt(locoStartBoost2));
    }

    /**
     * Builds the update dialog shown by the back-press callback. The same dialog is also built
     * inside onBackPressed.
     */
    private void displayAlert () {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_options_dual)
                .setMessage("Update Options?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            //	Update new settings & names
                            newTrackName1Str = name1EditText.getText().toString();
                            newTrackName2Str = name2EditText.getText().toString();

                            // Reads the current bar positions, so edits made on screen or recalled
                            // from a saved record are what gets returned.
                            newSettings[0] = (byte) startSeekBar1.getProgress();
                            newSettings[1] = (byte) accelerationSeekBar1.getProgress();
                            newSettings[2] = (byte) decelerationSeekBar1.getProgress();
                            if (maxSpeedSeekBar1.getProgress() < 10) {
                                newSettings[3] = (byte) 10;
                            } else {
                                newSettings[3] = (byte) maxSpeedSeekBar1.getProgress();
                            }

                            newSettings[4] = (byte) startSeekBar2.getProgress();
                            newSettings[5] = (byte) accelerationSeekBar2.getProgress();
                            newSettings[6] = (byte) decelerationSeekBar2.getProgress();
                            if (maxSpeedSeekBar2.getProgress() < 10) {
                                newSettings[7] = (byte) 10;
                            } else {
                                newSettings[7] = (byte) maxSpeedSeekBar2.getProgress();
                            }

                            //  Hard code these for now...
                            newSettings[8] = 0;
                            newSettings[9] = 0;

                            newSettings[10] = (byte) startBoostSeekBar1.getProgress();
                            newSettings[11] = 0;

                            newSettings[12] = (byte) startBoostSeekBar2.getProgress();
                            newSettings[13] = 0;

                            newSettings[14] = 0;
                            newSettings[15] = 2;

                            Intent intent = new Intent();

                            // The extras are keyed by plain strings that the caller must read back
                            // with the same names.
                            intent.putExtra("ADDRESS", mDeviceAddress);
                            intent.putExtra("UPDATED_SETTINGS", newSettings);
                            intent.putExtra("UPDATED_NAME1", newTrackName1Str);
                            intent.putExtra("UPDATED_NAME2", newTrackName2Str);

                            somethingChanged = true;

                            for (int i=0; i < settings.length; i++) {
                                if (newSettings[i] != settings[i]) {
                                    somethingChanged = true;
                                    break;
                                }
                            }

                            if (somethingChanged) {
                                setResult(RESULT_OK, intent);
                                Log.d(TAG, "Settings UPDATED");
                            } else {
                                setResult(RESULT_CANCELED);
                                Log.d(TAG, "Settings NOT UPDATED");
                            }
                        } catch (Exception m) {

                        }
                        // finish runs after the try whether or not it threw, so choosing YES
                        // always ends the activity.
                        finish();
                    }
                })

                .setNeutralButton("NO", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // Finishing without setResult returns RESULT_CANCELED to the caller, so
                        // nothing is updated.
                        finish();
                    }
                })

                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing only the dialog keeps the activity and its edits open for
                        // further changes.
                        dialog.cancel();
                    }
                })

                .setIcon(R.drawable.zalveza_icon)

                .show();
    }
}
