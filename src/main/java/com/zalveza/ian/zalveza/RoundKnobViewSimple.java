/*
 * Draws a round speed knob and turns touches on it into requested speeds for an attached
 * train-control activity. Each size change runs drawGauge. It renders the rim, face, coloured
 * ticks, numbers and +/- areas into a cached bitmap, and it sets the pixel centre, diameter and
 * scale that onDraw and the touch code rely on. onDraw paints that bitmap, then draws the
 * actual-speed arc, the rotated rim and face, the needle and the speed text on top. Most geometry
 * lives in a unit square scaled by the view's smaller side. With gestures enabled, dragging and
 * lifting the finger map the touch angle to a speed through setRequestedSpeed, which clamps it and
 * forwards it to whichever activity is set.
 */
package com.zalveza.ian.zalveza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Of the gesture callbacks only onDown and onScroll do anything; the finger being lifted is caught
 * in onTouchEvent instead.
 */
public class RoundKnobViewSimple extends View implements android.view.GestureDetector.OnGestureListener {

    private static final String TAG = "RoundKnobViewSimple";

    // Wheel drawing tools
    private Bitmap mBackground;
    private Paint mBackgroundPaint;
    private Paint mTextUnitPaint;

    /**
     * One paint per colour range, index-aligned with mRangeValues.
     */
    private Paint[] mRangePaints;


    // Control measures
    private Boolean mEnableGestures = false;
    /**
     * Width or height in pixels that onMeasure reports when the parent leaves that dimension
     * unspecified.
     */
    private final static int SIZE = 300;
    /**
     * Touch-angle bounds in degrees clockwise from straight up, set by initScale: the scale runs
     * from 230 (min) through 0 (mid, speed 50) to 130 (max), leaving the 100-degree gap from 130
     * to 230 around the bottom for the +/- areas.
     */
    private float mKnobMinDegrees;
    private float mKnobMaxDegrees;
    private float mKnobMidDegrees;
    /**
     * Pixel length of the smaller view side, set in drawGauge; a touch counts as on the knob only
     * within half of it from mKnobCenter.
     */
    private float mKnobDiameter;
    /**
     * Pixel centre of the view used for touch mapping and text placement; replaced in drawGauge.
     */
    private Point mKnobCenter = new Point ();


    // Needle positions and velocity
    private float mRequestedSpeed = 0;
    private float mActualSpeed = 0;
    /**
     * The last-moved time, velocity and acceleration are only saved and restored with the view
     * state here; nothing else reads them.
     */
    private long mNeedleLastMoved = -1;
    private float mNeedleVelocity;
    private float mNeedleAcceleration;
    /**
     * Set by every setRequestedSpeed call; drawNeedleScaled draws nothing until it is true.
     */
    private boolean mNeedleInitialized;

    /**
     * Fed from onTouchEvent only while mEnableGestures is true, with this view as its listener.
     */
    private GestureDetector gestureDetector;


    // sizes (with defaults)
    private final static float CENTER = 0.5f;
    private final static float LEFT = 0f;
    private final static float RIGHT = 1f;
    private final static float TOP = 0f;
    private final static float BOTTOM = 1f;
    /**
     * Sizes here are fractions of the knob's smaller side: unit-square drawing uses them directly,
     * pixel drawing multiplies them by mKnobScale.
     */
    private final static float NEEDLE_WIDTH = 0.02f;
    private final static float NEEDLE_HEIGHT = 0.32f;
    private final static float INNER_RIM_WIDTH = 0.03f;
    private final static float OUTER_RIM_WIDTH = 0.03f;
    private final static float INNER_RIM_BORDER_WIDTH = 0.005f;
    private final static float TITLE_SIZE = 0.12f;
    private final static int TITLE_COLOR = Color.YELLOW;
    private final static float TEXT_VALUE_SIZE = 0.2f;
    private final static int TEXT_VALUE_COLOR = Color.WHITE;
    private final static float TEXT_UNIT_SIZE = 0.1f;
    private final static int TEXT_UNIT_COLOR = Color.WHITE;
    private final static float SCALE_WIDTH = 0.13f;
    private final static float SCALE_FACTOR = 600f;
    private final static float SCALE_START_VALUE = 0f;
    private final static float SCALE_END_VALUE = 100f;
    /**
     * Ten divisions of five subdivisions give 50 steps of 2 each over 0..100, drawn as 51 ticks.
     */
    private final static int SCALE_DIVISIONS = 10;
    private final static int SCALE_SUBDIVISIONS = 5;
    /**
     * Half-width in degrees of the gap at the bottom of the dial: the scale starts at 180 + 50 =
     * 230 and spans 360 - 2*50 = 260 degrees.
     */
    private final static float SCALE_START_ANGLE = 50f;
    /**
     * Upper bounds of the colour ranges read by getRangePaint: below 40 the first colour, below 80
     * the second, up to and including 100 the third; RANGE_COLORS needs an entry for each.
     */
    private static final float[] RANGE_VALUES = new float[]{40,80,100};
    private static final int[] RANGE_COLORS = new int[]{Color.rgb(27, 202, 33),Color.rgb(232, 111, 33),Color.rgb(231, 32, 43)}; // red:231 green:32 blue:43

    // class scoped objects needed for updates
    private float mScaleRotation; // in degrees
    private float[] mRangeValues = RANGE_VALUES;
    private int[] mRangeColors = RANGE_COLORS;
    /**
     * Unit-square rects from initDrawingRects; the canvas scale in drawGauge and onDraw turns them
     * into pixels.
     */
    private RectF mScaleRect;
    private RectF mOuterRimRect;
    private RectF mInnerRimRect;
    private RectF mInnerRimBorderRect;
    private RectF mFaceRect;
    /**
     * These rim paints are created in drawRim, not in initDrawingTools.
     */
    private Paint mInnerRimPaint;
    private Paint mInnerRimBorderLightPaint;
    private Paint mInnerRimBorderDarkPaint;
    private Paint mFacePaint;
    private Paint mFaceBorderPaint;
    private Paint mFaceShadowPaint;
    private Paint mNeedleLeftPaint;
    private Paint mNeedleRightPaint;
    private Paint mNeedleScrewBorderPaint;
    /**
     * Speed value per division, speed value per subdivision and degrees per subdivision, all from
     * initScale.
     */
    private float mDivisionValue;
    private float mSubdivisionValue;
    private float mSubdivisionAngle;
    /**
     * Pixel length of the smaller view side, taken in drawGauge; it is 0 before the first size
     * change, so paints built from it in the constructor get zero sizes.
     */
    private float mKnobScale = 0;

    /**
     * Drawn by drawTitle; the value "2" also makes setRequestedSpeed log and invalidate.
     */
    private String mTitleValue="";


    // Constructors ---------------------------------------------
    public RoundKnobViewSimple(Context context)
    {
        // Both shorter constructors pass through to the three-argument one, so init and the
        // gesture detector are always set up.
        this(context, null, 0);
    }

    public RoundKnobViewSimple(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RoundKnobViewSimple(Context context, AttributeSet attrs, int defStyle)
    {

        super(context, attrs, defStyle);

        // Initialise the paints and such
        init();

         // Created after init; it delivers onDown and onScroll back to this view.
         this.gestureDetector = new GestureDetector(this.getContext(), this);

    }

    /**
     * With this activity attached, setRequestedSpeed stores and sends speeds according to its
     * display mode, and drawSpeedText follows its direction; setRequestedSpeed checks it before
     * any dual activity.
     */
    public void setActivity (TrainControlActivity trainControlActivity)
    {

        mTrainControlActivity = trainControlActivity;

    }

    /**
     * Used by setRequestedSpeed only when no TrainControlActivity is set; while set, drawSpeedText
     * shows a minus sign for dualDirection REVERSE.
     */
    public void setActivity (DualControlActivity dualControlActivity)
    {

        mDualControlActivity = dualControlActivity;

    }

    /**
     * Touch handling in onTouchEvent stays off until this is given true.
     */
    public void setGestureDetector (Boolean enableGestures)
    {

        mEnableGestures = enableGestures;
    }

    /**
     * Read only by drawSpeedText, when a DualControlActivity is set, and by the log in
     * setRequestedSpeed.
     */
    public void setDualDirection (Controller.Direction direction)
    {

        dualDirection = direction;
    }

    /**
     * ACTION_UP goes to onUp before the detector sees it, so a tap or the end of a drag sets the
     * speed from the point where the finger left. Because onDown returns true, the detector
     * reports the down event as handled, which keeps the later move events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mEnableGestures) {
            // the gesture detector doesn't report the finger being lifted, so handle it here
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onUp(event);
            }
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    // The private method 'onUp' will be executed when the user has lifted their finger
    private boolean onUp(MotionEvent e) {

        // Converts the lift point to a pixel distance and a clockwise angle, then picks a zone. On
        // the right half, 65 degrees gives 50 + 65/130*50 = 75; on the left half, 295 degrees
        // gives (295 - 230) * 50/130 = 25; both agree with getAngleForValue. Angles of exactly
        // 130, 180 or 230 match no branch and change nothing.
        float[] polar_coord = computeAngle(e);
        float polar_dist = polar_coord[0];
        float rel_angle = polar_coord[1];

        if ((polar_dist < mKnobDiameter/2)) {

            if ((rel_angle < mKnobMaxDegrees) && (rel_angle >= mKnobMidDegrees)) {
                //this is in the 50 to 100% speed range
                // convert our angle into a speed
                float newSpeed = 50 + rel_angle/(360-mScaleRotation) * 50f;
                Boolean bGestureEvent = true;
                Log.d("RoundKnobViewSimple", "***** OnUp SetRequestedSpeed = " + newSpeed);
                setRequestedSpeed(newSpeed, bGestureEvent);
            } else if (rel_angle > mKnobMinDegrees && rel_angle < 360) {
                //the speed ranges from 0 to 50 when in this area
                float newSpeed = (rel_angle-mScaleRotation) * (50f/(360-mScaleRotation));

                Boolean bGestureEvent = true;
                Log.d("RoundKnobViewSimple", "***** OnUp SetRequestedSpeed = " + newSpeed);
                setRequestedSpeed(newSpeed, bGestureEvent);

            } else if (rel_angle < mKnobMinDegrees && rel_angle > 180){
                // left of the gap below the knob: decrement button, outside the outer rim
                if ((polar_dist > (mKnobDiameter/2) * mOuterRimRect.bottom)){


                    // Only lifts farther from the centre than 0.87 of the knob radius count, 0.87
                    // being mOuterRimRect.bottom. The field is lowered before the call, so it
                    // keeps the new value even in modes where setRequestedSpeed does not store it.
                    if (mRequestedSpeed > 0){
                        mRequestedSpeed -= 1f;
                        Log.d("RoundKnobViewSimple", "***** OnUp SetRequestedSpeed = " + "0.0");
                        setRequestedSpeed(mRequestedSpeed, true);
                    }
                }
            }


            else if (rel_angle > mKnobMaxDegrees && rel_angle < 180){
                // right of the gap below the knob: increment button, outside the outer rim
                if ((polar_dist > (mKnobDiameter/2) * mOuterRimRect.bottom)){

                    // An increment from 99 gives 100, which setRequestedSpeed turns back into 99.
                    if (mRequestedSpeed < SCALE_END_VALUE){
                        mRequestedSpeed += 1f;
                        setRequestedSpeed(mRequestedSpeed, true);
                    }
                }
            }

        }

        return true;
    }

    /**
     * Maps the current point of a drag the same way as onUp but has no +/- zones. In the 0..130
     * half any movement sets the speed. In the 230..360 half only a positive distance does, which
     * the detector reports when the finger moved left or up since the last event. Returning false
     * leaves the scroll unconsumed.
     */
    public boolean onScroll(MotionEvent p_event1, MotionEvent p_event2,
                            float p_distanceX, float p_distanceY){

        float xPos = p_event2.getX();
        float yPos = p_event2.getY();
        float viewHeight = this.getHeight();
        float rel_angle = 0;
        float newSpeed = 0f;

        float[] polar_coord = computeAngle(p_event2);
        float polar_dist = polar_coord[0];
        rel_angle = polar_coord[1];

        if (polar_dist < mKnobDiameter/2) {

            if ((rel_angle < mKnobMaxDegrees) && (rel_angle >= mKnobMidDegrees)) {
                //this is in the second half, above the middle
                // convert our angle into a speed
                newSpeed = 50 + rel_angle/(360-mScaleRotation) * 50f;
                Boolean bGestureEvent = true;
                if (Math.abs(p_distanceX) > 0 || Math.abs(p_distanceY) > 0)
                setRequestedSpeed(newSpeed, bGestureEvent);
            } else if (rel_angle > mKnobMinDegrees && rel_angle < 360) {
                //the speed ranges from 0 to 50 when in this area
                newSpeed = (rel_angle-mScaleRotation) * (50f/(360-mScaleRotation));
                Boolean bGestureEvent = true;
                if (p_distanceX > 0 || p_distanceY > 0)
                setRequestedSpeed(newSpeed, bGestureEvent);

            }

        }

        return false;
    }

    /**
     * Returns {distance, angle}: the distance in pixels from mKnobCenter and the angle in degrees
     * clockwise from straight up, in 0..360. For a point right of the centre, atan2(-d, 0) is -90,
     * so 360 + 90 = 450, modulo 360 = 90; a point straight left gives 270, and straight down gives
     * 180.
     */
    private float[] computeAngle (MotionEvent p_event2)
    {

        float rel_angle = 0;
        float xPos = p_event2.getX();
        float yPos = p_event2.getY();
        float viewHeight = this.getHeight();
        // Both components become offsets from the knob's centre over its diameter, in roughly
        // -0.5..0.5, positive to the left and upward.
        float xDiag = (mKnobCenter.x - xPos)/mKnobDiameter;
        // normalise the y position to the knob, which is centred vertically in the view
        float yDiag = 1 - (yPos - (viewHeight - mKnobDiameter)/2f)/mKnobDiameter - 0.5f;

        int xDist = (int)Math.pow(p_event2.getX()-mKnobCenter.x,2);
        int yDist = (int)Math.pow(p_event2.getY()-mKnobCenter.y,2);
        float polar_dist = (float)Math.sqrt(xDist + yDist);

        // Subtracting from 360 turns atan2's counter-clockwise sense into the clockwise sense of
        // canvas rotation; the sum lies in 180..540, so % always lands in 0..360.
        rel_angle = (float)(360.0 - Math.toDegrees(Math.atan2(xDiag, yDiag))) % 360f; //normalise to 0-360

        float[] polar_coord = new float[2];
        polar_coord[0] = polar_dist;
        polar_coord[1] = rel_angle;
        return polar_coord;
    }

    /**
     * Initialize the control. This code is in a separate method so that it can be
     * called from the constructor.
     */
    private void init()
    {
        // Force application of the attributes
        initDrawingRects();
        // The rects must exist first because the face shadow paint takes its radius from
        // mFaceRect; paints that depend on mKnobScale are made while it is still 0.
        initDrawingTools();

        // Call to initialize the needle parameters
        initScale();

    }

    /**
     * Nests the dial rings in a unit square, each inset from the one outside it: scale 0..1, outer
     * rim 0.13..0.87, inner rim 0.16..0.84, its border 0.165..0.835, face 0.19..0.81. The two
     * button rects sit below the outer rim, from 0.88 down to 1, with x spans 0.19..0.45 and
     * 0.55..0.81.
     */
    private void initDrawingRects()
    {
        // set the dimensions of the draw rects
        mScaleRect = new RectF(LEFT, TOP, RIGHT, BOTTOM); // left, top, right, bottom
        mOuterRimRect = new RectF(mScaleRect.left + SCALE_WIDTH,
                mScaleRect.top + SCALE_WIDTH,
                mScaleRect.right - SCALE_WIDTH,
                mScaleRect.bottom - SCALE_WIDTH);
        mInnerRimRect = new RectF(mOuterRimRect.left + OUTER_RIM_WIDTH,
                mOuterRimRect.top + OUTER_RIM_WIDTH,
                mOuterRimRect.right - OUTER_RIM_WIDTH,
                mOuterRimRect.bottom - OUTER_RIM_WIDTH);

        mInnerRimBorderRect = new RectF(
                mInnerRimRect.left + INNER_RIM_BORDER_WIDTH,
                mInnerRimRect.top + INNER_RIM_BORDER_WIDTH,
                mInnerRimRect.right - INNER_RIM_BORDER_WIDTH,
                mInnerRimRect.bottom - INNER_RIM_BORDER_WIDTH);

        mFaceRect = new RectF(mInnerRimRect.left + INNER_RIM_WIDTH,
                mInnerRimRect.top + INNER_RIM_WIDTH,
                mInnerRimRect.right - INNER_RIM_WIDTH,
                mInnerRimRect.bottom - INNER_RIM_WIDTH);

        mIncButtonRect = new RectF(0.55f,
                mOuterRimRect.bottom + 0.01f,
                mFaceRect.right,
                mScaleRect.bottom);

        mDecButtonRect = new RectF(mFaceRect.left,
                mOuterRimRect.bottom + 0.01f,
                0.45f,
                mScaleRect.bottom);
    }

    /**
     * Builds the paints kept for the life of the view; the rim paints are rebuilt in drawRim on
     * each size change instead.
     */
    private void initDrawingTools()
    {

        // Notice there is no need for a AA flag here since we are going to draw a bitmap
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFilterBitmap(true);

        // Instantiate the tools used to draw all elements
        setDefaultScaleRangePaints();
        mNeedleLeftPaint = getDefaultNeedleLeftPaint();
        mNeedleRightPaint = getDefaultNeedleRightPaint();
        mNeedleScrewBorderPaint = getDefaultNeedleScrewBorderPaint();
        mTextUnitPaint = getDefaultTextUnitPaint();
        mFacePaint = getDefaultFacePaint1();
        mFaceBorderPaint = getDefaultFaceBorderPaint();
        mFaceShadowPaint = getDefaultFaceShadowPaint();

    }

    /**
     * The sweep passes twice through light, mid and dark grey around the unit centre, giving the
     * face alternating light and dark sectors.
     */
    private Paint getDefaultFacePaint1() {

        // Create a sweep gradient and attach it to the Face paint
        int[] colors = new int[]{Color.rgb(190, 190, 190),  Color.rgb(230, 230, 230),        Color.rgb(190, 190, 190),        Color.rgb(147, 147, 147),        Color.rgb(190, 190, 190),        Color.rgb(230, 230, 230),        Color.rgb(190, 190, 190),        Color.rgb(147, 147, 147),        Color.rgb(190, 190, 190)};
        float[] positions = new float[]{  0.0f,  0.125f,  0.25f,    0.375f,  0.5f,  0.625f,  0.75f,   0.875f,   1.0f};

        // Initialize the paint and set it to use the gradient we've created
        Paint tempPaint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        tempPaint.setShader(new SweepGradient(0.5f, 0.5f, colors, positions));

        return tempPaint;
    }

    private Paint getDefaultFaceBorderPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(100, 81, 84, 89));
        paint.setStrokeWidth(INNER_RIM_BORDER_WIDTH);

        return paint;
    }

    private Paint getDefaultFaceShadowPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int[] shadows_color = new int[]{Color.argb(60, 40, 96, 170), Color.argb(80, 15, 34, 98), Color.argb(120, 0, 0, 0), Color.argb(140, 0, 0, 0)};
        float[] radial_factor = new float[]{0.6f, 0.85f, 0.96f, 0.99f};

        // The radius is half the face width, 0.31, and the colour stops put the shading in the
        // outer 40 percent of it, darkening toward the edge.
        paint.setShader(new RadialGradient(0.5f, 0.5f, mFaceRect.width()/2f, shadows_color, radial_factor, Shader.TileMode.MIRROR));

        return paint;
    }

    private Paint getDefaultNeedleLeftPaint()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(176, 10, 19)); // red:176 green:10 blue:19

        return paint;
    }

    private Paint getDefaultNeedleRightPaint()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(252, 18, 30)); // red:252 green:18 blue:30
        // Built while mKnobScale is 0, so this shadow starts empty; drawNeedleUnscaled sets a
        // scaled shadow on every draw.
        paint.setShadowLayer(0.01f*mKnobScale, 0.005f*mKnobScale, -0.005f*mKnobScale, Color.argb(127, 0, 0, 0));

        return paint;
    }

    /**
     * Made anew on each needle draw because its gradient is centred on mUnscaledKnobCenter and
     * sized by mKnobScale, both pixel values set in drawGauge.
     */
    private Paint getDefaultNeedleScrewPaint()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setShader(new RadialGradient(mUnscaledKnobCenter.x, mUnscaledKnobCenter.y, mKnobScale*.07f, new int[]{Color.rgb(171, 171, 171), Color.WHITE}, new float[]{0.05f,0.9f}, Shader.TileMode.MIRROR));

        return paint;
    }

    private Paint getDefaultNeedleScrewBorderPaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(100, 81, 84, 89));
        // With mKnobScale still 0 in the constructor this width is 0, which Android draws as a
        // one-pixel hairline.
        paint.setStrokeWidth(INNER_RIM_BORDER_WIDTH*mKnobScale);

        return paint;
    }

    /**
     * The paints use unit-square sizes and are shared by the ticks, the numbers and the arc;
     * drawScaleText switches them to pixel sizes. mRangeColors needs at least as many entries as
     * mRangeValues.
     */
    private void setDefaultScaleRangePaints()
    {
        // Create the paints depending on the range colors defined
        int count = mRangeValues.length;
        mRangePaints = new Paint[count];
        for (int i = 0; i < count; i++) {
            mRangePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            mRangePaints[i].setColor(mRangeColors[i]);
            mRangePaints[i].setStyle(Paint.Style.STROKE);
            mRangePaints[i].setStrokeWidth(0.005f);
            mRangePaints[i].setTextSize(0.05f);
            mRangePaints[i].setTypeface(Typeface.SANS_SERIF);
            mRangePaints[i].setTextAlign(Paint.Align.CENTER);
            mRangePaints[i].setShadowLayer(0.005f, 0.002f, 0.002f, 5);
        }
    }

    /**
     * Uses unit-square sizes; drawSpeedText uses it only for a unit text, and its unit text is
     * always empty.
     */
    private Paint getDefaultTextUnitPaint()
    {
        Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG |
                        Paint.LINEAR_TEXT_FLAG);

        paint.setColor(TEXT_UNIT_COLOR);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(TEXT_UNIT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(0.01f, 0.002f, 0.002f, 5);

        return paint;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {

        // Expects the Bundle built by onSaveInstanceState; the keys must match the ones written
        // there.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);

        mNeedleInitialized = bundle.getBoolean("needleInitialized");
        mNeedleVelocity = bundle.getFloat("needleVelocity");
        mNeedleAcceleration = bundle.getFloat("needleAcceleration");
        mNeedleLastMoved = bundle.getLong("needleLastMoved");
        mActualSpeed = bundle.getFloat("currentValue");
        mRequestedSpeed = bundle.getFloat("targetValue");
    }

    /**
     * With the defaults: rotation 230, division value 10, subdivision value 2, and subdivision
     * angle 260/50 = 5.2 degrees, so each speed unit is 2.6 degrees.
     */
    private void initScale ()
    {
        mScaleRotation = 180f + SCALE_START_ANGLE;
        mDivisionValue = (SCALE_END_VALUE - SCALE_START_VALUE) / SCALE_DIVISIONS;
        mSubdivisionValue = mDivisionValue / SCALE_SUBDIVISIONS;
        mSubdivisionAngle = (360 - (2 * SCALE_START_ANGLE)) / (SCALE_DIVISIONS * SCALE_SUBDIVISIONS);

        mKnobMaxDegrees = 180f - SCALE_START_ANGLE;
        mKnobMidDegrees = 0;
        mKnobMinDegrees = 360f - mKnobMaxDegrees;

    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // onRestoreInstanceState reads these keys back; currentValue holds the actual speed and
        // targetValue the requested one.
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("superState", superState);

        state.putBoolean("needleInitialized", mNeedleInitialized);
        state.putFloat("needleVelocity", mNeedleVelocity);
        state.putFloat("needleAcceleration", mNeedleAcceleration);
        state.putLong("needleLastMoved", mNeedleLastMoved);
        state.putFloat("currentValue", mActualSpeed);
        state.putFloat("targetValue", mRequestedSpeed);

        return state;
    }

    // Method definitions ----------------------------------------

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     * This method needs to return a size to the parent. We override it because
     * we don't want to return the default value but one that we calculate based
     * on the parent's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // Get the mode and size for width
        int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
        int widthSizeSpec = MeasureSpec.getSize(widthMeasureSpec);

        // Get the mode and size for height
        int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
        int heightSizeSpec = MeasureSpec.getSize(heightMeasureSpec);

        // Each side is measured on its own, so the view may be non-square; the drawing fits the
        // knob to the smaller side.
        setMeasuredDimension(chooseDimension(widthModeSpec, widthSizeSpec), chooseDimension(
                heightModeSpec, heightSizeSpec));
    }

    /**
     * Utility method for measuring.
     */
    private int chooseDimension(int mode, int size)
    {
        // AT_MOST and EXACTLY both take the full offered size; UNSPECIFIED falls back to SIZE.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getDefaultDimension();
        }
    }

    /**
     * In case there is no size specified, get the default size.
     */
    private int getDefaultDimension()
    {
        return SIZE;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     * This method is called every time that the size of the control changes (including
     * creation). Here the background of the dial is redrawn for the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The cached background and all pixel geometry depend on the size, so they are rebuilt
        // here before onDraw uses them.
        drawGauge();
    }

    /**
     * Renders the static parts into a new bitmap and fixes the pixel geometry. Unit-square parts
     * go through a canvas scaled by the smaller side and shifted to the centre; the numbers are
     * drawn after restore, in pixels around mUnscaledKnobCenter.
     */
    private void drawGauge() {


        // Frees the previous size's bitmap before replacing it.
        if (mBackground != null) {
            mBackground.recycle();
        }
        mBackground = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas (mBackground);

        float minDimension = Math.min(getWidth(),getHeight());
        float yOffset = 0f;
        // yOffset is a fraction of the smaller side and is truncated by the int cast below; for a
        // 300 x 500 view it is 0.33, so the centre is (150, 250).
        if (minDimension == getWidth()) yOffset = (getHeight() - minDimension)/2f/minDimension;
        mUnscaledKnobCenter = new Point(mCanvas.getWidth()/2,(mCanvas.getHeight()/2)+(int)(yOffset));

        //knobscale is a global used everywhere that is typically = minDimension
        float scale = Math.min(getWidth(), getHeight());
        mKnobScale = scale;

        mCanvas.save();
        mCanvas.scale(mKnobScale, mKnobScale);
        // The shift is in unit coordinates because it is applied after the scale: a 500 x 300 view
        // gives preX = 200/2/300 = 0.33 units, which is 100 px.
        float preX = 0f; float preY = 0f;
        //now translate the canvas so that the knob is centred in the view
        if (mKnobScale == getHeight()) preX = (getWidth()-mKnobScale)/2f/mKnobScale;
        else preY = (getHeight()-mKnobScale)/2f/mKnobScale;
        mCanvas.translate(preX, preY);

        drawRim(mCanvas);

        drawFace(mCanvas);
        // Must run before drawScaleText, which switches the shared range paints' text size to
        // pixel units.
        drawScale(mCanvas);

        drawIncDecAreas(mCanvas);

        mCanvas.restore();

        drawScaleText(mCanvas);

        // The touch mapping reads these pixel values, which are set only after the bitmap is
        // drawn.
        mKnobDiameter = Math.min(getWidth(),getHeight());
        mKnobCenter = new Point(getWidth()/2,(getHeight()/2));

        // need to init the position with a value
        Boolean bGestureEvent = true;
        // Every size change, the first layout included, sets the requested speed again: 0 at
        // first, or the speed restored with the view's state. Because it is flagged as a gesture,
        // it is also sent to the attached activity in the modes that send updates.
        setRequestedSpeed(mRequestedSpeed, bGestureEvent);

    }

    // Updates the bitmap with the background image
    @Override
    protected void onDraw(Canvas canvas) {

        // if a bitmap is created and assigned
        if (mBackground != null) {

            // draw it
            canvas.drawBitmap(mBackground, 0, 0, mBackgroundPaint);

        }

        //normalise the view size to 1x1 and centre it
        float minDimension = Math.min(getWidth(),getHeight());
        // Scaled and shifted as in drawGauge, so unit-square drawing lines up with the cached
        // bitmap.
        canvas.save();
        canvas.scale(minDimension, minDimension);

        float preX = 0f; float preY = 0f;
        //now translate the canvas so that the knob is centred in the view
        if (minDimension == getHeight()) preX = (getWidth()-minDimension)/2f/minDimension;
        else preY = (getHeight()-minDimension)/2f/minDimension;
        canvas.translate(preX, preY);

        // Arc, rim and face come first in unit coordinates; after restore the needle and speed
        // text are drawn in pixels above them.
        drawActualSpeed(canvas);
        drawTitle(canvas);
        drawNeedleScaled(canvas);
        canvas.restore();
        drawNeedleUnscaled(canvas);
        drawSpeedText(canvas);
        drawTitle(canvas);


    }

    // Methods for drawing additional bits and pieces ------------
    private void drawRim(Canvas canvas) {
        // first, draw the metallic body
        LinearGradient innerRimShader = new LinearGradient(mOuterRimRect.left, mOuterRimRect.top, mOuterRimRect.left,mOuterRimRect.bottom,
                Color.rgb(255, 255, 255), Color.rgb(84, 90, 100),
                Shader.TileMode.REPEAT);

        // Multiplies a vertical white-to-grey gradient with the tiled light_alu bitmap, whose
        // matrix shrinks one tile to one unit, to fill the outer rim. The inner-rim and border
        // paints are kept in fields because drawNeedleScaled draws with them again.
        Bitmap b= null;

        // Decoded again on every size change.
        b = BitmapFactory.decodeResource(getResources(), R.drawable.light_alu);
        BitmapShader sharedShader = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale(1f/b.getWidth(), 1f/b.getHeight());
        sharedShader.setLocalMatrix(matrix);

        Paint rimShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimShaderPaint.setShader(new ComposeShader(innerRimShader, sharedShader, PorterDuff.Mode.MULTIPLY));
        rimShaderPaint.setFilterBitmap(true);

        // now set up the inner rim
        mInnerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerRimPaint.setShader(
                new LinearGradient(mInnerRimRect.left, mInnerRimRect.top, mInnerRimRect.left, mInnerRimRect.bottom,
                        new int[]{Color.argb(255, 68, 73, 80), Color.argb(255, 91, 97, 105), Color.argb(255, 178, 180, 183), Color.argb(255, 188, 188, 190), Color.argb(255, 84, 90, 100), Color.argb(255, 137, 137, 137)},
                        new float[]{0, 0.1f, 0.2f, 0.4f, 0.8f, 1},
                        Shader.TileMode.CLAMP));

        // these are the borders
        mInnerRimBorderLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerRimBorderLightPaint.setStyle(Paint.Style.STROKE);
        mInnerRimBorderLightPaint.setColor(Color.argb(100, 0, 0, 0));
        mInnerRimBorderLightPaint.setStrokeWidth(0.015f);

        mInnerRimBorderDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerRimBorderDarkPaint.setStyle(Paint.Style.STROKE);
        mInnerRimBorderDarkPaint.setColor(Color.argb(100, 0, 0, 0));
        mInnerRimBorderDarkPaint.setStrokeWidth(0.005f);

        canvas.drawOval(mOuterRimRect, rimShaderPaint);         // Outer rim
        canvas.drawOval(mInnerRimRect, mInnerRimPaint);      // Actual rim
        canvas.drawOval(mInnerRimRect, mInnerRimBorderLightPaint);      // Actual rim
        canvas.drawOval(mInnerRimBorderRect, mInnerRimBorderDarkPaint); // Inner border
    }

    /**
     * Gradient, then border, then the shadow overlay, so the shadow tints what lies beneath it.
     */
    private void drawFace(Canvas canvas) {
        // draw the basic gradient used to act like a background
        canvas.drawOval(mFaceRect, mFacePaint);

        // draw the border
        canvas.drawOval(mFaceRect, mFaceBorderPaint); // border
        // drop shadow
        canvas.drawOval(mFaceRect, mFaceShadowPaint);
    }

    /**
     * Builds its paint on each call with pixel sizes from mKnobScale and draws 0.1 of the scale
     * above mKnobCenter; an empty title becomes a single space.
     */
    private void drawTitle(Canvas canvas) {
        String titleStr;
        titleStr = !TextUtils.isEmpty(mTitleValue) ? mTitleValue : " ";

        Paint mTitlePaint =
                new Paint(Paint.ANTI_ALIAS_FLAG |
                        Paint.LINEAR_TEXT_FLAG);

        mTitlePaint.setColor(Color.YELLOW);
        mTitlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTitlePaint.setStrokeWidth(mKnobScale * 0.003f);
        mTitlePaint.setTextSize(mKnobScale * TITLE_SIZE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(
                Typeface.SANS_SERIF);
        mTitlePaint.setShadowLayer(0.01f*mKnobScale, 0.002f*mKnobScale, 0.002f*mKnobScale, 5);



        canvas.drawText( titleStr, mKnobCenter.x, mKnobCenter.y - mKnobScale*0.1f , mTitlePaint);
    }

    /**
     * actualValueText starts empty, so the text is always the requested speed as a whole number,
     * with a minus sign when the attached activity's direction is REVERSE; with both activities
     * attached, both checks run. unitsText is empty, so its width is 0 and the value is centred on
     * mKnobCenter, 0.25 of the scale below it.
     */
    private void drawSpeedText(Canvas canvas) {
        // Get the value text
        String actualValueText = "";
        String unitsText = "";

        if (!TextUtils.isEmpty(actualValueText))
            actualValueText = "";
        else
            actualValueText = valueString(mRequestedSpeed);

        if (mTrainControlActivity != null)
            if (mTrainControlActivity.getDirection() == Controller.Direction.REVERSE)
                actualValueText = "-" + actualValueText;
        if (mDualControlActivity != null)
            if (dualDirection == Controller.Direction.REVERSE)
                actualValueText = "-" + actualValueText;

        Paint mPaintValueText =
                new Paint(Paint.ANTI_ALIAS_FLAG |
                        Paint.LINEAR_TEXT_FLAG);

        mPaintValueText.setColor(Color.WHITE);
        mPaintValueText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintValueText.setStrokeWidth(0.005f *mKnobScale);
        mPaintValueText.setTextSize(TEXT_VALUE_SIZE*mKnobScale);
        mPaintValueText.setTextAlign(Paint.Align.CENTER);
        mPaintValueText.setTypeface(Typeface.SANS_SERIF);
        mPaintValueText.setShadowLayer(0.01f *mKnobScale, 0.002f *mKnobScale, 0.002f *mKnobScale, 5);


        float actualValueTextWidth = mPaintValueText.measureText(actualValueText);
        float actualUnitTextWidth = 0;
        if (!TextUtils.isEmpty(unitsText)) {
            actualUnitTextWidth = mTextUnitPaint.measureText(unitsText);
        }
        canvas.drawText(actualValueText, mKnobCenter.x - actualUnitTextWidth/2f,  mKnobCenter.y + mKnobScale*0.25f , mPaintValueText);

        if (!TextUtils.isEmpty(unitsText)) {
            canvas.drawText(unitsText, actualValueTextWidth/2f+0.5f+0.03f, 0.5f,  mTextUnitPaint);
        }
    }

    /**
     * Starts at 230 degrees and draws 51 ticks 5.2 degrees apart, ending at 230 + 260 = 130. Tick
     * i has value 2i and takes the colour of its range. Multiples of 10 get long ticks from 0.06
     * to 0.12, the others short ones from 0.085.
     */
    private void drawScale(Canvas canvas)
    {

        canvas.save();
        canvas.rotate(mScaleRotation, 0.5f, 0.5f);

        for (int i = 0; i < SCALE_DIVISIONS * SCALE_SUBDIVISIONS + 1; i++) {

            float y1 = mScaleRect.top + 0.06f;
            float y2 = y1 + 0.025f;
            float y3 = y1 + 0.06f;

            float yRangeEnd = getValueForTick(i);
            Paint rangePaint = getRangePaint(yRangeEnd);

            // long ticks on the divisions, short ticks on the subdivisions
            float tickRemainder = yRangeEnd % SCALE_DIVISIONS;
            // The float remainder of a multiple of 10 can land just below 10 instead of at 0,
            // hence the second test.
            if ((Math.abs(tickRemainder - 0f) < 0.001) || (Math.abs(tickRemainder - SCALE_DIVISIONS) < 0.001)) {
                canvas.drawLine(0.5f, y1, 0.5f, y3, rangePaint);
            } else {
                canvas.drawLine(0.5f, y2, 0.5f, y3, rangePaint);
            }

            canvas.rotate(mSubdivisionAngle, 0.5f, 0.5f);


        }
        canvas.restore();
    }



    // Utility methods -------------------------------------------
    private  void drawScaleText (Canvas canvas) {

        // DRAW the scaling values as numbers
        canvas.save();
        // Pixel-space labels 0, 10, ... 100 at 0.45 of the scale above the centre, each turned 26
        // degrees (five subdivisions) past the one before.
        canvas.rotate(mScaleRotation, mUnscaledKnobCenter.x, mUnscaledKnobCenter.y);
        int i;

        float y1 = mUnscaledKnobCenter.y - mKnobScale * 0.45f;

        for (i = 0; i <= (int) SCALE_END_VALUE; i += SCALE_DIVISIONS) {

            Paint temp = getRangePaint(i);

            // The shared range paint is switched to pixel sizes for drawing the number.
            temp.setStrokeWidth(mKnobScale*0.005f);
            temp.setTextSize(mKnobScale*0.07f);
            temp.setStyle(Paint.Style.FILL_AND_STROKE);

            String scaleNumber = valueString(i);
          canvas.drawText(scaleNumber, mUnscaledKnobCenter.x - mKnobScale*0.005f, y1, temp);

            canvas.rotate(mSubdivisionAngle*SCALE_SUBDIVISIONS,mUnscaledKnobCenter.x,mUnscaledKnobCenter.y);

            // Leaves the shared paint in STROKE style and unit stroke width for tick drawing.
            temp.setStyle(Paint.Style.STROKE);
            temp.setStrokeWidth(0.005f);

        }

        canvas.restore();

      }

    /**
     * Rotating by 230 - 90 = 140 moves the arc's 0 degrees, which is 3 o'clock, to the start of
     * the scale. 260 degrees over 100 units gives 2.6 per unit, so at speed 50 the first colour
     * covers 0..104 and the second 104..130. The paints are copies, so the wider stroke leaves the
     * shared ones unchanged.
     */
    private void drawActualSpeed (Canvas canvas)
    {
        // draws the actual speed as an arc along the scale

        canvas.save();
        canvas.rotate(mScaleRotation-90, 0.5f, 0.5f);

        Paint capPaint = new Paint(getRangePaint(0));
        Paint p1 = new Paint(getRangePaint(mRangeValues[0]));
        Paint p2 = new Paint(getRangePaint(mRangeValues[1]));
        RectF r = new RectF(
                mScaleRect.left + 0.115f,
                mScaleRect.top + 0.115f,
                mScaleRect.right - 0.115f,
                mScaleRect.bottom - 0.115f);

        float stroke_width=0.03f;
        capPaint.setStrokeWidth(stroke_width);
        p1.setStrokeWidth(stroke_width);
        p2.setStrokeWidth(stroke_width);


        float usableRegularScale;
        usableRegularScale = (360 - mKnobMinDegrees + mKnobMaxDegrees);
        float pieceOfCakeSize = usableRegularScale/ SCALE_END_VALUE;
        if (mActualSpeed < mRangeValues[0]) {
            canvas.drawArc(r, 0 , pieceOfCakeSize * mActualSpeed, false, capPaint);
        } else if (mActualSpeed >= mRangeValues[0] && mActualSpeed < mRangeValues[1]) {
            canvas.drawArc(r, 0, pieceOfCakeSize * mRangeValues[0], false, capPaint);
            canvas.drawArc(r, pieceOfCakeSize * mRangeValues[0], (mActualSpeed-mRangeValues[0]) * pieceOfCakeSize, false, p1);
        } else if (mActualSpeed >= mRangeValues[1]) {
            canvas.drawArc(r, 0, pieceOfCakeSize * mRangeValues[0], false, capPaint);
            canvas.drawArc(r, pieceOfCakeSize * mRangeValues[0], (mRangeValues[1] - mRangeValues[0]) * pieceOfCakeSize, false, p1);
            canvas.drawArc(r, pieceOfCakeSize * mRangeValues[1], (mActualSpeed - mRangeValues[1]) * pieceOfCakeSize, false, p2);
        }

        canvas.restore();
    }

    /**
     * Fills both button rects in semi-transparent grey and outlines them in black. Then it draws a
     * minus on the left one and a plus on the right, each arm reaching 0.3 of the button height
     * from its centre, which is 0.036 units for the 0.12 height.
     */
    private void drawIncDecAreas(Canvas canvas) {

        Paint incDecButtonPaint = new Paint();
        incDecButtonPaint.setColor(Color.rgb(147, 147, 147));
        incDecButtonPaint.setStyle(Paint.Style.FILL);
        incDecButtonPaint.setAlpha(200); //make a bit transparent

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
                Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        canvas.drawRect(mDecButtonRect, incDecButtonPaint);
        canvas.drawRect(mIncButtonRect, incDecButtonPaint);
        incDecButtonPaint.setStrokeWidth(0.008f);
        incDecButtonPaint.setColor(Color.BLACK);
        incDecButtonPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(mDecButtonRect, incDecButtonPaint);
        canvas.drawRect(mIncButtonRect, incDecButtonPaint);

        // draw plus minus
        float horizontalPadding = 0.012f;
        incDecButtonPaint.setStrokeWidth(horizontalPadding);
        incDecButtonPaint.setColor(Color.WHITE);

        float buttonWidth = (mDecButtonRect.right - mDecButtonRect.left);
        float buttonHeight = (mDecButtonRect.bottom - mDecButtonRect.top);
        float vertical = buttonHeight*.3f;
        float horizontal = buttonWidth/2f;
        float vertical2  = buttonHeight/2f;
        PointF cDec = new PointF (mDecButtonRect.left + horizontal,mDecButtonRect.top + vertical2);
        PointF cInc = new PointF (mIncButtonRect.left + horizontal,mIncButtonRect.top + vertical2);
        canvas.drawLine(cDec.x-vertical,cDec.y,cDec.x+vertical ,cDec.y,incDecButtonPaint); // minus
        canvas.drawLine(cInc.x-vertical,cInc.y,cInc.x+vertical,cInc.y,incDecButtonPaint); // plus, horizontal line
        canvas.drawLine(cInc.x,cInc.y-vertical,cInc.x,cInc.y+vertical      ,incDecButtonPaint); // plus, vertical line

        Rect bounds = new Rect();
        float fontSize = 72.0f;
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds("A", 0, "A".length(), bounds);
        float width2 = textPaint.measureText("+");
        int height2 = bounds.bottom - bounds.top;

        textPaint.setTextSize(0.12f);
    }


    /**
     * Truncates toward zero, so 49.9 shows as 49 and -0.5 as 0.
     */
    private  String valueString (float i)
    {

        String txt = String.format("%d",(int)i);
        return txt;

    }

    /**
     * With the defaults each tick adds 2, so tick 25 is 50.
     */
    private  float getValueForTick(int tick)
    {
        // compute starting value for the tick
        return  tick * (mDivisionValue/SCALE_SUBDIVISIONS);
    }



    /**
     * Returns the paint of the first range whose bound is above the value, the last bound being
     * inclusive: 39.9 gives the first paint, 40 the second, 100 the third, and anything above 100
     * throws.
     */
    private Paint getRangePaint(float value)
    {

        int count = mRangeValues.length;

        for (int i = 0; i < count-1; i++) {

            if (value < mRangeValues[i]) {
                return mRangePaints[i];
            }
        }

        if (value <= mRangeValues[count-1]) {
            return mRangePaints[count-1];
        }

        throw new IllegalArgumentException("Value " + value + " out of range!");
    }

    /**
     * Redraws the inner rim and face rotated to the needle angle, so their gradients turn with the
     * requested speed over the static copy in the bitmap. It uses the rim paints created in
     * drawRim.
     */
    private void drawNeedleScaled(Canvas canvas)
    {

        if (mNeedleInitialized) {

            float newValue = mRequestedSpeed;
            float needleRotation = getAngleForValue(newValue);

            canvas.save();
            canvas.rotate(needleRotation, 0.5f, 0.5f);

            // inner side of beam
            canvas.drawOval(mInnerRimRect, mInnerRimPaint);      // Actual rim
            canvas.drawOval(mInnerRimRect, mInnerRimBorderLightPaint);      // Actual rim
            canvas.drawOval(mInnerRimBorderRect, mInnerRimBorderDarkPaint); // Inner border

            drawFace(canvas);


            canvas.restore();

        }
    }

    /**
     * Draws in pixels around mUnscaledKnobCenter: two half-needle triangles that point up before
     * rotation, each NEEDLE_WIDTH of the scale wide and NEEDLE_HEIGHT tall, then the pivot screw.
     */
    private void drawNeedleUnscaled(Canvas canvas) {

        float newValue = mRequestedSpeed;
        float needleRotation = getAngleForValue(newValue);

        canvas.save();
        canvas.rotate(needleRotation, mUnscaledKnobCenter.x, mUnscaledKnobCenter.y);

        // A software layer is used so the shadow layers set below are drawn on the needle paths.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mNeedleLeftPaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mNeedleRightPaint);
        // if more than 180 its on the left
        if (needleRotation > 180 && needleRotation < 360) {
            mNeedleRightPaint.setShadowLayer(0f, 0f, 0f, Color.BLACK);
            mNeedleLeftPaint.setShadowLayer(0.01f * mKnobScale, -0.005f * mKnobScale, 0.005f * mKnobScale, Color.argb(127, 0, 0, 0));
        } else {
            mNeedleLeftPaint.setShadowLayer(0f, 0f, 0f, Color.BLACK);
            mNeedleRightPaint.setShadowLayer(0.01f * mKnobScale, 0.005f * mKnobScale, -0.005f * mKnobScale, Color.argb(127, 0, 0, 0));
        }

        // colour the needle by the range the requested speed is in
        if (mRequestedSpeed >= mRangeValues[1]) {
            mNeedleLeftPaint.setColor(mRangeColors[2]);
            mNeedleRightPaint.setColor(mRangeColors[2]);

        } else if (mRequestedSpeed >= mRangeValues[0]) {
            mNeedleLeftPaint.setColor(mRangeColors[1]);
            mNeedleRightPaint.setColor(mRangeColors[1]);
        } else if (mRequestedSpeed < mRangeValues[0]){
            mNeedleLeftPaint.setColor(mRangeColors[0]);
            mNeedleRightPaint.setColor(mRangeColors[0]);
        }
        mNeedleLeftPaint.setStrokeWidth(NEEDLE_WIDTH);

        float x = mUnscaledKnobCenter.x;
        float y = mUnscaledKnobCenter.y;

        Path outline_left = new Path();
        outline_left.moveTo(x,y);
        outline_left.lineTo(x - NEEDLE_WIDTH*mKnobScale, y);
        outline_left.lineTo(x, y-(NEEDLE_HEIGHT*mKnobScale));
        outline_left.lineTo(x, y);
        outline_left.lineTo(x - NEEDLE_WIDTH*mKnobScale, y);

        Path outline_right = new Path();
        outline_right.moveTo(x,y);
        outline_right.lineTo(x + NEEDLE_WIDTH*mKnobScale, y);
        outline_right.lineTo(x, y-(NEEDLE_HEIGHT*mKnobScale));
        outline_right.lineTo(x, y);
        outline_right.lineTo(x + NEEDLE_WIDTH*mKnobScale, y);

        canvas.drawPath(outline_left, mNeedleLeftPaint);
        canvas.drawPath(outline_right, mNeedleRightPaint);

        // Screw fill first, then its border with the same 0.04-scale radius.
        canvas.drawCircle(
                mUnscaledKnobCenter.x,
                mUnscaledKnobCenter.y,
                mKnobScale*.04f,
                getDefaultNeedleScrewPaint());

        canvas.drawCircle(
                mUnscaledKnobCenter.x,
                mUnscaledKnobCenter.y,
                mKnobScale*0.04f,
                mNeedleScrewBorderPaint);

        canvas.restore();

    }

    public float getActualSpeed() {
        return mActualSpeed;
    }

    /**
     * For example, 75 gives 230 + 75/2 * 5.2 = 425, and modulo 360 that is 65.
     */
    private float getAngleForValue(float value) {
        float angle = mScaleRotation;

        // compute the starting angle for the current value
        angle += (value / mSubdivisionValue) * mSubdivisionAngle;
        angle = angle % 360;

        return angle;
    }

    /**
     * Clamps to 0..99: 128 and negatives become 0, and anything from 100 up becomes 99. The value
     * is stored only when an activity is attached. With a TrainControlActivity it is stored in the
     * CONTROLLING, TILT_CONTROL and SIMULATING modes, and sent on gesture events, or in
     * MONITORING, stored only. Otherwise a DualControlActivity gets it. With neither attached,
     * mRequestedSpeed stays as it was.
     */
    public void setRequestedSpeed(float value, Boolean gestureEvent) {

        // error checking
        if ((value == 128) || (value < 0)) value = 0;
        else if (value > SCALE_END_VALUE) value = SCALE_END_VALUE;

        // For example, 150 becomes 100 above and then 99 here.
        if (value >= SCALE_END_VALUE) value = SCALE_END_VALUE - 1;

        mNeedleInitialized = true;


        // Only a knob titled "2" redraws itself from this method.
        if (mTitleValue.equals("2"))
        {
            Log.e(TAG, "Invalidate " + mTitleValue +  " ********************* Dualdirection = " + dualDirection);
            this.invalidate();
        }


        if (mTrainControlActivity != null)
        {
            if (mTrainControlActivity.getDisplayMode() == TrainControlActivity.DisplayMode.CONTROLLING || mTrainControlActivity.getDisplayMode() == TrainControlActivity.DisplayMode.TILT_CONTROL || mTrainControlActivity.getDisplayMode() == TrainControlActivity.DisplayMode.SIMULATING )
            {
                mRequestedSpeed = value;
                // The empty loop below holds the calling thread until 200 ms after the last send;
                // startTime starts at 0, so the first send goes at once. The activity receives the
                // speed truncated to an int.
                if (gestureEvent)
                {
                    // throttle requests to at most one every 200 ms
                    while (System.currentTimeMillis() < startTime + 200) {
                    }

                    { mTrainControlActivity.updateTrainSpeed((int)mRequestedSpeed, false);

                        startTime = System.currentTimeMillis();}
                }
            }
            else if (mTrainControlActivity.getDisplayMode() == TrainControlActivity.DisplayMode.MONITORING){
                mRequestedSpeed = value;
            }
        }
        else if (mDualControlActivity != null)
        {
            mRequestedSpeed = value;
            // Same 200 ms spacing, sharing startTime; the dual activity also receives this view.
            if (gestureEvent)
            {
                while (System.currentTimeMillis() < startTime + 200)
                {
                } // throttle requests to at most one every 200 ms
                {
                    mDualControlActivity.updateTrainSpeed((int) mRequestedSpeed, false, this);

                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The actual speed is stored as given, with no clamping, while the requested one goes through
     * setRequestedSpeed.
     */
    public void updateKnobSpeeds(float actualValue, float requestedValue, Boolean gestureEvent) {
        mActualSpeed = actualValue;
        setRequestedSpeed(requestedValue, gestureEvent);
    }

    public float getRequestedSpeed() {
        return mRequestedSpeed;
    }

    public void setTitle(String value) {
        mTitleValue = value;
    }

    /**
     * Claims every down event, so the detector goes on to report the scroll for this touch.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Set through the setActivity overloads; setRequestedSpeed checks the train activity first.
     */
    private DualControlActivity mDualControlActivity;
    private TrainControlActivity mTrainControlActivity;


    private RectF mDecButtonRect;
    private RectF mIncButtonRect;
    /**
     * Pixel centre for the scale numbers and the needle, set in drawGauge; it differs from
     * mKnobCenter only when the int-cast offset there is nonzero.
     */
    private Point mUnscaledKnobCenter;

    /**
     * Time of the last speed sent to an activity; 0 at first.
     */
    private long startTime;
    private Controller.Direction dualDirection = Controller.Direction.FORWARD;

    interface RoundKnobButtonListener {
    }

}
