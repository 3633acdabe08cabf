/*
 * Shows one list row per Controller passed in through the launching intent, and drives each over
 * Bluetooth LE through a bound BluetoothLeService. Once the service binds it connects index 0, and
 * the GATT broadcast receiver walks each device through a chain: connected, services discovered,
 * settings read, name 1 read, name 2 read for model 522, then connectNextController starts the
 * next undiscovered controller or, when none is left, enables speed notifications on each in turn.
 * Speed notifications update the Controller and rebind its row, while the row's buttons and speed
 * bars act on the same Controller objects. mControllers is shared by the adapter, the receiver and
 * delayed runnables, so a controller's list index is also its row position and the index passed to
 * connectGatt.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultiRecyclerControlActivity extends Activity {

    /**
     * The single list on screen; its rows come from verticalAdapter, one per entry in
     * mControllers.
     */
    private RecyclerView vertical_recycler_view;
    private ArrayList<String> verticalList;
    /**
     * Built over mControllers itself, so every notifyItem call made with an index from
     * mControllers lines up with the adapter position only while both refer to the same list.
     */
    private VerticalAdapter verticalAdapter;

    /**
     * Length of the settings buffer below; the array is allocated once at this size.
     */
    public static final int SETTINGS_SIZE = 16;

    /**
     * Scratch settings bytes: the receiver replaces this reference with whatever array arrives for
     * the settings characteristic, and setupSimulators fills selected slots from saved preferences
     * before handing it to the simulated controllers.
     */
    private byte[] settings = new byte[SETTINGS_SIZE];

    /**
     * Used only by setupSimulators, to carry saved track names from preferences into the simulated
     * controllers.
     */
    private String trackName1 = "";
    private String trackName2 = "";

    private static final String TAG = "MultiRecyclerControlAct";
    /**
     * True between a successful onServiceConnected and onServiceDisconnected; onDestroy reads it.
     */
    private Boolean mServiceConnected = false;

    private List<BluetoothGatt> mBluetoothGatts =new ArrayList<BluetoothGatt>();

    /**
     * Static, so it is shared by every instance of this activity; onReceive adds one on entry and
     * subtracts one on its last line, and the value on entry is copied into j.
     */
    private static int intCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as this window is visible, so it does not sleep while
        // trains are being driven.
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_multi_recyclerview);

        // The listener runs on each insets dispatch to the root content view, so the padding
        // follows changes such as the bars appearing or rotating.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Pad the content away from the system bars on every side.
                    v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                    Log.e(TAG, "Inserts..........left "+insets.left+", top "+insets.top+", right "+insets.right+", bottom "+insets.bottom);

                    // The insets are not passed on to descendant views.
                    return WindowInsetsCompat.CONSUMED;
                });

        vertical_recycler_view = (RecyclerView) findViewById(R.id.multiControlListViewRecycler);

        // Precondition: the launching intent must carry extras; getExtras() returns null otherwise
        // and this line throws before anything is shown.
        ArrayList<Controller> incomingController = getIntent().getExtras().getParcelableArrayList("com.zalveza.ian.zalveza.Controller");

        // If the list extra is missing, size() throws on null, the catch swallows it and
        // mControllers stays empty.
        try {
            for (int i = 0; i < incomingController.size(); i++) {
                mControllers.add(incomingController.get(i));
            }
        } catch (Exception e) {

        }

        // The constructor stores this reference rather than a copy, so later removals from
        // mControllers in the receiver change getItemCount directly.
        verticalAdapter = new VerticalAdapter(mControllers);
        final LinearLayoutManager verticalLayoutManager
                = new LinearLayoutManager(MultiRecyclerControlActivity.this, RecyclerView.VERTICAL, false);
        vertical_recycler_view.setLayoutManager(verticalLayoutManager);

        final LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(MultiRecyclerControlActivity.this, RecyclerView.HORIZONTAL, false);
        vertical_recycler_view.setAdapter(verticalAdapter);

        // Simulator MAC addresses in the first two entries mean simulating
        if (mControllers.size() > 1) {
            // Either test is enough: for example a real first controller with a simulated 522
            // second still sets simulating. With fewer than two controllers simulating stays
            // false, which keeps setupSimulators from reading index 1.
            if (mControllers.get(0).getMacAddress().equals(Controller.SIMULATOR_602) || mControllers.get(1).getMacAddress().equals(Controller.SIMULATOR_522)) {
                simulating = true;
            } else {
                // Reached for any two or more controllers where neither simulator address matches
                // in its expected slot.
                Utils.showToastMessage(this, "Connecting to Receivers/Controllers");
            }
        } else {
            Utils.showToastMessage(this, "Connecting to Receivers/Controllers");
        }

        // getActionBar() returns null when the theme has no action bar; the resulting exception is
        // caught and the default colour stays.
        try {
            this.getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        } catch (Exception e) {

        }

    }

    /**
     * Binds plain strings to rows from R.layout.temp; tapping a row shows its current text as a
     * short toast.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

        private List<String> horizontalList;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView txtView;

            public MyViewHolder(View view) {
                super(view);

                txtView = (TextView) view.findViewById(R.id.txtView);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.temp, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            holder.txtView.setText(horizontalList.get(position));
            // The listener reads the text at click time, so it shows whatever the row was last
            // bound to rather than the value at this bind.
            holder.txtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(MultiRecyclerControlActivity.this, holder.txtView.getText().toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return horizontalList.size();
        }
    }

    /**
     * Binds each Controller to a single-track or dual-track row, chosen by getItemViewType, and
     * wires the row's buttons, long press and speed bars straight to that Controller.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        public View group;

        /**
         * The same list object as the activity's mControllers, passed in by the constructor.
         */
        private List<Controller> verticalList;

        /**
         * Holds track 1 and track 2 views together; onBindViewHolder reads the track 2 fields only
         * for rows of view type 2.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView txtView;

            public LinearLayout header1;

            public LinearLayout header2;

            public TextView nameTextView1;
            public TextView startTextView1;
            public TextView boostTextView1;
            public TextView boostName1TextView;
            public TextView accelerationTextView1;
            public TextView decelerationTextView1;
            public TextView maximumTextView1;
            public CustomScrollBar customScrollBar1;
            public Button dir_button1;
            public Button stopButton1;
            public Button brakeButton1;

            public TextView nameTextView2;
            public TextView startTextView2;
            public TextView boostTextView2;
            public TextView accelerationTextView2;
            public TextView decelerationTextView2;
            public TextView maximumTextView2;
            public CustomScrollBar customScrollBar2;
            public Button dir_button2;
            public Button stopButton2;
            public Button brakeButton2;

            /**
             * All lookups happen once per holder, so rebinding a recycled row on each speed
             * notification does no view searching.
             */
            public MyViewHolder(View view) {
                super(view);
                header1 = (LinearLayout) view.findViewById(R.id.header1);
                header2 = (LinearLayout) view.findViewById(R.id.header2);
                nameTextView1 = (TextView) view.findViewById(R.id.nameTextView1);
                startTextView1 = (TextView) view.findViewById(R.id.startTextView1);
                boostTextView1 = (TextView) view.findViewById(R.id.boostTextView1);
                boostName1TextView = (TextView) view.findViewById(R.id.boost_name1);
                accelerationTextView1 = (TextView) view.findViewById(R.id.accelerationTextView1);
                decelerationTextView1 = (TextView) view.findViewById(R.id.decelerationTextView1);
                maximumTextView1 = (TextView) view.findViewById(R.id.maximumTextView1);
                customScrollBar1 = (CustomScrollBar) view.findViewById(R.id.customScrollBar1);
                dir_button1 = (Button) view.findViewById(R.id.dir_button1);
                stopButton1 = (Button) view.findViewById(R.id.stopButton1);
                brakeButton1 = (Button) view.findViewById(R.id.brakeButton1);

                nameTextView2 = (TextView) view.findViewById(R.id.nameTextView2);
                startTextView2 = (TextView) view.findViewById(R.id.startTextView2);
                boostTextView2 = (TextView) view.findViewById(R.id.boostTextView2);
                accelerationTextView2 = (TextView) view.findViewById(R.id.accelerationTextView2);
                decelerationTextView2 = (TextView) view.findViewById(R.id.decelerationTextView2);
                maximumTextView2 = (TextView) view.findViewById(R.id.maximumTextView2);
                customScrollBar2 = (CustomScrollBar) view.findViewById(R.id.customScrollBar2);
                dir_button2 = (Button) view.findViewById(R.id.dir_button2);
                stopButton2 = (Button) view.findViewById(R.id.stopButton2);
                brakeButton2 = (Button) view.findViewById(R.id.brakeButton2);
            }
        }

        public VerticalAdapter(List<Controller> verticalList) {
            this.verticalList = verticalList;
        }

        /**
         * Inflates by the value getItemViewType returns: 0 for the single-track layout, 2 for the
         * dual-track layout; those are the only two values it produces.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View mView = null;
            switch (viewType) {
                case 0:
                    mView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_multi_single_control, parent, false);
                    break;
                case 2:
                    mView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_multi_dual_control, parent, false);
                    break;
            }

            // Change animations are switched off because rows are rebound by notifyItemChanged on
            // each speed notification; without this each update would cross-fade the row instead
            // of redrawing it in place.
            RecyclerView.ItemAnimator animator = vertical_recycler_view.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            MyViewHolder vh = new MyViewHolder(mView);

            return vh;
        }


        /**
         * Runs on every notifyItemChanged for the row, not just when it scrolls in, so each bind
         * reapplies text, visibility and listeners from the Controller's current state and
         * replaces the previous listeners.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // Captured by every listener set below, so clicks act on the controller bound now; a
            // later rebind installs listeners for whatever controller is then at this position.
            final Controller controller = verticalList.get(position);

            // Until the receiver marks this controller's notifications enabled, the track 1 header
            // stays INVISIBLE, which keeps its space in the layout, and the speed bar ignores
            // touches.
            if(controller.isNotificationsEnabled()) {
                holder.itemView.findViewById(R.id.header1).setVisibility(View.VISIBLE);
                holder.customScrollBar1.enableTouchEvents(true);
            } else {
                holder.itemView.findViewById(R.id.header1).setVisibility(View.INVISIBLE);
                holder.customScrollBar1.enableTouchEvents(false);
            }

            holder.nameTextView1.setText(controller.getName1());
            holder.startTextView1.setText(Integer.toString(controller.getStart1()));
            holder.boostTextView1.setText(Integer.toString(controller.getBoost1()));
            // Exact match on "601": the boost label and value are greyed and the value shown as 0,
            // overriding the getBoost1 text set just above.
            if (controller.getModelNo().equals("601")) {
                // Disable Boost
                holder.boostName1TextView.setTextColor(Color.GRAY);
                holder.boostTextView1.setText("0");
                holder.boostTextView1.setTextColor(Color.GRAY);
            }
            holder.accelerationTextView1.setText(Integer.toString(controller.getAcceleration1()));
            holder.decelerationTextView1.setText(Integer.toString(controller.getDeceleration1()));
            holder.maximumTextView1.setText(Integer.toString(controller.getMaxSpeed1()) + "%");
            // The bar's mode is only pushed when the controller reports getModeChanged601;
            // otherwise the bar keeps the mode it already had.
            if(controller.getModeChanged601() ) {
                holder.customScrollBar1.setMode(controller.getMode());
            }
            // Speeds, the controller and the id are all set before reDraw so the redraw uses this
            // bind's values.
            holder.customScrollBar1.setRequestedSpeed(controller.getRequestedSpeed1());
            holder.customScrollBar1.setActualSpeed(controller.getActualSpeed1());
            holder.customScrollBar1.setController(controller);
            holder.customScrollBar1.setId("customScrollBar1");
            holder.customScrollBar1.reDraw();

            // The icon is placed above the text (top drawable slot), and the label reads FWD or
            // REV from the controller's current direction.
            if (controller.getDirection1().equals(Controller.Direction.FORWARD)){
                holder.dir_button1.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.forward_icon, 0, 0);
                holder.dir_button1.setText("FWD");
            } else {
                holder.dir_button1.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.reverse_icon, 0, 0);
                holder.dir_button1.setText("REV");
            }

            // Direction only toggles when the actual speed is 0. In CONTROLLING the new direction
            // is sent with writeNewSpeeds; in SIMULATING it is only redrawn. With a nonzero actual
            // speed, for example 12 in CONTROLLING, a toast is shown and nothing changes; in any
            // other mode the click does nothing. The FWD/REV label itself changes on the row's
            // next bind.
            holder.dir_button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller.getActualSpeed1() == 0 && controller.getMode() == Controller.DisplayMode.CONTROLLING) {
                        if (controller.getDirection1() == Controller.Direction.FORWARD) {
                            controller.setDirection1(Controller.Direction.REVERSE);
                        } else {
                            controller.setDirection1(Controller.Direction.FORWARD);
                        }
                        // Sends the flipped direction to the device before redrawing the bar.
                        controller.writeNewSpeeds();
                        holder.customScrollBar1.reDraw();
                    } else if (controller.getActualSpeed1() == 0 && controller.getMode() == Controller.DisplayMode.SIMULATING) {
                        if (controller.getDirection1() == Controller.Direction.FORWARD) {
                            controller.setDirection1(Controller.Direction.REVERSE);
                        } else {
                            controller.setDirection1(Controller.Direction.FORWARD);
                        }
                        holder.customScrollBar1.reDraw();
                    } else if (controller.getMode() == Controller.DisplayMode.CONTROLLING || controller.getMode() == Controller.DisplayMode.SIMULATING) {
                        // Shown only when the train is moving and the mode is CONTROLLING or
                        // SIMULATING.
                        Utils.showToastMessage(MultiRecyclerControlActivity.this, "Cannot change direction while train is running");
                    }
                }
            });
            // A long press on a connected 522's row opens its two motors' settings for result 1.
            holder.itemView.setOnLongClickListener(v -> {
                // Both tests must pass: the controller needs a GATT handle from
                // ACTION_GATT_CONNECTED and the exact model "522". The MAC address is passed as
                // the preferences name, and request code 1 is the one onActivityResult handles.
                if (controller.getBluetoothGatt() != null && controller.getModelNo().equals("522")) {
                    Intent intent = new Intent(MultiRecyclerControlActivity.this, DualTrainSettingsActivity.class);
                    intent.putExtra("SETTINGS", controller.getSettings());
                    intent.putExtra("android.intent.extra.PREFERENCES_NAME", controller.getMacAddress());
                    intent.putExtra("DEVICE_NAME1", controller.getName1());
                    intent.putExtra("DEVICE_NAME2", controller.getName2());
                    startActivityForResult(intent, 1);
                }
                // The long press is consumed even when no activity was started, so no other
                // long-press handling runs.
                return true;
            });
            // Track number 1 tells the controller which of its tracks to brake; the dual row's
            // second button passes 2.
            holder.brakeButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.setBrake(1);
                }
            });
            holder.stopButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.setStop(1);
                }
            });

            // Made visible once notifications are enabled; nothing in this bind hides it again.
            if(controller.isNotificationsEnabled()){
                holder.dir_button1.setVisibility(View.VISIBLE);
            }

            // Math.abs makes any nonzero requested speed count, for example -3 or 3 show the brake
            // button in CONTROLLING, while 0 or MONITORING mode hide it.
            if(Math.abs(controller.getRequestedSpeed1()) > 0 && controller.getMode() != Controller.DisplayMode.MONITORING) {
                holder.brakeButton1.setVisibility(View.VISIBLE);
            } else {
                holder.brakeButton1.setVisibility(View.INVISIBLE);
            }

            // Same rule as the brake button but on the actual speed, so Stop stays visible while
            // the train is still moving after the requested speed has reached 0.
            if(Math.abs(controller.getActualSpeed1()) > 0 && controller.getMode() != Controller.DisplayMode.MONITORING) {
                holder.stopButton1.setVisibility(View.VISIBLE);

            } else {
                holder.stopButton1.setVisibility(View.INVISIBLE);
            }

            // Dual-track rows repeat the binding for track 2; single-track rows skip it and leave
            // the track 2 fields unused.
            if (getItemViewType(position) == 2){
                if(controller.isNotificationsEnabled()) {
                    holder.itemView.findViewById(R.id.header2).setVisibility(View.VISIBLE);
                    // Track 1's bar is enabled again here as well; when notifications are disabled
                    // only track 2's bar needs switching off, since track 1's was already handled
                    // above.
                    holder.customScrollBar1.enableTouchEvents(true);
                    holder.customScrollBar2.enableTouchEvents(true);
                } else {
                    holder.itemView.findViewById(R.id.header2).setVisibility(View.INVISIBLE);
                    holder.customScrollBar2.enableTouchEvents(false);
                }

                // verticalList.get(position) is the same object as controller, so these lines read
                // the same Controller's second-track values.
                holder.nameTextView2.setText(verticalList.get(position).getName2());
                holder.startTextView2.setText(Integer.toString(controller.getStart2()));
                holder.boostTextView2.setText(Integer.toString(controller.getBoost2()));
                holder.accelerationTextView2.setText(Integer.toString(controller.getAcceleration2()));
                holder.decelerationTextView2.setText(Integer.toString(controller.getDeceleration2()));
                holder.maximumTextView2.setText(Integer.toString(controller.getMaxSpeed2()) + "%");
                holder.customScrollBar2.setRequestedSpeed(controller.getRequestedSpeed2());
                holder.customScrollBar2.setActualSpeed(controller.getActualSpeed2());
                holder.customScrollBar2.setController(controller);
                holder.customScrollBar2.setId("customScrollBar2");
                holder.customScrollBar2.reDraw();


                if (verticalList.get(position).getDirection2().equals(Controller.Direction.FORWARD)){
                    holder.dir_button2.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.forward_icon, 0, 0);
                    holder.dir_button2.setText("FWD");
                } else {
                    holder.dir_button2.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.reverse_icon, 0, 0);
                    holder.dir_button2.setText("REV");
                }

                // Same rules as track 1's button, applied to direction2 and actual speed2: toggle
                // only at standstill, write in CONTROLLING, redraw only in SIMULATING, toast while
                // moving.
                holder.dir_button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (controller.getActualSpeed2() == 0 && controller.getMode() == Controller.DisplayMode.CONTROLLING) {
                            if (controller.getDirection2() == Controller.Direction.FORWARD) {
                                controller.setDirection2(Controller.Direction.REVERSE);
                            } else {
                                controller.setDirection2(Controller.Direction.FORWARD);
                            }
                            controller.writeNewSpeeds();
                            holder.customScrollBar2.reDraw();
                        } else if (controller.getActualSpeed2() == 0 && controller.getMode() == Controller.DisplayMode.SIMULATING) {
                            if (controller.getDirection2() == Controller.Direction.FORWARD) {
                                controller.setDirection2(Controller.Direction.REVERSE);
                            } else {
                                controller.setDirection2(Controller.Direction.FORWARD);
                            }
                            holder.customScrollBar2.reDraw();
                        } else if (controller.getMode() == Controller.DisplayMode.CONTROLLING || controller.getMode() == Controller.DisplayMode.SIMULATING) {
                            Utils.showToastMessage(MultiRecyclerControlActivity.this, "Cannot change direction while train is running");
                        }
                    }
                });
                // Passes 2 so the controller brakes its second track.
                holder.brakeButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.setBrake(2);
                    }
                });
                holder.stopButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.setStop(2);
                    }
                });

                // As for track 1, this only ever makes the button visible.
                if(controller.isNotificationsEnabled()){
                    holder.dir_button2.setVisibility(View.VISIBLE);
                }

                // Track 2 buttons follow the same rule as track 1.
                if(Math.abs(controller.getRequestedSpeed2()) > 0 && controller.getMode() != Controller.DisplayMode.MONITORING) {
                    holder.brakeButton2.setVisibility(View.VISIBLE);
                } else {
                    holder.brakeButton2.setVisibility(View.INVISIBLE);
                }

                // Stop for track 2 follows actual speed 2, so either track's Stop can show
                // independently of the other.
                if(Math.abs(controller.getActualSpeed2()) > 0 && controller.getMode() != Controller.DisplayMode.MONITORING) {
                    holder.stopButton2.setVisibility(View.VISIBLE);

                } else {
                    holder.stopButton2.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return verticalList.size();
        }

        /**
         * Uses contains, not equals, so any model number holding 601, 602 or 603, for example
         * "601A", gets the single-track layout; every other model, including "522", gets the
         * dual-track layout.
         */
        @Override
        public int getItemViewType(int position) {
            String modelNo = verticalList.get(position).getModelNo();
            if (modelNo.contains("601") || modelNo.contains("602") || modelNo.contains("603")) {
                // Single track layout - type 0
                return 0;
            } else {
                // Dual track layout - type 2
                return 2;
            }
        }
    }


    /**
     * Ordered list of controllers for this screen; index i is the adapter position and the index
     * given to connectGatt, and entries are removed when a fully discovered controller
     * disconnects.
     */
    private ArrayList<Controller> mControllers =  new ArrayList<Controller>();


    /**
     * Null until onServiceConnected and again after onServiceDisconnected or onDestroy.
     */
    private BluetoothLeService  mBluetoothLeService;

    /**
     * Connects controllers one at a time: it picks the first entry whose services are not yet
     * discovered and schedules its connection. It is called from the receiver after a controller's
     * name reads finish, so each device completes its read chain before the next starts. When
     * every entry is discovered it instead schedules speed notifications for all of them.
     */
    private void connectNextController() {
        boolean foundOne = false;
        // The scan restarts from 0 each call, so the lowest-indexed undiscovered controller is
        // always chosen first.
        for (int i = 0; i < mControllers.size(); i++) {
            if (!(mControllers.get(i).getServicesDiscovered())) {
                // Found one that is still not connected - call to connect next controller

                final Controller next = mControllers.get(i);
                Log.d(TAG, "New connect i = " + i + " Add = " + mControllers.get(i).getMacAddress() + " Name = " + mControllers.get(i).getAdvertisedName());
                // A Handler built without a looper uses the current thread's looper; it is called
                // from the receiver's onReceive, which runs on the main thread here.
                Handler handler = new Handler();
                // The connect request is posted 150 ms later, not made inside the broadcast
                // callback that triggered this call. The controller is captured here, and is
                // connected only if it is still listed and the service still bound when it runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Delayed New Connect");
                        if (mBluetoothLeService != null && mControllers.contains(next)) {
                            // indexOf is evaluated when the runnable runs, so if an entry before
                            // it was removed during the 150 ms the service still gets the
                            // controller's current index.
                            mBluetoothLeService.connectGatt(mControllers.indexOf(next), next.getMacAddress());
                        }
                    }
                }, 150);

                // Only one connection is scheduled per call; the next one waits for this
                // controller's chain to finish.
                foundOne = true;
                break;
            }
        }

        // foundOne stays false only when every controller, or none, is left to check, for example
        // after all have reported services discovered.
        if (!foundOne) {
            // All controllers connected - enable speed notifications one after another
            try {
                // Each runnable captures its own controller, so a delayed write goes to the one
                // read at scheduling time even if the list changes before it fires.
                for (int i = 0; i < mControllers.size(); i++) {
                    final Controller tempController = mControllers.get(i);
                    // Delays of (i + 1) * 200 ms space the writes out: with three controllers they
                    // fire at 200, 400 and 600 ms, so notification requests go out one at a time.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            tempController.writeSpeedNotifications(true);
                            Log.d(TAG, " setNotificationsEnabled for " + tempController.getModelNo());

                        }
                    }, (i + 1) * 200);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in connectNextController " + e);
            }
        }

        createDisplay();
    }

    /**
     * Drives start-up once the service binds: initialise it, flag every controller as
     * service-connected, connect index 0 to start the chain, and set up simulators if simulating.
     * A failed initialize or a false connection status closes the activity.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which holds for a service
            // bound in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // finish() here ends the activity before any controller is flagged or connected.
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }

            // Set only after initialize succeeds, so onDestroy treats the service as connected
            // only when it was usable.
            mServiceConnected = true;

            // Every controller is told the service is connected before any connection attempt
            // starts.
            for (int i = 0; i < mControllers.size(); i++) {
                mControllers.get(i).setServiceConnected(true);
            }

            // Automatically connects to the device upon successful start-up initialization.
            String macAddress = mControllers.get(0).getMacAddress();
            // Connect to first one on the list
            mBluetoothLeService.connectGatt(0, macAddress);

            // setupSimulators connects indices 0 and 1 itself and fills their names and settings
            // from saved preferences.
            if (simulating) {
                setupSimulators();
            }

            // Checked after the connect calls, so a service that reports no connection at this
            // point closes the activity.
            if (!mBluetoothLeService.getConnectionStatus()) {
                finish();
            }
        }

        // Called by the system when the service's process goes away, not on unbindService; the
        // handle and flag are cleared so later code sees no service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;

            mServiceConnected = false;
        }
    };


    /**
     * Set only in onCreate; when true, setupSimulators runs on bind and incoming speed
     * notification bytes are not applied to the controllers.
     */
    private Boolean simulating = false;


    /**
     * Handles every GATT event broadcast by the service. Each event carries the device address;
     * the GATT handle and the Controller for it are looked up first, and the action then decides
     * which step of the connect-and-read chain runs next.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counted on entry and counted back down on the last line of onReceive.
            intCount = intCount + 1;
            final int j =intCount;
            final String action = intent.getAction();
            Bundle b = intent.getExtras();
            final String address;
            final byte[] byteArrayValue;
            UUID characteristicUUID = null;
            BluetoothGatt bluetoothGatt;
            Controller controller;

            // The address comes from the broadcast's extras and is used for both lookups below;
            // getController requires it to be non-null.
            address = intent.getStringExtra("com.bluetooth.le.DEVICE_ADDRESS");
            bluetoothGatt = mBluetoothLeService.getGattFromAddress(address);

            // Null when the address is not in mControllers, for example after that controller's
            // row was removed.
            controller = getController(address); // Connected Controller
            // The characteristic UUID is only present on data and write events; it stays null when
            // the extras are empty.
            if (b != null && b.size() > 0) {
                characteristicUUID = (UUID) b.get("com.bluetooth.le.CHARACTERISTIC");
            }

            // The GATT handle is stored only when both lookups succeed; the long-press settings
            // screen and later reads depend on it being set.
            if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "BroadcastReceiver ACTION_GATT_CONNECTED ---------------------- to " + address + " -- " + bluetoothGatt);

                if (bluetoothGatt != null && controller != null) {
                    controller.setBluetoothGatt(bluetoothGatt);
                    Log.d(TAG, "BroadcastReceiver ACTION_GATT_CONNECTED ---------------------- to " + address + " -- " + bluetoothGatt.toString() + " , " + controller.getBluetoothGatt().toString());
                }

            } else if ("com.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {


                // found means a controller somewhere is still mid-discovery; reconnect means the
                // address belongs to a listed controller and should be dropped.
                Boolean found = false;
                Boolean reconnect = false;
                // While any controller still has undiscovered services, the disconnect triggers a
                // new connection request for the disconnected device, under its own index.
                for (int i = 0; i < mControllers.size(); i++) {
                    // Checks the whole list, not just the disconnected device: while any
                    // controller is undiscovered, the disconnected one is asked to connect again
                    // under its own index.
                    if (mControllers.get(i).getServicesDiscovered() == false) {
                        mBluetoothLeService.connectGatt(mControllers.indexOf(controller), address);
                        found = true;
                        break;
                    }
                }

                // The initial 5 is never read: i is used only when reconnect is true, and then the
                // loop below has set it to the matching index.
                int i = 5;
                if (!found) {
                    // Runs only after every controller has discovered its services, and finds the
                    // disconnected one's position.
                    for (i = 0; i < mControllers.size(); i++) {
                        if (mControllers.get(i).getMacAddress().equals(address)) {
                            reconnect = true;
                            break;
                        }
                    }
                }

                // Despite the name, a set reconnect removes the controller from the screen rather
                // than reconnecting it.
                if (reconnect) {

                    // Notifications are flagged off before removal, so any code still holding this
                    // Controller sees it as inactive.
                    mControllers.get(i).setNotificationsEnabled(false);

                    // Removing from mControllers also shrinks the adapter's list, since both are
                    // the same object.
                    mControllers.remove(i);

                    verticalAdapter.notifyItemRemoved(i);
                    verticalAdapter.notifyItemChanged(i);
                    // Rebinds every row from the removed position onward so their positions match
                    // the shifted list: with three rows and index 1 removed, the two remaining
                    // rows keep positions 0 and 1, and the range starts at 1 with count 2.
                    verticalAdapter.notifyItemRangeChanged(i, verticalAdapter.getItemCount());

                    Log.d(TAG, "mControllers Count1 = " + mControllers.size() + " vertAdapter Count1 = " + verticalAdapter.getItemCount());
                    // With no rows left there is nothing to control, so a toast is shown and the
                    // activity closes.
                    if (verticalAdapter.getItemCount() == 0) {
                        Utils.showToastMessage(MultiRecyclerControlActivity.this, " NO CONTROLLERS CONNECTED !!!!! ");
                        finish();
                    }

                }

            } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Both lookups must succeed; the discovery is otherwise ignored and
                // connectNextController will still treat this controller as undiscovered.
                if (bluetoothGatt != null && controller != null) {
                    Log.d(TAG, "BroadcastReceiver Gatt Services Discovered ----------------- from " + address + " -- " + bluetoothGatt + " , " + controller.getBluetoothGatt());
                    // connectNextController skips controllers with this flag, and the disconnect
                    // branch uses it to choose between reconnecting and removing.
                    controller.setServicesDiscovered(true);
                    Log.e(TAG, "Services Discovered for " + controller.getModelNo() + " , " + controller.getAdvertisedName());
                    // Starts the read chain; the reply arrives as ACTION_DATA_AVAILABLE for the
                    // settings characteristic.
                    controller.readSettingsFromController();
                }


            } else if ("com.bluetooth.le.ACTION_NOTIFICATION_ENABLED".equals(action)) {

                // Precondition: the address must belong to a listed controller, since controller
                // is used here without a null check.
                controller.setNotificationsEnabled(true);

                Log.e(TAG, "ACTION_NOTIFICATION_ENABLED ----------------- from " + controller.getModelNo());
                // The same row is refreshed once for each controller with notifications enabled,
                // so with three enabled it is notified three times and with none it is not
                // refreshed.
                for (int i = 0; i< mControllers.size(); i++) {
                    if (mControllers.get(i).isNotificationsEnabled()) {
                        verticalAdapter.notifyItemChanged(mControllers.indexOf(controller));
                    }
                }

            } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The raw bytes are read once here and used by the speed notification branch.
                byteArrayValue = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
                // Settings reply: stored on the controller, then name 1 is requested, the second
                // step of the read chain.
                if (characteristicUUID.equals(mBluetoothLeService.accDecMaxSettingsCharacteristic.getUuid())) {
                    settings = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
                    if(bluetoothGatt != null && controller != null) {
                        controller.setSettings(settings);
                    }

                    // Runs whether or not the lookups above succeeded, so controller must be
                    // non-null by this point.
                    controller.readName1FromController();

                } else if (characteristicUUID.equals(mBluetoothLeService.name1Characteristic.getUuid())) {
                    // Found name 1
                    try {
                        // Names arrive as UTF-8 bytes; the UnsupportedEncodingException below
                        // cannot occur for UTF-8 on Android but is required by this constructor.
                        String deviceName = new String(intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES"), "UTF-8");
                        // trim removes leading and trailing characters up to U+0020, including NUL
                        // padding, so "Loop A" followed by two zero bytes becomes "Loop A".
                        deviceName = deviceName.trim();
                        Log.d(TAG, "In name1Characteristic Name1 = " + deviceName + " macAdd = " + controller.getMacAddress() + " -- " + bluetoothGatt.toString() + " , " + controller.getBluetoothGatt().toString());


                        if(bluetoothGatt != null && controller != null) {
                            controller.setName1(deviceName);
                            verticalAdapter.notifyItemChanged(mControllers.indexOf(controller));

                        }

                        // Only a 522 has a second name to read; any other model has finished its
                        // chain, so the next controller is connected.
                        if (controller.getModelNo().equals("522")) {
                            controller.readName2FromController();
                        } else {
                            connectNextController();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Can't decode the advertised name
                        Log.e(TAG, "UnsupportedEncodingException in deviceName!!!!!!!!!!!!!!!!!");
                    }
                } else if (controller.getModelNo().equals("522") && characteristicUUID.equals(mBluetoothLeService.name2Characteristic.getUuid())) {
                    // Found name 2
                    try {
                        // Reached only for a 522, after its name 1 read requested name 2.
                        String deviceName = new String(intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES"), "UTF-8");
                        deviceName = deviceName.trim();
                        Log.d(TAG, "In name2Characteristic Name2 = " + deviceName + " macAdd = " + controller.getMacAddress());

                        if(bluetoothGatt != null && controller != null) {
                            controller.setName2(deviceName);
                        }

                        // Name 2 ends a 522's read chain, so the next controller is connected
                        // whether or not the name was stored.
                        connectNextController();

                    } catch (UnsupportedEncodingException e) {
                        // Can't decode the advertised name
                        Log.e(TAG, "UnsupportedEncodingException in deviceName!!!!!!!!!!!!!!!!!");
                    }
                } else if (characteristicUUID.equals(mBluetoothLeService.speedNotificationsCharacteristic.getUuid())) {
                    // Update display
                    try {
                        Log.d(TAG, controller.getName1() + " (" + address + ") Rx Data = " + intent.getStringExtra("com.bluetooth.le.EXTRA_DATA") + " from " + controller.getName1() + " Should call onBindViewHolder");

                        // While simulating, the received bytes are not applied; the row is still
                        // rebound with whatever state the controller already holds.
                        if(!simulating) {
                            controller.updateLocalNotifications(byteArrayValue);
                        }

                        // Rebinding the row is what refreshes the speed bars and the brake, stop
                        // and direction buttons from the controller's new values.
                        verticalAdapter.notifyItemChanged(mControllers.indexOf(controller));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in displaying Parameters !!!!!!!!!!!!!!!!! " + characteristicUUID + " exception = " + e);
                    }
                }
            } else if ("com.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
                // Write confirmations chain the next write: a completed settings write triggers
                // writing name 1, and a completed name 1 write triggers name 2, so each write
                // waits for the previous one.
                byteArrayValue = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA_BYTES");
                Log.d(TAG, "ACTION_DATA_WRITE to " + address + " Rx Data = " + intent.getStringExtra("com.bluetooth.le.EXTRA_DATA") + " from " + characteristicUUID.toString() + " from " + controller.getMacAddress());
                if (characteristicUUID.equals(mBluetoothLeService.accDecMaxSettingsCharacteristic.getUuid())){
                    controller = getController(address);
                    controller.writeName1ToController();
                }

                if (characteristicUUID.equals(mBluetoothLeService.name1Characteristic.getUuid())) {
                    controller = getController(address);
                    controller.writeName2ToController();
                }
            } else {

                // Every action the filter registers has its own branch above, so this logs and
                // toasts any other action that reaches the receiver.
                Log.e(TAG, "BroadcastReceiver Unknown Action Received -------------------- " + action + " from " + address);

                Utils.showToastMessage(getBaseContext(), " PROBLEM CONNECTING TO CONTROLLER ");

            }
            // Not reached if a branch above throws, since nothing here catches for the whole
            // method.
            intCount = intCount - 1;
        }

    };

    /**
     * Linear search by MAC address over mControllers; returns the first match or null when none
     * matches. Precondition: address is non-null, since equals is called on it.
     */
    private Controller getController(String address) {
        for (int i = 0; i < mControllers.size(); i++) {
            if (address.equals(mControllers.get(i).getMacAddress())) {
                return mControllers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.e(TAG, "OnActivityResult requestCode = "+requestCode+" resultCode = "+resultCode+" !!!!!!!!!!!!!!!!!!!!!");

        // See which child activity is the caller.
        switch (requestCode) {
            // Request code 1 is the one used by the long-press handler for the 522 settings
            // screen.
            case 1:
                // Any other result code, such as RESULT_CANCELED, leaves the controller unchanged.
                if (resultCode == RESULT_OK) {
                    // Result is OK - return data in extra
                    byte[] values = intent.getExtras().getByteArray("UPDATED_SETTINGS");
                    String name1 = null;
                    String name2 = null;

                    // Either name may be null if the settings screen did not return it; the values
                    // are set on the controller as they are.
                    name1 = intent.getExtras().getString("UPDATED_NAME1");
                    name2 = intent.getExtras().getString("UPDATED_NAME2");

                    // Precondition: the returned address must match a listed controller, since the
                    // result is used without a null check.
                    String returnedAddress = intent.getExtras().getString("ADDRESS");

                    // The write started here leads, through ACTION_DATA_WRITE, to the name writes
                    // in the receiver.
                    Controller controller =  getController(returnedAddress);
                    controller.writeSettingsToController(values);
                    controller.setName1(name1);
                    controller.setName2(name2);
                    verticalAdapter.notifyItemChanged(mControllers.indexOf(controller));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called only when simulating, which onCreate sets only with at least two controllers, so
     * indices 0 and 1 exist. It connects both, marks them as sending notifications without waiting
     * for the real chain, starts their simulators and loads their saved names and settings.
     */
    private void setupSimulators() {
        Log.d(TAG, "Setting up Simulators");
        Controller controller1 = mControllers.get(0);
        Controller controller2 = mControllers.get(1);

        // Indices 0 and 1 are connected directly instead of one by one through
        // connectNextController.
        mBluetoothLeService.connectGatt(0, controller1.getMacAddress());
        mBluetoothLeService.connectGatt(1, controller2.getMacAddress());

        controller1.setName1(controller1.getName1());
        controller2.setName1(controller2.getName1());
        controller2.setName2(controller2.getName2());

        // Set here because simulated controllers do not report ACTION_NOTIFICATION_ENABLED; the
        // rows then show their headers and accept touches.
        controller1.setNotificationsEnabled(true);
        controller2.setNotificationsEnabled(true);

        controller1.simulatorStart(mBluetoothLeService, "Control");
        controller2.simulatorStart(mBluetoothLeService, "Control");

        try {
            // The saved list is keyed by MAC address; entry 0 is name 1 and entries 4 to 8 go to
            // settings bytes 0, 1, 2, 3 and 10.
            List<String> mySettings = Utils.loadPreferencesNew(this, controller1.getMacAddress());
            trackName1 = mySettings.get(0);
            // Byte.parseByte accepts only -128 to 127, so a saved "200" throws
            // NumberFormatException; the catch then skips every remaining assignment, including
            // the second controller's.
            settings[0] = (byte)Byte.parseByte(mySettings.get(4));
            settings[1] = (byte)Byte.parseByte(mySettings.get(5));
            settings[2] = (byte)Byte.parseByte(mySettings.get(6));
            settings[3] = (byte)Byte.parseByte(mySettings.get(7));
            settings[10] = (byte)Byte.parseByte(mySettings.get(8));
            // Byte 8 is set to the fixed value 4 for both simulated controllers.
            settings[8] = 4;

            controller1.setName1(trackName1);
            controller1.setSettings(settings);

            // The second controller also uses entry 1 as name 2 and entries 9 to 13 for settings
            // bytes 4, 5, 6, 7 and 12.
            mySettings = Utils.loadPreferencesNew(this, controller2.getMacAddress());
            trackName1 = mySettings.get(0);
            trackName2 = mySettings.get(1);
            settings[0] = (byte)Byte.parseByte(mySettings.get(4));
            settings[1] = (byte)Byte.parseByte(mySettings.get(5));
            settings[2] = (byte)Byte.parseByte(mySettings.get(6));
            settings[3] = (byte)Byte.parseByte(mySettings.get(7));
            settings[10] = (byte)Byte.parseByte(mySettings.get(8));
            settings[4] = (byte)Byte.parseByte(mySettings.get(9));
            settings[5] = (byte)Byte.parseByte(mySettings.get(10));
            settings[6] = (byte)Byte.parseByte(mySettings.get(11));
            settings[7] = (byte)Byte.parseByte(mySettings.get(12));
            settings[12] = (byte)Byte.parseByte(mySettings.get(13));
            // The same settings array filled for the first controller is refilled here before
            // being set on the second.
            settings[8] = 4;

            controller2.setName1(trackName1);
            controller2.setName2(trackName2);
            controller2.setSettings(settings);


        } catch (Exception e) {
            // Logged only; the controllers keep whatever names and settings they had before the
            // failure.
            Log.e(TAG, "Exception in getPreferences in OnResume");
        }
        return;
    }

    /**
     * The six actions here are the ones the receiver dispatches on.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.le.ACTION_NOTIFICATION_ENABLED");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_WRITE");
        return intentFilter;
    }

    /**
     * Binds the service and registers the receiver each time the activity comes to the front;
     * onPause unregisters the receiver, while the binding is released in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "*** ON-RESUME ***");


        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected then starts
        // the connection chain.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    mGattUpdateReceiver,
                    makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        }

        else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        createDisplay();
    }

    /**
     * The receiver is unregistered so no GATT events reach this activity while it is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.e(TAG, "*** ON-PAUSE ***");
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the catch logs it instead.
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception in OnPause " + e);
        }
        return;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * Tears down in order: notifications off on each controller, simulators stopped, service
     * unbound, then the service's readings cleared and closed. Any exception is logged and skips
     * the remaining steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "*** ON-DESTROY ***");

        try {

            if (mServiceConnected) {
                mBluetoothGatts.size();
            }

            // Notifications are switched off while the service is still bound.
            for (int i = 0; i < mControllers.size(); i++) {
                mControllers.get(i).disableNotifications();
            }

            // Mirrors onCreate's simulator test using the controllers' own checks, and only with
            // at least two controllers, so both indices exist.
            if (mControllers.size() > 1) {
                if (mControllers.get(0).is602Simulator() || mControllers.get(1).is522Simulator()) {
                    mControllers.get(0).simulatorStop();
                    mControllers.get(1).simulatorStop();
                }
            }


            // Releases the binding made in onResume; onServiceDisconnected is not called for this.
            unbindService(mServiceConnection);

            // Guarded because the handle is null if the service never bound or was lost.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.clearReadings();
                mBluetoothLeService.close();
                mBluetoothLeService = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in OnDestroy " + e);
        }
        return;
    }

    private void createDisplay() {

    }

}
