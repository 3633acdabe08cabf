/*
 * Fakes locomotive telemetry. Every 125 ms a Handler-posted runnable fills a 10-byte packet from
 * the simulated speed and hands it to the BLE service. It then steps the actual speed one unit
 * toward the requested speed, limited by the acceleration and deceleration rates. setSpeed and
 * setParameters change fields the runnable reads. start must run before stop or
 * removeCallbacksAndMessages, which use the handler it creates.
 */
package com.zalveza.ian.zalveza;

import android.os.Handler;

import java.util.Random;

public class TrainSimulator {
    private final static String TAG = "Train Simulator";
    /**
     * Shared by all instances; each constructor overwrites it, and every packet is sent with both
     * this value and the instance's own source.
     */
    private static String currentSource = "";
    public static void setCurrentSource(String source) {
        currentSource = source;
    }

    private BluetoothLeService bleService;
    private String source;
    private enum Direction {
        FORWARDS,
        BACKWARDS
    }
    /**
     * Bit 7 (128) means forwards and the low 7 bits are the magnitude, for example 148 is forwards
     * 20; actualSpeed holds only the magnitude.
     */
    private int requestedSpeed;
    private Direction direction;
    private int actualSpeed;
    private enum Speed {
        INCREASE,
        DECREASE
    }


    // Simulation settings
    private static final int SIMULATOR_UPDATE_INTERVAL = 125;
    /**
     * A rate of N allows one speed step every N+1 ticks. With rate 3 the count goes 0, 1, 2, 3,
     * then the step happens and the count resets. A rate of 0 jumps straight to the target.
     */
    private byte accRate;
    private int accCount;
    private byte decRate;
    private int decCount;

    /**
     * Only indexes 1 and 2 are read.
     */
    private byte[] settings = new byte[16];
    // 4 = simulating status
    private byte mode = 4;
    /**
     * A packet is sent only while this equals mode. Both start at 4 and nothing in this class
     * changes them.
     */
    private byte currentMode = 4;

    private static final float BEMF_PER_SPEED_STEP = 1.6f;
    private static final float CURRENT_PER_SPEED_STEP = 0.3f;
    private byte[] updatedValues = new byte[10];

    private Handler mHandler;
    private Boolean emergencyStop = false;
    private Runnable runnable = new Runnable() {
        public void run() {
            Speed action = Speed.INCREASE;
            try {
                // Setting actual speed to 1 lets the normal deceleration step bring it to the zero
                // magnitude that setSpeed(255) requested.
                if (emergencyStop) {
                    actualSpeed = 1;
                    action = Speed.DECREASE;
                    emergencyStop = false;
                }
                // construct broadcast packet
                updatedValues[0] = (byte)(requestedSpeed & 0x000000FF);
                updatedValues[1] = (byte)(actualSpeed & 0b01111111);
                if (actualSpeed > 0) {
                    // use logarithmic curve
                    int emf = (int) (20 * Math.log(actualSpeed));
                    updatedValues[2] = (byte) ((int) (emf * BEMF_PER_SPEED_STEP));
                } else {
                    updatedValues[2] = (byte) ((int) (actualSpeed * BEMF_PER_SPEED_STEP));
                }
                // Speed 20 gives 20·0.3 = 6.
                updatedValues[3] = (byte) ((int) (actualSpeed * CURRENT_PER_SPEED_STEP));
                // Fixed bytes of 130 and 28.
                updatedValues[4] = (byte) 0b10000010;
                updatedValues[5] = (byte) 0b00011100;
                Random rnd = new Random();
                // A random value from 70 to 79 on each tick.
                byte rssi = (byte) (rnd.nextInt(10) + 70);
                updatedValues[6] = rssi;
                updatedValues[8] = mode;

                if (currentMode == mode) {
                    bleService.sendSimulatorBroadcastUpdate(updatedValues, Controller.SIMULATOR_602, source, currentSource);
                }


                // update speed emulation
                if ((actualSpeed & 0b01111111) != (requestedSpeed & 0b01111111)) {
                    if ((requestedSpeed & 0b01111111) > actualSpeed) {
                        if (accCount >= accRate) {
                            actualSpeed++;
                            accCount = 0;
                        } else {
                            accCount++;
                        }
                        if (accRate == 0) {
                            actualSpeed = (requestedSpeed & 0b01111111);
                        }
                    } else {
                        if (decCount >= decRate) {
                            actualSpeed--;
                            decCount = 0;
                        } else {
                            decCount++;
                        }
                        if (decRate == 0) {
                            actualSpeed = (requestedSpeed & 0b01111111);
                        }
                    }
                }
            } catch (Exception e) {}
            // requeue even after unexpected exceptions
            mHandler.postDelayed(this, SIMULATOR_UPDATE_INTERVAL);
        }
    };


    /**
     * 128 is forwards with magnitude 0, so the simulated train starts stationary.
     */
    public TrainSimulator(BluetoothLeService bleService, String source) {
        this.bleService = bleService;
        this.source = source;
        requestedSpeed=128;
        direction = Direction.FORWARDS;
        actualSpeed = 0;
        setCurrentSource(source);
    }

    public void start() {
        // Guards against double scheduling; stop drops the handler, so start restarts it.
        if (mHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the runnable runs on that
            // thread, which must have one.
            mHandler = new Handler();
            mHandler.postDelayed(runnable, SIMULATOR_UPDATE_INTERVAL);
        }
    }

    public void stop() {
        // Throws NullPointerException if start was never called or stop has already run.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    public void setParameters(byte[] loadSettings) {
        // loadSettings must be at most 16 bytes long, or arraycopy throws, and at least 3 bytes
        // long so indexes 1 and 2 hold loaded values.
        System.arraycopy(loadSettings,0,settings,0,loadSettings.length);
        accRate = settings[1];
        decRate = settings[2];
    }

    public void setSpeed(int speed) {
        // 255 means emergency stop: the direction is kept and the magnitude becomes 0. Any other
        // value sets both, for example 10 is backwards 10.
        if (speed == 255) {
            emergencyStop = true;
            if (direction == Direction.FORWARDS) {
                requestedSpeed = 128;
            } else {
               requestedSpeed = 0;
            }
        } else {
            requestedSpeed = speed;
            if (requestedSpeed >= 128) {
                direction = Direction.FORWARDS;
            } else {
                direction = Direction.BACKWARDS;
            }
        }
        // Resetting the counts makes the next speed step wait the full rate for the new target.
        accCount = 0;
        decCount = 0;
    }

    public void removeCallbacksAndMessages() {
        // mHandler stays non-null, so a later start will not schedule the runnable again.
        mHandler.removeCallbacksAndMessages(null);
    }

}
