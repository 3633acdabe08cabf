/*
 * Draws a grid whose geometry is kept in units of view width, then either plots seven channels of
 * byte samples (GRAPH) or lets taps build a speed-over-time plan with recorded actual speeds drawn
 * over it (AUTO). onSizeChanged runs setScaling, which derives the origin, grid steps and grid
 * line arrays, then drawGraphAxes, which paints axes and labels into a cached bitmap and resets
 * the plan to its start point. Taps pass through onUp and snapToGrid into touchedPoints, which
 * startSequence turns into per-second speeds through interpolateSpeed. setGraphType and
 * setMaximumTime must be called before the first layout.
 */
package com.zalveza.ian.zalveza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GraphView extends View implements GestureDetector.OnGestureListener {
    /**
     * Planned points in width units; slot 0 is always the fixed start at zero time and mid height,
     * and later slots have strictly increasing x. mTouchedPointCount counts the filled slots.
     */
    private PointF[] touchedPoints;
    private int mTouchedPointCount;
    /**
     * Actual speed per recorded second, indexed by second; onDraw reads indexes 0 through
     * secondsElapsedTime, so setActualSpeedPointsSize must size this first.
     */
    private int[] actualSpeedPoints;
    private int currentActualSpeed;
    private Paint dotPaint;
    /**
     * Index into touchedPoints highlighted after a long press; 0 means none, since the start point
     * is never selectable.
     */
    private int mSelectedPoint;
    private Boolean autoRunning;
    private GestureDetector gestureDetector;
    // One tone generator for every graph, so inflating the view again holds no new one
    private static final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    private int secondsElapsedTime, mMaxTime;
    /**
     * Bottom-left corner of the grid in width units; y grows downward, so maxY (the top) is
     * smaller than GRAPHZERO.y.
     */
    private PointF GRAPHZERO;
    /**
     * Margins in width units: x is the left offset, y the gap kept at both the top and the bottom
     * of the grid.
     */
    private static PointF ORIGIN = new PointF(0.05f,0.03f);
    private GraphType mGraphType;
    /**
     * mBottom is view height divided by width, so mBottom / 2 is mid height; that equals
     * GRAPHZERO.y - 5 * yIncrement, the middle horizontal grid line used as zero speed.
     */
    private float maxX, maxY, mBottom;

    public enum GraphType {
        GRAPH,
        AUTO
    }
    /**
     * drawGraph fills seven of these ten arrays, each as 4 floats per segment for
     * Canvas.drawLines.
     */
    private float[][] graphPoints;
    /**
     * 161 grid columns give 160 column steps between the left and right edges; vertical grid lines
     * fall on every fifth column.
     */
    private static final int XPOINTS = 161;
    private static final int YPOINTS = 11;
    /**
     * Grid line endpoints stored as x0, y0, x1, y1 quadruples for Canvas.drawLines.
     */
    private float[] xAxesPoints, yAxesPoints;
    private int[] colors;

    private static final String TAG = "GraphView";

    // Colour order
    private static final int BLACK = 0, BROWN = 1, RED = 2, ORANGE = 3, YELLOW = 4, GREEN = 5,
                             BLUE = 6, INDIGO = 7, GREY = 8, WHITE = 9;

    // Coords normalised to view width
    private static final float LEFT = 0.0f, RIGHT = 1.0f,TOP = 0.00f, BOTTOM = 0.40f;
    /**
     * mMaxTime / 30 in integer division sets the seconds per grid step; e.g. 60 gives 2, and 75
     * also gives 2.
     */
    private static final int AUTO_MAX_SECONDS_BASE = 30;

    private float xIncrement, yIncrement;
    /**
     * View width in pixels; multiplying a width-unit coordinate by it gives pixels.
     */
    private float mScale;
    private Paint mPaint, graphPaint, axesPaint, textPaint, labelPaint;
    private Bitmap mBackground;
    private Paint mBackgroundPaint;

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        xAxesPoints = new float[XPOINTS * 4];
        yAxesPoints = new float[YPOINTS * 4];
        graphPoints = new float[10][XPOINTS * 4];
        mPaint = new Paint();
        touchedPoints = new PointF[XPOINTS];
        mTouchedPointCount = 0;
        actualSpeedPoints = new int[1];
        currentActualSpeed = 0;
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        mSelectedPoint = 0;
        autoRunning = false;
        colors = new int[10];
        graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        axesPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        secondsElapsedTime = mMaxTime = 0;

        // init must follow the paint allocations above, because it configures those paints and
        // fills colors.
        readAttrs(context, attrs, defStyleAttr);

        init();
        gestureDetector = new GestureDetector(getContext(), this);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphView(Context context) {
        this(context, null, 0);
    }

    public void setGraphType(GraphType graphType) {
        mGraphType = graphType;
    }

    public void setMaximumTime(int maxTime) {
        mMaxTime = maxTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // ACTION_UP is handled here rather than through the detector, so each lift adds a point,
        // including the lift that ends a long press.
        if (e.getAction() == MotionEvent.ACTION_UP ) {
           onUp(e);
        }

        // onDown returns true, so the detector claims ACTION_DOWN and the view keeps receiving the
        // rest of the gesture, including the up and the long press.
        if (gestureDetector.onTouchEvent(e))
            return true;
        else
            return super.onTouchEvent(e);
    }

    private boolean onUp(MotionEvent e) {
        // Dividing by mScale converts pixels to width units, the space the grid lives in.
        float x = e.getX() / mScale;
        float y = e.getY() / mScale;

        PointF touchPoint = new PointF(x, y);
        touchPoint = snapToGrid(touchPoint);

        if (autoRunning) {
            return true;
        }

        // Points snapped outside the grid rectangle are ignored; maxY is the top edge because y
        // grows downward.
        if (touchPoint.x < GRAPHZERO.x || touchPoint.x > maxX || touchPoint.y < maxY || touchPoint.y > GRAPHZERO.y) {
            return true;
        }

        // Strict x ordering keeps one point per snapped column and gives interpolateSpeed a
        // positive span between neighbours.
        if (mTouchedPointCount == 1) {
            // First touched point follows the fixed start point
            touchedPoints[mTouchedPointCount++] = touchPoint;
        } else if (touchPoint.x > touchedPoints[mTouchedPointCount - 1].x) {
            // Only add ahead of the last established point
            touchedPoints[mTouchedPointCount++] = touchPoint;
        }

        invalidate();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    @Override
    public void onShowPress(MotionEvent e) {
        Log.d("GraphView", "GraphView onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        PointF touchPoint = new PointF((e.getX()) / mScale,(e.getY()) / mScale);
        // findClosestPoint returns the first point within 0.05 width units, not necessarily the
        // nearest, and 0 when none is that close.
        mSelectedPoint = findClosestPoint(touchPoint);

        // Index 0 doubles as "nothing selected", so the start point gives no beep or highlight.
        if (mSelectedPoint > 0) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

            invalidate();
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private void readAttrs(Context context, AttributeSet attrs, int defStyle) {
        // The obtained attributes are released at once; no values are read from them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeView, defStyle, 0);
        a.recycle();
    }

    private void init() {
        setColors();

        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setColor(colors[YELLOW]);
        graphPaint.setStrokeWidth(0.002f);
        graphPaint.setTextSize(0.018f);

        axesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        axesPaint.setColor(colors[GREY]);
        axesPaint.setStrokeWidth(0.002f);

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(colors[WHITE]);
        textPaint.setStrokeWidth(0.01f);
        textPaint.setTextSize(0.018f);

        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setTextSize(0.018f);

        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotPaint.setColor(getResources().getColor(R.color.yellow));
        dotPaint.setStrokeWidth(0);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void setColors() {
        colors[BLACK] = getResources().getColor(R.color.black);
        colors[BROWN] = getResources().getColor(R.color.brown);
        colors[RED] = getResources().getColor(R.color.red);
        colors[ORANGE] = getResources().getColor(R.color.orange);
        colors[YELLOW] = getResources().getColor(R.color.yellow);
        colors[GREEN] = getResources().getColor(R.color.green);
        colors[BLUE] = getResources().getColor(R.color.blue);
        colors[INDIGO] = getResources().getColor(R.color.indigo);
        colors[GREY] = getResources().getColor(R.color.grey);
        colors[WHITE] = getResources().getColor(R.color.white);
    }

    private void initGrid() {
        int i;

        // i advances 20 floats, i.e. 5 columns per vertical line, so i / 4 is the column index; i
        // runs 0 to 640, giving 33 lines from the left edge to maxX.
        for (i = 0; i < XPOINTS * 4; i += 5 * 4) {
            xAxesPoints[i] = GRAPHZERO.x + (xIncrement * i) / 4;
            xAxesPoints[i + 1] = GRAPHZERO.y;
            xAxesPoints[i + 2] = xAxesPoints[i];
            xAxesPoints[i + 3] = maxY;
        }

        // Eleven horizontal lines, one per yIncrement, from GRAPHZERO.y up to maxY.
        for (i = 0; i < YPOINTS * 4; i += 4) {
            yAxesPoints[i] = GRAPHZERO.x;
            yAxesPoints[i + 1] = GRAPHZERO.y - (yIncrement * i) / 4;
            yAxesPoints[i + 2] = maxX;
            yAxesPoints[i + 3] = yAxesPoints[i + 1];
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState and passes only its wrapped superclass
        // state on.
        Bundle bundle = (Bundle) state;

        Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        // Only the superclass state is stored, under the key that onRestoreInstanceState reads
        // back.
        bundle.putParcelable("superState", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e("GraphView", "OnSizeChanged.........w = " + w + "h = " + h + "oldw = " + oldw + " oldh = " + oldh);
        Log.e("GraphView", "ORIGIN = " + ORIGIN.x + "," + ORIGIN.y + " maxX = " + maxX + " maxY = " + maxY);

        // setScaling must run first: drawGraphAxes draws from GRAPHZERO and the grid arrays it
        // sets.
        setScaling();
        drawGraphAxes();   // Create the bitmap for the view
    }

    private void setScaling() {
        float bottomScale;

        mScale = getWidth();
        bottomScale = (float)getHeight() / (float)getWidth();
        mBottom = bottomScale;

        Log.e("GraphView", "mScale = " + mScale + " screenScale = " + bottomScale);

        // Example: for a view twice as wide as tall, mBottom is 0.5, so GRAPHZERO is (0.05, 0.47),
        // yIncrement is 0.044 and mid height 0.25 sits on the middle grid line.
        GRAPHZERO = new PointF(ORIGIN.x + LEFT, bottomScale - ORIGIN.y);

        // GRAPH keeps a right margin equal to the left one; AUTO runs to the right edge.
        // xIncrement is then 0.9 / 160 or 0.95 / 160 respectively.
        if (mGraphType == GraphType.GRAPH)
            maxX = RIGHT - ORIGIN.x;
        else if (mGraphType == GraphType.AUTO)
            maxX = RIGHT;

        maxY = ORIGIN.y;
        xIncrement = (maxX - ORIGIN.x) / (XPOINTS - 1);
        yIncrement = (GRAPHZERO.y - maxY) / (YPOINTS - 1);

        Log.d("GraphView", "ORIGIN = " + ORIGIN.x + "," + ORIGIN.y + " maxX = " + maxX + " maxY = " + maxY);

        initGrid();
    }

    public void drawGraphAxes() {
        // The old bitmap is recycled before one of the new size replaces it.
        if (mBackground != null) mBackground.recycle();
        mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mBackground);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(30);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        drawAxes(canvas);
        drawAxisScales(canvas);

        // Rebuilding the axes also discards any planned points, leaving only the start point.
        mTouchedPointCount = 1;
        touchedPoints[0] = new PointF(GRAPHZERO.x, mBottom / 2);  // First point is at zero time, mid height

    }
    protected void onDraw(Canvas canvas) {

        // The cached bitmap holds pixel coordinates, so it is drawn before the canvas is scaled to
        // width units.
        if (mBackground != null)
           drawBackground(canvas);

        float incrementFactor = 1;
        int numberGraphSeconds;

        if (mGraphType == GraphType.GRAPH) {
            incrementFactor = 5f;
        } else if (mGraphType == GraphType.AUTO) {
            // Each recorded second spans 5 / (mMaxTime / 30) columns; e.g. mMaxTime 60 gives 2.5
            // columns, so 64 seconds fill the 160 columns.
            incrementFactor = 5f / (mMaxTime / AUTO_MAX_SECONDS_BASE) ;
        }

            float xInc = xIncrement * incrementFactor;
            // One tenth of a grid step per speed unit, so a speed of 10 moves one grid line.
            float yInc = yIncrement / 10f;

        canvas.scale(mScale, mScale);   // eg if mScale = 10, 0.5 maps to 5, 0.25 maps to 1.25

        if (mGraphType == GraphType.GRAPH) {
            graphPaint.setColor(colors[YELLOW]);
            canvas.drawLines(graphPoints[0], graphPaint);
            graphPaint.setColor(colors[RED]);
            canvas.drawLines(graphPoints[1], graphPaint);
            graphPaint.setColor(colors[GREEN]);
            canvas.drawLines(graphPoints[2], graphPaint);
            graphPaint.setColor(colors[BLUE]);
            canvas.drawLines(graphPoints[3], graphPaint);
            graphPaint.setColor(colors[ORANGE]);
            canvas.drawLines(graphPoints[4], graphPaint);
            graphPaint.setColor(colors[BLACK]);
            canvas.drawLines(graphPoints[5], graphPaint);
            graphPaint.setColor(colors[WHITE]);
            canvas.drawLines(graphPoints[6], graphPaint);
        } else if (mGraphType == GraphType.AUTO){
            Path path = new Path();
            path.moveTo(touchedPoints[0].x, touchedPoints[0].y);

            dotPaint.setColor(getResources().getColor(R.color.yellow));
            for (int i = 0; i < mTouchedPointCount; i++) {
                path.lineTo(touchedPoints[i].x, touchedPoints[i].y);
                canvas.drawCircle(touchedPoints[i].x, touchedPoints[i].y, 0.005f, dotPaint);
            }
            graphPaint.setColor(colors[YELLOW]);
            canvas.drawPath(path, graphPaint);

            // The selected point gets a larger outline circle over its small dot.
            if (mSelectedPoint > 0) {
                canvas.drawCircle(touchedPoints[mSelectedPoint].x, touchedPoints[mSelectedPoint].y, 0.01f, graphPaint);

            }


            // Now draw the actual speeds received so far
            path.reset();
            // The actual-speed trace starts at the same start point, which is zero speed at zero
            // time.
            path.moveTo(touchedPoints[0].x, touchedPoints[0].y);
            dotPaint.setColor(getResources().getColor(R.color.red));
            numberGraphSeconds = secondsElapsedTime + 1;
            // Example: with mMaxTime 60 and a speed of 20 at second 4, the point lies 10 columns
            // right of the origin and two grid lines above the middle one.
            for (int i = 0; i < numberGraphSeconds; i++) {
                // Create coordinates, with zero speed on the middle grid line
                PointF point = new PointF(GRAPHZERO.x + (i * xInc),
                        GRAPHZERO.y - 5 * yIncrement - (actualSpeedPoints[i] * yInc));
                path.lineTo(point.x, point.y);
                canvas.drawCircle(point.x, point.y, 0.005f, dotPaint);
            }
            graphPaint.setColor(colors[RED]);
            canvas.drawPath(path, graphPaint);
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawBitmap(mBackground, 0, 0, mBackgroundPaint);
    }

    private void drawAxes(Canvas canvas) {
        // save and restore keep the scale from leaking into drawAxisScales, which draws in pixels
        // on the same bitmap canvas.
        canvas.save();
        canvas.scale(mScale, mScale);

        canvas.drawLines(xAxesPoints, axesPaint);
        canvas.drawLines(yAxesPoints, axesPaint);

        canvas.restore();
    }
    private void drawAxisScales(Canvas canvas) {
        String scaleString;
        Paint paint = new Paint();
        float incrementFactor;

        if (mGraphType == GraphType.GRAPH)
            incrementFactor = 5f;
        else
            incrementFactor = 5f / (mMaxTime / AUTO_MAX_SECONDS_BASE);


        // Text is drawn on an unscaled canvas, so the width-unit sizes are multiplied by mScale
        // here.
        paint.setStrokeWidth(textPaint.getStrokeWidth() * mScale);
        paint.setTextSize(textPaint.getTextSize() * mScale);
        paint.setColor(colors[WHITE]);

        if (mGraphType == GraphType.GRAPH) {

            // Vertical labels run 0 to 100, 10 per grid line, matching drawGraph's scale for every
            // channel except channel 4.
            for (int j = 0; j < YPOINTS; j++)  {
                scaleString = Integer.toString(j * 10);
                canvas.drawText(scaleString, (GRAPHZERO.x - 0.04f) * mScale, (0.005f + (GRAPHZERO.y - (j * yIncrement))) * mScale, paint);
            }

            // Time labels counting back from the right hand end
            for (int i = 0; i < XPOINTS * 5; i += 20 * 5) {
                // i runs 0 to 800 in steps of 100, so labels -0 to -80 sit 20 columns apart,
                // counting leftward from the right end at 10 label units per 20 columns.
                scaleString = "-" + Integer.toString(i / 10);
                canvas.drawText(scaleString, ((GRAPHZERO.x + XPOINTS * xIncrement - ((i * xIncrement) / incrementFactor)) - 0.018f) * mScale, (GRAPHZERO.y + 0.02f) * mScale, paint);
            }
        } else if (mGraphType == GraphType.AUTO) {

            for (int j = 0; j < YPOINTS; j++)  {
                // Speed labels run -50 to 50, with 0 on the middle line where onDraw puts zero
                // speed.
                scaleString = Integer.toString((j - 5) * 10);
                canvas.drawText(scaleString, (GRAPHZERO.x - 0.04f) * mScale, (0.005f + (GRAPHZERO.y - (j * yIncrement))) * mScale, paint);
            }

            // Each step of 100 in i is 25 columns; with mMaxTime 60 the labels read 0, 10, ... 60,
            // one every 10 seconds, matching onDraw's 2.5 columns per second.
            for (int i = 0; i < XPOINTS * 4; i += 20 * 5) {
                scaleString = Integer.toString((i  / 20)  * (mMaxTime / AUTO_MAX_SECONDS_BASE));
                canvas.drawText(scaleString, ((GRAPHZERO.x + (i * xIncrement) / 4) - 0.01f) * mScale, (GRAPHZERO.y + 0.02f) * mScale, paint);
            }
        }
    }
    public void drawGraph(byte[] graphValues) {
        /*
        graphValues holds 10 bytes per sample; the first 7 of each sample
        are drawn as separate lines, one segment per pair of samples.
        */
        try {
            // Segment k joins sample k to sample k + 1 at bytes k * 10 + j and (k + 1) * 10 + j;
            // 159 segments reach sample 159, so the highest byte read is index 1596.
            for (int i = 0; i < (XPOINTS - 2) * 4; i += 4) {
                for (int j = 0; j < 7; j++) {       // 7 lines to draw
                    // 4 floats per segment: 2 pairs of x, y coords
                    graphPoints[j][i] = GRAPHZERO.x + (xIncrement * i) / 4;

                    if (j == 4) {
                        // Channel 4 is plotted at half scale
                        graphPoints[j][i + 1] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j] & 0x000000ff) * (yIncrement / 20));
                    } else if (j == 6 || j == 0) {       // Handle unsigned speed values
                        // Masking with 0x7f drops bit 7, leaving 0 to 127; the other channels are
                        // read as unsigned 0 to 255.
                        graphPoints[j][i + 1] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j] & 0x0000007f) * (yIncrement / 10));
                    } else {
                        graphPoints[j][i + 1] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j] & 0x000000ff) * (yIncrement / 10));
                    }

                    graphPoints[j][i + 2] = graphPoints[j][i] + xIncrement;
                    if (j == 4) {
                        graphPoints[j][i + 3] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j + 10] & 0x000000ff) * (yIncrement / 20));
                    } else if (j == 6 || j == 0) {       // Handle unsigned speed values
                        graphPoints[j][i + 3] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j + 10] & 0x0000007f) * (yIncrement / 10));
                    } else {
                        graphPoints[j][i + 3] = (GRAPHZERO.y) - ((graphValues[(i / 4) * 10 + j + 10] & 0x000000ff) * (yIncrement / 10));
                    }
                }
            }

        } catch (Exception e) {
            // On a short array the exception stops the filling partway; segments already written
            // keep their new values and the view still redraws.
            Log.e(TAG, "drawGraph needs 1600 bytes of readings " + e);
        }
        invalidate();
    }

    /**
     * Reads indexes 0, 1 and 8, so the array needs at least nine values; the signed speed is kept
     * for the next setActualSpeedPoint call.
     */
    public void drawUpdatedAutoValues( int[] autoStreamValues) {
        // Bit 7 of the first value gives the direction of the actual speed
        if ((autoStreamValues[0] & 0x00000080) > 0)
            currentActualSpeed = autoStreamValues[1];
        else
            currentActualSpeed = -autoStreamValues[1];

        switch ( autoStreamValues[8] ) {
            case 0:
                TrainControlActivity.DisplayMode state = TrainControlActivity.DisplayMode.MONITORING;
                break;
            case 1:
                state = TrainControlActivity.DisplayMode.CONTROLLING;
                break;
            case 2:
                state = TrainControlActivity.DisplayMode.REQUIRESRESET;
                break;
            case 4:      // Simulating
                state = TrainControlActivity.DisplayMode.SIMULATING;
                break;
            default:
                break;

        }
    }

    public void clearTouchedPoints() {

        // Slot 0 is rebuilt below rather than cleared.
        for (int i = 1; i < mTouchedPointCount; i++ ) {
            touchedPoints[i] = new PointF(0,0);
        }
        mTouchedPointCount = 1;
        touchedPoints[0] = new PointF(GRAPHZERO.x, mBottom/ 2);  // First point is always at zero time, mid height

        mSelectedPoint = 0;
        secondsElapsedTime = 0;

        // Clearing also ends a run, so onUp accepts taps again.
        setRunning(false);
        invalidate();
    }

    public Point[] startSequence() {
        // Make sure the sequence ends back at idle
        float nominalIdle = mBottom / 2;
        float lastPointX = touchedPoints[mTouchedPointCount - 1].x;
        float lastPointY = touchedPoints[mTouchedPointCount - 1].y;
        // One second of width: with mMaxTime 60 it is 2.5 columns.
        float xInc = xIncrement * 5f / (mMaxTime / AUTO_MAX_SECONDS_BASE) ;

        // A closing point at idle, one second after the last point, is added only when the plan
        // does not already end at idle.
        if (lastPointY != nominalIdle) {
            touchedPoints[mTouchedPointCount++] = new PointF(lastPointX + xInc, nominalIdle);
        }
        invalidate();

        Point[] loPoints = new Point[mTouchedPointCount];

        // speedRange is the GraphView height in y direction (which is vertical, for speed values) from
        // nominal idle to max
        float speedRange = nominalIdle - maxY;
        int lx, ly;
        for (int i = 0; i < mTouchedPointCount; i++) {
            // lx converts x to seconds: snapped columns over 5, times seconds per grid step. With
            // mMaxTime 90, a closing point 5/3 columns after column 5n gives round(n + 0.33) * 3 =
            // 3n, equal to the previous lx, so it is bumped to 3n + 1.
            lx = Math.round((touchedPoints[i].x - GRAPHZERO.x) / (xIncrement * 5f)) * (mMaxTime / AUTO_MAX_SECONDS_BASE);
            if (i  > 0 && lx == loPoints[i - 1].x) lx++;
            // speedRange is five grid steps, so the top line maps to 50, the middle to 0 and the
            // bottom to -50; y snapped to tenths of a step gives whole numbers.
            ly = Math.round((nominalIdle - touchedPoints[i].y) * 50 / speedRange);
            loPoints[i] = new Point(lx, ly);
        }
        // The closing idle point is the last one, so its lx is its index in the interpolated array
        int numberNonZeroPoints = loPoints[mTouchedPointCount - 1].x;

        // Gives one point per second, from 0 to the last lx.
        Point[] interPoints = interpolateSpeed(loPoints);
        if (interPoints.length > 1) {
            // 255 replaces the final interpolated speed, which the step above always leaves at
            // idle (0).
            interPoints[numberNonZeroPoints].y = 255;  // Marks the end of the sequence
        }
        return interPoints;
    }


    private Point[] interpolateSpeed (Point[] originalPoints) {
        Point[] interpolatedPoints;
        int lx, ly, rx, ry, chunks;
        float yChunk;

        // The length is the last x + 1, so x values must start at 0 and strictly increase;
        // neighbours must differ in x so that chunks is positive.
        interpolatedPoints = new Point[(originalPoints[originalPoints.length - 1].x) + 1];

        for (int i = 0; i < originalPoints.length -1; i++) {           // Stop before last point
            lx = originalPoints[i].x;
            ly = originalPoints[i].y;
            rx = originalPoints[i + 1].x;
            ry = originalPoints[i + 1].y;

            chunks = rx - lx;
            yChunk = (float)(ry - ly) / chunks; // e.g. y value increases by 10 with 5 chunks, 10/5 = 2

            // Shared endpoints are written twice with the same value. Example: (0,0) to (4,20)
            // gives speeds 0, 5, 10, 15, 20.
            for (int j = lx; j < rx + 1; j++) {         // lines since for 3 lines (0, 1, 2, 3) will draw 0 to 3
                interpolatedPoints[j] = new Point(j, Math.round((j - lx) * yChunk) + ly);
            }
        }
        return interpolatedPoints;
    }

    /**
     * x goes to the nearest multiple of 5 columns from GRAPHZERO.x; y goes to the nearest tenth of
     * yIncrement above or below mid height, so every snapped height is a whole speed unit.
     */
    private PointF snapToGrid(PointF touchPoint) {
        /*
        Set coordinate to nearest grid line. e.g. x touch point goes to nearest vertical
        Time lines e.g. 5 seconds in absolute coordinates would be (xIncrement * 5f)
         */
        float snapXCoordinate = GRAPHZERO.x + (xIncrement * 5f) * (Math.round((touchPoint.x - GRAPHZERO.x) / (xIncrement * 5f)));

        // Example: with yIncrement 0.044, a touch 0.05 above mid height gives round(11.36) = 11,
        // snapped to 0.0484 above mid height, which startSequence reads as speed 11.
        int heightY = Math.round((mBottom /2 - touchPoint.y ) * (10 / yIncrement));
        float snapYCoordinate = mBottom / 2 - (heightY * yIncrement) / 10;
        return new PointF(snapXCoordinate, snapYCoordinate);
    }

    private int findClosestPoint(PointF touchPoint) {

        for (int i = 0; i < mTouchedPointCount; i++) {
            // Compares squared distance against 0.05 squared, which avoids a square root.
            if (Math.pow(touchPoint.x - touchedPoints[i].x, 2) + Math.pow(touchPoint.y - touchedPoints[i].y, 2) < Math.pow(0.05f, 2) ) {
                return i;
            }
        }

        return 0;
    }

    /**
     * numberPoints must be at least one, since index 0 holds the start.
     */
    public void setActualSpeedPointsSize(int numberPoints) {
        actualSpeedPoints = new int[numberPoints];
        actualSpeedPoints[0] = 0;
    }

    /**
     * recdSeconds must be below the size given to setActualSpeedPointsSize; onDraw then plots
     * every second up to it, and unset seconds stay at zero.
     */
    public void setActualSpeedPoint(int recdSeconds, Boolean simulating) {
        // Simulated runs record zero actual speed
        if (simulating) {
            actualSpeedPoints[recdSeconds] = 0;
        } else {
            actualSpeedPoints[recdSeconds] = currentActualSpeed;
        }
        secondsElapsedTime = recdSeconds;
        invalidate();
    }

    public void setRunning(Boolean isRunning) {
        // While this is true, onUp ignores taps; long presses still select points.
        autoRunning = isRunning;
    }
}
