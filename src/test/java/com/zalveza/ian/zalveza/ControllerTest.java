/*
 * Tests Controller's parsing, writing, parcelling and simulation, one test per area. controller
 * builds a controller from a test advert with RSSI -50. attach gives it a GATT holding the train
 * service, so the latest written or read bytes can be inspected through the shadow. The simulator
 * test ticks the looper in 125 ms steps and checks the speeds after each run.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private static Controller controller(String address, String model) {
        shadowOf(adapter()).setEnabled(true);
        // Every controller here advertises the name "Loco" with version "2.10".
        return new Controller(adapter().getRemoteDevice(address), advert("Loco", model), -50, 0);
    }

    /** A controller whose GATT holds the train service. */
    private static BluetoothGatt attach(Controller controller, String address) {
        // The empty callback is enough because the shadow stores writes and reads itself;
        // discoverServices makes getService find the added train service.
        BluetoothGatt gatt = adapter().getRemoteDevice(address).connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
        });
        shadowOf(gatt).addDiscoverableService(trainService(new byte[16], "", ""));
        gatt.discoverServices();
        controller.setBluetoothGatt(gatt);
        return gatt;
    }

    @Test
    public void settingsGiveTheModeToSingleMotorModelsAndMotorTwoToThe522() {
        // On the 522, bytes 4–7 give motor two's start, acceleration, deceleration and maximum (5,
        // 6, 7, 8), and byte 12 gives boost2 (10). On a single-motor 602, start2 stays 0, byte 10
        // gives boost1 (9), and the mode becomes MONITORING instead of CONTROLLING.
        byte[] settings = {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 9, 0, 10, 0, 0, 0};
        Controller single = controller(REAL_602, "602");
        single.setSettings(settings);
        assertEquals(Controller.DisplayMode.MONITORING, single.getMode());
        assertEquals(0, single.getStart2());
        assertEquals(9, single.getBoost1());

        Controller dual = controller(REAL_522, "522");
        dual.setSettings(settings);
        assertEquals(Controller.DisplayMode.CONTROLLING, dual.getMode());
        assertEquals(5, dual.getStart2());
        assertEquals(6, dual.getAcceleration2());
        assertEquals(7, dual.getDeceleration2());
        assertEquals(8, dual.getMaxSpeed2());
        assertEquals(10, dual.getBoost2());
    }

    @Test
    public void notificationsSetModeSpeedsAndDirections() {
        Controller controller = controller(REAL_522, "522");
        // Byte 0 is 0x80 + 30: the top bit means forward and the rest is requested speed 30. Byte
        // 1 is actual speed 25. Byte 2 is 12 with no top bit, so motor two runs in reverse and
        // shows "-12". Byte 8 is 1, which gives CONTROLLING.
        controller.updateLocalNotifications(new byte[]{(byte) (0x80 + 30), 25, 12, 10, 0, 0, 0, 0, 1, 0});
        assertEquals(Controller.DisplayMode.CONTROLLING, controller.getMode());
        assertEquals(30, controller.getRequestedSpeed1());
        assertEquals(25, controller.getActualSpeed1());
        assertEquals(Controller.Direction.FORWARD, controller.getDirection1());
        assertEquals(Controller.Direction.REVERSE, controller.getDirection2());
        assertEquals("-12", controller.getRequestedSpeed2Str());

        // An unknown mode keeps the one before
        controller.updateLocalNotifications(new byte[]{5, 5, 0, 0, 0, 0, 0, 0, 3, 0});
        assertEquals(Controller.DisplayMode.CONTROLLING, controller.getMode());
        assertEquals(Controller.Direction.REVERSE, controller.getDirection1());
    }

    @Test
    public void newSpeedsAreWrittenPerModelWithTheStopValueKept() {
        // Model "601" takes the single-motor path: one byte, forward bit plus speed, 0x80 + 40.
        Controller single = controller(REAL_602, "601");
        BluetoothGatt gatt = attach(single, REAL_602);
        single.setRequestedSpeed1(40);
        single.writeNewSpeeds();
        assertArrayEquals(new byte[]{(byte) (0x80 + 40)}, shadowOf(gatt).getLatestWrittenBytes());
        single.setDirection1(Controller.Direction.REVERSE);
        single.setStop(1);
        // setStop writes at once without a call to writeNewSpeeds, and the single byte becomes
        // 0xFF whatever the direction and speed.
        assertArrayEquals(new byte[]{(byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());

        Controller dual = controller(REAL_522, "522");
        BluetoothGatt gatt2 = attach(dual, REAL_522);
        dual.setRequestedSpeed2(20);
        dual.setStop(1);
        // The 522 writes three bytes: 0, the stop value 0xFF, then motor two as 0x80 + 20.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) (0x80 + 20)}, shadowOf(gatt2).getLatestWrittenBytes());
        dual.setBrake(2);
        // The brake drops motor two's byte to 0x80, forward at speed 0, while the stop value 0xFF
        // stays.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0x80}, shadowOf(gatt2).getLatestWrittenBytes());

        Controller unknown = controller("AA:BB:CC:00:00:01", "999");
        BluetoothGatt gatt3 = attach(unknown, "AA:BB:CC:00:00:01");
        unknown.setRequestedSpeed1(40);
        unknown.writeNewSpeeds();
        // An unrecognised model writes nothing.
        assertNull(shadowOf(gatt3).getLatestWrittenBytes());
    }

    @Test
    public void auxiliariesAreReadNotifiedAndWritten() {
        Controller controller = controller(REAL_602, "602");
        BluetoothGatt gatt = attach(controller, REAL_602);
        byte[] servo = {1, 0, 2, 0};
        controller.writeServoStatus(servo);
        assertArrayEquals(servo, shadowOf(gatt).getLatestWrittenBytes());
        // The servo bytes go to AUX_WRITE, so they are both the latest write and that
        // characteristic's value.
        assertArrayEquals(servo, written(gatt, BleUUIDLibrary.AUX_WRITE));

        gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.AUX_READ).setValue(new byte[]{3});
        controller.readAuxiliaries();
        assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestReadBytes());

        // Turning on aux notifications writes ENABLE_NOTIFICATION_VALUE into AUX_READ's
        // configuration descriptor.
        controller.setAuxNotifications(true);
        assertArrayEquals(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.AUX_READ)
                        .getDescriptor(BleUUIDLibrary.CLIENT_CHARACTERISTIC_CONFIGURATION).getValue());
    }

    @Test
    public void parcelKeepsTheWrittenFieldsOnly() {
        Controller controller = controller(Controller.SIMULATOR_522, "522");
        controller.setName1("Main");
        controller.setName2("Branch");
        controller.setRequestedSpeed1(30);
        Parcel parcel = Parcel.obtain();
        controller.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Only some fields survive the parcel: name2 comes back as "not Set2" and requested speed
        // 1 as 0, while the address, name1, advert fields, RSSI text and simulator flags are kept.
        Controller copy = Controller.CREATOR.createFromParcel(parcel);
        assertEquals(Controller.SIMULATOR_522, copy.getMacAddress());
        assertEquals("Main", copy.getName1());
        assertEquals("Loco", copy.getAdvertisedName());
        assertEquals("522", copy.getModelNo());
        assertEquals("2.10", copy.getSoftwareVersion());
        assertEquals("-50", copy.getRssi());
        assertTrue(copy.is522Simulator());
        assertFalse(copy.is602Simulator());
        assertEquals("not Set2", copy.getName2());
        assertEquals(0, copy.getRequestedSpeed1());
    }

    @Test
    public void simulatorsRampTowardTheRequestAndStopAtOnce() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Controller sim602 = controller(Controller.SIMULATOR_602, "602");
        sim602.simulatorStart(service, "Control");
        // With acceleration 3, nine 125 ms ticks raise the actual speed from 0 only to 2; with
        // deceleration 1, two ticks after the request drops to 0 bring it down to 1.
        sim602.setAcceleration1((short) 3);
        sim602.setDeceleration1(1);
        sim602.setRequestedSpeed1(10);
        idle(125 * 9);
        assertEquals(2, sim602.getActualSpeed1());
        sim602.setRequestedSpeed1(0);
        idle(125 * 2);
        assertEquals(1, sim602.getActualSpeed1());
        sim602.setRequestedSpeed1(50);
        idle(125 * 4);
        // A stop zeroes both the actual and the requested speed within one tick, with no ramp.
        sim602.setStop(1);
        idle(125);
        assertEquals(0, sim602.getActualSpeed1());
        assertEquals(0, sim602.getRequestedSpeed1());

        Controller sim522 = controller(Controller.SIMULATOR_522, "522");
        sim522.simulatorStart(service, "Control");
        // Without settings the 522 simulator reaches 15 in a single tick.
        sim522.setRequestedSpeed2(15);
        idle(125);
        assertEquals(15, sim522.getActualSpeed2());
        assertEquals(0, sim522.getActualSpeed1());
        // After simulatorStop, the speeds stay where they were and new requests have no effect.
        sim522.simulatorStop();
        sim522.setRequestedSpeed2(40);
        idle(1000);
        assertEquals(15, sim522.getActualSpeed2());

        // Started again, it runs again: an emergency stop stops both motors
        sim522.simulatorStart(service, "Control");
        sim522.setRequestedSpeed1(20);
        sim522.setRequestedSpeed2(30);
        idle(125);
        assertEquals(20, sim522.getActualSpeed1());
        assertEquals(30, sim522.getActualSpeed2());
        sim522.setEmergencyStop();
        idle(125);
        assertEquals(0, sim522.getActualSpeed1());
        assertEquals(0, sim522.getActualSpeed2());
    }
}
