/*
 * Activities bind through LocalBinder, call initialize to get the adapter, then call connectGatt
 * with a controller's address. Real addresses get a GATT connection, and its callbacks become
 * com.bluetooth.le broadcasts that stay inside this package and carry the device address. The
 * simulator addresses get no GATT; their frames come in through sendSimulatorBroadcastUpdate
 * instead. The first connectGatt starts a main-thread loop that every 500 ms appends the latest
 * speed reading to a rolling buffer and broadcasts the whole buffer. mLatestReading is shared:
 * real speed data and simulator frames both overwrite it, and the loop reads it, until close stops
 * the loop and drops every GATT.
 */
package com.zalveza.ian.zalveza;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connections to the controllers and turns their callbacks, and
 * the simulators' frames, into the com.bluetooth.le broadcasts the screens listen for.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Ten bytes per reading times 160 readings gives a 1600-byte history, which at one reading per
     * 500 ms spans 80 seconds.
     */
    private static final int READING_SIZE = 10;
    private static final int NUMBER_OF_READINGS = 160;
    private static final int TIMED_READING_INTERVAL = 500; // ms

    // Only their UUIDs are compared until services are discovered
    public BluetoothGattCharacteristic accDecMaxSettingsCharacteristic = new BluetoothGattCharacteristic(BleUUIDLibrary.ACC_DEC_MAX_SETTINGS, 0, 0);
    public BluetoothGattCharacteristic name1Characteristic = new BluetoothGattCharacteristic(BleUUIDLibrary.TRAIN_NAME, 0, 0);
    public BluetoothGattCharacteristic name2Characteristic = new BluetoothGattCharacteristic(BleUUIDLibrary.TRAIN_NAME2, 0, 0);
    public BluetoothGattCharacteristic speedNotificationsCharacteristic = new BluetoothGattCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS, 0, 0);

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The last address passed to connectGatt; writeCharacteristic sends only to the GATT kept
     * under this address.
     */
    private String mDeviceAddress = "";
    /**
     * Becomes true on the first connectGatt and false again only in close, so the timed loop is
     * posted once per session.
     */
    private Boolean mConnectionRequested = false;
    /**
     * GATTs opened by connectGatt, keyed by address; simulator addresses never get an entry, so a
     * lookup for them returns null.
     */
    private final HashMap<String, BluetoothGatt> mGatts = new HashMap<>();
    /**
     * GATTs whose last state callback was connected; entries are added without duplicates and
     * removed on disconnect.
     */
    private final List<BluetoothGatt> mConnectedGatts = new ArrayList<>();

    /**
     * Starts zero-filled, so the timed loop records zero rows until the first real or simulated
     * frame arrives.
     */
    private byte[] mLatestReading = new byte[READING_SIZE];
    private final byte[] mReadings = new byte[READING_SIZE * NUMBER_OF_READINGS];
    /**
     * Bound to the main looper, so the timed loop runs on the UI thread alongside the activities'
     * receivers.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Must succeed before connectGatt is given a real address, because that path uses
     * mBluetoothAdapter directly; returns false when either the manager or the adapter is missing,
     * and both control screens finish on false.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * The simulators have no radio: their connection is only marked. Any other address is
     * connected through its GATT, kept by address.
     */
    public boolean connectGatt(int index, String address) {
        Log.d(TAG, "connectGatt " + index + " to " + address);
        mDeviceAddress = address;
        // Only the first request posts the timed loop, so repeated connects do not start a second
        // loop.
        if (!mConnectionRequested) {
            mConnectionRequested = true;
            mHandler.postDelayed(mTimedReadings, TIMED_READING_INTERVAL);
        }
        // Simulators return before any GATT exists, so for them the loop and the broadcasts are
        // all there is.
        if (address.equals(Controller.SIMULATOR_602) || address.equals(Controller.SIMULATOR_522)) {
            return true;
        }
        // autoConnect is false, so a direct connection is attempted at once; the outcome arrives
        // later in mGattCallback.
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mGatts.put(address, gatt);
        // True only means a GATT object was created; the link itself is announced by
        // ACTION_GATT_CONNECTED.
        return gatt != null;
    }

    /**
     * Reports whether a connection was requested since the last close, not whether any link is up.
     */
    public Boolean getConnectionStatus() {
        return mConnectionRequested;
    }

    public BluetoothGatt getGattFromAddress(String address) {
        return mGatts.get(address);
    }

    public List<BluetoothGatt> getConnectedGatts() {
        return mConnectedGatts;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Does nothing when the current address has no GATT, as for a simulator or before connectGatt.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatts.get(mDeviceAddress);
        if (gatt != null) {
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Only the history is cleared; mLatestReading is kept, so the next tick appends it again.
     */
    public void clearReadings() {
        Arrays.fill(mReadings, (byte) 0);
    }

    /**
     * The loop is removed first so it cannot run against cleared state; resetting the flag lets
     * the next connectGatt restart it.
     */
    public void close() {
        mHandler.removeCallbacks(mTimedReadings);
        for (BluetoothGatt gatt : mGatts.values()) {
            gatt.close();
        }
        mGatts.clear();
        mConnectedGatts.clear();
        mConnectionRequested = false;
    }

    /**
     * Broadcasts a simulator frame as a speed notification, only while its source is the current
     * one. The frame is copied, as the simulators reuse one buffer.
     */
    public void sendSimulatorBroadcastUpdate(byte[] values, String address, String source, String currentSource) {
        if (source.equals(currentSource)) {
            mLatestReading = values.clone();
            Intent intent = makeIntent("com.bluetooth.le.ACTION_DATA_AVAILABLE", address, BleUUIDLibrary.SPEED_NOTIFICATIONS, mLatestReading);
            // Receivers use this tag to decide which screen a frame belongs to; the train control
            // screen acts only on "Control".
            intent.putExtra("com.bluetooth.le.SIMULATOR_SOURCE", source);
            sendBroadcast(intent);
        }
    }

    // Every interval the latest reading joins the rolling buffer, newest last
    private final Runnable mTimedReadings = new Runnable() {
        @Override
        public void run() {
            // Shifts every reading one slot left: bytes 10 to 1599 move to 0 to 1589, dropping the
            // oldest reading.
            System.arraycopy(mReadings, READING_SIZE, mReadings, 0, mReadings.length - READING_SIZE);
            // Writes the newest reading into bytes 1590 to 1599; a frame longer than 10 bytes is
            // cut to 10, and a shorter one overwrites only its own length, leaving the rest of the
            // slot as the previous reading's bytes.
            System.arraycopy(mLatestReading, 0, mReadings, mReadings.length - READING_SIZE, Math.min(READING_SIZE, mLatestReading.length));
            Intent intent = new Intent("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE");
            intent.setPackage(getPackageName());
            intent.putExtra("com.bluetooth.le.LATEST_DATA_BYTES", mReadings.clone());
            sendBroadcast(intent);
            // Reposts itself, so the loop runs every interval until close removes it.
            mHandler.postDelayed(this, TIMED_READING_INTERVAL);
        }
    };

    /**
     * Connection events pass a null characteristic and get only the address; data events also get
     * the UUID, the raw bytes and a printable form, which is an empty string when the value is
     * null.
     */
    private Intent makeIntent(String action, String address, UUID characteristic, byte[] value) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("com.bluetooth.le.DEVICE_ADDRESS", address);
        if (characteristic != null) {
            intent.putExtra("com.bluetooth.le.CHARACTERISTIC", characteristic);
            intent.putExtra("com.bluetooth.le.EXTRA_DATA_BYTES", value);
            intent.putExtra("com.bluetooth.le.EXTRA_DATA", value == null ? "" : Arrays.toString(value));
        }
        return intent;
    }

    /**
     * The address is read from the GATT's device, so receivers can drop events from controllers
     * other than their own.
     */
    private void broadcastUpdate(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        String address = gatt.getDevice().getAddress();
        Intent intent = makeIntent(action, address, characteristic == null ? null : characteristic.getUuid(), value);
        if (characteristic != null && characteristic.getUuid().equals(BleUUIDLibrary.SPEED_NOTIFICATIONS)
                && action.equals("com.bluetooth.le.ACTION_DATA_AVAILABLE")) {
            // A real controller's readings belong to the control screens
            mLatestReading = value.clone();
            intent.putExtra("com.bluetooth.le.SIMULATOR_SOURCE", "Control");
        }
        sendBroadcast(intent);
    }

    /**
     * Swaps a placeholder for the discovered characteristic with the same UUID, keeping the
     * placeholder when the service lacks it, so the public fields never become null.
     */
    private static BluetoothGattCharacteristic take(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic found = service.getCharacteristic(characteristic.getUuid());
        return (found != null) ? found : characteristic;
    }

    /**
     * Reads and changes each have two overrides: older Android versions deliver the value inside
     * the characteristic, while API 33 and later pass it as a separate array; both forms produce
     * the same broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!mConnectedGatts.contains(gatt)) mConnectedGatts.add(gatt);
                broadcastUpdate("com.bluetooth.le.ACTION_GATT_CONNECTED", gatt, null, null);
                // Discovery is started only once connected; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectedGatts.remove(gatt);
                broadcastUpdate("com.bluetooth.le.ACTION_GATT_DISCONNECTED", gatt, null, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not checked, and the services-discovered broadcast is sent even when
            // the railway service is absent.
            BluetoothGattService service = gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE);
            if (service != null) {
                accDecMaxSettingsCharacteristic = take(service, accDecMaxSettingsCharacteristic);
                name1Characteristic = take(service, name1Characteristic);
                name2Characteristic = take(service, name2Characteristic);
                speedNotificationsCharacteristic = take(service, speedNotificationsCharacteristic);
            }
            broadcastUpdate("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", gatt, null, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate("com.bluetooth.le.ACTION_DATA_AVAILABLE", gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            broadcastUpdate("com.bluetooth.le.ACTION_DATA_AVAILABLE", gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate("com.bluetooth.le.ACTION_DATA_AVAILABLE", gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastUpdate("com.bluetooth.le.ACTION_DATA_AVAILABLE", gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write confirmations carry the characteristic's value; the train control screen uses
            // the settings confirmation to start the name write.
            broadcastUpdate("com.bluetooth.le.ACTION_DATA_WRITE", gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a client characteristic configuration write is reported; confirmations for
            // other descriptors are dropped.
            if (descriptor.getUuid().equals(BleUUIDLibrary.CLIENT_CHARACTERISTIC_CONFIGURATION)) {
                broadcastUpdate("com.bluetooth.le.ACTION_NOTIFICATION_ENABLED", gatt, null, null);
            }
        }
    };
}
