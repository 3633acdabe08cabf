/*
 * Holds the state of one Bluetooth LE train controller, found by a scan and told apart by its
 * model number, and moves speeds, names, settings and auxiliary data between the app and the
 * device's GATT characteristics. Speed bytes use one format throughout: the low 7 bits carry the
 * speed, bit 7 is set for forward, and 255 asks for an immediate stop. For the two simulator MAC
 * addresses no GATT traffic is used. Instead, simulatorStart runs a Handler loop every 125 ms that
 * ramps actual speed toward requested speed using the acceleration and deceleration settings, and
 * broadcasts a notification-shaped byte array through BluetoothLeService. Incoming notifications
 * are parsed by updateLocalNotifications and settings reads by setSettings, and the Parcelable
 * form carries only the identity fields between components.
 */
package com.zalveza.ian.zalveza;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import java.nio.charset.Charset;
import java.util.Random;

/**
 * Instances are built either from a scan result or from a Parcel; setBluetoothGatt must be called
 * before any GATT read or write method, since each of them dereferences the stored GATT.
 */
public class Controller implements Parcelable {

    /**
     * The scan constructor compares the device address with these two values and sets the matching
     * simulator flag, and the simulator loops pass them with every broadcast.
     */
    public static final String SIMULATOR_602 = "CC:CC:CC:CC:CC:CC";
    public static final String SIMULATOR_522 = "DD:DD:DD:DD:DD:DD";

    public enum Direction {FORWARD, REVERSE;};
    /**
     * Mode bytes 0, 1, 2 and 4 map to MONITORING, CONTROLLING, REQUIRESRESET and SIMULATING in
     * both updateLocalNotifications and setMode; TILT_CONTROL has no byte value in either mapping.
     */
    public enum DisplayMode {MONITORING, CONTROLLING, REQUIRESRESET, TILT_CONTROL, SIMULATING;};

    private final static String TAG = Controller.class.getSimpleName();

    private int mRssi;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt = null;

    private String mAdvertisedName;
    private String mName1 = "not Set1";
    private String mName2 = "not Set2";
    private String mMacAddress = "";
    private String mModelNo = "";
    private String mSoftwareVersion = "";
    private Boolean mServicesDiscovered = false; // Controller has been loaded with service details
    private Boolean mServiceConnected = false; // Controller has been connected


    /**
     * Indexes 0 to 3 hold motor 1 start, acceleration, deceleration and maximum speed, and 4 to 7
     * hold the same for motor 2. Index 8 is the mode, and 10 and 12 are the boosts. setSettings
     * replaces this reference with the caller's array rather than copying into it.
     */
    private byte[] settings = new byte[16]; // raw settings read/written to Controller


    /**
     * Speeds are kept without the direction bit; a requested value of 255 means stop and is
     * handled by writeNewSpeeds and the simulator loops.
     */
    private int requestedSpeed1 = 0;
    private int requestedSpeed2 = 0;
    private int actualSpeed1 = 0;
    private int actualSpeed2 = 0;

    private int start1 = 0;
    private int boost1 = 0;
    private short acceleration1 = 0;
    private int deceleration1 = 0;
    /**
     * Motor 1's maximum starts at 99 while motor 2's starts at 0, until setSettings fills them
     * from the device.
     */
    private int maxSpeed1 = 99;


    /**
     * Simulator ramp counters: each counts 125 ms ticks up to the matching acceleration or
     * deceleration value before the speed moves one step.
     */
    private int accCount1;
    private int accCount2;
    private int decCount1;
    private int decCount2;

    private int start2 = 0;
    private int boost2 = 0;
    private short acceleration2 = 0;
    private int deceleration2 = 0;
    private int maxSpeed2 = 0;

    private int bEmf1 = 0;

    private int motorCurrent = 0;

    private int updatingSettings = 1;
    private Boolean localControl = false;
    private int bEmf1FixedTextBlock = 0;
    private int countTextBlock = 0;
    private double error = 0;

    private String id = "1234";

    private Direction mDirection1 = Direction.FORWARD;
    private Direction mDirection2 = Direction.FORWARD;

    /**
     * The current mode and the mode before the last notification; updateLocalNotifications
     * compares the two to spot a switch between monitoring and controlling.
     */
    private DisplayMode mDisplayMode = DisplayMode.CONTROLLING;
    private DisplayMode mPreviousDisplayMode = DisplayMode.CONTROLLING;

    private View mMultiPositionView1;
    private View mMultiPositionView2;

    private Boolean mNotificationsEnabled = false;

    private Boolean mModeChanged601 = false;


    // Simulation Mode Parameters
    private Boolean mSimulator = false;
    /**
     * Set only by the scan constructor or restored from a parcel; they decide whether speed
     * changes go out over GATT or are left for the simulator loops to pick up.
     */
    private Boolean m602Simulator = false, m522Simulator = false;
    private Boolean emergencyStop = false; // must be reset after action performed
    private BluetoothLeService bleService;
    private String source;
    /**
     * Static, so the latest simulatorStart on any Controller sets it for every instance; each
     * broadcast passes it alongside the instance's own source.
     */
    private static String mCurrentSource = "";

    /**
     * mHandler drives the 602 loop and mHandler1 drives the 522 loop; null means that loop is not
     * running.
     */
    private Handler mHandler;
    private Handler mHandler1;
    private static final int SIMULATOR_UPDATE_INTERVAL = 125; // ms
    /**
     * One buffer is reused by both simulator loops for every broadcast, so its contents are
     * overwritten on each tick.
     */
    private byte[] updatedValues = new byte[10];

    private static final float BEMF_PER_SPEED_STEP = 1.6f;
    private static final float CURRENT_PER_SPEED_STEP = 0.3f;
    private static final int SETTINGS_SIZE = 16;
    /**
     * Value 4 matches the SIMULATING case in the mode byte mappings.
     */
    private byte mode = 4; // SIMULATING, reported as the mode of operation

    public Controller(Parcel in){
        readFromParcel(in);
    }


    public Boolean is602Simulator() {
        return m602Simulator;
    }

    public Boolean is522Simulator() {
        return m522Simulator;
    }

    public BluetoothGatt getBluetoothGatt(){return mBluetoothGatt;}
    public void setBluetoothGatt(BluetoothGatt gatt){mBluetoothGatt = gatt;}

    public Boolean getServicesDiscovered() {
        return mServicesDiscovered;
    }

    public void setServicesDiscovered(Boolean servicesDiscovered) {
        mServicesDiscovered = servicesDiscovered;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getServiceConnected() {
        return mServiceConnected;
    }

    public void setServiceConnected(Boolean serviceConnected) {
        mServiceConnected = serviceConnected;
    }

    /**
     * Returns the live array, so a caller that changes it changes the cached settings.
     */
    public byte[] getSettings() {
        return settings;
    }

    /**
     * Motor 1 fields are parsed for every model. Models containing 601 or 602, or equal to 603,
     * also set the mode from byte 8. Models containing 522 instead take motor 2's fields. The
     * array must have at least 11 bytes, or 13 for a 522, or the indexing throws.
     */
    public void setSettings(byte[] settings) {
        // start1, accel1, decel1, max speed1, start2, accel2, decel2, max speed2, mode of operation
        this.settings = settings;
        setStart1(settings[0]);
        setBoost1(settings[10]);
        setAcceleration1(settings[1]);
        setDeceleration1(settings[2]);
        setMaxSpeed1(settings[3]);
        if (mModelNo.contains("601")  || mModelNo.contains("602") ||mModelNo.equals("603")) {
            setMode(settings[8]);
        }
        else if (mModelNo.contains("522")) {
            setStart2(settings[4]);
            setBoost2(settings[12]);
            setAcceleration2(settings[5]);
            setDeceleration2(settings[6]);
            setMaxSpeed2(settings[7]);
        }
    }

    /**
     * Bytes 0 and 2 hold the requested speeds of motors 1 and 2, bytes 1 and 3 their actual
     * speeds, and byte 8 the mode, so the array needs at least 9 bytes. For example, a byte 0 of
     * 168 (0xA8) gives requested speed 40 and forward because it is at least 128, while a byte 0
     * of 40 gives speed 40 in reverse.
     */
    public void updateLocalNotifications(byte[] data){
        mPreviousDisplayMode = mDisplayMode;
        // A mode byte other than 0, 1, 2 or 4 leaves the mode unchanged, so the previous and
        // current modes then match and no switch is seen.
        switch (data[8]) { // Mode data is in byte 8
            case 0:
                mDisplayMode = DisplayMode.MONITORING;
                break;
            case 1:
                mDisplayMode = DisplayMode.CONTROLLING;
                break;
            case 2:
                mDisplayMode = DisplayMode.REQUIRESRESET;
                break;
            case 4:
                mDisplayMode = DisplayMode.SIMULATING;
                break;
        }

        if ((mDisplayMode==DisplayMode.CONTROLLING)&&(mPreviousDisplayMode==DisplayMode.MONITORING)) {
            setRequestedSpeed1(Utils.MakeUInt((byte) 0, data[0]) & 0x7F);
            Log.d(TAG, "Change to new Mode " + mDisplayMode);

        }
        if ((mDisplayMode==DisplayMode.MONITORING)&&(mPreviousDisplayMode==DisplayMode.CONTROLLING)) {
            Log.d(TAG, "Change to new Mode " + mDisplayMode);

        }

        if ((mDisplayMode == DisplayMode.MONITORING) || (mDisplayMode == DisplayMode.REQUIRESRESET)) {
            setRequestedSpeed1(Utils.MakeUInt((byte) 0, data[0]) & 0x7F);
            if (Utils.MakeUInt((byte) 0, data[0])<128) mDirection1=Direction.REVERSE;
            else mDirection1=Direction.FORWARD;
        }
        // Runs in every mode, so speeds and directions always follow the latest notification.
        setRequestedSpeed1(Utils.MakeUInt((byte) 0, data[0]) & 0x7F);
        setActualSpeed1(Utils.MakeUInt((byte) 0, data[1]) & 0x7F);
        setRequestedSpeed2(Utils.MakeUInt((byte) 0, data[2]) & 0x7F);
        if (Utils.MakeUInt((byte) 0, data[0])<128) mDirection1=Direction.REVERSE;
        else mDirection1=Direction.FORWARD;
        if (Utils.MakeUInt((byte) 0, data[2])<128) mDirection2=Direction.REVERSE;
        else mDirection2=Direction.FORWARD;
        setActualSpeed2(Utils.MakeUInt((byte) 0, data[3]) & 0x7F);
    }

    public int getRequestedSpeed1() {
        return requestedSpeed1;
    }

    /**
     * Direction is shown as a sign: requested speed 40 in reverse reads "-40", and forward reads
     * "40".
     */
    public String getRequestedSpeed1Str(){
        if (mDirection1.equals(Direction.FORWARD)) {
        return Integer.toString(requestedSpeed1);
        }
        else return "-" + Integer.toString(requestedSpeed1);
    }

    public void setRequestedSpeed1(int requestedSpeed1) {
        this.requestedSpeed1 = requestedSpeed1;
    }

    public int getRequestedSpeed2() {
        return requestedSpeed2;
    }

    public String getRequestedSpeed2Str(){
        if (mDirection2.equals(Direction.FORWARD)) {
            return Integer.toString(requestedSpeed2);
        }
        else return "-" + Integer.toString(requestedSpeed2);
    }

    public void setRequestedSpeed2(int requestedSpeed2) {
        this.requestedSpeed2 = requestedSpeed2;
    }

    public void setMultiPositionView1(View v) {
        mMultiPositionView1 = v;
    }

    public View getMultiPositionView1() {
        return mMultiPositionView1;
    }

    public void setMultiPositionView2(View v) {
        mMultiPositionView2 = v;
    }

    public View getMultiPositionView2() {
        return mMultiPositionView2;
    }

    public int getActualSpeed1() {
        return actualSpeed1;
    }

    public void setActualSpeed1(int actualSpeed1) {
        this.actualSpeed1 = actualSpeed1;
    }

    public int getActualSpeed2() {
        return actualSpeed2;
    }

    public void setActualSpeed2(int actualSpeed2) {
        this.actualSpeed2 = actualSpeed2;
    }

    public String getName1() {
        return mName1;
    }

    public void setName1(String name) {
        mName1 = name;
    }

    public String getName2() {
        return mName2;
    }

    public void setName2(String name) {
        mName2 = name;
    }

    public int getStart1() {
        return start1;
    }

    public void setStart1(int start1) {
        this.start1 = start1;
    }

    public int getBoost1() {
        return boost1;
    }

    public void setBoost1(int boost) {
        this.boost1 = boost;
    }

    public short getAcceleration1() {
        return acceleration1;
    }

    public void setAcceleration1(short acceleration1) {
        this.acceleration1 = acceleration1;
    }

    public int getDeceleration1() {
        return deceleration1;
    }

    public void setDeceleration1(int deceleration1) {
        this.deceleration1 = deceleration1;
    }

    public int getMaxSpeed1() {
        return maxSpeed1;
    }

    public void setMaxSpeed1(int maxSpeed1) {
        this.maxSpeed1 = maxSpeed1;
    }

    public int getStart2() {
        return start2;
    }

    public void setStart2(int start2) {
        this.start2 = start2;
    }

    public int getBoost2() {
        return boost2;
    }

    public void setBoost2(int boost2) {
        this.boost2 = boost2;
    }

    public short getAcceleration2() {
        return acceleration2;
    }

    public void setAcceleration2(short acceleration2) {
        this.acceleration2 = acceleration2;
    }

    public int getDeceleration2() {
        return deceleration2;
    }

    public void setDeceleration2(int deceleration2) {
        this.deceleration2 = deceleration2;
    }

    public int getMaxSpeed2() {
        return maxSpeed2;
    }

    public void setMaxSpeed2(int maxSpeed2) {
        this.maxSpeed2 = maxSpeed2;
    }

    public Direction getDirection1() {
        return mDirection1;
    }

    public void setDirection1(Direction direction) {
        mDirection1 = direction;
    }

    public Direction getDirection2() {
        return mDirection2;
    }

    public void setDirection2(Direction direction) {
        mDirection2 = direction;
    }

    public void setNotificationsEnabled(Boolean value){mNotificationsEnabled = value;}

    public Boolean isNotificationsEnabled(){return mNotificationsEnabled;}

    public Boolean isSimulator(){

        return mSimulator;
    }

    /**
     * Resets both motors to stopped and forward, switches to SIMULATING, then starts the loop for
     * the matching simulator type. The null checks stop a repeated call from starting a second
     * loop. A no-argument Handler binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    public void simulatorStart(BluetoothLeService bleService, String source){

        this.bleService = bleService;
        this.source = source;
        mCurrentSource = source;
        setRequestedSpeed1(0);
        mDirection1 = Direction.FORWARD;
        setActualSpeed1(0);

        setRequestedSpeed2(0);
        mDirection2 = Direction.FORWARD;
        setActualSpeed2(0);
        mDisplayMode = DisplayMode.SIMULATING;

        if ((is602Simulator())&&(mHandler==null)) {
            mHandler = new Handler();
            mHandler.postDelayed(a602_runnable, SIMULATOR_UPDATE_INTERVAL);
        }
        if ((is522Simulator())&&(mHandler1==null)) {
            mHandler1 = new Handler();
            mHandler1.postDelayed(a522_runnable, SIMULATOR_UPDATE_INTERVAL);
        }
    }

    /**
     * Removing all callbacks ends the self-rescheduling loops. The handlers are dropped, so a
     * later simulatorStart starts the loops again.
     */
    public void simulatorStop(){

        if (mHandler!=null) mHandler.removeCallbacksAndMessages(null);
        if (mHandler1!=null) mHandler1.removeCallbacksAndMessages(null);
        mHandler = null;
        mHandler1 = null;

    }

    /**
     * Only the simulator loops read this flag; it is acted on and cleared on their next tick.
     */
    public void setEmergencyStop() {
        emergencyStop = true;
    }


    /**
     * One tick of the 602 simulator: apply any pending stop, build the notification bytes from the
     * current speeds, broadcast them, then move actual speed one step toward requested speed.
     */
    private Runnable a602_runnable = new Runnable()
    {
        @Override
        public void run() {
            try {
                // An emergency stop or a 255 request zeroes both actual and requested speed at
                // once, skipping the deceleration ramp that setBrake's zero request goes through.
                if ((emergencyStop) || (requestedSpeed1 == 255)) {
                    actualSpeed1 = 0;
                    requestedSpeed1 = 0;
                    emergencyStop = false;
                }
                // Direction goes into bit 7 the same way as in writeNewSpeeds: requested 40
                // forward gives 40 + 128 = 168.
                updatedValues[0] = (byte) (requestedSpeed1 & 0xFF);
                if (mDirection1 == Direction.FORWARD) updatedValues[0] += 128;
                updatedValues[1] = (byte)actualSpeed1;
                updatedValues[1] = (byte)(updatedValues[1] &0x7F);
                // Back EMF follows the logarithm of speed. At actual speed 50, ln 50 is about
                // 3.91, times 20 truncates to 78, and times 1.6 gives 124.8, stored as 124. The
                // log is skipped at zero, where Math.log returns negative infinity.
                if (actualSpeed1>0) {
                    int logSpeed = (int) (Math.log(actualSpeed1) * 20);
                    updatedValues[2] = (byte)((float) logSpeed * BEMF_PER_SPEED_STEP);
                }
                else {
                    updatedValues[2] = (byte)((float) actualSpeed1 * BEMF_PER_SPEED_STEP);// bEMF
                }
                // Current is linear in speed: actual speed 50 times 0.3 gives 15.
                updatedValues[3] = (byte)((float) actualSpeed1 * CURRENT_PER_SPEED_STEP); // Current

                updatedValues[4] = -126; // Sig_A_h
                updatedValues[5] = 28; // Sig_A_l
                Random rn = new Random();
                // nextInt(10) returns 0 to 9, so the RSSI byte varies between 70 and 79 on each
                // tick.
                byte rssi = (byte)((rn.nextInt(10)+70));
                updatedValues[6] = rssi; // RSSI
                updatedValues[8] = mode;

                bleService.sendSimulatorBroadcastUpdate(updatedValues, SIMULATOR_602, source, mCurrentSource);
                // When requested is above actual, the counter must reach acceleration1 before
                // speed rises by one. An acceleration of 3 therefore gives one step every 4 ticks
                // (500 ms), and going from 0 to 40 takes about 160 ticks, or 20 seconds.
                // Deceleration works the same way downward.
                if ((actualSpeed1&0x7F) != (requestedSpeed1&0x7F)) {
                    if ((requestedSpeed1&0x7F)>actualSpeed1) {
                        if (accCount1>=acceleration1) {
                            actualSpeed1++;
                            accCount1=0;
                        }
                        else accCount1++;

                        // With a ramp value of 0 the counter check always passes and actual is
                        // then set straight to the masked target, so the target is reached on the
                        // first tick.
                        if (acceleration1 ==0) actualSpeed1 = (requestedSpeed1&0x7F);
                    }
                    else{
                        if (decCount1>=deceleration1) {

                            actualSpeed1--;
                            decCount1 =0;
                        }
                        else decCount1++;

                        if (deceleration1 ==0) actualSpeed1 = (requestedSpeed1&0x7F);
                    }
                }

            }
            catch (Exception e) {
            }

            // Posting outside the try keeps the loop running even when a tick throws; only
            // simulatorStop ends it.
            mHandler.postDelayed(this, SIMULATOR_UPDATE_INTERVAL);
        }
    };

    /**
     * One tick of the 522 simulator: the same as the 602 tick, but for both motors, with zeros in
     * the signal, RSSI and current bytes.
     */
    private Runnable a522_runnable = new Runnable()
    {
        @Override
        public void run() {
            try {
                if ((emergencyStop) || (requestedSpeed1 == 255)) {
                    actualSpeed1 = 0;
                    requestedSpeed1 = 0;
                }
                // Motor 1's check above leaves emergencyStop set, so an emergency stop stops motor
                // 2 here too, as does a 255 request on motor 2, and the flag is cleared.
                if ((emergencyStop) || (requestedSpeed2 == 255)) {
                    actualSpeed2 = 0;
                    requestedSpeed2 = 0;
                    emergencyStop = false;
                }
                updatedValues[0] = (byte) (requestedSpeed1 & 0xFF);
                if (mDirection1 == Direction.FORWARD) updatedValues[0] += 128;
                updatedValues[1] = (byte)actualSpeed1;
                updatedValues[1] = (byte)(updatedValues[1] &0x7F);

                // Motor 2 uses bytes 2 and 3, with the same direction bit and 7-bit masking as
                // motor 1.
                updatedValues[2] = (byte) (requestedSpeed2 & 0xFF);
                if (mDirection2 == Direction.FORWARD) updatedValues[2] += 128;
                updatedValues[3] = (byte)actualSpeed2;
                updatedValues[3] = (byte)(updatedValues[3] &0x7F);

                updatedValues[4] = 0; // Sig_A_h
                updatedValues[5] = 0; // Sig_A_l
                updatedValues[6] = 0; // RSSI
                updatedValues[7] = 0; //Current
                updatedValues[8] = mode;
                updatedValues[9] = 0;

                bleService.sendSimulatorBroadcastUpdate(updatedValues, SIMULATOR_522, source, mCurrentSource);

                if ((actualSpeed1&0x7F) != (requestedSpeed1&0x7F)) {
                    if ((requestedSpeed1&0x7F)>actualSpeed1) {
                        if (accCount1>=acceleration1) {
                            actualSpeed1++;
                            accCount1=0;
                        }
                        else accCount1++;

                        if (acceleration1 ==0) actualSpeed1 = (requestedSpeed1&0x7F);
                    }
                    else{
                        if (decCount1>=deceleration1) {

                            actualSpeed1--;
                            decCount1 =0;
                        }
                        else decCount1++;

                        if (deceleration1 ==0) actualSpeed1 = (requestedSpeed1&0x7F);
                    }
                }

                // Motor 2 ramps with its own counters and its own acceleration2 and deceleration2,
                // independently of motor 1.
                if ((actualSpeed2&0x7F) != (requestedSpeed2&0x7F)) {
                    if ((requestedSpeed2&0x7F)>actualSpeed2) {
                        if (accCount2>=acceleration2) {
                            actualSpeed2++;
                            accCount2=0;
                        }
                        else accCount2++;

                        if (acceleration2 ==0) actualSpeed2 = (requestedSpeed2&0x7F);
                    }
                    else{
                        if (decCount2>=deceleration2) {
                            actualSpeed2--;
                            decCount2 =0;
                        }
                        else decCount2++;

                        if (deceleration2 ==0) actualSpeed2 = (requestedSpeed2&0x7F);
                    }
                }

            }
            catch (Exception e) {
                Log.e(TAG,"Exception in 522_Runnable");
            }
            // Rescheduled outside the try, as in the 602 loop, so an exception is only logged and
            // the loop goes on.
            mHandler1.postDelayed(this, SIMULATOR_UPDATE_INTERVAL);
        }
    };

    public int getMotorCurrent() {
        return motorCurrent;
    }

    public void setMotorCurrent(int motorCurrent) {
        this.motorCurrent = motorCurrent;
    }

    /**
     * Uses the same byte-to-mode mapping as updateLocalNotifications but does not record the
     * previous mode; other values leave the mode unchanged.
     */
    private void setMode(byte dat){
        Log.d(TAG,"SETTING MODE !!!!!!!!!!!!!! for " + mModelNo);
        switch(dat) {
            case 0:
                mDisplayMode =DisplayMode.MONITORING;
                break;
            case 1:
                mDisplayMode =DisplayMode.CONTROLLING;
                break;
            case 2:
                mDisplayMode =DisplayMode.REQUIRESRESET;
                break;
            case 4:
                mDisplayMode =DisplayMode.SIMULATING;
                break;
        }
    }

    public DisplayMode getMode(){
        return mDisplayMode;
    }

    public Boolean getModeChanged601() {return mModeChanged601;}

    public Boolean getLocalControl(){return localControl;}
    public void setLocalControl(Boolean value){localControl = value;}

    public String getModelNo(){ return mModelNo;}
    public void setModelNo(String modelNo) {mModelNo=modelNo;}

    public String getSoftwareVersion(){return  mSoftwareVersion;}
    public void setSoftwareVersion(String version) {mSoftwareVersion=version;}

    public String getMacAddress(){return mMacAddress;}
    public void setMacAddress(String macAddress) {mMacAddress=macAddress;}

    public String getAdvertisedName(){return mAdvertisedName;}
    public void setAdvertisedName(String advName) {mAdvertisedName = advName;}

    /**
     * The RSSI from the scan, as text; a parcelled Controller keeps the value that was written.
     */
    public String getRssi(){
            return Integer.toString(mRssi);

    }

    /**
     * The name record sits either at the start of scanRecord or after 3 leading bytes. Its length
     * byte 0x17 (23) covers the type byte 0x09 plus 15 name, 3 model and 4 version bytes. The name
     * is trimmed but model and version are not, so the exact comparisons on mModelNo elsewhere
     * expect three characters. A record too short for the copies throws inside the try, is logged,
     * and leaves name, model and version at their initial values.
     */
    public Controller(BluetoothDevice device, byte scanRecord[], int rssi, long timestampNanos){
        mRssi = rssi;
        mBluetoothDevice = device;
        mMacAddress = mBluetoothDevice.getAddress();
        if (mMacAddress.equals(SIMULATOR_602)) {m602Simulator = true;}
        if (mMacAddress.equals(SIMULATOR_522)) {m522Simulator = true;}
        try {
            byte[] name = new byte[15];
            byte[] model = new byte[3];
            byte[] version = new byte[4];
            if ((scanRecord[0] == 0x17) && (scanRecord[1] == 0x09)) { // name record at the start
                System.arraycopy(scanRecord, 2, name, 0, 15);
                System.arraycopy(scanRecord, 17, model, 0, 3);
                System.arraycopy(scanRecord, 20, version, 0, 4);
            }
            else if ((scanRecord[3] == 0x17) && (scanRecord[4] == 0x09)) { // name record after 3 leading bytes
                System.arraycopy(scanRecord, 5, name, 0, 15);
                System.arraycopy(scanRecord, 20, model, 0, 3);
                System.arraycopy(scanRecord, 23, version, 0, 4);
            }
            mAdvertisedName = (new String(name, "UTF-8") ).trim();
            mModelNo =(new String(model, "UTF-8") );
            mSoftwareVersion =  (new String(version, "UTF-8") );

            Log.e(TAG,"Advertised Name = " + mAdvertisedName + " ModelNo = " + mModelNo + " S/W Ver = " + mSoftwareVersion);
        }
        catch (Exception e) {Log.e(TAG,"Exception reading scanRecord Initialising Controller" + e); }
    }

    /**
     * Requests speed 0 for motor 1 when motor is 1, and for motor 2 for any other number. A
     * simulator picks up the new value on its next tick and ramps down through the deceleration
     * setting; a real device gets it through writeNewSpeeds.
     */
    public void setBrake(int motor){
        if (motor == 1) {
            setRequestedSpeed1(0);
            if (is602Simulator()||is522Simulator()) {

            }
            else {
                writeNewSpeeds();
            }
        }
        else {
            setRequestedSpeed2(0);
            if (is602Simulator()||is522Simulator()){

            }
            else {
                writeNewSpeeds();
            }
        }
    }

    /**
     * Requests 255, which the simulator loops treat as an immediate stop and which writeNewSpeeds
     * sends without a direction bit.
     */
    public void setStop(int motor){

            if (motor == 1) {
                setRequestedSpeed1(255);
                if (is602Simulator()||is522Simulator()) {

                }
                else {
                    writeNewSpeeds();
                }
            }
            else {
                setRequestedSpeed2(255);
                if (is602Simulator()||is522Simulator()){

                }
                else {
                    writeNewSpeeds();
                }
            }
    }

    public void disableNotifications(){
        // Not implemented: BLE notifications stay enabled
    }

    /**
     * The read is asynchronous: the value comes back through the GATT callback, not from this
     * method. Any exception, such as a missing service, is caught and logged with the device name.
     */
    public void readSettingsFromController(){
        BluetoothGattCharacteristic characteristic;
        try {
            characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.ACC_DEC_MAX_SETTINGS);
            getBluetoothGatt().readCharacteristic(characteristic);
        }

        catch (Exception e){
            Log.e(TAG, "Exception " + e + mBluetoothGatt.getDevice().getName());
        }
    }

    /**
     * The given array replaces the cached settings, with the parsed fields that setSettings
     * updates, and is written as is.
     */
    public void writeSettingsToController(byte[] settings) {
        BluetoothGattCharacteristic characteristic;
        setSettings(settings);
        // Unlike readSettingsFromController, this has no try, so a missing service or
        // characteristic throws to the caller; the write itself completes asynchronously.
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.ACC_DEC_MAX_SETTINGS);
        characteristic.setValue(this.settings);
        getBluetoothGatt().writeCharacteristic(characteristic);
    }


    public void readName1FromController(){
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.TRAIN_NAME);
        getBluetoothGatt().readCharacteristic(characteristic);
    }

    /**
     * The name goes out as a fixed 16-byte value: UTF-8 bytes past 16 are cut off and shorter
     * names are padded with zero bytes, so "Flyer" becomes 5 name bytes followed by 11 zeros.
     */
    public void writeName1ToController() {
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.TRAIN_NAME);
        byte[] name = new byte[16];
        byte[] nameBytes = mName1.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(nameBytes, 0, name, 0, Math.min(nameBytes.length, name.length));
        characteristic.setValue(name);
        getBluetoothGatt().writeCharacteristic(characteristic);
    }

    public void readName2FromController(){
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.TRAIN_NAME2);
        getBluetoothGatt().readCharacteristic(characteristic);
    }

    /**
     * Uses the same 16-byte encoding as writeName1ToController, on the second name characteristic.
     */
    public void writeName2ToController() {
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.TRAIN_NAME2);
        byte[] name = new byte[16];
        byte[] nameBytes = mName2.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(nameBytes, 0, name, 0, Math.min(nameBytes.length, name.length));
        characteristic.setValue(name);
        getBluetoothGatt().writeCharacteristic(characteristic);
    }

    /**
     * Simulators skip this because they have no GATT. For a device, setCharacteristicNotification
     * only changes local delivery; writing the client characteristic configuration descriptor is
     * what tells the peripheral to start or stop sending notifications.
     */
    public void writeSpeedNotifications(Boolean state) {
        BluetoothGattCharacteristic characteristic;

        if (is602Simulator()||is522Simulator()) {

        }
        else {
            // Enable or disable notifications on the speed characteristic
            Log.e(TAG, "setCharacteristicNotification on " +mBluetoothGatt.getDevice().getAddress() + " set notifications " + state);

            characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS);
            getBluetoothGatt().setCharacteristicNotification(characteristic, state);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUUIDLibrary.CLIENT_CHARACTERISTIC_CONFIGURATION);
            descriptor.setValue(state ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The same two-step notification setup as writeSpeedNotifications, on the auxiliary
     * characteristic, but with no simulator check, so it needs a connected GATT.
     */
    public void setAuxNotifications(Boolean state) {
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.AUX_READ);
        getBluetoothGatt().setCharacteristicNotification(characteristic, state);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUUIDLibrary.CLIENT_CHARACTERISTIC_CONFIGURATION);
        descriptor.setValue(state ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void readAuxiliaries(){
        try {
            BluetoothGattCharacteristic characteristic;
            // Read the auxiliaries status
            characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.AUX_READ);
            getBluetoothGatt().readCharacteristic(characteristic);
        }
        catch (Exception e) {
            Log.e(TAG,"Exception " + e + mBluetoothGatt.getDevice().getName());
        }
    }

    /**
     * Encodes the requested speeds with the direction in bit 7 and writes them in the layout the
     * model expects. Models 601, 602 and 603 take one byte for motor 1 on the speed
     * characteristic. Model 522 takes three bytes on the set-speed characteristic: a leading 0,
     * then motor 1, then motor 2. Any other model string writes nothing.
     */
    public void writeNewSpeeds(){
        int newSpeed1 = requestedSpeed1;
        int newSpeed2 = requestedSpeed2;
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.SPEED_NOTIFICATIONS);
        BluetoothGattCharacteristic characteristic2 = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.TRAIN_SETSPEED);

        // A 255 passes through unchanged. For example, motor 1 at 40 forward and motor 2 stopped
        // by 255 writes 0, 168, 255 to a 522.
        if ((requestedSpeed1!=255)||(requestedSpeed2!=255)) {
            if ((mDirection1 == Direction.FORWARD) && (newSpeed1 != 255)) newSpeed1 += 128;
            if ((mDirection2 == Direction.FORWARD) && (newSpeed2 != 255)) newSpeed2 += 128;
        }

        if (mModelNo.equals("601") || mModelNo.equals("602") || mModelNo.equals("603")) {
            if (characteristic != null) {
                characteristic.setValue(new byte[]{(byte) newSpeed1});
                getBluetoothGatt().writeCharacteristic(characteristic);
            }
        }
        else if (mModelNo.equals("522")) {
            if (characteristic2 != null) {
                Log.d(TAG,"***** Write speeds to "+ mName1 + " newSpeed1 = " + newSpeed1 + " newSpeed2 = " + newSpeed2);
                characteristic2.setValue(new byte[]{0, (byte)newSpeed1, (byte)newSpeed2});
                getBluetoothGatt().writeCharacteristic(characteristic2);
            }
        }
    }

    /**
     * auxStatus is written as given; the log line reads indexes 0 and 2, so the array needs at
     * least 3 bytes.
     */
    public void writeServoStatus(byte[] auxStatus) {
        BluetoothGattCharacteristic characteristic;
        characteristic = mBluetoothGatt.getService(BleUUIDLibrary.MODEL_RAILWAY_SERVICE).getCharacteristic(BleUUIDLibrary.AUX_WRITE);
        characteristic.setValue(auxStatus);
        getBluetoothGatt().writeCharacteristic(characteristic);
        Log.d(TAG,"Write ServoStatus to Auxiliaries " + auxStatus[0] + " , " + auxStatus[2]);
    }

    /**
     * Rebuilds a Controller through the Parcel constructor, which restores only the fields that
     * writeToParcel writes; speeds, settings, the GATT, views and simulator loops start from their
     * field defaults.
     */
    public static final Creator<Controller> CREATOR = new Creator() {


        @Override
        public Controller createFromParcel(Parcel source) {
            return new Controller(source);

        }

        @Override
        public Controller[] newArray(int size) {
            return new Controller[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the format readFromParcel reads back, so any change to one must be
     * matched in the other, including the advertised name, which appears in two slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBluetoothDevice, flags);
        dest.writeString(mAdvertisedName);
        dest.writeString(mMacAddress);
        dest.writeString(mName1);
        dest.writeString(mAdvertisedName);
        dest.writeString(mModelNo);
        dest.writeString(mSoftwareVersion);
        dest.writeInt(mRssi);
        // The two simulator flags travel as one boolean array and are read back in the same order.
        boolean[] simulatorFlags = new boolean [] { m602Simulator , m522Simulator};
        dest.writeBooleanArray(simulatorFlags);
    }

    /**
     * Reads in writeToParcel's order; the second read of the advertised name overwrites the first
     * with the same value.
     */
    private void readFromParcel(Parcel in) {
        mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mAdvertisedName = in.readString();
        mMacAddress = in.readString();
        mName1 = in.readString();
        mAdvertisedName = in.readString();
        mModelNo = in.readString();
        mSoftwareVersion = in.readString();
        mRssi = in.readInt();
        boolean[] simulatorFlags = new boolean[2];
        in.readBooleanArray(simulatorFlags);
        m602Simulator = simulatorFlags[0];
        m522Simulator = simulatorFlags[1];

    }
}
