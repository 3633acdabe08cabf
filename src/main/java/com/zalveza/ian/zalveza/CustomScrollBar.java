/*
 * Draws a horizontal speed slider for one of two speed channels of a Controller, and turns touches
 * on it into requested speeds. All drawing uses a fixed 1000 by 100 virtual space. onMeasure
 * derives the X and Y scale factors that map this space onto the real view, and onSizeChanged
 * pre-renders the static background, ticks and labels into a bitmap. onDraw copies that bitmap to
 * the screen, then draws the actual-speed bar, the mode text and the thumb on top, reading their
 * state from the controller. The controller must be set before the first draw, and the id given to
 * setId chooses which controller speed slot is read and written.
 */
package com.zalveza.ian.zalveza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Implements the gesture listener callbacks, but touches are handled directly in onTouchEvent; the
 * listener methods below only log.
 */
public class CustomScrollBar extends View implements GestureDetector.OnGestureListener {

    private static final String TAG = "CustomScrollBar";

    // Virtual X dimensions so screen touch maps to the desired range of speed settings
    private static final int X_SIZE = 1000;
    private static final int X_OFFSET = 40;
    private static final int X_END_GAP = 40;
    /**
     * Virtual units per speed step: the 920-unit track between X_OFFSET and X_SIZE-X_END_GAP is
     * split into 100 steps, giving 9.2, so speed 50 sits at 40 + 460 = 500.
     */
    private static final float ONE_SPEED_STEP_X = (float)(X_SIZE - (X_OFFSET+X_END_GAP))/100.0f;
    /**
     * scaleFactorY is the view height divided by this value, so the default height of 130
     * stretches the vertical drawing by 1.3.
     */
    private static final int Y_SIZE = 100;
    private static final int Y_OFFSET = 3;
    private static final int DESIRED_HEIGHT = 130;
    private static final int BAR_HEIGHT = 10;
    private static final int BAR_LENGTH  = 920;
    private static final int THUMB_WIDTH = 80;
    private static final int THUMB_HEIGHT = 50;

    /**
     * Vertical layout in virtual units: the track spans 53 to 63 and the thumb 33 to 83. Ticks
     * grow up from 43 and down from 73, and scale labels sit on baseline 23.
     */
    private static final int BAR_Y = 53;
    private static final int THUMB_Y = BAR_Y - 20;
    private static final int TOP_SCALE_Y = 43;
    private static final int BOT_SCALE_Y = TOP_SCALE_Y + 30;
    private static final int TEXT_Y = THUMB_Y - 10;
    private static final int MESSAGE_TEXT_SIZE = 25;

    /**
     * Upper bounds of the three colour ranges: speeds below 40 take the first colour, speeds below
     * 80 the second, and speeds up to 100 the third. RANGE_COLORS is indexed in step with this
     * array.
     */
    private static final float [] RANGE_VALUES = { 40f, 80f, 100f };
    private static final int [] RANGE_COLORS = { Color.rgb (27,202, 33),
                                                 Color.rgb(232,111, 33),
                                                 Color.rgb(231, 32, 43),
                                                        };
    private static final int SCALE_SIZE_MINOR = 13;
    private static final int SCALE_SIZE_MAJOR = 20;
    private static final int TEXT_SIZE = 20;

    private Bitmap mBackground;
    private Paint mBackgroundPaint;
    /**
     * Defaults refer to the shared static arrays; setRangePaints builds one Paint per entry, so
     * both arrays need the same length.
     */
    private float mRangeValues[] = RANGE_VALUES;
    private int   mRangeColors[] = RANGE_COLORS;
    private Paint [] mRangePaints;
    private final RectF BAR_OUTLINE    = new RectF(X_OFFSET, 0, X_SIZE, Y_SIZE); // original bar on screen
    /**
     * Speed shown by the thumb. It is 0 to 99 when it comes from a touch, and it is also set by
     * setRequestedSpeed and reDrawFromStopButton.
     */
    private int  newSpeed       = 0;

    /**
     * Chooses the controller channel: "customScrollBar1" uses requested speed 1 and
     * "customScrollBar2" uses speed 2. With any other value the thumb gets no label and touches
     * store no requested speed.
     */
    private String id = "";

    private Controller controller = null;
    private int actualSpeed;
    /**
     * Zero until the first onMeasure; drawing and touch mapping multiply or divide by these
     * factors, so both are meaningful only after measuring.
     */
    private float scaleFactorX = 0f;
    private float scaleFactorY = 1.0f;
    private float maxX_Coordinate = 0f;
    private String messageText = "";
    private Float mMiddle = 0f; //middle of progress bar

    private Boolean touchEnable = false; // whether touch events may change the requested speed
    private SliderControlActivity mSliderControlActivity;

    // Debug
    private int moveEvents = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Context mContext;

    /**
     * Required constructors
     */
    public CustomScrollBar(final Context context)
    {
        this(context, (AttributeSet)null);
    }

    public CustomScrollBar(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomScrollBar(final Context context,
                                 final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;
        // init runs here while id is still empty, so the channel background colour only takes
        // effect when setId runs init again.
        init();
    }

    // Initialisation for customScrollBar
    private void init()
    {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFilterBitmap(true);
        setRangePaints();

        if (id.equals("customScrollBar1")) {
            setBackgroundColor(getResources().getColor(R.color.green));    //set bg colour for view
        } else if (id.equals("customScrollBar2")) {
            setBackgroundColor(getResources().getColor(R.color.darkgreen));
        }
    }

    /**
     * Debug helper that logs a speed-to-X-to-speed round trip for speeds 0 to 100 in steps of 10.
     * It uses the current scaleFactorX, so its results are meaningful only after measuring.
     */
    private void test() {

        for (int value = 0; value < 110; value += 10) {
            float xPixel = getXfromSpeed(value);
            int   revert = getSpeedFromX(xPixel);
            Log.d(TAG, "Speed = " + value +
                    " X = " + xPixel +
                    " New Speed = " + revert +
                    " ONE_SPEED_STEP_X = " + ONE_SPEED_STEP_X);
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Storing the id and then rerunning init rebuilds the paints and applies the background colour
     * for the new channel.
     */
    public void setId(String id) {this.id = id; init();}

    @Override
      protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        Log.d(TAG, "onSizeChanged");

        // The background bitmap depends on the view size, so it is rebuilt whenever the size
        // changes rather than on every frame.
        drawView();
    }
    
    private void drawView() {
        // Recycles the previous bitmap before replacing it, which frees its pixel memory.
        // createBitmap needs a positive width and height, which onSizeChanged supplies after
        // layout.
        if (mBackground != null) mBackground.recycle();
        mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(mBackground);

        // Size the background gradient to the view
        Drawable mBgGradDrawable = AppCompatResources.getDrawable(mContext, R.drawable.scrollbar_bg_gradient);
        mBgGradDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());

        // Draw progress bar background  first otherwise subsequent progress bar overlap it
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(255, 50, 50, 50)); // dark grey
        paint.setStrokeWidth(5);
        // These two rounded rectangles are drawn in real pixels before any scaling, so they fill
        // the whole view at any size.
        backgroundCanvas.drawRoundRect(new RectF(0,0,this.getWidth(),this.getHeight()), 25,25,paint);

        // Draw white outline (rounded)
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 255, 255, 220)); // light-grey
        paint.setStrokeWidth(5);
        backgroundCanvas.drawRoundRect(new RectF(0, 0,   this.getWidth(),this.getHeight()), 25,25,paint);

        // Save the canvas positioning
        backgroundCanvas.save();

        // Scale the Canvas to the view size
        backgroundCanvas.scale(scaleFactorX, scaleFactorY);

        drawScale(backgroundCanvas);
        backgroundCanvas.restore();

    }

    /**
     * Draws the static scale into the background bitmap in virtual units. It places 51 tick pairs
     * above and below the track, at speeds 0, 2, ..., 100, each coloured by its range.
     */
    private void drawScale(Canvas c) {

        // Scale markers every 2 speed steps from 0 to 100 (PRE-DRAWN) onto the CANVAS
        for (int i = 0; i < 101; i += 2) {

            Paint rangePaint = getRangePaint(i);
            // Multiples of 10 give a step of 0, so they get the longer major tick and a centred
            // number. For example, 40 is major and uses the second range paint, while 42 is minor.
            float step = i % 10;
            float scaleSize = (step < 1f) ? SCALE_SIZE_MAJOR : SCALE_SIZE_MINOR;

            // Draw Lines
            float xPixel = getXfromSpeed(i);
            if (step < 1) {
                c.drawLine(xPixel, TOP_SCALE_Y, xPixel, TOP_SCALE_Y - scaleSize,  rangePaint);
                c.drawLine(xPixel, BOT_SCALE_Y, xPixel, BOT_SCALE_Y + scaleSize, rangePaint);
                // Draw Scale Values Above Scale
                c.drawText(Integer.toString(i), xPixel, TEXT_Y, rangePaint);
            } else {
                c.drawLine(xPixel, TOP_SCALE_Y, xPixel, TOP_SCALE_Y - scaleSize,  rangePaint);
                c.drawLine(xPixel, BOT_SCALE_Y, xPixel, BOT_SCALE_Y + scaleSize, rangePaint);
            }

        }

        // Draw the scaleMainBar border
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 255, 255, 220)); // light-grey
        paint.setStrokeWidth(2);

        // The outline covers the full 40 to 960 span used by getXfromSpeed, so speeds 0 and 100
        // fall on its ends.
        RectF scaleMainBar = new RectF(X_OFFSET, BAR_Y, X_SIZE-X_END_GAP, BAR_Y+BAR_HEIGHT);

        c.drawRect(scaleMainBar, paint);

    }

    /**
     * Draws the actual speed as a thin filled bar that starts just inside the left end of the
     * track and ends at the X position of actualSpeed.
     */
    private void drawProgress(Canvas c){

        float xPixelPos = getXfromSpeed(actualSpeed);

        mMiddle = 1f;

        // Draw Coloured bar for the actual speed after
        RectF actualSpeedBar = new RectF(X_OFFSET + 2, BAR_Y + 4, xPixelPos, BAR_Y + 6);

        // set middle of bar variable from positioning on vertical axis of progress bar
        mMiddle = actualSpeedBar.top + actualSpeedBar.height() / 2;

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(250, 255, 255, 0));
        c.drawRect(actualSpeedBar, paint);

        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);
        paint.setTextSize(MESSAGE_TEXT_SIZE);

        // Message and mode labels sit at fixed virtual positions on baseline 93, so they scale
        // with the view.
        c.drawText(messageText, 140, 93, paint);

        // Show MODE as text
        switch (controller.getMode()) {
            case MONITORING:
                c.drawText("MONITOR", 800, 93, paint);
                break;
            case REQUIRESRESET:
                c.drawText("SET ZERO", 800, 93, paint);
                break;
            case SIMULATING:
                c.drawText("SIMULATING", 750, 93, paint);
                break;
            default:
                c.drawText("", 800, 93, paint);
        }

    }

    /**
     * Draws the thumb centred on newSpeed: an 80-unit-wide box filled with two mirrored gradients
     * that meet at its centre, a grey centre strip with a blue line, and the channel's requested
     * speed as text.
     */
    private void drawThumb(Canvas c){


        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (newSpeed < RANGE_VALUES[0]) {
            paint.setColor(RANGE_COLORS[0]);
        } else if (newSpeed < RANGE_VALUES[1]) {
            paint.setColor(RANGE_COLORS[1]);
        } else {
            paint.setColor(RANGE_COLORS[2]);
        }

        paint.setStrokeWidth(2);

        // Move the Rectangle based on the slider thumb
        float xPixel = getXfromSpeed(newSpeed);
        // The thumb extends 40 units to each side of the speed position. For example, speed 50
        // gives 460 to 540 horizontally and 33 to 83 vertically.
        RectF sliderThumb = new RectF(xPixel - THUMB_WIDTH/2, THUMB_Y, xPixel + THUMB_WIDTH/2, THUMB_Y + THUMB_HEIGHT);


        // Using a separate gradient on the left and right halves of the thumb.
        Drawable mBgGradDrawable = AppCompatResources.getDrawable(mContext, R.drawable.scrollbar_bg_gradient);
        // Integer centre of the thumb: with left at 460 and right at 540 it is 500. This point
        // splits the two gradient halves and positions the strip and the line.
        int middle = (int)sliderThumb.left + (int)((sliderThumb.right - sliderThumb.left) / 2.0f);
        mBgGradDrawable.setBounds((int)sliderThumb.left, (int)sliderThumb.top, middle, (int)sliderThumb.bottom);
        mBgGradDrawable.draw(c);

        Drawable mBgGradRevDrawable  = AppCompatResources.getDrawable(mContext, R.drawable.scrollbar_bg_grad_rev);
        mBgGradRevDrawable.setBounds(middle, (int) sliderThumb.top, (int) sliderThumb.right, (int) sliderThumb.bottom);
        mBgGradRevDrawable.draw(c);

        // Grey strip with a blue line at dead centre of slider
        RectF inner = new RectF(middle - 10, sliderThumb.top + 1, middle + 10, sliderThumb.bottom - 1);
        paint.setColor(Color.argb(255, 176, 176, 176));
        c.drawRect(inner,paint);

        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(2);
        c.drawLine(middle, sliderThumb.top+2, middle, sliderThumb.bottom-2, paint);

        // Requested Speed text on sliding bar
        paint.setTextSize(TEXT_SIZE + 6);
        paint.setTextScaleX(1.5f);

        paint.setColor(Color.argb(128,255,255,255));
        paint.setAlpha(255);

        int adjustMiddle;

        if (id.equals("customScrollBar1")) {
            // Centres the label inside the thumb, with its baseline at the thumb bottom. With a
            // text 30 units wide, adjustMiddle is (80 - 30) / 2 = 25, so for a thumb starting at
            // 460 the text spans 485 to 515.
            adjustMiddle = (int) ((THUMB_WIDTH - paint.measureText(controller.getRequestedSpeed1Str())) / 2);
            c.drawText(controller.getRequestedSpeed1Str(), sliderThumb.left + adjustMiddle, sliderThumb.bottom, paint);
        } else if (id.equals("customScrollBar2")) {
            adjustMiddle = (int) ((THUMB_WIDTH - paint.measureText(controller.getRequestedSpeed2Str())) / 2);
            c.drawText(controller.getRequestedSpeed2Str(), sliderThumb.left + adjustMiddle, sliderThumb.bottom, paint);
        }
    }

    /**
     * Public methods
     */
    public void reDrawFromStopButton() {
        // Resets only the thumb position; the controller's requested speed is not changed here.
        newSpeed = 0;
        invalidate();
    }

    public void reDraw(){
        invalidate();
    }

    public void setMessageText(String message) {
        messageText = message;
    }

    /**
     * View methods
     */

    @Override
    protected void onDraw(Canvas canvas)
    {

        // The static background is skipped until onSizeChanged has built it; the dynamic parts
        // below are redrawn on every invalidate.
        if (mBackground != null) canvas.drawBitmap(mBackground, 0,0, mBackgroundPaint);

        // Set the colour properties for drawing of progress bar
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(100, 0, 0, 255)); // Set colour to BLUE for this scale factor test
        paint.setStrokeWidth(3);

        // Scale PROGRESS BAR and THUMB
        canvas.save();
        // Progress bar and thumb are drawn in virtual units, so the same coordinates work at any
        // view size.
        canvas.scale(scaleFactorX, scaleFactorY);

        drawProgress(canvas);
        drawThumb(canvas);
        canvas.restore();
    }

    /**
     * Prefers 1000 by 130 pixels, takes EXACTLY sizes as given and caps to AT_MOST limits, then
     * stores the scale factors. For example, an exact width of 500 and an AT_MOST height of 200
     * give 500 by 130, so scaleFactorX is 0.5 and scaleFactorY is 1.3.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize;

        int desiredWidth = X_SIZE;
        int desiredHeight = DESIRED_HEIGHT;

        //Measure Width
        int heightSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            widthSize = widthSpecSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            widthSize = Math.min(desiredWidth, widthSpecSize);
        } else {
            //Be whatever you want
            widthSize = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            heightSize = heightSpecSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            heightSize = Math.min(desiredHeight, heightSpecSize);
        } else {
            //Be whatever you want
            heightSize = desiredHeight;
        }

        // Store the scaling information
        scaleFactorX = (float)widthSize / (float)X_SIZE;
        scaleFactorY = (float)heightSize / (float)Y_SIZE;
        // Works out to widthSize, the real pixel width of the scale.
        maxX_Coordinate = scaleFactorX * (float)X_SIZE;


        // Required call: set width and height
        setMeasuredDimension(widthSize, heightSize);

    }

    // Should give speed value from the X position
    private int getSpeedFromX (float x) {

        int speed;
        float scaledXPixel;

        // temp - as we multiplied up the X pixel position

        scaledXPixel = x / scaleFactorX;
        scaledXPixel -= X_OFFSET;
        speed = (int) (scaledXPixel / ONE_SPEED_STEP_X);

        if (speed > 99) speed = 99;
        if (speed < 0 ) speed = 0;

        return (speed);

    }

    // Get colour of a value
    private Paint getRangePaint(float value)
    {

        int lastIndex = mRangeValues.length - 1;

        for (int i = 0; i < lastIndex; i++)
        {
            if (value < mRangeValues[i]) return mRangePaints[i];
        }

        if (value <= mRangeValues[lastIndex]) return mRangePaints[lastIndex];

        throw new IllegalArgumentException("Value " + value + " out of range!");
    }

    // Get necessary paint for a range
    private void setRangePaints() {

        int len    = mRangeValues.length;
        mRangePaints   = new Paint[len];

        for(int i=0; i<len; i++) {

            mRangePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            mRangePaints[i].setColor(mRangeColors[i]);
            mRangePaints[i].setStyle(Paint.Style.FILL_AND_STROKE);
            mRangePaints[i].setStrokeWidth(1);

            // Scale Text
            mRangePaints[i].setTextSize(TEXT_SIZE);
            mRangePaints[i].setTextScaleX(1.8f);

            mRangePaints[i].setTypeface(Typeface.SANS_SERIF);
            mRangePaints[i].setTextAlign(Paint.Align.CENTER);
            mRangePaints[i].setShadowLayer(5.0f,2.0f,2.0f,5);

        }
    }


    /**
     * public methods set from Controller
     */

    public void setActualSpeed(int newActualSpeed) {
        // Only draw if value has changed.
        if (actualSpeed != newActualSpeed) {
            actualSpeed = newActualSpeed;
            invalidate();
        }
    }

    /**
     * Does not invalidate; the new thumb position appears on the next redraw, for example through
     * reDraw or setMode.
     */
    public void setRequestedSpeed(int newRequestedSpeed)
    {
        newSpeed = newRequestedSpeed;
    }

    /**
     * The mode argument is not stored, because drawing reads the mode from the controller; this
     * call only triggers a redraw.
     */
    public void setMode(Controller.DisplayMode mode){
        invalidate();
    }

    /**
     * Converts the touch X into a speed and stores it as the thumb position. It then writes the
     * speed to the controller slot chosen by id and, when no simulator is running, asks the
     * controller to send the new speeds.
     */
    private void updateController(MotionEvent event) {

        newSpeed = getSpeedFromX(event.getX());

        if (id.equals("customScrollBar1")) {
            controller.setRequestedSpeed1(newSpeed);
            if (controller.getMode() == Controller.DisplayMode.SIMULATING) {
                Log.d(TAG, "Update SIMULATOR");
            }

        } else if (id.equals("customScrollBar2")) {
            controller.setRequestedSpeed2(newSpeed);
        }

        // Do not update Serial link when RUNNING a 0x602 or 0x522 Simulator
        if (!controller.is602Simulator() && !controller.is522Simulator()) {
            controller.writeNewSpeeds();
        }

        Log.e(TAG, "updateController Change Speeds to " + controller.getRequestedSpeed1() +
                " and " + controller.getRequestedSpeed2() +
                 " for controller " + controller.getName1() +
                 " for this.id =  " + id);

    }

    /**
     * Checked on every touch event, together with the controller mode.
     */
    public void enableTouchEvents (Boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setActivity (SliderControlActivity sliderControlActivity) {
        mSliderControlActivity = sliderControlActivity;
    }

    /******************** Touch handling for slider events ***********************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.d(TAG, "onTouchEvent " + event.getDeviceId() + "," + event.getX() + "," +event.getY()
                + " action = " + event.getAction() + " source = " + event.getSource());

        int action = event.getAction();

        // Touches change speeds only when touch is enabled and the controller is in CONTROLLING or
        // SIMULATING mode; otherwise the event goes to the default View handling.
        if (touchEnable && ( controller.getMode() == Controller.DisplayMode.CONTROLLING ||
                             controller.getMode() == Controller.DisplayMode.SIMULATING  ) ) {

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "Action was DOWN");
                    // Consuming DOWN lets the view receive the MOVE and UP events that follow in
                    // the same gesture.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    moveEvents++;

                    // Every move event pushes a new speed, so dragging updates the controller
                    // continuously.
                    updateController(event);  // continuous/movement

                    moveEvents = 0; // reset manually as a 'Move' might be the only event
                    return true;

                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "Action was UP ");

                    // A tap with no movement still sets the speed through this UP event.
                    updateController(event);  //click tap

                    moveEvents = 0; // reset manually as a 'Move' might be the only event
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "Action was CANCEL");
                    return true;

                case MotionEvent.ACTION_OUTSIDE:
                    Log.d(TAG, "Movement occurred outside bounds of current screen element");
                    return true;

                case MotionEvent.ACTION_SCROLL:
                    Log.d(TAG, "Action was SCROLL");
                    return true;

                default :

                    return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);

    }


    /**
     * Not an override of the gesture listener interface; it only logs.
     */
    public void onUp(MotionEvent me) {
        Log.e(TAG, "OnUp");

    }

    /**
     * From here on the gesture listener callbacks only log; those that return a boolean report the
     * gesture as handled.
     */
    @Override
    public boolean onDown(MotionEvent me) {
        Log.e(TAG, "OnDown");
        return true;
    }

    public void onMove(MotionEvent me) {
        Log.e(TAG, "OnMove");

    }

    @Override
    public boolean onScroll(MotionEvent me1, MotionEvent me2, float v, float v2) {
        Log.e(TAG, "OnScroll");
        return true;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent me) {
        Log.e(TAG, "onSingleTapUp");
        return true;
    }

    @Override
    public void onShowPress(MotionEvent me) {
        Log.e(TAG, "onShowPress");

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        Log.e(TAG, "OnFling");

        return true;
    }

    @Override
    public void onLongPress(MotionEvent me) {
        Log.e(TAG, "OnLongPress");

    }


    /**
     * Maps a speed to a virtual X of 40 plus 9.2 per unit, clamped to the range 40 to 960. For
     * example, 0 gives 40, 50 gives 500, 100 gives 960, and 150 is held at 960.
     */
    private float getXfromSpeed(int speed){

        float xPixel = ((float) (speed * ONE_SPEED_STEP_X) + X_OFFSET);

        if (xPixel < X_OFFSET) xPixel = X_OFFSET;
        if (xPixel > X_SIZE - X_END_GAP) xPixel = X_SIZE - X_END_GAP;

        return xPixel;
    }

    /**
     * Orientation changes are ignored; the layout depends only on the measured size.
     */
    public void setOrientation(Utils.Orientation orientation){}

}
