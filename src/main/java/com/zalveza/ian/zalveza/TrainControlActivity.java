/*
 * Drives one train from a knob and a direction button. For a real controller, broadcasts from
 * BluetoothLeService step through a fixed sequence: connect hands the GATT to the Controller;
 * discovery stores it in the static mBluetoothGatt and enables speed notifications; the
 * notification-enabled event starts a settings read; that read starts a name read; and then each
 * speed reading tagged "Control" sets the display mode and moves the knob. For the 602 simulator,
 * saved preferences fill mSettings and a TrainSimulator feeds frames through the same receiver.
 * Knob moves come back through updateTrainSpeed, and results from the settings screen are written
 * back to the simulator or the controller.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * One train under the knob: a real 601/602/603 controller, or the 602 simulator. Its menu opens
 * the settings, graph and auto screens, which rely on this screen holding the service and train.
 */
public class TrainControlActivity extends Activity {

    private final static String TAG = "TrainControlActivity";

    /**
     * Constant names must match the Controller's mode names, because updateReadings converts
     * between them with valueOf, which throws IllegalArgumentException for a name with no match.
     */
    public enum DisplayMode {MONITORING, CONTROLLING, REQUIRESRESET, TILT_CONTROL, SIMULATING}

    /**
     * Request code identifying the settings screen's result in onActivityResult.
     */
    private static final int TRAIN_SETTINGS = 1;

    /**
     * Static so other screens can read it through getBluetoothGatt; it is set only once services
     * are discovered, and it stays null for the simulator and after this screen is destroyed.
     */
    private static BluetoothGatt mBluetoothGatt;

    private BluetoothLeService mBluetoothLeService;
    private TrainSimulator mTrainSimulator;
    private Controller mController;
    /**
     * Local direction, starting forward; updateTrainSpeed encodes it into every speed it sends.
     */
    private Controller.Direction mDirection = Controller.Direction.FORWARD;
    /**
     * Starts as MONITORING and is replaced by each reading; the direction button works only in
     * CONTROLLING or SIMULATING.
     */
    private DisplayMode mDisplayMode = DisplayMode.MONITORING;
    /**
     * Motor 1's speed from the last reading; direction changes are refused unless it is 0.
     */
    private int mActualSpeed = 0;
    /**
     * Used only with the simulator: bytes 0 to 3 and 10 come from the saved preferences, and the
     * whole array goes to the simulator and the settings screen.
     */
    private byte[] mSettings = new byte[16];

    private RoundKnobViewSimple mKnob;
    private Button mDirButton;

    public static BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public Controller.Direction getDirection() {
        return mDirection;
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_train_control);

        mController = getIntent().getParcelableExtra("com.zalveza.ian.zalveza.Controller");
        setTitle(mController.getAdvertisedName());

        mKnob = (RoundKnobViewSimple) findViewById(R.id.knob);
        mKnob.setActivity(this);
        mKnob.setGestureDetector(true);

        mDirButton = (Button) findViewById(R.id.dir_button);
        mDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In MONITORING, REQUIRESRESET and TILT_CONTROL the button does nothing.
                if (mDisplayMode != DisplayMode.CONTROLLING && mDisplayMode != DisplayMode.SIMULATING) {
                    return;
                }
                if (mActualSpeed != 0) {
                    Utils.showToastMessage(TrainControlActivity.this, "Cannot change direction while train is running");
                    return;
                }
                mDirection = (mDirection == Controller.Direction.FORWARD) ? Controller.Direction.REVERSE : Controller.Direction.FORWARD;
                showDirection();
                // Re-sends the knob's requested speed so the new direction bit reaches the train
                // right away.
                updateTrainSpeed((int) mKnob.getRequestedSpeed(), false);
                mKnob.invalidate();
            }
        });

        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        } catch (Exception e) {
        }

        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityApiHelper.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPause " + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTrainSimulator != null) {
            mTrainSimulator.stop();
        }
        // Cleared so other screens do not see this screen's GATT after it closes.
        mBluetoothGatt = null;
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_train_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, TrainSettingsActivity.class);
            // Settings are saved under the controller's MAC address.
            intent.putExtra("android.intent.extra.PREFERENCES_NAME", mController.getMacAddress());
            // The simulator uses the locally held settings; a real train uses those read from the
            // controller.
            intent.putExtra("SETTINGS", (mTrainSimulator != null) ? mSettings : mController.getSettings());
            intent.putExtra("SOFTWARE_VERSION", mController.getSoftwareVersion());
            intent.putExtra("DEVICE_NAME", mController.getName1());
            intent.putExtra("com.zalveza.ian.zalveza.Controller", mController);
            startActivityForResult(intent, TRAIN_SETTINGS);
            return true;
        } else if (id == R.id.menu_graph) {
            startActivity(new Intent(this, TrainGraphActivity.class));
            return true;
        } else if (id == R.id.menu_auto) {
            startActivity(new Intent(this, TrainAutoControlActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or unrelated results change nothing.
        if (requestCode == TRAIN_SETTINGS && resultCode == RESULT_OK) {
            byte[] values = intent.getByteArrayExtra("UPDATED_SETTINGS");
            mController.setName1(intent.getStringExtra("UPDATED_NAME1"));
            if (mTrainSimulator != null) {
                // The simulator takes the new settings at once, with no write or confirmation
                // step.
                mSettings = values;
                mTrainSimulator.setParameters(values);
            } else if (mBluetoothGatt != null) {
                // The name follows once the settings write is confirmed
                mController.writeSettingsToController(values);
            }
        }
    }

    /**
     * Sends the speed in the current direction: bit 7 set for forward, 0xFF to stop.
     */
    public void updateTrainSpeed(int speed, Boolean stop) {
        // Example: speed 20 forward gives 20 + 0x80 = 148 (0x94), reverse gives 20, and a stop
        // gives 0xFF whatever the direction.
        int value = (mDirection == Controller.Direction.FORWARD) ? speed + 0x80 : speed;
        if (stop) value = 0xFF;
        // The simulator takes priority; a real train is written only after discovery has set
        // mBluetoothGatt, and before that the change is dropped.
        if (mTrainSimulator != null) {
            mTrainSimulator.setSpeed(value);
        } else if (mBluetoothGatt != null) {
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS);
            // The cast keeps the low eight bits, so 148 is sent as the byte 0x94.
            characteristic.setValue(new byte[]{(byte) value});
            // Sent through the service, which writes to the GATT of the last address passed to
            // connectGatt.
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    private void showDirection() {
        boolean forward = mDirection == Controller.Direction.FORWARD;
        mDirButton.setCompoundDrawablesWithIntrinsicBounds(0, forward ? R.drawable.forward_icon : R.drawable.reverse_icon, 0, 0);
        mDirButton.setText(forward ? "FWD" : "REV");
    }

    // A reading sets the display mode (byte 8) and moves the knob
    private void updateReadings(byte[] data) {
        mController.updateLocalNotifications(data);
        // The Controller's mode is mapped to this screen's enum by constant name.
        mDisplayMode = DisplayMode.valueOf(mController.getMode().name());
        // Motor 1's speed stands for the train on this single-knob screen.
        mActualSpeed = mController.getActualSpeed1();
        mKnob.updateKnobSpeeds(mActualSpeed, mController.getRequestedSpeed1(), false);
        mKnob.invalidate();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            String address = mController.getMacAddress();
            mBluetoothLeService.connectGatt(0, address);
            if (mController.is602Simulator()) {
                // The preference list must have at least nine entries; entry 0 is the name, and
                // entries 4 to 8 must parse as integers or parseInt throws.
                List<String> preferences = Utils.loadPreferencesNew(TrainControlActivity.this, address);
                mController.setName1(preferences.get(0));
                mSettings[0] = (byte) Integer.parseInt(preferences.get(4));
                mSettings[1] = (byte) Integer.parseInt(preferences.get(5));
                mSettings[2] = (byte) Integer.parseInt(preferences.get(6));
                mSettings[3] = (byte) Integer.parseInt(preferences.get(7));
                mSettings[10] = (byte) Integer.parseInt(preferences.get(8));
                // Set before any frame arrives so the direction button works straight away; later
                // simulator frames pass through updateReadings and set the mode from their own
                // data.
                mDisplayMode = DisplayMode.SIMULATING;
                // The "Control" source matches the receiver's check, so the simulator's frames
                // move this screen's knob.
                mTrainSimulator = new TrainSimulator(mBluetoothLeService, "Control");
                mTrainSimulator.setParameters(mSettings);
                mTrainSimulator.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = intent.getStringExtra("com.bluetooth.le.DEVICE_ADDRESS");
            // Events whose address is not this controller's, including simulator frames sent under
            // another address, are ignored.
            if (!mController.getMacAddress().equals(address)) {
                return;
            }
            UUID characteristicUUID = (UUID) intent.getSerializableExtra("com.bluetooth.le.CHARACTERISTIC");
            byte[] data = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");

            if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mController.setBluetoothGatt(mBluetoothLeService.getGattFromAddress(address));
            } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The GATT the Controller received on connect becomes the static one used for
                // speed writes.
                mBluetoothGatt = mController.getBluetoothGatt();
                // A device without the railway service stays connected but is not driven
                if (mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE) != null) {
                    mController.writeSpeedNotifications(true);
                }
            } else if ("com.bluetooth.le.ACTION_NOTIFICATION_ENABLED".equals(action)) {
                // Each step below starts the next request only when the previous answer arrives,
                // since Android's GATT handles one operation at a time.
                mController.readSettingsFromController();
            } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (BleUUIDLibrary.ACC_DEC_MAX_SETTINGS.equals(characteristicUUID)) {
                    // The settings are stored before the name read is requested.
                    mController.setSettings(data);
                    mController.readName1FromController();
                } else if (BleUUIDLibrary.TRAIN_NAME.equals(characteristicUUID)) {
                    // The name bytes are decoded as UTF-8, and trim removes padding characters at
                    // or below U+0020, including NUL.
                    mController.setName1(new String(data, StandardCharsets.UTF_8).trim());
                } else if (BleUUIDLibrary.SPEED_NOTIFICATIONS.equals(characteristicUUID)
                        && "Control".equals(intent.getStringExtra("com.bluetooth.le.SIMULATOR_SOURCE"))) {
                    updateReadings(data);
                }
            } else if ("com.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
                // Only a confirmed settings write leads to anything; other confirmations are
                // ignored.
                if (BleUUIDLibrary.ACC_DEC_MAX_SETTINGS.equals(characteristicUUID)) {
                    mController.writeName1ToController();
                }
            }
        }
    };

    /**
     * ACTION_GATT_DISCONNECTED is not included, so this screen is not told when the link drops.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.le.ACTION_NOTIFICATION_ENABLED");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_WRITE");
        return intentFilter;
    }
}
