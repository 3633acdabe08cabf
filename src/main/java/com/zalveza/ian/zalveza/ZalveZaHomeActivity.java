/*
 * The start screen lists the two simulators first, then each controller that the Bluetooth LE scan
 * finds. mControllers and mRows grow together in addController, so a tapped row's position is also
 * the index of its controller. onCreate checks permissions and either starts the scan or asks for
 * permissions, and onRequestPermissionsResult starts it once they are granted. Each new scan
 * result that carries a model number is added to the list, and addController opens the
 * controller's screen at once when its saved preference is set. The two buttons pass either the
 * found controllers or the two simulators to the multi-control screen.
 */
package com.zalveza.ian.zalveza;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's start: lists the two simulators and the controllers that a Bluetooth LE scan finds,
 * and opens their control screens.
 */
public class ZalveZaHomeActivity extends Activity {

    private static final String TAG = "ZalveZaHomeActivity";
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Holds the simulators at indexes 0 and 1, then the scanned controllers in order found,
     * matching mRows row for row; the list click, the simulators button and the about menu all
     * index into it.
     */
    private final ArrayList<Controller> mControllers = new ArrayList<>();
    /**
     * Holds only the controllers the scan found, never the simulators, so the multi button can
     * tell when nothing is in range.
     */
    private final ArrayList<Controller> mFoundControllers = new ArrayList<>();
    private final ArrayList<String> mRows = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zalveza_home);

        // The adapter shows mRows directly, so every change to mRows needs notifyDataSetChanged to
        // appear.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mRows);
        ListView listView = (ListView) findViewById(R.id.controllerListView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openController(mControllers.get(position));
            }
        });

        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Simulators get their fixed addresses and a built advert in the same format as a real
        // one, with RSSI and timestamp 0, so Controller parses both the same way.
        addController(new Controller(mBluetoothAdapter.getRemoteDevice(Controller.SIMULATOR_602), simulatorAdvert("602 Simulator", "602"), 0, 0));
        addController(new Controller(mBluetoothAdapter.getRemoteDevice(Controller.SIMULATOR_522), simulatorAdvert("522 Simulator", "522"), 0, 0));

        findViewById(R.id.multiButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFoundControllers.size() > 0) {
                    openMultiControl(mFoundControllers);
                } else {
                    Utils.showToastMessage(ZalveZaHomeActivity.this, "No controllers found");
                }
            }
        });
        findViewById(R.id.simulatorsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first two entries are always the simulators, because onCreate adds them
                // before any scan can add more; the copy is needed because an Intent extra takes
                // an ArrayList, not a subList view.
                openMultiControl(new ArrayList<>(mControllers.subList(0, 2)));
            }
        });

        // Any exception while colouring the action bar is ignored, so the screen still starts with
        // the default colour.
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        } catch (Exception e) {
        }

        // Before Android 12 a scan finds nothing without the location permission
        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // If any single permission is missing, the whole set is requested and onCreate returns;
        // the scan then starts from onRequestPermissionsResult instead.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan starts only if every requested permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Utils.showToastMessage(this, "Bluetooth permissions are needed to find controllers");
                return;
            }
        }
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mScanner is still null if the scan never started, for example when permissions were
        // refused.
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            Intent intent = new Intent(this, AboutPageActivity.class);
            // The about page gets the whole list, and the product name and version come from entry
            // 0, the 602 simulator, whose advert carries version "1.00".
            intent.putParcelableArrayListExtra("com.zalveza.ian.zalveza.Controller", mControllers);
            intent.putExtra("android.intent.extra.PRODUCT_NAME", mControllers.get(0).getAdvertisedName());
            intent.putExtra("android.intent.extra.FIRMWARE_VERSION", mControllers.get(0).getSoftwareVersion());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The advert form that Controller reads: 0x17, 0x09, a 15-byte name, the model, the version
    private static byte[] simulatorAdvert(String name, String model) {
        // Layout: byte 0 is the record length (0x17 = 23 bytes after it), byte 1 is the local-name
        // type 0x09, bytes 2–16 hold the name (zero-padded; "602 Simulator" fills 13), 17–19 the
        // model and 20–23 the version; model must supply at least 3 bytes.
        byte[] advert = new byte[24];
        advert[0] = 0x17;
        advert[1] = 0x09;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, advert, 2, Math.min(nameBytes.length, 15));
        System.arraycopy(model.getBytes(StandardCharsets.UTF_8), 0, advert, 17, 3);
        System.arraycopy("1.00".getBytes(StandardCharsets.UTF_8), 0, advert, 20, 4);
        return advert;
    }

    private void startScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off, which the check below
        // reports.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Utils.showToastMessage(this, "Turn Bluetooth on to find controllers");
            return;
        }
        mScanner.startScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // The scanner reports the same device repeatedly, so an address that is already
            // listed, including a simulator address, is dropped here.
            for (Controller known : mControllers) {
                if (known.getMacAddress().equals(address)) return;
            }
            if (result.getScanRecord() == null) return;
            // The scan record's raw bytes are parsed by Controller the same way as the simulators'
            // adverts.
            Controller controller = new Controller(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi(), result.getTimestampNanos());
            // Only a controller's advert holds the name record with its model number
            if (controller.getModelNo().trim().isEmpty()) return;
            Log.d(TAG, "Found " + controller.getAdvertisedName() + " at " + address);
            mFoundControllers.add(controller);
            addController(controller);
        }
    };

    private void addController(Controller controller) {
        mControllers.add(controller);
        mRows.add(controller.getAdvertisedName() + "   " + controller.getModelNo() + "   " + controller.getMacAddress());
        mAdapter.notifyDataSetChanged();
        // A listed controller or simulator whose saved Auto-Connect is ticked opens at once
        if (Utils.loadPreferencesNew(this, controller.getMacAddress()).get(14).equals("true")) {
            openController(controller);
        }
    }

    private void openController(Controller controller) {
        // Only model "522" gets the dual-motor screen; every other model, including 602, opens
        // TrainControlActivity.
        Class<?> screen = controller.getModelNo().equals("522") ? DualControlActivity.class : TrainControlActivity.class;
        Intent intent = new Intent(this, screen);
        intent.putExtra("com.zalveza.ian.zalveza.Controller", controller);
        startActivity(intent);
    }

    private void openMultiControl(ArrayList<Controller> controllers) {
        Intent intent = new Intent(this, MultiRecyclerControlActivity.class);
        intent.putParcelableArrayListExtra("com.zalveza.ian.zalveza.Controller", controllers);
        startActivity(intent);
    }
}
