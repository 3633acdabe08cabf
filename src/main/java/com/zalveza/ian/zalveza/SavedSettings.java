/*
 * saveRecord reads every stored record back through loadRecords, appends the new one, trims the
 * list and rewrites the whole file. loadRecords reads the file into memory and cuts it into
 * 48-byte records.
 */
package com.zalveza.ian.zalveza;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the saved 48-byte settings records in the app's private storage, oldest first: at most
 * MAX_RECORDS of them, the list screen's eight slots, so a save past that drops the oldest record.
 */
public class SavedSettings {

    private static final String TAG = "SavedSettings";
    private static final String FILE_NAME = "saved_settings";
    public static final int RECORD_SIZE = 48;
    public static final int MAX_RECORDS = 8;

    public boolean saveRecord(Context context, byte[] record) {
        ArrayList<byte[]> records = loadRecords(context);
        // Short records are padded with zeros to 48 bytes and longer ones are cut to 48.
        records.add(Arrays.copyOf(record, RECORD_SIZE));
        // For example, with 8 records stored, a ninth save makes 9, and the oldest is removed to
        // leave 8.
        while (records.size() > MAX_RECORDS) {
            records.remove(0);
        }
        // MODE_PRIVATE replaces the file's previous contents, so the file holds exactly the
        // trimmed list.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            for (byte[] r : records) {
                out.write(r);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception saving settings " + e);
            return false;
        }
    }

    public ArrayList<byte[]> loadRecords(Context context) {
        ArrayList<byte[]> records = new ArrayList<>();
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[RECORD_SIZE];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            byte[] all = bytes.toByteArray();
            // A trailing partial record is dropped: a 100-byte file gives two records and ignores
            // the last 4 bytes.
            for (int i = 0; i + RECORD_SIZE <= all.length; i += RECORD_SIZE) {
                records.add(Arrays.copyOfRange(all, i, i + RECORD_SIZE));
            }
        } catch (IOException e) {
            Log.d(TAG, "No saved settings yet");
        }
        return records;
    }
}
