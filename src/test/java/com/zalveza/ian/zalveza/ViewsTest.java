/*
 * Exercises custom views under Robolectric. It checks how taps on an AUTO GraphView become a
 * speed-per-second sequence, that a resized RoundKnobViewSimple draws the same as a fresh one, and
 * that a tap on a knob mark gives its speed. It also checks that CustomScrollBar touches set only
 * its own motor on a 522 simulator Controller. Views are sized with exact measure specs so they
 * can be tapped and drawn without a window.
 */
package com.zalveza.ian.zalveza;

import static com.zalveza.ian.zalveza.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Measuring with EXACTLY and then laying out at the origin sets getWidth and getHeight without
     * a parent view.
     */
    private static void size(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** An auto graph of 320 x 300 on the given scale; a tap at a column and a height in grid lines. */
    private static GraphView autoGraph(int maxTime) {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
        graph.setGraphType(GraphView.GraphType.AUTO);
        graph.setMaximumTime(maxTime);
        size(graph, 320, 300);
        return graph;
    }

    private static void tapGrid(GraphView graph, int column, int lines) {
        // The left margin is 0.05 * 320 = 16 px and each column is 9.5 px wide. Each grid line is
        // (300 - 19.2) / 10 = 28.08 px above the middle at 150. For example, column 2 at 2 lines
        // is tapped at (35, 93.84).
        tap(graph, (0.05f + column * 0.0296875f) * 320, 150 - lines * (300 - 0.06f * 320) / 10f);
    }

    @Test
    public void drawnPointsBecomeOneSpeedASecondEndingInTheMarker() {
        GraphView graph = autoGraph(120);
        // Columns of 4 s: 8 s at speed 20, then 16 s at speed 20; a point to the left is ignored
        tapGrid(graph, 2, 2);
        tapGrid(graph, 1, 4);
        tapGrid(graph, 4, 2);

        // Each Point is a second and a speed. Between drawn points the speed is interpolated, so
        // second 4 sits halfway at 10. A y of 255 closes the sequence after second 16.
        Point[] sequence = graph.startSequence();
        assertEquals(18, sequence.length);
        assertEquals(new Point(0, 0), sequence[0]);
        assertEquals(new Point(4, 10), sequence[4]);
        assertEquals(new Point(8, 20), sequence[8]);
        assertEquals(new Point(16, 20), sequence[16]);
        assertEquals(255, sequence[17].y);
    }

    @Test
    public void aSecondGraphLaidOutAfterAndAShortScaleKeepTheSequence() {
        GraphView graph = autoGraph(60);
        GraphView other = new GraphView(RuntimeEnvironment.getApplication());
        other.setGraphType(GraphView.GraphType.GRAPH);
        // The second graph has a different size and type and is laid out after the first, so any
        // shared scale would change the first graph's result.
        size(other, 640, 100);
        // Columns of 2 s: 4 s and 8 s at speed 20, then back to idle one second later
        tapGrid(graph, 2, 2);
        tapGrid(graph, 4, 2);

        Point[] sequence = graph.startSequence();
        // Second 9 is halfway back down at 10, and index 10 holds the 255 marker.
        assertEquals(11, sequence.length);
        assertEquals(new Point(4, 20), sequence[4]);
        assertEquals(new Point(9, 10), sequence[9]);
        assertEquals(255, sequence[10].y);
    }

    private static Bitmap picture(View view) {
        // The bitmap matches the view's laid-out size, so two views of the same size can be
        // compared pixel by pixel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aKnobSizedAgainDrawsAsOneSizedOnce() {
        RoundKnobViewSimple resized = new RoundKnobViewSimple(RuntimeEnvironment.getApplication());
        size(resized, 300, 300);
        size(resized, 200, 200);
        RoundKnobViewSimple fresh = new RoundKnobViewSimple(RuntimeEnvironment.getApplication());
        size(fresh, 200, 200);
        assertTrue(picture(fresh).sameAs(picture(resized)));
    }

    @Test
    public void eachSliderSetsItsOwnMotorFromTheTouch() {
        shadowOf(adapter()).setEnabled(true);
        Controller controller = new Controller(adapter().getRemoteDevice(Controller.SIMULATOR_522), advert("Sim", "522"), 0, 0);
        CustomScrollBar bar = new CustomScrollBar(RuntimeEnvironment.getApplication());
        size(bar, 1000, 100);
        bar.setController(controller);
        // The id string ends in 2, and the assertions show that only the second motor's requested
        // speed changes.
        bar.setId("customScrollBar2");
        // Touches are ignored until enableTouchEvents(true), so the speed stays 0.
        tap(bar, 500, 50);
        assertEquals(0, controller.getRequestedSpeed2());

        bar.enableTouchEvents(true);
        tap(bar, 500, 50);
        // On a 1000 px bar, the middle gives 50, the right edge gives 99 and 2 px gives 0.
        assertEquals(50, controller.getRequestedSpeed2());
        assertEquals(0, controller.getRequestedSpeed1());
        tap(bar, 999, 50);
        assertEquals(99, controller.getRequestedSpeed2());
        tap(bar, 2, 50);
        assertEquals(0, controller.getRequestedSpeed2());

        // Monitoring: the touch changes nothing
        controller.updateLocalNotifications(new byte[]{0, 0, 30, 0, 0, 0, 0, 0, 0, 0});
        tap(bar, 500, 50);
        // The requested speed stays at the 30 from the notification instead of becoming 50.
        assertEquals(30, controller.getRequestedSpeed2());
    }

    @Test
    public void aTapOnAMarkOfAKnobWiderThanTallGivesThatSpeed() {
        // Row 1 of the home list is the 522 simulator, which opens DualControlActivity.
        DualControlActivity dual = openRow(startHome(), 1, DualControlActivity.class);
        RoundKnobViewSimple knob = dual.findViewById(R.id.knob1);
        assertTrue(knob.getWidth() > knob.getHeight());
        idle(300);
        // The 45 degree mark is 67 on the scale
        float offset = knob.getHeight() / 3f * 0.7071f;
        tap(knob, knob.getWidth() / 2f + offset, knob.getHeight() / 2f - offset);
        assertEquals(67, (int) knob.getRequestedSpeed());
    }
}
