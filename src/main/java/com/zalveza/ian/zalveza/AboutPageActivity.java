/*
 * Shows an about page that lists the phone's details, the app version and one row for each
 * controller handed in through the launching Intent. All the work happens once in onCreate: it
 * reads the Intent extras, keeps the screen on, sets the layout and the inset padding, builds the
 * rows as CustomListViewLine items, binds them to the list view through a CustomArrayAdapter and
 * then colours the action bar. The other lifecycle callbacks only log.
 */
package com.zalveza.ian.zalveza;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

public class AboutPageActivity extends Activity {
    private static final String TAG = "AboutPageActivity";
    /**
     * Holds the rows built in onCreate and feeds them to the list view; it is set only once the
     * whole list has been built.
     */
    private ArrayAdapter<CustomListViewLine> mImagesArrayAdapter;
    private String mFirmwareVersion;
    private String mProductName;
    private CheckBox autoCheckBox;
    private Boolean mAutoEnabled;
    private ImageView productView;
    private TextView productTextView;
    private TextView firmwareTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "*** ON-CREATE ***");

        // The launching Intent must carry extras, since the name and firmware strings are read
        // from them here.
        Bundle extras = getIntent().getExtras();
        mProductName = extras.getString("android.intent.extra.PRODUCT_NAME");
        mFirmwareVersion = extras.getString("android.intent.extra.FIRMWARE_VERSION");

        // Keep screen on while this page is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set the layout
        setContentView(R.layout.activity_about_page);

        // Apply the system bar insets as padding and consume them so they are not passed on to
        // other layouts.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pad all four edges, the left one too for a bar or cutout on that side.
            v.setPadding(inset.left , inset.top, inset.right, inset.bottom);
            Log.e(TAG,"Inserts..........left " + inset.left + ", top " + inset.top +", right "
                    + inset.right + ", bottom " + inset.bottom);

            // Return CONSUMED so the window insets are not passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // The version name is looked up from this app's own package info, with no flags needed.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appVersionString = pInfo.versionName;

        String deviceString = "Device: " + Build.MANUFACTURER + " - " + Build.MODEL + "; ";
        String osString = "OS Version " + Build.VERSION.RELEASE + "; ";
        String resolutionString = "Res = " + getResources().getDisplayMetrics().widthPixels +
                " x " + getResources().getDisplayMetrics().heightPixels + "; ";
        // Width in density-independent pixels, with integer division: a 1080 pixel wide screen at
        // 480 dpi gives 1080 * 160 / 480 = 360dp.
        String dpiHString = "dp = " +
                getResources().getDisplayMetrics().widthPixels * 160 /
                        getResources().getDisplayMetrics().densityDpi + "dp; ";
        String dpiString = "dpi = " + getResources().getDisplayMetrics().densityDpi + "dpi; ";
        // Adds a string resource to the device line, which shows which dimension values the device
        // picked up.
        String dimenString = "dim = sw" + getResources().getString(R.dimen.tag);

        // The controllers arrive as a parcelable list under this key; if the extra is absent, the
        // size call below throws and the catch skips the whole list, so no rows are shown.
        ArrayList<Controller> controllers = getIntent().getExtras().getParcelableArrayList("com.zalveza.ian.zalveza.Controller");

        CustomListViewLine lineItem;
        ArrayList<CustomListViewLine> imagesList = new ArrayList<>();


        // The first two rows are fixed: a black device row joining all the strings above, then a
        // yellow row with the app version.
        lineItem = new CustomListViewLine(1, "Device", Color.BLACK, "",
                deviceString + osString + resolutionString + dpiHString + dpiString + dimenString,
                "Device");
        imagesList.add(lineItem);

        lineItem = new CustomListViewLine(1, "zalveZa App", Color.YELLOW, "",
                "Version = " + appVersionString,"Device");
        imagesList.add(lineItem);

        try {
            // Each controller adds one green row, with its quoted name and Bluetooth address as
            // the title and its model, software version and RSSI as the detail.
            for (int i = 0; i < controllers.size(); i++) {
                String address = controllers.get(i).getMacAddress();
                String advertisedName = controllers.get(i).getAdvertisedName();
                String modelNumber = controllers.get(i).getModelNo();
                String software = controllers.get(i).getSoftwareVersion();
                String rssi = controllers.get(i).getRssi();

                lineItem = new CustomListViewLine(1,
                        "Name = \"" + advertisedName +
                                "\"    BT Address = " + address,
                        Color.GREEN, "",
                        "Model No. = " + modelNumber + "   Software Version = " + software +
                                "   RSSI = " + rssi,
                        "Device");
                imagesList.add(lineItem);
            }

            // Display a list of units connected
            mImagesArrayAdapter =
                    new CustomArrayAdapter(this, R.layout.listview_row, imagesList);

            // The adapter is attached only after every row has been added, so the list is filled
            // in a single pass.
            ListView listView = (ListView) findViewById(R.id.aboutListView);

            listView.setAdapter(mImagesArrayAdapter);
            imagesList = null;
        } catch (Exception e) {
            Log.e(TAG , "File not Found Exception " + e);
        }
        try {
            // Colour the action bar background
            ActionBar actionBar = getActionBar();
            int actionBarColour = getResources().getColor(R.color.actionbar);
            ColorDrawable colorDrawable = new ColorDrawable(actionBarColour);
            actionBar.setBackgroundDrawable(colorDrawable);

        } catch (Exception e) {
            Log.e(TAG , "Exception");
        }
    }

    /**
     * The remaining callbacks call through to the superclass first and then only log which
     * lifecycle stage was reached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "*** ON-RESUME ***");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "*** ON-PAUSE ***");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "*** ON-STOP ***");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "*** ON-DESTROY ***");
    }
}
