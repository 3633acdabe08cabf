/*
 * Tests BluetoothLeService directly, apart from any activity. Each test starts a fresh service on
 * an enabled adapter and inspects the broadcasts it sends. The tests cover how simulator frames
 * are filtered by source and copied, how timed readings roll, and how disconnecting and closing
 * tear down the connections.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private BluetoothLeService service;

    @Before
    public void setUp() {
        shadowOf(adapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
    }

    /**
     * Collects, in sending order, every broadcast the application sent with this action.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) found.add(intent);
        }
        return found;
    }

    /**
     * A 10-byte frame with every byte equal, so each frame is easy to find in the rolled readings.
     */
    private static byte[] frame(int value) {
        byte[] frame = new byte[10];
        Arrays.fill(frame, (byte) value);
        return frame;
    }

    @Test
    public void simulatorFramesPassOnlyFromTheCurrentSourceAsCopies() {
        byte[] frame = frame(7);
        // The frame's source "Control" differs from the current source "AutoControl", so nothing
        // is broadcast.
        service.sendSimulatorBroadcastUpdate(frame, Controller.SIMULATOR_602, "Control", "AutoControl");
        assertEquals(0, broadcasts("com.bluetooth.le.ACTION_DATA_AVAILABLE").size());

        service.sendSimulatorBroadcastUpdate(frame, Controller.SIMULATOR_602, "AutoControl", "AutoControl");
        // Changing the array after sending must not change the broadcast, which shows the service
        // sent a copy.
        frame[0] = 99;
        Intent sent = broadcasts("com.bluetooth.le.ACTION_DATA_AVAILABLE").get(0);
        assertEquals(BleUUIDLibrary.SPEED_NOTIFICATIONS, sent.getSerializableExtra("com.bluetooth.le.CHARACTERISTIC"));
        assertEquals("AutoControl", sent.getStringExtra("com.bluetooth.le.SIMULATOR_SOURCE"));
        assertEquals(Controller.SIMULATOR_602, sent.getStringExtra("com.bluetooth.le.DEVICE_ADDRESS"));
        assertArrayEquals(frame(7), sent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES"));
    }

    @Test
    public void timedReadingsRollNewestLastAndClear() {
        // Connecting to the simulator address starts the timed broadcasts: three 500 ms idles
        // produce three of them.
        service.connectGatt(0, Controller.SIMULATOR_602);
        for (int i = 1; i <= 3; i++) {
            service.sendSimulatorBroadcastUpdate(frame(i), Controller.SIMULATOR_602, "Control", "Control");
            idle(500);
        }
        List<Intent> timed = broadcasts("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE");
        assertEquals(3, timed.size());
        byte[] readings = timed.get(2).getByteArrayExtra("com.bluetooth.le.LATEST_DATA_BYTES");
        // The buffer is 1600 bytes, 160 ten-byte frames. The newest frame takes the last slot,
        // 1590–1599, and older ones shift down, so frame 1 sits at 1570; slots never filled stay
        // zero.
        assertEquals(1600, readings.length);
        assertArrayEquals(frame(3), Arrays.copyOfRange(readings, 1590, 1600));
        assertArrayEquals(frame(2), Arrays.copyOfRange(readings, 1580, 1590));
        assertArrayEquals(frame(1), Arrays.copyOfRange(readings, 1570, 1580));
        assertArrayEquals(new byte[1570], Arrays.copyOfRange(readings, 0, 1570));

        // After clearing, the next tick's buffer is zero in all 159 older slots but still ends
        // with the latest frame, frame 3.
        service.clearReadings();
        idle(500);
        readings = broadcasts("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE").get(3).getByteArrayExtra("com.bluetooth.le.LATEST_DATA_BYTES");
        assertArrayEquals(new byte[1590], Arrays.copyOfRange(readings, 0, 1590));
        assertArrayEquals(frame(3), Arrays.copyOfRange(readings, 1590, 1600));
    }

    @Test
    public void disconnectionAndCloseEndTheConnections() {
        // Status is false before any connect, and connectGatt makes it true before the link itself
        // comes up.
        assertFalse(service.getConnectionStatus());
        service.connectGatt(0, REAL_602);
        assertTrue(service.getConnectionStatus());
        BluetoothGatt gatt = service.getGattFromAddress(REAL_602);
        shadowOf(gatt).notifyConnection(REAL_602);
        assertEquals(Arrays.asList(gatt), service.getConnectedGatts());
        // A disconnection removes the GATT from the connected list and broadcasts the device's
        // address.
        shadowOf(gatt).notifyDisconnection(REAL_602);
        assertEquals(0, service.getConnectedGatts().size());
        assertEquals(REAL_602, broadcasts("com.bluetooth.le.ACTION_GATT_DISCONNECTED").get(0).getStringExtra("com.bluetooth.le.DEVICE_ADDRESS"));

        service.close();
        assertFalse(service.getConnectionStatus());
        assertTrue(shadowOf(gatt).isClosed());
        // After close, running 2000 ms of looper time produces no timed broadcast.
        idle(2000);
        assertEquals(0, broadcasts("com.bluetooth.le.ACTION_TIMED_DATA_AVAILABLE").size());
    }
}
