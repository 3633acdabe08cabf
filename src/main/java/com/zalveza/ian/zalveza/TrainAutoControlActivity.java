/*
 * Runs a hand-drawn speed sequence on a model train, sending one speed byte per second over
 * Bluetooth LE or to a local simulator, while showing live telemetry. onCreate binds the BLE
 * service, and onServiceConnected then picks the speed characteristic of the first connected GATT.
 * When no GATT is connected, it instead reads the service's device address and starts a
 * TrainSimulator if that address is the simulator's. Start takes (second, speed) points from the
 * graph and posts the runnable, which writes one point per tick through updateTrainSpeed and
 * reposts itself until the sequence ends or loops. A receiver, registered from onResume to
 * onPause, feeds timed packets to the graph, switches display mode and fills text views from speed
 * notifications; Stop, back and destroy cancel the runnable and send the stop byte 0xFF.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TrainAutoControlActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "TrainAUTOControlActivit";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; updateTrainSpeed checks
     * mServiceConnected before using it.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created only when the bound service reports the simulator address; onDestroy stops it and
     * drops the reference.
     */
    private TrainSimulator mTrainSimulator;

    /**
     * Milliseconds between runnable steps, so each index of sequenceInSeconds is sent one second
     * after the previous one.
     */
    private static final int GRAPH_UPDATE_INTERVAL = 1000;

    /**
     * Created on the UI thread, so the runnable posted to it can change views and buttons
     * directly.
     */
    private Handler mHandler;

    private TextView requestedSpeedTextView;
    private TextView actualSpeedTextView;
    private TextView bemfTextView;
    private TextView currentTextView;
    private TextView supplyTextView;
    private TextView temperatureTextView;
    private TextView rssiTextView;
    private GraphView gv;
    private Button startButton;
    private Button stopButton;
    private Button clearButton;
    private Button scalePlusButton;
    private Button scaleMinusButton;
    private CheckBox loopCheckBox;

    /**
     * Points from gv.startSequence(); the runnable reads the one at index elapsedSeconds and
     * treats a y of 255 as stop.
     */
    private Point[] sequenceInSeconds;
    /**
     * Last point's x plus one, e.g. a last point at x 59 gives 60 steps before the run ends or
     * loops.
     */
    private int sequenceLengthInSeconds = 0;
    /**
     * Index of the step the runnable sends next; reset to 0 on Start and set to -1 when looping.
     */
    private int elapsedSeconds = 0;
    /**
     * Last ten bytes of each timed packet as unsigned values, with bit 7 of entry 6 dropped; entry
     * 8 selects the display mode.
     */
    private int[] latestValues = new int[10];

    private Boolean mServiceConnected = false;

    /**
     * A non-empty list selects the hardware path in updateTrainSpeed; otherwise the simulator path
     * may be used.
     */
    private List<BluetoothGatt> mBluetoothGatts = new ArrayList<BluetoothGatt>();
    /**
     * Stays empty while a GATT is connected, so the simulator checks only pass when the service
     * address was read instead.
     */
    private String mDeviceAddress = "";

    /**
     * Both the write target for speed bytes and the UUID that incoming notifications are matched
     * against.
     */
    private BluetoothGattCharacteristic parametersCharacteristic;

    /**
     * Parameter block handed to the simulator before every speed; only entries 0 to 3 are set,
     * entry 3 from preference 7.
     */
    private byte[] settings = new byte[16];

    /**
     * Derived from latestValues[8]; it decides which source's notifications may update the text
     * views.
     */
    private TrainControlActivity.DisplayMode mDisplayMode;

    /**
     * Beeps on refused scale changes and with each toast; released in onDestroy.
     */
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    /**
     * Graph time span in seconds; the scale buttons double or halve it, so from 120 it can only
     * take the values 30, 60, 120 and 240.
     */
    private int maximumTime = 120;

    /**
      * Create the activity
      */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake so a running sequence is not interrupted by the screen turning
        // off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_train_auto_control);

        gv = ((GraphView) findViewById(R.id.auto_graph_view));
        gv.setGraphType(GraphView.GraphType.AUTO);
        gv.setMaximumTime(maximumTime);
        gv.setRunning(false);

        requestedSpeedTextView = (TextView) findViewById(R.id.requestedSpeedTextView);
        actualSpeedTextView = (TextView) findViewById(R.id.actualSpeedTextView);
        bemfTextView = (TextView) findViewById(R.id.backEmfTextView);
        currentTextView = (TextView)findViewById(R.id.motorCurrentTextView);
        supplyTextView = (TextView) findViewById(R.id.supplyVoltageTextView);
        temperatureTextView = (TextView)findViewById(R.id.temperatureTextView);
        rssiTextView = (TextView)findViewById(R.id.rssiTextView);

        startButton = (Button) findViewById(R.id.auto_start);
        startButton.setOnClickListener(this);

        stopButton = (Button) findViewById(R.id.auto_stop);
        stopButton.setOnClickListener(this);
        // Disabled buttons get black text and enabled ones white; every state change below keeps
        // this pairing.
        stopButton.setEnabled(false);
        stopButton.setTextColor(Color.BLACK);

        clearButton = (Button) findViewById(R.id.auto_clear);
        clearButton.setOnClickListener(this);

        scalePlusButton = (Button) findViewById(R.id.auto_scale_plus);
        scalePlusButton.setOnClickListener(this);

        scaleMinusButton = (Button) findViewById(R.id.auto_scale_minus);
        scaleMinusButton.setOnClickListener(this);

        loopCheckBox = (CheckBox) findViewById(R.id.auto_loopCheckBox);

        // The action bar may be missing, so a failure to colour it is ignored.
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        } catch(Exception ex) {}

        mHandler = new Handler();

        // Start BLE
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding completes asynchronously; until onServiceConnected runs there is no GATT and no
        // simulator address, so updateTrainSpeed sends nothing.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
      * Manage all button clicks
      */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.auto_start:
                sequenceInSeconds = gv.startSequence();
                // Fewer than two points leaves every control as it was and posts no step.
                if (sequenceInSeconds.length > 1) {
                    gv.setRunning(true);
                    sequenceLengthInSeconds = sequenceInSeconds[sequenceInSeconds.length - 1].x + 1;
                    elapsedSeconds = 0;
                    // Sized two beyond the sequence length, since the runnable also marks the
                    // point at elapsedSeconds equal to sequenceLengthInSeconds.
                    gv.setActualSpeedPointsSize(sequenceLengthInSeconds + 2);
                    startButton.setEnabled(false);
                    startButton.setTextColor(Color.BLACK);
                    stopButton.setEnabled(true);
                    stopButton.setTextColor(Color.WHITE);
                    clearButton.setEnabled(false);
                    clearButton.setTextColor(Color.BLACK);
                    scalePlusButton.setEnabled(false);
                    scalePlusButton.setTextColor(Color.BLACK);
                    scaleMinusButton.setEnabled(false);
                    scaleMinusButton.setTextColor(Color.BLACK);
                    // The first step runs after 500 ms; each later one is reposted at
                    // GRAPH_UPDATE_INTERVAL.
                    mHandler.postDelayed(runnable, 500);
                }
                break;
            case R.id.auto_stop:
                if (stopButton.isEnabled()) {
                    gv.setRunning(false);
                    stopRunnableUpdates();
                    // The reverse flag forces the stop byte 0xFF whatever speed is passed.
                    updateTrainSpeed(0, true);
                    startButton.setEnabled(true);
                    startButton.setTextColor(Color.WHITE);
                    stopButton.setEnabled(false);
                    stopButton.setTextColor(Color.BLACK);
                    clearButton.setEnabled(true);
                    clearButton.setTextColor(Color.WHITE);
                    scalePlusButton.setEnabled(true);
                    scalePlusButton.setTextColor(Color.WHITE);
                    scaleMinusButton.setEnabled(true);
                    scaleMinusButton.setTextColor(Color.WHITE);
                }
                break;
            case R.id.auto_clear:
                if (clearButton.isEnabled()) {
                    gv.clearTouchedPoints();
                    // Clearing also cancels any pending step so no further speeds are written.
                    stopRunnableUpdates();
                }
                break;
            case R.id.auto_scale_plus:
                // Example: 120 doubles to 240, and at 240 the press is refused with a beep; the
                // drawn points are cleared because the axis changes.
                if (scalePlusButton.isEnabled() && (maximumTime < 240)) {
                    gv.clearTouchedPoints();
                    stopRunnableUpdates();
                    maximumTime *= 2;
                    gv.setMaximumTime(maximumTime);
                    gv.drawGraphAxes();
                } else {
                    // Also reached when the button is disabled during a run, so the user still
                    // hears feedback.
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                break;
            case R.id.auto_scale_minus:
                if (scaleMinusButton.isEnabled() && (maximumTime > 30)) {
                    gv.clearTouchedPoints();
                    stopRunnableUpdates();
                    maximumTime /= 2;
                    gv.setMaximumTime(maximumTime);
                    gv.drawGraphAxes();
                } else {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                break;
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        /**
          * Make the connection to the Bluetooth gatt sever.
          **/
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mServiceConnected = true;

            // If initialisation fails, finishing is only requested and the rest of this method
            // still runs.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }

            mBluetoothGatts = mBluetoothLeService.getConnectedGatts();

            // Only the first connected GATT is used; its model railway service must expose the
            // speed notifications characteristic.
            if (mBluetoothGatts.size() > 0) {
                BluetoothGatt gatt = mBluetoothGatts.get(0);
                parametersCharacteristic = gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS);
            } else {
                mDeviceAddress = mBluetoothLeService.getDeviceAddress();
            }

            //Start the simulator if talking to the simulator
            if (mDeviceAddress.equals(Controller.SIMULATOR_602)) {
                mTrainSimulator = new TrainSimulator(mBluetoothLeService, "AutoControl");
                TrainSimulator.setCurrentSource("AutoControl");
                mTrainSimulator.start();
                // onResume ran before the address was known, so the saved maximum is read here
                settings[3] = Byte.parseByte(Utils.loadPreferencesNew(TrainAutoControlActivity.this, mDeviceAddress).get(7));
                // Zero properties and permissions: this local characteristic is only used for its
                // UUID in onReceive, since writes need a connected GATT.
                parametersCharacteristic = new BluetoothGattCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS, 0, 0);
            }
        }

        /**
          * Disconnect from the Bluetooth gatt server.
        **/
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mServiceConnected = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        /**
          * Receive broadcast messages from the Bluetooth gatt server.
          **/
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            UUID characteristicUUID = null;
            // The characteristic UUID is read only when extras are present; otherwise it stays
            // null.
            if ((bundle != null) && (bundle.size() > 0)) {
                characteristicUUID = (UUID) bundle.get("com.bluetooth.le.CHARACTERISTIC");
            }
            try {
                if ("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE".equals(action)) {
                    // Use the common latest values buffer for the graph update - 10 bytes only
                    byte[] value = bundle.getByteArray("com.bluetooth.le.LATEST_DATA_BYTES");
                    // Example: for a 20-byte packet i covers bytes 10 to 19, so only the tail of
                    // the packet matters.
                    for (int i = 0; i < 10; i++) {
                        if (i == 6) {
                            latestValues[i] = (value[value.length - 10 + i] & 0x7F);
                        } else {
                            latestValues[i] = (value[value.length - 10 + i] & 0xFF);
                        }
                    }
                    // Modes 0 and 2 leave this screen: points are cleared, a toast shown, and
                    // onBackPressed stops the run; other values keep the current mode.
                    switch (latestValues[8]) {
                        case 0:
                            mDisplayMode = TrainControlActivity.DisplayMode.MONITORING;
                            setButtonStates(false);
                            gv.clearTouchedPoints();
                            showToast("Controller switched to Local");
                            onBackPressed();
                            break;
                        case 1:
                            mDisplayMode = TrainControlActivity.DisplayMode.CONTROLLING;
                            setButtonStates(true);
                            break;
                        case 2:
                            mDisplayMode = TrainControlActivity.DisplayMode.REQUIRESRESET;
                            setButtonStates(false);
                            gv.clearTouchedPoints();
                            showToast("Controller switched to Local");
                            onBackPressed();
                            break;
                        case 4:
                            mDisplayMode = TrainControlActivity.DisplayMode.SIMULATING;
                            break;
                    }
                    // The graph is redrawn for every timed packet, whatever mode was chosen.
                    gv.drawUpdatedAutoValues(latestValues);
                } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    String source = bundle.getString("com.bluetooth.le.SIMULATOR_SOURCE");
                    final byte[] value = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
                    // Only notifications for the speed characteristic are shown, and only from the
                    // source matching the current mode.
                    if (characteristicUUID.equals(parametersCharacteristic.getUuid())) {
                        if ((mDisplayMode == TrainControlActivity.DisplayMode.SIMULATING) && (source.equals("AutoControl"))) {
                            updateTextViews(value);
                        } else if ((mDisplayMode == TrainControlActivity.DisplayMode.CONTROLLING) && (source.equals("Control"))) {
                            updateTextViews(value);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    private Runnable runnable = new Runnable() {

        public void run() {

            try {

                int newSpeed;

                // Past the end of the point array the step is treated as the stop value 255.
                if (elapsedSeconds < sequenceInSeconds.length) {
                    newSpeed = sequenceInSeconds[elapsedSeconds].y;
                } else {
                    newSpeed = 255;
                }
                // 255 is sent as the stop byte through the reverse flag, not as a speed.
                if (newSpeed == 255) {
                    updateTrainSpeed(0, true);
                } else {
                    updateTrainSpeed(newSpeed, false);
                }
                if (elapsedSeconds < sequenceLengthInSeconds) {
                    gv.setActualSpeedPoint(elapsedSeconds, false);
                }
                // Without looping the run ends here: the final point is marked, controls are
                // re-enabled and the runnable is not reposted.
                if ((elapsedSeconds >= sequenceLengthInSeconds) && !loopCheckBox.isChecked()) {
                    gv.setActualSpeedPoint(elapsedSeconds, true);
                    gv.setRunning(false);
                    startButton.setEnabled(true);
                    startButton.setTextColor(Color.WHITE);
                    stopButton.setEnabled(false);
                    stopButton.setTextColor(Color.BLACK);
                    clearButton.setEnabled(true);
                    clearButton.setTextColor(Color.WHITE);
                    scalePlusButton.setEnabled(true);
                    scalePlusButton.setTextColor(Color.WHITE);
                    scaleMinusButton.setEnabled(true);
                    scaleMinusButton.setTextColor(Color.WHITE);
                    stopRunnableUpdates();
                } else if ((elapsedSeconds >= sequenceLengthInSeconds) && loopCheckBox.isChecked()) {
                    // The increment below makes it 0, so the repeat starts at the first second
                    elapsedSeconds = -1;
                    mHandler.postDelayed(this, GRAPH_UPDATE_INTERVAL);
                } else {
                    mHandler.postDelayed(this, GRAPH_UPDATE_INTERVAL);
                }

                // Counted after reposting; e.g. with a length of 3, steps use indexes 0, 1 and 2,
                // and the tick at 3 either ends the run or wraps to 0.
                elapsedSeconds++;

            } catch (Exception ex) {
            }

        }
    };

    private void stopRunnableUpdates() {
        mHandler.removeCallbacks(runnable);
    }

    /**
      * Perform actions following backpress.
      **/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling first keeps a queued step from writing a new speed after the stop bytes
        // below.
        stopRunnableUpdates();
        updateTrainSpeed(0, true);
        updateTrainSpeed(0, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // On the first resume the address is still empty because binding has not completed.
        if (mDeviceAddress != null) {
            List<String> cmdVals = Utils.loadPreferencesNew(this, mDeviceAddress);
            //Initialise if talking to the simulator
            if (mDeviceAddress.equals(Controller.SIMULATOR_602)) {
                // The first three simulator parameters are zeroed before each resume.
                settings[0] = 0;
                settings[1] = 0;
                settings[2] = 0;
                // The maximum speed is preference entry 7 ("Maximum1"), which must parse as a byte.
                settings[3] = Byte.parseByte(cmdVals.get(7));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws, which is ignored here.
            unregisterReceiver(mGattUpdateReceiver);
        } catch(Exception ex) {}
    }

    @Override
    protected void onDestroy() {
        // Cancels pending steps before teardown so none run against a destroyed activity.
        stopRunnableUpdates();
        super.onDestroy();
        try {
            // Stop the simulator
            if (mTrainSimulator != null) {
                mTrainSimulator.removeCallbacksAndMessages();
                // Restores the source name "Control", the one onReceive accepts in controlling
                // mode.
                TrainSimulator.setCurrentSource("Control");
                mTrainSimulator = null;
            }

            // A null token removes every callback and message on this handler.
            mHandler.removeCallbacksAndMessages(null);
            toneGenerator.release();
            unbindService(mServiceConnection);
        } catch(Exception ex) {}
    }

    /**
      * Write the train speed to the characteristic
      */
    private void updateTrainSpeed(int speedChange, Boolean reverse) {

        int direction;
        int speed;

        // Example: 40 gives 0x80 + 40 = 168; -40 gives 40 with bit 7 clear; 200 is first clamped
        // to 126.
        if (speedChange > 126) speedChange = 126;

        try {
            if (speedChange >= 0) {
                direction = 0x80;
                speed = speedChange;
            } else {
                direction = 0x00;
                speed = Math.abs(speedChange);
            }
            speed += direction;

            if (reverse) speed = 0xFF;

            // Hardware takes priority; with no GATT and no simulator address nothing is sent.
            if (mServiceConnected && mBluetoothGatts.size() > 0) {
                parametersCharacteristic.setValue(new byte[] {(byte)speed});
                mBluetoothLeService.writeCharacteristic(parametersCharacteristic);
            } else if (mDeviceAddress.equals(Controller.SIMULATOR_602)) {
                mTrainSimulator.setParameters(settings);
                mTrainSimulator.setSpeed(speed);
            }

        } catch(Exception ex) {}
    }

    private void updateTextViews(byte[] value) {
        // Bit 7 of byte 0 marks positive speed; e.g. 0x85 shows 5 and 0x05 shows -5, and byte 1
        // gets the same sign.
        if ((value[0] & 0x80) > 0) {
            requestedSpeedTextView.setText(Integer.toString(value[0] & 0x7F));
            actualSpeedTextView.setText(Integer.toString(value[1]));
        } else {
            requestedSpeedTextView.setText("-" + Integer.toString(value[0] & 0x7F));
            actualSpeedTextView.setText("-" + Integer.toString(value[1]));
        }
        // The raw back EMF byte goes through Utils.bemfLookup and is then shown in tenths of a
        // volt.
        float bemf =  (float)Utils.bemfLookup(value[2])/10;
        bemfTextView.setText(bemf + "V");
        // Byte 3 is read signed and multiplied by 10, so 25 shows 250mA.
        currentTextView.setText(Integer.toString(value[3] * 10) + "mA");
        // Byte 4 is unsigned tenths of a volt, so 120 shows 12.0V.
        float supply = (float)(value[4] & 0xFF)/10;
        supplyTextView.setText(supply + "V");
        temperatureTextView.setText(Integer.toString(value[5]) + "\u2103");
        // Bit 7 is dropped and the rest is shown as a negative value, e.g. 0xC5 shows -69dBm.
        rssiTextView.setText("-" + Integer.toString(value[6] & 0x7F) + "dBm");
    }

    /**
      * Intent filter for receiving messages from the Bluetooth gatt service.
      * @return The GATT filter.
      */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These two actions are the only ones onReceive handles.
        intentFilter.addAction("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
      * Centre a custom toast on the screen.
      * param toastText      The text to show in the toast.
      **/
    private void showToast(String toastText) {
        Context context = getApplicationContext();
        // Uses a custom layout so the text can be centred, and every toast is paired with a beep.
        View layout = getLayoutInflater().inflate(R.layout.custom_toast, null);
        Toast toast = new Toast(context);
        ((TextView)layout.findViewById(R.id.toastTextView)).setText(toastText);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    private void setButtonStates(Boolean flag) {}

}
