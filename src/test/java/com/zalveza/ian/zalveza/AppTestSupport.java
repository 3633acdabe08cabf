/*
 * Test helpers that drive the app through Robolectric. startHome starts the home screen with a
 * live scan callback, and scan feeds adverts into that callback. openRow and start follow the
 * Intent each tap produces into the next activity. trainService and connect build the controller's
 * GATT side and bring the link up. notifySpeed and written then play the device's notifications
 * and read back what the app wrote. idle runs queued main-looper work, and each helper that posts
 * work calls it before returning.
 */
package com.zalveza.ian.zalveza;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Starts the app as a phone would and plays the controllers' part through Robolectric's shadows. */
final class AppTestSupport {

    /**
     * Addresses used for non-simulator controllers in scans and GATT connections.
     */
    static final String REAL_602 = "AA:BB:CC:00:06:02";
    static final String REAL_522 = "AA:BB:CC:00:05:22";

    private AppTestSupport() {
    }

    /**
     * Uses the same BluetoothManager route as ZalveZaHomeActivity, so shadow changes made here
     * reach the app's adapter.
     */
    static BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on, its permissions allowed, and the clock past the knobs' first 200 ms. */
    static ZalveZaHomeActivity startHome() {
        // Grants the pair that onCreate requests on Android 12 and later, so it skips the request
        // and starts the scan directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // setup() runs create, start and resume, so startScan has registered the callback that
        // scan() looks up.
        return Robolectric.buildActivity(ZalveZaHomeActivity.class).setup().get();
    }

    /** An advert with 3 leading bytes, then the name record: name, model, version. */
    static byte[] advert(String name, String model) {
        // Worked layout: bytes 0–2 are a flags record (length 2, type 1, value 6), then the name
        // record from byte 3 with length 0x17 covering bytes 4–26. The name fills 5–19, the model
        // 20–22 and "2.10" 23–26. The copy uses name.length(), so names must be ASCII and at most
        // 15 characters.
        byte[] advert = new byte[27];
        advert[0] = 2;
        advert[1] = 1;
        advert[2] = 6;
        advert[3] = 0x17;
        advert[4] = 0x09;
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, advert, 5, name.length());
        System.arraycopy(model.getBytes(StandardCharsets.UTF_8), 0, advert, 20, 3);
        System.arraycopy("2.10".getBytes(StandardCharsets.UTF_8), 0, advert, 23, 4);
        return advert;
    }

    static void scan(String address, byte[] advert) {
        // Every scanned controller gets RSSI -60 and timestamp 1000.
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(advert), -60, 1000L);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Calls each callback the shadow scanner holds, as if the radio had reported the
            // device.
            callback.onScanResult(ScanSettingsAll.CALLBACK, result);
        }
        // Runs work already posted to the main looper without moving the clock.
        idle(0);
    }

    /** Taps a row of the start screen's list and starts the screen it asks for. */
    static <T extends Activity> T openRow(ZalveZaHomeActivity home, int position, Class<T> screen) {
        ListView list = home.findViewById(R.id.controllerListView);
        // Fires the list's item-click listener, which starts the row's screen through an Intent
        // that start() then collects.
        list.performItemClick(null, position, position);
        return start(home, screen);
    }

    static <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the last Intent targets a different screen from the one expected.
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A 10 ms idle lets work posted during the new activity's setup run.
        idle(10);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and the up fall on the same point, with the up 50 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The controller's side: its service, with a value for each characteristic that is read. */
    static BluetoothGattService trainService(byte[] settings, String name1, String name2) {
        BluetoothGattService service = new BluetoothGattService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (java.util.UUID uuid : new java.util.UUID[]{BleUUIDLibrary.ACC_DEC_MAX_SETTINGS, BleUUIDLibrary.TRAIN_NAME,
                BleUUIDLibrary.TRAIN_NAME2, BleUUIDLibrary.SPEED_NOTIFICATIONS, BleUUIDLibrary.TRAIN_SETSPEED,
                BleUUIDLibrary.AUX_READ, BleUUIDLibrary.AUX_WRITE}) {
            // Each characteristic gets a client-configuration descriptor so the app can enable
            // notifications by writing it.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(BleUUIDLibrary.CLIENT_CHARACTERISTIC_CONFIGURATION, PERMISSION_READ | PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        // Only these three characteristics start with values; the others hold nothing until the
        // app writes them.
        service.getCharacteristic(BleUUIDLibrary.ACC_DEC_MAX_SETTINGS).setValue(settings);
        service.getCharacteristic(BleUUIDLibrary.TRAIN_NAME).setValue(name1.getBytes(StandardCharsets.UTF_8));
        service.getCharacteristic(BleUUIDLibrary.TRAIN_NAME2).setValue(name2.getBytes(StandardCharsets.UTF_8));
        return service;
    }

    /** Connects the GATT that the app opened for the address, and lets the app run its chain. */
    static BluetoothGatt connect(String address, BluetoothGattService service) {
        // get(0) takes the first GATT the app opened for this device, so the app must already have
        // called connectGatt.
        BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS));
        shadowOf(gatt).notifyConnection(address);
        // A 1000 ms idle gives the app's connect, discovery and read steps time to run in turn.
        idle(1000);
        return gatt;
    }

    static void notifySpeed(BluetoothGatt gatt, int... values) {
        byte[] reading = new byte[values.length];
        // Each int is narrowed to a byte, so 0x80 + 30 arrives as one byte with the top bit set.
        for (int i = 0; i < values.length; i++) reading[i] = (byte) values[i];
        BluetoothGattCharacteristic c = gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS);
        // Calls the app's own GATT callback directly, as a notification from the device would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, reading);
        idle(0);
    }

    static byte[] written(BluetoothGatt gatt, java.util.UUID uuid) {
        // Returns the characteristic's current value, which the app's last write replaces.
        return gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(uuid).getValue();
    }

    private static final class ScanSettingsAll {
        /**
         * The callback type passed with every scan result: report all matches.
         */
        static final int CALLBACK = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
