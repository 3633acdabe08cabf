/*
 * Loads the saved records once, shows one row per record, and returns the chosen record and its
 * position to the screen that started it.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the saved settings records. A row's select button answers RESULT_OK with that row's
 * RECORD and LINE_NO and closes the list.
 */
public class SavedSettingsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SavedSettingsActivity";
    private ArrayList<byte[]> mRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_settings);

        // Row positions match indices in mRecords, since both lists are built in the same order.
        mRecords = new SavedSettings().loadRecords(this);
        ArrayList<SavedLocalSetting> lines = new ArrayList<>();
        for (int i = 0; i < mRecords.size(); i++) {
            lines.add(new SavedLocalSetting(0, mRecords.get(i)));
        }
        ((ListView) findViewById(R.id.savedSettingsListView)).setAdapter(new CustomSavedSettingsArrayAdapter(this, lines));
    }

    @Override
    public void onClick(View v) {
        // Expects the clicked view's tag to be the row position as an Integer.
        int position = (Integer) v.getTag();
        Intent intent = new Intent();
        intent.putExtra("RECORD", mRecords.get(position));
        intent.putExtra("LINE_NO", position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
