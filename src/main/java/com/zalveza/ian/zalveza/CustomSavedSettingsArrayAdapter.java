package com.zalveza.ian.zalveza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Array Adapter for showing all of the saved controller settings screen items
 * Defines 2 views;
 * - Dual button, for 2 controllers
 * - Single button for just 1 controller model id 601 or 602
 */

public class CustomSavedSettingsArrayAdapter extends ArrayAdapter<SavedLocalSetting> {

    // debugging tag
    private static final String TAG = "CustomSavedSettingsArr";

    // define a int array to hold the model Ids of the listed items
    private int[] models = new int[8];

    /**
     * Backing list shared with the superclass, so positions here match the positions the ListView
     * asks for.
     */
    private ArrayList<SavedLocalSetting> m_Lines = null;
    private LayoutInflater inflater;
    private Context context;
    private int layoutResourceId;

    // Toast and tone generator used by showToast
    private Toast customToast;
    /**
     * Created once and shared by every adapter, so building the screen again holds no new one;
     * volume 400 is passed as is to the tone generator.
     */
    private static final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 400);

    private Button selectButton;

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts and never uses the
     * superclass's default view.
     */
    public CustomSavedSettingsArrayAdapter(Context context,ArrayList<SavedLocalSetting> allLines) {
        super(context, 0, allLines);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        m_Lines = allLines;
    }

    @Override
    public int getViewTypeCount() {
        // Count of the different types of views defiend - for this item there is a single or a dual control
        // so this is 2
        return 2;
    }

    /**
     * Must return only 0 or 1, matching getViewTypeCount, or the ListView's recycler will fail. A
     * model number holding "601" or "602" anywhere counts as single.
     */
    @Override
    public int getItemViewType(int position ) {
        // get the Controller model id and set the appropriate layout to be displayed i.e Single or Dual button
        String modelNo = m_Lines.get(position).getModelNo();
        // contains, not equals: "1601" or "6020" would also be treated as single-button.
        if (modelNo.contains("601") || modelNo.contains("602")) {
            // Single button is defined as layout 0 (601 or 602 are single button models)
            return 0;
        } else {
            // Dual button is defined as layout 1 - all other models are dual channel
            return 1;
        }
    }

    public String getItemModelNo(int position ) {
        return m_Lines.get(position).getModelNo();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        String modelNo = getItemModelNo(position);

        // Throws NumberFormatException for a non-numeric model number. The array grows to hold
        // any row's position.
        if (position >= models.length) models = Arrays.copyOf(models, position + 1);
        models[position] = Integer.parseInt(modelNo);

        Controller controller = m_Lines.get(position).controller;

        // A recycled view always has the same view type as this position, so it already has the
        // right layout and only its contents are reset below.
        if (view == null) {

            // Needs an Activity context; any other Context fails this cast.
            inflater = ((Activity) context).getLayoutInflater();
            if (viewType == 0) {
                // Single button
                view = inflater.inflate(R.layout.activity_saved_settings_single, parent, false);


            } else if (viewType == 1) {
                // Dual button
                view = inflater.inflate(R.layout.activity_saved_settings_dual, parent, false);

            } else {
                // Unreachable because getItemViewType returns only 0 or 1.
                Log.e(TAG, "modelNo is NOT 522 0r 601 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        }

        // Set objects for both single or dual button layouts
        ImageView trainImage = (ImageView) view.findViewById(R.id.trainImage);
        TextView nameTextView1 = (TextView) view.findViewById(R.id.nameTextView1);
        TextView startTextView1 = (TextView) view.findViewById(R.id.startTextView1);
        TextView boostTextView1 = (TextView) view.findViewById(R.id.boostTextView1);
        TextView boost_name1 = (TextView) view.findViewById(R.id.boost_name1);
        TextView accelerationTextView1 = (TextView) view.findViewById(R.id.accelerationTextView1);
        TextView decelerationTextView1 = (TextView) view.findViewById(R.id.decelerationTextView1);
        TextView maximumTextView1 = (TextView) view.findViewById(R.id.maximumTextView1);

        // tag the select button and the view with the position
        ((Button) view.findViewById(R.id.selectButton)).setTag(Integer.valueOf(position));
        ((Button) view.findViewById(R.id.selectButton)).setOnClickListener((View.OnClickListener) context);

        // Tagging with the position lets click handlers find the row's SavedLocalSetting.
        view.setTag(Integer.valueOf(position));

        // Set image and details based on the model number
        boost_name1.setTextColor(context.getResources().getColor(R.color.white));
        // Colours are reset on every bind because a recycled 601 row would otherwise keep its grey
        // boost text.
        boostTextView1.setTextColor(context.getResources().getColor(R.color.darkorange));
        // Models other than 601, 602 and 522 get no image, so a recycled view drops the previous
        // row's image.
        if (modelNo.contains("601")) {
            trainImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.model601_200x200));
            boost_name1.setTextColor(context.getResources().getColor(R.color.grey));
            boostTextView1.setTextColor(context.getResources().getColor(R.color.grey));
        } else if (modelNo.contains("602")) {
            trainImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.model602_200x200));
        } else if (modelNo.contains("522")) {
            trainImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.model522_200x200));
        } else {
            trainImage.setImageDrawable(null);
        }
        nameTextView1.setText(m_Lines.get(position).name1);
        startTextView1.setText(m_Lines.get(position).start1);

        if (modelNo.contains("601")) {
            // 601 model does not have boost so show 0
            boostTextView1.setText("0");
        } else {
            boostTextView1.setText(m_Lines.get(position).boost1);
        }


        accelerationTextView1.setText(m_Lines.get(position).acceleration1);
        decelerationTextView1.setText(m_Lines.get(position).deceleration1);
        maximumTextView1.setText(m_Lines.get(position).maxSpeed1);

        // The second-controller views exist only in the dual layout, so they are looked up only
        // for view type 1.
        if (viewType==1) {
            TextView nameTextView2 = (TextView) view.findViewById(R.id.nameTextView2);
            TextView startTextView2 = (TextView) view.findViewById(R.id.startTextView2);
            TextView boostTextView2 = (TextView) view.findViewById(R.id.boostTextView2);
            TextView accelerationTextView2 = (TextView) view.findViewById(R.id.accelerationTextView2);
            TextView decelerationTextView2 = (TextView) view.findViewById(R.id.decelerationTextView2);
            TextView maximumTextView2 = (TextView) view.findViewById(R.id.maximumTextView2);

            // Set name and details of the second controller
            nameTextView2.setText(m_Lines.get(position).name2);
            startTextView2.setText(m_Lines.get(position).start2);
            boostTextView2.setText(m_Lines.get(position).boost2);
            accelerationTextView2.setText(m_Lines.get(position).acceleration2);
            decelerationTextView2.setText(m_Lines.get(position).deceleration2);
            maximumTextView2.setText(m_Lines.get(position).maxSpeed2);
        }

        return view;
    }

    private void showToast(String message) {
        // Inflated without a parent, so layout params from the root of custom_toast are ignored.
        @SuppressLint("ResourceType") View customToastroot = inflater.inflate(R.layout.custom_toast, null);
        // Cancelling the previous toast first stops toasts from queueing when messages arrive
        // quickly.
        if (customToast != null) {
            customToast.cancel();
        }



        customToast = new Toast(context);
        TextView toastTextView = (TextView) customToastroot.findViewById(R.id.toastTextView);
        toastTextView.setText(message);
        customToast.setView(customToastroot);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.show();

        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);

    }

}
