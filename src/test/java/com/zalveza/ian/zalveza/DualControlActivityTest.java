/*
 * Robolectric tests for the two-knob control screen. The first opens the dual simulator row and
 * checks that each knob changes only its own motor's actual speed, and that motor 2's direction
 * button flips once that motor has been brought to zero. The second scans and connects a 522
 * controller and feeds it a speed notification. It then checks that turning one knob sends one
 * write that carries both motors' speeds. Each step is followed by idle so that posted work and
 * timers run before the next check.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DualControlActivityTest {

    /** Taps a knob at 90 degrees (speed 84) or at 270 degrees (speed 15). */
    private static void turn(RoundKnobViewSimple knob, boolean right) {
        idle(300);
        // The offset is taken from the height, not the width. With a height of 200 the tap lands
        // 50 px right or left of the centre, at mid-height.
        float offset = knob.getHeight() / 4f;
        tap(knob, knob.getWidth() / 2f + (right ? offset : -offset), knob.getHeight() / 2f);
    }

    @Test
    public void eachKnobDrivesItsOwnMotorOnTheSimulator() {
        DualControlActivity dual = openRow(startHome(), 1, DualControlActivity.class);
        RoundKnobViewSimple knob1 = dual.findViewById(R.id.knob1);
        RoundKnobViewSimple knob2 = dual.findViewById(R.id.knob2);
        idle(500);
        turn(knob1, true);
        idle(500);
        assertEquals(84f, knob1.getActualSpeed(), 0f);
        assertEquals(0f, knob2.getActualSpeed(), 0f);
        turn(knob2, false);
        idle(500);
        assertEquals(84f, knob1.getActualSpeed(), 0f);
        assertEquals(15f, knob2.getActualSpeed(), 0f);

        // Motor 1 runs, motor 2 turns only once it stands
        dual.findViewById(R.id.dir_button1).performClick();
        assertEquals("FWD", ((Button) dual.findViewById(R.id.dir_button1)).getText().toString());
        // Motor 2 is set straight to zero here, which lets the following click on its direction
        // button take effect.
        dual.updateTrainSpeed(0, true, knob2);
        idle(500);
        dual.findViewById(R.id.dir_button2).performClick();
        assertEquals("REV", ((Button) dual.findViewById(R.id.dir_button2)).getText().toString());
    }

    @Test
    public void realControllerGetsBothSpeedsInOneWrite() {
        ZalveZaHomeActivity home = startHome();
        scan(REAL_522, advert("Two Tracks", "522"));
        DualControlActivity dual = openRow(home, 2, DualControlActivity.class);
        BluetoothGatt gatt = connect(REAL_522, trainService(new byte[16], "One", "Two"));

        // Motor 1 is sent as 0x80 + 10 and motor 2 as 0x80 + 5. The knobs then read 10 and 5, so
        // the speed sits in the low seven bits.
        notifySpeed(gatt, 0x80 + 10, 10, 0x80 + 5, 5, 0, 0, 0, 0, 1, 0);
        RoundKnobViewSimple knob1 = dual.findViewById(R.id.knob1);
        assertEquals(10f, knob1.getActualSpeed(), 0f);
        assertEquals(5f, ((RoundKnobViewSimple) dual.findViewById(R.id.knob2)).getActualSpeed(), 0f);
        turn(knob1, true);
        // The packet is a leading 0, then motor 1 at 0x80 + 84 from the tap. Motor 2 keeps 0x80 +
        // 5 from the notification, so moving one knob resends the other motor's last known byte.
        assertArrayEquals(new byte[]{0, (byte) (0x80 + 84), (byte) (0x80 + 5)}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
