/*
 * Runs a 522 controller's two motors from two knobs and two direction buttons. The Controller
 * arrives as a parcelable extra; after the service binds, the screen connects to the controller's
 * address and starts the controller's own simulator when it is the 522 simulator. The receiver
 * ignores events for other addresses. On connect it hands the GATT to the Controller; on discovery
 * it marks services as known and enables speed notifications; on speed data it refreshes the
 * Controller (real devices only) and redraws both knobs from the Controller's speeds. Knob moves
 * come back through updateTrainSpeed.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.UUID;

/**
 * A 522's two motors under two knobs, for a real 522 or the 522 simulator.
 */
public class DualControlActivity extends Activity {

    private final static String TAG = "DualControlActivity";

    private BluetoothLeService mBluetoothLeService;
    private Controller mController;

    private RoundKnobViewSimple mKnob1;
    private RoundKnobViewSimple mKnob2;
    private Button mDirButton1;
    private Button mDirButton2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the train is being driven.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dual_control);

        // The extra must be present; the title and every later call use mController without a null
        // check.
        mController = getIntent().getParcelableExtra("com.zalveza.ian.zalveza.Controller");
        setTitle(mController.getAdvertisedName());

        mKnob1 = (RoundKnobViewSimple) findViewById(R.id.knob1);
        mKnob2 = (RoundKnobViewSimple) findViewById(R.id.knob2);
        mDirButton1 = (Button) findViewById(R.id.dir_button1);
        mDirButton2 = (Button) findViewById(R.id.dir_button2);
        mKnob1.setTitle("1");
        mKnob2.setTitle("2");
        mKnob1.setActivity(this);
        mKnob2.setActivity(this);
        mKnob1.setGestureDetector(true);
        mKnob2.setGestureDetector(true);

        mDirButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction flips only when motor 1's actual speed is 0; otherwise
                // canChangeDirection shows a toast and nothing changes.
                if (canChangeDirection(mController.getActualSpeed1())) {
                    mController.setDirection1(toggle(mController.getDirection1()));
                    changedDirection(mKnob1, mDirButton1, mController.getDirection1());
                }
            }
        });
        mDirButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canChangeDirection(mController.getActualSpeed2())) {
                    mController.setDirection2(toggle(mController.getDirection2()));
                    changedDirection(mKnob2, mDirButton2, mController.getDirection2());
                }
            }
        });

        // Any failure here, such as a missing action bar, just leaves the default colour.
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        } catch (Exception e) {
        }

        // BIND_AUTO_CREATE creates the service if needed; connection work waits for
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 33 the receiver is registered as not exported, which matches the service's
        // broadcasts being addressed to this package.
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
        // Called for every controller type, not only the simulator.
        mController.simulatorStop();
        unbindService(mServiceConnection);
    }

    /**
     * The first knob drives motor 1, the second motor 2. The simulator reads the request on its
     * next tick; a real 522 is written once its services are known.
     */
    public void updateTrainSpeed(int speed, Boolean stop, RoundKnobViewSimple knob) {
        // Any knob other than mKnob1 is taken as motor 2.
        int motor = (knob == mKnob1) ? 1 : 2;
        // A stop goes through setStop and returns without the write below.
        if (stop) {
            mController.setStop(motor);
            return;
        }
        if (motor == 1) {
            mController.setRequestedSpeed1(speed);
        } else {
            mController.setRequestedSpeed2(speed);
        }
        // The simulator picks up the request itself; for a real 522, a speed changed before
        // discovery is only stored on the Controller.
        if (!mController.is522Simulator() && mController.getServicesDiscovered()) {
            mController.writeNewSpeeds();
        }
    }

    private boolean canChangeDirection(int actualSpeed) {
        if (actualSpeed == 0) {
            return true;
        }
        Utils.showToastMessage(this, "Cannot change direction while train is running");
        return false;
    }

    /**
     * Anything other than FORWARD becomes FORWARD.
     */
    private static Controller.Direction toggle(Controller.Direction direction) {
        return (direction == Controller.Direction.FORWARD) ? Controller.Direction.REVERSE : Controller.Direction.FORWARD;
    }

    private void changedDirection(RoundKnobViewSimple knob, Button button, Controller.Direction direction) {
        boolean forward = direction == Controller.Direction.FORWARD;
        knob.setDualDirection(direction);
        knob.invalidate();
        button.setCompoundDrawablesWithIntrinsicBounds(0, forward ? R.drawable.forward_icon : R.drawable.reverse_icon, 0, 0);
        button.setText(forward ? "FWD" : "REV");
        // The new direction is written at once for a real 522 whose services are known; for the
        // simulator, only the view and the Controller change.
        if (!mController.is522Simulator() && mController.getServicesDiscovered()) {
            mController.writeNewSpeeds();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the service runs in this process, which LocalBinder requires.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            // The index is only logged by connectGatt; for the simulator address this starts the
            // timed loop without opening a GATT.
            mBluetoothLeService.connectGatt(0, mController.getMacAddress());
            if (mController.is522Simulator()) {
                // Started after connectGatt, so the timed loop is already running when frames
                // start arriving.
                mController.simulatorStart(mBluetoothLeService, "Control");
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
            // Events for other controllers, including those opened by other screens, are ignored.
            if (!mController.getMacAddress().equals(address)) {
                return;
            }
            UUID characteristicUUID = (UUID) intent.getSerializableExtra("com.bluetooth.le.CHARACTERISTIC");

            if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // The GATT is looked up from the map that connectGatt filled, by the same address.
                mController.setBluetoothGatt(mBluetoothLeService.getGattFromAddress(address));
            } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                mController.setServicesDiscovered(true);
                // Notifications are enabled only after discovery, once the characteristics are
                // known.
                mController.writeSpeedNotifications(true);
            } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)
                    && BleUUIDLibrary.SPEED_NOTIFICATIONS.equals(characteristicUUID)) {
                // For the simulator the frame is not applied here; the knobs are just redrawn from
                // the Controller's current values, and the simulator source tag is not checked.
                if (!mController.is522Simulator()) {
                    mController.updateLocalNotifications(intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES"));
                }
                mKnob1.updateKnobSpeeds(mController.getActualSpeed1(), mController.getRequestedSpeed1(), false);
                mKnob2.updateKnobSpeeds(mController.getActualSpeed2(), mController.getRequestedSpeed2(), false);
                mKnob1.invalidate();
                mKnob2.invalidate();
            }
        }
    };

    /**
     * Write confirmations and notification-enabled events are not listened for on this screen.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
