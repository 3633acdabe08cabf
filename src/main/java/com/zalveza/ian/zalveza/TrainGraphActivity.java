/*
 * Shows live locomotive telemetry: a graph of timed readings and text views with the latest single
 * reading, both fed by broadcasts. onCreate binds to BluetoothLeService, whose reference is used
 * only to clear stored readings. onResume registers a receiver for two actions, and onPause
 * removes it, so updates arrive only while the screen is in front. Pause and restart flip a shared
 * flag that stops graph redraws but leaves the text views updating.
 */
package com.zalveza.ian.zalveza;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.UUID;

public class TrainGraphActivity extends Activity {
    /**
     * MESSAGES:
     *
     *  Byte | value
     *   0     Speed Request (bit 7 clear is shown as negative)
     *   1     Actual Speed
     *   2     Back EMF
     *   3     Motor Current (tens of mA)
     *   4     Supply Voltage (tenths of a volt)
     *   5     Temperature (integer degrees Centigrade)
     *   6     RSSI (-dBm)
     *   7     (padding)
     *   8     Loco Status
     *   9     (padding)
     *
     *  Loco status data (low 7 bits):
     *   0     MONITOR
     *   2     SET ZERO
     *   4     SIMULATING
     */

    private final static String TAG = "TrainGraphActivity";
    /**
     * Checked only before drawing timed readings; readings that arrive while false are dropped,
     * not queued.
     */
    private Boolean recording = true;

    private Button pauseButton, restartButton;

    private TextView requestedSpeedTextView;
    private TextView actualSpeedTextView;
    private TextView bemfTextView;
    private TextView currentTextView;
    private TextView supplyTextView;
    private TextView temperatureTextView;
    private TextView rssiTextView;
    private TextView messageTextView;

    /**
     * Drawn on the main thread by the receiver and by the clear button.
     */
    private GraphView mGraphView;

    /**
     * Stays null from bindService until onServiceConnected runs, and again after a disconnect, so
     * every use must check it.
     */
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView(R.layout.activity_train_graph);

        // Pads the content for the system bars on every side and consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right,  insets.bottom);
            Log.e(TAG, "Inserts..........left " + insets.left+ ", top " + insets.top +
                    ", right " + insets.right+ ", bottom " + insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });


        // GRAPH mode is set before any broadcast can reach drawGraph, because the receiver is
        // registered only later, in onResume.
        mGraphView = (GraphView) findViewById(R.id.graph_view);
        mGraphView.setGraphType(GraphView.GraphType.GRAPH);

        requestedSpeedTextView = (TextView) findViewById(R.id.requestedSpeedTextView);
        actualSpeedTextView = (TextView)findViewById(R.id.actualSpeedTextView);
        bemfTextView = (TextView)findViewById(R.id.backEmfTextView);
        currentTextView = (TextView)findViewById(R.id.motorCurrentTextView);
        supplyTextView = (TextView)findViewById(R.id.supplyVoltageTextView);
        temperatureTextView = (TextView)findViewById(R.id.temperatureTextView);
        rssiTextView = (TextView)findViewById(R.id.rssiTextView);
        messageTextView = (TextView)findViewById(R.id.message);


        restartButton = (Button)findViewById(R.id.auto_restart);
        // Black text marks the disabled button of the pair and white marks the enabled one. The
        // restart button's starting enabled state comes from the layout.
        restartButton.setTextColor(Color.BLACK);
        // pauseButton is assigned further down; the listener reads it only on a click, after
        // onCreate has finished.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both handlers flip the pair together, so after any click exactly one of pause
                // and restart is enabled.
                if (restartButton.isEnabled()) {
                    recording = true;
                    pauseButton.setEnabled(true);
                    pauseButton.setTextColor(Color.WHITE);
                    restartButton.setEnabled(false);
                    restartButton.setTextColor(Color.BLACK);
                }
            }
        });

        pauseButton = (Button)findViewById(R.id.auto_pause);
        pauseButton.setTextColor(Color.WHITE);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pauseButton.isEnabled()) {
                    recording = false;
                    pauseButton.setEnabled(false);
                    pauseButton.setTextColor(Color.BLACK);
                    restartButton.setEnabled(true);
                    restartButton.setTextColor(Color.WHITE);
                }

            }
        });
        // Recording starts on, so pause must start clickable.
        pauseButton.setEnabled(true);

        Button clearButton = (Button)findViewById(R.id.auto_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The readings are the service's, so they are cleared there and drawn at once
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.clearReadings();
                }
                // Redraws from a zeroed 1600-byte buffer, and invalidate forces the view to
                // repaint now.
                mGraphView.drawGraph(new byte[1600]);
                mGraphView.invalidate();
            }
        });

        // getActionBar returns null when the theme has no action bar; the exception is swallowed
        // and the default colour stays.
        try {
            ActionBar actionBar = getActionBar();
            Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbar));
            actionBar.setBackgroundDrawable(colorDrawable);
        } catch(Exception e) {}


        // The service and characteristic are looked up but not used further; a null gatt skips
        // this block, and a missing service leaves the characteristic null.
        BluetoothGatt gatt = TrainControlActivity.getBluetoothGatt();
        if (gatt != null) {

            //TODO should pick up service from list of active services
            BluetoothGattService service = gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE);
            //TODO should pick up characteristic from list of active characteristics
            BluetoothGattCharacteristic c = (service != null) ? service.getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS) : null;
        }

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
        // onDestroy.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Both callbacks run on the main thread. onServiceDisconnected fires when the service's
     * process is lost, not when this activity unbinds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 33 the receiver is registered with an explicit export flag through the helper,
        // and older versions use the two-argument overload.
        if( Build.VERSION.SDK_INT >= 33) {
            ActivityApiHelper.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Throws IllegalArgumentException if the receiver is not registered; that case is
            // ignored here.
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate. Without it the service connection would outlive
        // the activity.
        unbindService(mServiceConnection);
    }


    /**
     * Expects at least 9 bytes in the layout described above; a shorter or null array throws, and
     * the caller's catch leaves the views as they were. For example, byte 0 = 0x85 shows requested
     * 5 forwards, and 0x05 shows "-5". Byte 1 is printed as a signed byte with the same sign
     * prefix.
     */
    private void updateTextViews(byte[] measurements) {
        if ((measurements[0] & 0b10000000) > 0) {
            requestedSpeedTextView.setText(Integer.toString(measurements[0] & 0b01111111));
            actualSpeedTextView.setText(Integer.toString(measurements[1]));
        }
        else {
            requestedSpeedTextView.setText("-" + Integer.toString(measurements[0] & 0b01111111));
            actualSpeedTextView.setText("-" + Integer.toString(measurements[1]));
        }
        // bemfLookup's result is in tenths of a volt, for example 123 becomes "12.3V".
        float value1 = ((float)(Utils.bemfLookup(measurements[2]))) / 10;
        bemfTextView.setText(value1 + "V");
        // Signed byte times 10, for example 25 becomes "250mA".
        currentTextView.setText(Integer.toString(measurements[3] * 10) + "mA");
        // Masking with 0xFF reads the byte as 0 to 255, for example 0x82 = 130 becomes "13.0V".
        value1 = ((float)(measurements[4]&0xFF)) / 10;
        supplyTextView.setText(value1 + "V");
        temperatureTextView.setText(Integer.toString(measurements[5]) + "\u2103");
        // Only the low 7 bits are used, for example 75 becomes "-75dBm".
        rssiTextView.setText("-" + Integer.toString(measurements[6] & 0b01111111) + "dBm");
        // Bit 7 is masked off, so 0x84 also shows SIMULATING. Any value other than 0, 2 or 4
        // clears the message.
        switch (measurements[8] & 0b01111111) {
            case 0:
                messageTextView.setText("MONITOR");
                break;
            case 0b0000_0010:
                messageTextView.setText("SET ZERO");
                break;
            case 0b0000_0100:
                messageTextView.setText("SIMULATING");
                break;
            default:
                messageTextView.setText("");
                break;
        }

    }

    /**
     * Runs on the main thread, so it can update the views directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();


            // timed readings go to the graph, single readings to the text views
            if ("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE".equals(action)) {
                try {
                    // A null extras or byte array throws inside the try, and the graph is left
                    // untouched.
                    byte[] currentReadings = extras.getByteArray("com.bluetooth.le.LATEST_DATA_BYTES");
                    Log.e(TAG, "ACTION_TIMED_DATA_AVAILABLE ---------------currentReadings Size = " + currentReadings.length);
                    if (recording) {
                        mGraphView.drawGraph(currentReadings);
                        mGraphView.invalidate();
                    }
                }
                catch (Exception e)
                {

                }
                // Returning keeps one broadcast from falling through to the second action test.
                return;
            }

            if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                try {
                    // A missing UUID throws at toString before updateTextViews, so that reading is
                    // skipped entirely.
                    UUID uuid = (UUID) extras.get("com.bluetooth.le.CHARACTERISTIC");
                    String message = intent.getStringExtra("com.bluetooth.le.EXTRA_DATA");
                    Log.e(TAG, "Rx Data = " + message + " from " + uuid.toString());
                    byte[] data = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
                    updateTextViews(data);

                } catch (Exception e) {
                }
                return;
            }
        }
    };

    /**
     * Only these two actions reach onReceive. The method uses no instance state, so it is static.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

}
