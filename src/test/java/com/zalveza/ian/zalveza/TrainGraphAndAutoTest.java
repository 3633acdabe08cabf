/*
 * Robolectric tests for the graph screen and the auto-control screen opened from the train control
 * screen. The graph test reads the private graphPoints array by reflection and compares the y
 * values of the first and latest segments, before and after clearing. A second test opens the
 * graph beside a device that offers only an unrelated service. The auto test taps two points onto
 * the sequence graph, starts it on the simulator and follows the requested speed until the
 * sequence stops.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TrainGraphAndAutoTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void graphShowsTheReadingAndDrawsTheTimedReadings() throws Exception {
        TrainControlActivity train = TrainControlActivityTest.openSimulator();
        TrainControlActivityTest.turnKnob(train);
        shadowOf(train).clickMenuItem(R.id.menu_graph);
        // The knob was turned to 84 before the graph opened, and 2000 ms of readings follow.
        TrainGraphActivity graph = start(train, TrainGraphActivity.class);
        idle(2000);

        assertEquals("84", text(graph, R.id.requestedSpeedTextView));
        assertEquals("84", text(graph, R.id.actualSpeedTextView));
        assertEquals("SIMULATING", text(graph, R.id.message));
        // The array is private, so it is read by reflection. Row 0 holds the speed line as groups
        // of four floats per segment: x0, y0, x1, y1.
        Field field = GraphView.class.getDeclaredField("graphPoints");
        field.setAccessible(true);
        float[] speeds = ((float[][]) field.get(graph.findViewById(R.id.graph_view)))[0];
        // The newest readings are drawn higher than the oldest (zero) one
        assertTrue(speeds[158 * 4 + 3] < speeds[1]);
        assertTrue(speeds[157 * 4 + 3] < speeds[1]);

        // Clear empties the drawn graph, and the next timed readings hold only what came after it
        graph.findViewById(R.id.auto_clear).performClick();
        // The same array is checked again, so clearing rewrote it in place and the latest point is
        // back at the zero line.
        assertEquals(speeds[1], speeds[158 * 4 + 3], 0f);
        idle(500);
        // After 500 ms the newest segment has risen again, while segment 157 is still at zero.
        assertTrue(speeds[158 * 4 + 3] < speeds[1]);
        assertEquals(speeds[1], speeds[157 * 4 + 3], 0f);
    }

    @Test
    public void graphOpensBesideADeviceWithoutTheRailwayService() {
        ZalveZaHomeActivity home = startHome();
        scan(REAL_602, advert("Not A Train", "602"));
        TrainControlActivity train = openRow(home, 2, TrainControlActivity.class);
        // The gatt is the one the screen opened for the device. It is given only a service other
        // than the railway one before the connection is reported.
        BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(REAL_602)).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(REAL_602);
        idle(1000);
        shadowOf(train).clickMenuItem(R.id.menu_graph);
        TrainGraphActivity graph = start(train, TrainGraphActivity.class);
        // The graph screen stays open without the railway service.
        assertFalse(graph.isFinishing());
    }

    @Test
    public void drawnSequencePlaysIntoTheSimulatorAndEndsWithTheStop() {
        TrainControlActivity train = TrainControlActivityTest.openSimulator();
        shadowOf(train).clickMenuItem(R.id.menu_auto);
        ActivityController<TrainAutoControlActivity> controller =
                Robolectric.buildActivity(TrainAutoControlActivity.class, shadowOf(train).getNextStartedActivity()).setup();
        idle(1000);
        // Resumed on the simulator, it reads the simulator's saved maximum speed
        controller.pause().resume();
        TrainAutoControlActivity auto = controller.get();

        View graph = auto.findViewById(R.id.auto_graph_view);
        float width = graph.getWidth();
        float middle = graph.getHeight() / 2f;
        // The drawing area is the height minus 6% of the width, split into ten grid lines.
        float grid = (graph.getHeight() - 0.06f * width) / 10f;
        // 8 s and 16 s at speed 20 (two grid lines above the middle)
        tap(graph, (0.05f + 2 * 0.0296875f) * width, middle - 2 * grid);
        tap(graph, (0.05f + 4 * 0.0296875f) * width, middle - 2 * grid);

        auto.findViewById(R.id.auto_start).performClick();
        // The start button is disabled while the sequence runs.
        assertFalse(auto.findViewById(R.id.auto_start).isEnabled());
        idle(12000);
        // By 12 s the sequence is past its first point, so the requested speed reads 20.
        assertEquals("20", text(auto, R.id.requestedSpeedTextView));
        idle(9000);
        // At 21 s the sequence has ended with a stop: speed 0, start enabled again and stop
        // disabled.
        assertEquals("0", text(auto, R.id.requestedSpeedTextView));
        assertTrue(auto.findViewById(R.id.auto_start).isEnabled());
        assertFalse(auto.findViewById(R.id.auto_stop).isEnabled());
    }
}
