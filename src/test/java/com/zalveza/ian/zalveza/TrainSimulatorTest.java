/*
 * Runs a TrainSimulator on a BluetoothLeService that Robolectric sets up, and reads the byte
 * frames it broadcasts after idle advances time. It checks that the reported speed steps toward
 * the requested one at one rate up and another down, that asking for the other direction first
 * brings the speed down in the current one, and that stop ends the broadcasts.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrainSimulatorTest {

    /**
     * Byte 0 of a frame echoes the requested speed byte and byte 1 is the current step. With no
     * broadcast yet, get(-1) throws IndexOutOfBoundsException.
     */
    private static byte[] lastFrame() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
    }

    @Test
    public void rampsAtItsRatesAndStopsInTheCurrentDirection() {
        TrainSimulator simulator = new TrainSimulator(Robolectric.setupService(BluetoothLeService.class), "Control");
        simulator.setParameters(new byte[]{0, 2, 1, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        simulator.start();
        simulator.setSpeed(0x80 + 5);
        // One step every three ticks while accelerating
        idle(125 * 7);
        assertEquals(2, lastFrame()[1]);
        assertEquals((byte) (0x80 + 5), lastFrame()[0]);
        // One step every two ticks while decelerating
        simulator.setSpeed(0x80);
        // Five periods at one step per two ticks take the two steps back down to 0.
        idle(125 * 5);
        assertEquals(0, lastFrame()[1]);

        // Without the 0x80 bit, 5 asks for the other direction. Twenty periods leave enough ticks
        // to reach it before 255 asks to turn back.
        simulator.setSpeed(5);
        idle(125 * 20);
        simulator.setSpeed(255);
        idle(125 * 2);
        // Two ticks after the 255 request, byte 0 is still 0 and byte 1 has fallen to 1, so the
        // speed comes down in the current direction rather than flipping.
        assertEquals(0, lastFrame()[0]);
        assertEquals(1, lastFrame()[1]);

        simulator.stop();
        // The broadcast count is taken after stop, so the next assertion shows that no frame is
        // sent during the following idle.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        idle(1000);
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
