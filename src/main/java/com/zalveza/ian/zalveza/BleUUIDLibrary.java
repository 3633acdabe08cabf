/*
 * Holds the fixed UUIDs the app uses to find the railway service on a controller, to pick out its
 * characteristics, and to recognise the notification descriptor.
 */
package com.zalveza.ian.zalveza;

import java.util.UUID;

/**
 * The Bluetooth LE service and characteristics of the motor controllers. These UUIDs must match
 * the ones in the controllers' firmware.
 */
public final class BleUUIDLibrary {

    /**
     * The custom UUIDs in this class differ only in their first group; BluetoothLeService looks
     * characteristics up by these values once services are discovered.
     */
    public static final UUID MODEL_RAILWAY_SERVICE = UUID.fromString("6e400001-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID ACC_DEC_MAX_SETTINGS = UUID.fromString("6e400002-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID TRAIN_NAME = UUID.fromString("6e400003-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID TRAIN_NAME2 = UUID.fromString("6e400004-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID SPEED_NOTIFICATIONS = UUID.fromString("6e400005-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID TRAIN_SETSPEED = UUID.fromString("6e400006-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID AUX_READ = UUID.fromString("6e400007-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    public static final UUID AUX_WRITE = UUID.fromString("6e400008-7a1b-4c2d-9e3f-5a6b7c8d9e0f");
    /**
     * The standard Bluetooth client characteristic configuration descriptor; a confirmed write to
     * it is reported as notifications being enabled.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
