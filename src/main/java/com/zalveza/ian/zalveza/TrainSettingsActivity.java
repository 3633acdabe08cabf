/*
 * Shows and edits one train controller's drive settings (start, acceleration, deceleration,
 * maximum speed and start boost sliders), along with its name, picture and auto-connect flag.
 * onCreate reads a 16-byte settings array, the name and a Controller from the launching intent,
 * and a per-device preference list keyed by the preferences name; displayValues then pushes these
 * values into the text views and sliders. A gallery pick or a recalled saved record comes back
 * through onActivityResult, and the options menu can store the current sliders as a record. On
 * back, a YES/NO/CANCEL dialog writes the preference list, returns the new settings and name to
 * the caller, then finishes.
 */
package com.zalveza.ian.zalveza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public class TrainSettingsActivity extends AppCompatActivity
{
    private static final String TAG = "TrainSettingsActivity";

    /**
     * Request code for the gallery picker started from the image click; onActivityResult decodes
     * the chosen picture when this code comes back.
     */
    private static final int SELECT_PHOTO = 2;              // set image in image gallery
    /**
     * Request code for SavedSettingsActivity; its result carries a RECORD byte array and a
     * LINE_NO, which onActivityResult handles.
     */
    public static final int SAVED_SETTINGS = 3;             // restore saved settings


    /**
     * Holds the editable name; its text becomes the returned name and preference slot 0 on YES,
     * and bytes 16 to 31 of a saved record.
     */
    private TextView locoNameTextView;

    private SeekBar startSeekBar;
    private SeekBar accelerationSeekBar;
    private SeekBar decelerationSeekBar;
    private SeekBar maxSpeedSeekBar;
    private SeekBar startBoostSeekBar;

    private TextView startTextView;
    private TextView accelerationTextView;
    private TextView decelerationTextView;
    private TextView maxSpeedTextView;
    private TextView startBoostTextView;
    private TextView startBoostHeading;

    private ImageView locoImageView;

    private CheckBox autoConnectCheckBox;

    /**
     * Preferences key taken from the intent extra; it also selects simulator behaviour when it
     * equals Controller.SIMULATOR_602.
     */
    private String mDeviceAddress = "";
    /**
     * Model number from the Controller. "601" hides start boost and drops the % from max speed;
     * "601" to "603" choose the built-in picture.
     */
    private String mModelNo = "";
    private String mDeviceSoftwareVersion ="";

    private String locoNameStr = "";
    /**
     * Image as stored in preference slot 2, either a base64 string or "Not Set"; onResume
     * refreshes it.
     */
    private String locoImageString = "";
    /**
     * Base64 of a newly picked photo; it stays empty until a pick succeeds, and empty means the
     * old image is saved back unchanged.
     */
    private String newLocoImageString = "";
    /**
     * The five value strings feed displayValues, which parses them with Integer.parseInt, so each
     * must hold a decimal integer.
     */
    private String locoStartStr = "";
    private String locoAccelerationStr = "";
    private String locoDecelerationStr = "";
    private String locoMaxSpeedStr = "";
    private String startBoostStr = "";
    /**
     * Settings as received from the intent; the YES handler compares each byte with newSettings.
     */
    private byte[] settings = new byte[16];
    /**
     * Built from the sliders in the YES handler and returned to the caller as UPDATED_SETTINGS.
     */
    private byte[] newSettings = new byte[16];
    private String newLocoNameStr = "";

    private Boolean somethingChanged = false;
    /**
     * Preference slots used here: 0 name, 2 image, 4 to 8 simulator slider values, 14 auto-connect
     * "true"/"false"; on save, every other slot is written as an empty string.
     */
    private List<String> preferences;


    /**
     * Order matters: the value text views are found before displayValues runs because the slider
     * listeners write to them, and the simulator setMax calls come before displayValues so that
     * setProgress clamps to 127.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(R.style.GeeksforGeeks);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Back is routed to the update dialog; the callback then disables itself, so it only
        // catches the first back press after creation.
        OnBackPressedCallback simpleCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.e(TAG,"YES YES ------------------------------------");
                displayAlert();
                setEnabled(false);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, simpleCallback);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.train_settings);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        View view = findViewById(android.R.id.content);

        // Pads the content by the system bar insets so the toolbar and sliders sit clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Top padding is required
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            Log.e(TAG, "Inserts..........left "+insets.left+", top "+insets.top+", right "+ insets.right+", bottom "+ insets.bottom);

            // Return CONSUMED if you don't want want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });


        // The same extra names the preference store and also identifies the simulator.
        mDeviceAddress = this.getIntent().getExtras().getString("android.intent.extra.PREFERENCES_NAME");
        preferences = Utils.loadPreferencesNew(this, mDeviceAddress);
        locoImageString = preferences.get(2);


        autoConnectCheckBox = findViewById(R.id.autoCheckBox);

        // The auto-connect flag is kept as text, so anything other than exactly "true" leaves the
        // box unticked.
        if (preferences.get(14).equals("true"))
        {
            autoConnectCheckBox.setChecked(true);
        }
        else
        {
            autoConnectCheckBox.setChecked(false);
        }

        // The incoming bytes are signed. They are read unsigned, so a stored value of 200 shows
        // as "200".
        settings = this.getIntent().getExtras().getByteArray("SETTINGS");

        mDeviceSoftwareVersion = this.getIntent().getExtras().getString("SOFTWARE_VERSION");

        locoNameStr = this.getIntent().getExtras().getString("DEVICE_NAME");

        // The Controller parcelable supplies the model number that drives the model-specific
        // layout choices below.
        Controller controller = getIntent().getExtras().getParcelable("com.zalveza.ian.zalveza.Controller");
        mModelNo = controller.getModelNo();

        mDeviceAddress = this.getIntent().getExtras().getString("android.intent.extra.PREFERENCES_NAME");

        // Byte positions used: 0 start, 1 acceleration, 2 deceleration, 3 max speed, 10 start
        // boost. For example, a byte holding 0x64 becomes "100".
        locoStartStr = Integer.toString(settings[0] & 0xFF);
        locoAccelerationStr = Integer.toString(settings[1] & 0xFF);
        locoDecelerationStr = Integer.toString(settings[2] & 0xFF);
        locoMaxSpeedStr = Integer.toString(settings[3] & 0xFF);
        startBoostStr = Integer.toString(settings[10] & 0xFF);

        try
        {
            getSupportActionBar();
        }
        catch(Exception e)
        {
        }

        locoNameTextView = (TextView) this.findViewById(R.id.train_name);
        locoImageView = (ImageView) this.findViewById(R.id.trainImage);
        // Tapping the picture opens the media gallery; the chosen image arrives in
        // onActivityResult under SELECT_PHOTO.
        locoImageView.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PHOTO));

        // A model outside 601 to 603 keeps whatever image the layout gives the view.
        if (mModelNo.equals("601"))
        {
            locoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.model601_400x400));
        }
        else if (mModelNo.equals("602"))
        {
            locoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.model602_400x400));
        }
        else if (mModelNo.equals("603"))
        {
            locoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.model603_400x400));
        }
        // A photo picked before is stored in slot 2 and shows instead
        if (!locoImageString.equals("Not Set"))
        {
            locoImageView.setImageBitmap(Utils.decodeBase64(locoImageString));
        }

        // Each slider listener mirrors the progress into its value text, so both user drags and
        // setProgress calls from displayValues update the label.
        startSeekBar = (SeekBar) this.findViewById(R.id.startSeekBar);
        startSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                startTextView.setText(Integer.toString(seekbar.getProgress()));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        });


        accelerationSeekBar = (SeekBar) findViewById(R.id.accelerationSeekBar);
        accelerationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                accelerationTextView.setText(Integer.toString(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        });

        decelerationSeekBar = (SeekBar) findViewById(R.id.decelerationSeekBar);
        decelerationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                decelerationTextView.setText(Integer.toString(seekbar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {

            }
        });

        maxSpeedSeekBar = (SeekBar) findViewById(R.id.maxSpeedSeekBar);
        maxSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                // Max speed never goes below 10. A drag to 4 is pushed back to 10 by setProgress,
                // which calls this listener again with 10, and that second call does nothing new
                // because the progress is already 10.
                if (progress < 10)
                {
                    progress =10;
                }
                maxSpeedSeekBar.setProgress(progress);

                // Model 601 shows max speed as a bare number; the other models show it as a
                // percentage, for example "80%".
                if (mModelNo.equals("601"))
                {
                    maxSpeedTextView.setText(Integer.toString(seekbar.getProgress()));
                }
                else
                {
                    maxSpeedTextView.setText(Integer.toString(seekbar.getProgress()) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        });

        startBoostSeekBar = (SeekBar) findViewById(R.id.startBoostSeekBar);

        startTextView = (TextView) findViewById(R.id.startValue);
        accelerationTextView = (TextView) findViewById(R.id.accelerationValue);
        decelerationTextView = (TextView) findViewById(R.id.decelerationValue);
        maxSpeedTextView = (TextView) findViewById(R.id.maxSpeedValue);
        startBoostTextView = (TextView) findViewById(R.id.startBoostValue);
        startBoostHeading = (TextView) findViewById(R.id.start_boost);

        // For model 601 start boost gets no listener, and its slider is made fully transparent, so
        // it still takes up space and holds progress 0.
        if (mModelNo.equals("601"))
        {
            startBoostHeading.setTextColor(Color.GRAY);
            startBoostTextView.setText("0");
            startBoostTextView.setTextColor(Color.GRAY);
            startBoostSeekBar.setProgress(0);
            startBoostSeekBar.setAlpha(0);
        }
        else
        {
            startBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    startBoostTextView.setText(Integer.toString(seekbar.getProgress()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {

                }
            });
        }

        // The 602 simulator keeps its settings in preferences as 0 to 127, so its sliders stop
        // there. A real controller's go to 255, as its values are written to the device.
        if (mDeviceAddress.equals(Controller.SIMULATOR_602))
        {
            startSeekBar.setMax(127);
            startBoostSeekBar.setMax(127);
            accelerationSeekBar.setMax(127);
            decelerationSeekBar.setMax(127);
        }

        // Fills the controls from the strings parsed in onCreate; a record recalled later goes
        // through this same method.
        displayValues();

    }


    /**
     * Preferences are reloaded on every resume. The auto-connect box keeps its tick, set from
     * them in onCreate, so a tick made before picking a photo survives the return.
     */
    @Override
    protected void onResume()
    {
        // This runs again after the gallery or saved-settings screen closes, so the image slot
        // reflects the latest stored value when YES falls back to it.
        super.onResume();

        mDeviceAddress = this.getIntent().getExtras().getString("android.intent.extra.PREFERENCES_NAME");
        preferences = Utils.loadPreferencesNew(this, mDeviceAddress);
        locoImageString = preferences.get(2);
    }

    @Override
    public void onBackPressed()
    {
        // Same YES/NO/CANCEL dialog as displayAlert, reached when back is handled by this method
        // instead of the callback.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_options)
                .setMessage("Update Options?")
                .setIcon(R.drawable.zalveza_icon)
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String stringError;
                        try
                        {
                            newLocoNameStr = locoNameTextView.getText().toString();
                            // Progress above 127 wraps when cast to byte; 200 becomes -56, the
                            // same bits that the received byte for 200 holds, so the later byte
                            // comparison still matches.
                            newSettings[0] = (byte) startSeekBar.getProgress();
                            newSettings[1] = (byte) accelerationSeekBar.getProgress();
                            newSettings[2] = (byte) decelerationSeekBar.getProgress();

                            // Repeats the slider's floor of 10 in case progress was set below it
                            // without passing through the listener.
                            if (maxSpeedSeekBar.getProgress() < 10)
                            {
                                newSettings[3] = (byte) 10;
                            }
                            else
                            {
                                newSettings[3] = (byte) maxSpeedSeekBar.getProgress();
                            }

                            // Only bytes 0 to 3 and 10 carry slider values; the rest are zero
                            // except byte 15, which is fixed at 2.
                            newSettings[4] = (byte) 0;
                            newSettings[5] = (byte) 0;
                            newSettings[6] = (byte) 0;
                            newSettings[7] = (byte) 0;
                            newSettings[8] = (byte) 0;
                            newSettings[9] = (byte) 0;
                            newSettings[10] = (byte) startBoostSeekBar.getProgress();
                            newSettings[11] = (byte) 0;
                            newSettings[12] = (byte) 0;
                            newSettings[13] = (byte) 0;
                            newSettings[14] = (byte) 0;
                            newSettings[15] = (byte) 2;

                            // The list is emptied and refilled with 15 empty strings so that set()
                            // works by index; slots not assigned below are saved as empty.
                            preferences.clear();

                            for (int idx=0; idx<15; idx++)
                            {
                                preferences.add(idx, "");
                            }

                            preferences.set(0, newLocoNameStr);

                            // Uses the newly picked photo if there is one, otherwise writes back
                            // the image loaded from preferences.
                            if (!newLocoImageString.equals(""))
                            {
                                preferences.set(2, newLocoImageString);
                            }
                            else
                            {
                                preferences.set(2, locoImageString);
                            }


                            // Only the simulator keeps slider values in preference slots 4 to 8,
                            // as decimal strings of the raw progress.
                            if (mDeviceAddress.equals(Controller.SIMULATOR_602))
                            {
                                preferences.set(4, Integer.toString(startSeekBar.getProgress()));
                                preferences.set(5, Integer.toString(accelerationSeekBar.getProgress()));
                                preferences.set(6, Integer.toString(decelerationSeekBar.getProgress()));
                                preferences.set(7, Integer.toString(maxSpeedSeekBar.getProgress()));
                                preferences.set(8, Integer.toString(startBoostSeekBar.getProgress()));
                            }

                            if (autoConnectCheckBox.isChecked())
                                preferences.set(14, "true");
                            else
                                preferences.set(14, "false");


                            // A non-empty return is an error message, which is shown in a dialog;
                            // the settings are still returned to the caller afterwards.
                            stringError = Utils.savePreferencesNew(TrainSettingsActivity.this, mDeviceAddress, preferences);

                            if (!stringError.equals(""))
                            {
                                Utils.showAlertDialog(TrainSettingsActivity.this, "Error Saving Image to Preferences " + stringError);
                            }

                            // Return an intent
                            Intent mIntent = new Intent();
                            mIntent.putExtra("UPDATED_SETTINGS", newSettings);
                            mIntent.putExtra("UPDATED_NAME1", newLocoNameStr);

                            somethingChanged = true;

                            if (!newLocoNameStr.equals(locoNameStr))
                            {
                                somethingChanged = true;
                            }

                            // Both arrays are compared as signed bytes, so a value is seen as
                            // changed only when its bit pattern differs.
                            for (int i=0; i<settings.length; i++)
                            {
                                if (newSettings[i] != settings[i])
                                {
                                    somethingChanged = true;
                                    break;
                                }
                            }

                            if(somethingChanged)
                            {
                                // RESULT_OK with the extras lets the caller apply the new settings
                                // and name.
                                setResult(Activity.RESULT_OK, mIntent);
                                Log.d (TAG, "Updated Settings Acceleration=" + Integer.toString(accelerationSeekBar.getProgress()));
                            }
                            else
                            {
                                setResult(Activity.RESULT_CANCELED);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // finish runs even if an exception stopped the steps above, in which case
                        // the result set before this point stands.
                        finish();
                    }
                })
                .setNeutralButton("NO", new DialogInterface.OnClickListener()
                {
                    // NO closes without saving or setting a result, so the caller gets the default
                    // RESULT_CANCELED.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        finish();
                    }

                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    // CANCEL only dismisses the dialog and leaves the screen open for more edits.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }

                })
                .show();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Recolours both menu titles white by spanning a foreground colour over each title's full
     * length.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_train_settings, menu);

        MenuItem recallSettingsItem = menu.findItem(R.id.menu_recall_settings);
        SpannableString spannableString = new SpannableString(recallSettingsItem.getTitle());
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        recallSettingsItem.setTitle(spannableString);

        MenuItem saveSettingsItem = menu.findItem(R.id.menu_save_settings);
        SpannableString spannableString2 = new SpannableString(saveSettingsItem.getTitle());
        spannableString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spannableString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        saveSettingsItem.setTitle(spannableString2);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Packs the current sliders into one SavedSettings record: bytes 0 to 15 hold settings, 16
        // to 31 hold the name, and any remaining bytes stay zero.
        if (id == R.id.menu_save_settings)
        {
            SavedSettings savedSettings = new SavedSettings();

            byte[] record = new byte[SavedSettings.RECORD_SIZE];
            // This local array shadows the field, so saving a record leaves the received settings
            // untouched.
            byte[] settings = new byte[16];

            settings[0] = (byte) startSeekBar.getProgress();
            settings[1] = (byte) accelerationSeekBar.getProgress();
            settings[2] = (byte) decelerationSeekBar.getProgress();

            if (maxSpeedSeekBar.getProgress() < 10)
            {
                settings[3] = (byte) 10;
            }
            else
            {
                settings[3] = (byte) maxSpeedSeekBar.getProgress();
            }

            settings[4] = (byte) 0;
            settings[5] = (byte) 0;
            settings[6] = (byte) 0;
            settings[7] = (byte) 0;
            settings[8] = (byte) 0;
            settings[9] = (byte) 0;
            settings[10] = (byte) startBoostSeekBar.getProgress();

            settings[11] = (byte) 0;
            settings[12] = (byte) 0;
            settings[13] = (byte) 0;

            // Byte 14 marks the model family: 1 for 601 and 2 for 602 or 603. Any other model
            // leaves it at 0.
            if (mModelNo.contains("601"))
            {
                settings[14] = (byte) 1;
            }
            else if (mModelNo.contains("602") || mModelNo.contains("603"))
            {
                settings[14] = (byte) 2;
            }

            settings[15] = (byte) 2;

            // The name is encoded with the platform default charset and cut to 16 bytes; a shorter
            // name leaves the rest of its 16-byte slot as zeros.
            byte [] pStringBytes = locoNameTextView.getText().toString().getBytes();
            byte [] pStringBytes2 = "".getBytes();

            System.arraycopy(settings, 0, record, 0, 16);
            System.arraycopy(pStringBytes, 0, record, 16, Math.min(pStringBytes.length, 16));
            // Copies a zero-length array, so bytes from 32 onward stay zero.
            System.arraycopy(pStringBytes2, 0, record, 32, pStringBytes2.length);

            // saveRecord reports success as a boolean, which only picks the toast shown.
            boolean ok = savedSettings.saveRecord(this, record);

            if (ok == false)
            {
                Utils.showToastMessage(TrainSettingsActivity.this, "Settings NOT Saved !!!!!!!!!!!!");
            }
            else
            {
                Utils.showToastMessage(TrainSettingsActivity.this, "Settings have been saved");
            }

            return true;
        }

        if (id == R.id.menu_recall_settings)
        {
            // Opens the saved-records list; the chosen record returns under SAVED_SETTINGS.
            Intent intent = new Intent(this, SavedSettingsActivity.class);
            this.startActivityForResult(intent, SAVED_SETTINGS);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            // The picked image's URI is queried for its DATA column before decoding; a null cursor
            // or any other exception ends this branch with no visible change.
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        final Uri imageUri = intent.getData();
                        String[] column = { MediaStore.Images.Media.DATA };
                        Cursor c = getContentResolver().query(imageUri, column, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(column[0]);

                        String picturePath = "";
                        Bitmap bm = null;


                        // getColumnIndex gives -1 when the column is absent; the bitmap then stays
                        // null and is still passed to encoding and to the view.
                        if (columnIndex > -1)
                        {
                            picturePath = c.getString(columnIndex);
                            c.close();
                            bm = Utils.decodeUri(this, imageUri);
                        }
                        else
                        {
                            c.close();
                            Utils.showToastMessage(TrainSettingsActivity.this, "Column Index Error in SELECT_PHOTO");
                        }

                        // Only the in-memory copy changes here; the image reaches preferences only
                        // when YES is chosen in the update dialog.
                        newLocoImageString = Utils.encodeTobase64(bm);
                        locoImageView.setImageBitmap(bm);

                    }
                    catch (Exception e)
                    {
                    }
                }
                break;


            case SAVED_SETTINGS:

                if (resultCode == RESULT_OK)
                {
                    // The position defaults to 8 when absent and is only logged.
                    int pos = intent.getIntExtra("LINE_NO", 8);
                    Log.d(TAG, "onActivityResult pos = " + pos);

                    byte [] recordBytes = intent.getByteArrayExtra("RECORD");

                    // Parses the record bytes into string fields; these replace the current value
                    // strings, including the name used later for the change check.
                    SavedLocalSetting savedLocalSetting = new SavedLocalSetting(0, recordBytes);

                    locoNameStr = savedLocalSetting.name1;
                    locoStartStr = savedLocalSetting.start1;
                    startBoostStr = savedLocalSetting.boost1;
                    locoAccelerationStr = savedLocalSetting.acceleration1;
                    locoDecelerationStr = savedLocalSetting.deceleration1;
                    locoMaxSpeedStr = savedLocalSetting.maxSpeed1;

                    Log.d(TAG, "onActivityResult pos = " + pos + " name1 = " + locoNameStr);
                    // Redraws the controls; a recalled value above a slider's maximum is clamped
                    // by setProgress, for example 200 shows as 127 on the simulator.
                    displayValues();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Writes the value strings into the labels and then sets the sliders; setProgress triggers the
     * listeners, which rewrite the labels from the slider positions.
     */
    @SuppressLint("SetTextI18n")
    private void displayValues()
    {
        locoNameTextView.setText(locoNameStr);
        startTextView.setText(locoStartStr);
        accelerationTextView.setText(locoAccelerationStr);
        decelerationTextView.setText(locoDecelerationStr);

        if (mModelNo.equals("601"))
        {
            maxSpeedTextView.setText(locoMaxSpeedStr);
        }
        else
        {
            maxSpeedTextView.setText(locoMaxSpeedStr + "%");
            startBoostTextView.setText(startBoostStr);
        }

        // Integer.parseInt throws on a non-numeric string, so each value string must hold digits.
        startSeekBar.setProgress(Integer.parseInt(locoStartStr));
        accelerationSeekBar.setProgress(Integer.parseInt(locoAccelerationStr));
        decelerationSeekBar.setProgress(Integer.parseInt(locoDecelerationStr));
        maxSpeedSeekBar.setProgress(Integer.parseInt(locoMaxSpeedStr));
        // Model 601 has no start boost, so its hidden slider stays at 0
        startBoostSeekBar.setProgress(mModelNo.equals("601") ? 0 : Integer.parseInt(startBoostStr));
    }

    /**
     * Update dialog shown by the back callback; its steps match the onBackPressed dialog.
     */
    private void displayAlert()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_options)
                .setMessage("Update Options?")
                .setIcon(R.drawable.zalveza_icon)
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String stringError;
                        try
                        {
                            // Reads the edited name and the slider positions into newSettings,
                            // with max speed held to at least 10.
                            newLocoNameStr = locoNameTextView.getText().toString();
                            newSettings[0] = (byte) startSeekBar.getProgress();
                            newSettings[1] = (byte) accelerationSeekBar.getProgress();
                            newSettings[2] = (byte) decelerationSeekBar.getProgress();

                            if (maxSpeedSeekBar.getProgress() < 10)
                            {
                                newSettings[3] = (byte) 10;
                            }
                            else
                            {
                                newSettings[3] = (byte) maxSpeedSeekBar.getProgress();
                            }

                            newSettings[4] = (byte) 0;
                            newSettings[5] = (byte) 0;
                            newSettings[6] = (byte) 0;
                            newSettings[7] = (byte) 0;
                            newSettings[8] = (byte) 0;
                            newSettings[9] = (byte) 0;
                            newSettings[10] = (byte) startBoostSeekBar.getProgress();
                            newSettings[11] = (byte) 0;
                            newSettings[12] = (byte) 0;
                            newSettings[13] = (byte) 0;
                            newSettings[14] = (byte) 0;
                            // Byte 14 is left at 0 in the returned array, while a saved record
                            // puts the model family there.
                            newSettings[15] = (byte) 2;

                            // Rebuilds the 15-slot preference list from scratch, so only the slots
                            // assigned below keep content.
                            preferences.clear();

                            for (int idx=0; idx<15; idx++)
                            {
                                preferences.add(idx, "");
                            }

                            preferences.set(0, newLocoNameStr);

                            if (!newLocoImageString.equals(""))
                            {
                                preferences.set(2, newLocoImageString);
                            }
                            else
                            {
                                preferences.set(2, locoImageString);
                            }


                            if (mDeviceAddress.equals(Controller.SIMULATOR_602))
                            {
                                preferences.set(4, Integer.toString(startSeekBar.getProgress()));
                                preferences.set(5, Integer.toString(accelerationSeekBar.getProgress()));
                                preferences.set(6, Integer.toString(decelerationSeekBar.getProgress()));
                                preferences.set(7, Integer.toString(maxSpeedSeekBar.getProgress()));
                                preferences.set(8, Integer.toString(startBoostSeekBar.getProgress()));
                            }

                            if (autoConnectCheckBox.isChecked())
                                preferences.set(14, "true");
                            else
                                preferences.set(14, "false");


                            // The preference list is saved before the result intent is built; an
                            // error message is shown but does not stop the return.
                            stringError = Utils.savePreferencesNew(TrainSettingsActivity.this, mDeviceAddress, preferences);

                            if (!stringError.equals(""))
                            {
                                Utils.showAlertDialog(TrainSettingsActivity.this, "Error Saving Image to Preferences " + stringError);
                            }

                            // Return an intent
                            Intent mIntent = new Intent();
                            mIntent.putExtra("UPDATED_SETTINGS", newSettings);
                            mIntent.putExtra("UPDATED_NAME1", newLocoNameStr);

                            somethingChanged = true;

                            if (!newLocoNameStr.equals(locoNameStr))
                            {
                                somethingChanged = true;
                            }

                            // Compares each returned byte with the byte received, as signed
                            // values.
                            for (int i=0; i<settings.length; i++)
                            {
                                if (newSettings[i] != settings[i])
                                {
                                    somethingChanged = true;
                                    break;
                                }
                            }

                            if(somethingChanged)
                            {
                                setResult(Activity.RESULT_OK, mIntent);
                                Log.d (TAG, "Updated Settings Acceleration=" + Integer.toString(accelerationSeekBar.getProgress()));
                            }
                            else
                            {
                                setResult(Activity.RESULT_CANCELED);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // Finishing returns whichever result was set to the caller.
                        finish();
                    }
                })
                .setNeutralButton("NO", new DialogInterface.OnClickListener()
                {
                    // NO discards the edits and closes without setting a result.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        finish();
                    }

                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    // CANCEL closes only the dialog.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }

                })
                .show();
    }

}
