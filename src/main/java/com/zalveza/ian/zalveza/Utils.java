/*
 * Static helpers for an Android app: they save and load per-address settings lists in
 * SharedPreferences, scale images and convert them to and from Base64 text, build integers and
 * signed speeds from raw bytes, map speed bytes through an interpolation table, and show an error
 * dialog or a custom toast. The settings methods work in pairs over a fixed positional list.
 * loadPreferences and savePreferences use a ten-slot layout, and loadPreferencesNew and
 * savePreferencesNew use a fifteen-slot one, so a list read by one should be written back by its
 * partner. The address string names the preferences file, which gives each address its own store.
 */
package com.zalveza.ian.zalveza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and keeps one piece of shared state: the sharedPrefs field, which
 * every load or save call overwrites.
 */
public final class Utils {
    private static final String TAG = "Utils";

    /**
     * Needs a live Activity as the builder context. Because the dialog is not cancelable, back or
     * an outside tap does not close it, and only the Ok button dismisses it.
     */
    public static void showAlertDialog(Activity parentActivity, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(message)
                .setTitle("Error")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            // The button dismisses the dialog by itself, so the listener has
                            // nothing else to do.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Points at the store for whichever address was loaded or saved last. Each method reassigns it
     * before use, so no call relies on an earlier one.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Slots: 0 Name, 1 Image, 2 to 7 Start, Acceleration, Deceleration, Maximum, KickRate and
     * KickStrength, and 9 Auto-Connect. Slot 8 is never read and stays "". If a call throws, the
     * list comes back with only the slots filled before the throw.
     */
    public static List<String> loadPreferences(Context context, String address)
    {
        List<String> settings = new ArrayList<>();
        try {
            // Prefills the slots so the later set(index) calls have positions to replace. A
            // missing numeric key therefore leaves "" rather than shifting other values.
            for (int i=0; i < 10; i++){
                settings.add(i, "");
            }
            // MODE_PRIVATE keeps the file to this app, and the address is used directly as the
            // file name.
            sharedPrefs = context.getSharedPreferences(address,Context.MODE_PRIVATE);
            if (sharedPrefs.contains("Name")) {
                settings.set(0, sharedPrefs.getString("Name", "Not Set"));
            } else {
                settings.set(0, "Not Set");
            }

            if (sharedPrefs.contains("Image")) {
                settings.set(1, sharedPrefs.getString("Image", ""));
            } else {
                settings.set(1, "Not Set");
            }

            if (sharedPrefs.contains("Start")) {
                settings.set(2, sharedPrefs.getString("Start", ""));
            }

            if (sharedPrefs.contains("Acceleration")) {
                settings.set(3, sharedPrefs.getString("Acceleration", ""));
            }

            if (sharedPrefs.contains("Deceleration")) {
                settings.set(4, sharedPrefs.getString("Deceleration", ""));
            }

            if (sharedPrefs.contains("Maximum")) {
                settings.set(5, sharedPrefs.getString("Maximum", ""));
            }

            if (sharedPrefs.contains("KickRate")) {
                settings.set(6, sharedPrefs.getString("KickRate", ""));
            }

            if (sharedPrefs.contains("KickStrength")) {
                settings.set(7, sharedPrefs.getString("KickStrength", ""));
            }

            // getString throws ClassCastException if the key holds a non-string value. The catch
            // then returns the list with this slot still "".
            if (sharedPrefs.contains("Auto-Connect")) {
                settings.set(9, sharedPrefs.getString("Auto-Connect", "false"));
            } else {
                settings.set(9, "false");
            }
        } catch (Exception ex) {
        }

        return settings;
    }

    /**
     * Slots: 0 Name1, 1 Name2, 2 Image, 4 to 8 for engine one, 9 to 13 for engine two, and 14
     * Auto-Connect. Slot 3 is never read and stays "". Missing numbers default to "0", except
     * Maximum, which defaults to "99".
     */
    public static List<String> loadPreferencesNew(Context context, String address)
    {
        List<String> settings = new ArrayList<>();
        try {
            for (int i = 0; i < 15; i++) {
                settings.add(i, "");
            }
            sharedPrefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
            if (sharedPrefs.contains("Name1")) {
                settings.set(0, sharedPrefs.getString("Name1", "Not Set"));
            } else {
                settings.set(0, "Not Set");
            }

            if (sharedPrefs.contains("Name2")) {
                settings.set(1, sharedPrefs.getString("Name2", "Not Set"));
            } else {
                settings.set(1, "Not Set");
            }

            if (sharedPrefs.contains("Image")) {
                settings.set(2, sharedPrefs.getString("Image", ""));
            } else {
                settings.set(2, "Not Set");
            }

            // The two engine blocks sit five slots apart, so a field for engine two is its
            // engine-one slot plus 5. For example, Maximum1 is slot 7 and Maximum2 is slot 12.
            if (sharedPrefs.contains("Start1")) {
                settings.set(4, sharedPrefs.getString("Start1", ""));
            } else {
                settings.set(4, "0");
            }
            if (sharedPrefs.contains("Acceleration1")) {
                settings.set(5, sharedPrefs.getString("Acceleration1", ""));
            } else {
                settings.set(5, "0");
            }
            if (sharedPrefs.contains("Deceleration1")) {
                settings.set(6, sharedPrefs.getString("Deceleration1", ""));
            } else {
                settings.set(6, "0");
            }
            if (sharedPrefs.contains("Maximum1")) {
                settings.set(7, sharedPrefs.getString("Maximum1", ""));
            } else {
                settings.set(7, "99"); // default 99 max
            }
            if (sharedPrefs.contains("StartBoost1")) {
                settings.set(8, sharedPrefs.getString("StartBoost1", ""));
            } else {
                settings.set(8, "0");
            }

            if (sharedPrefs.contains("Start2")) {
                settings.set(9, sharedPrefs.getString("Start2", ""));
            } else {
                settings.set(9, "0");
            }
            if (sharedPrefs.contains("Acceleration2")) {
                settings.set(10, sharedPrefs.getString("Acceleration2", ""));
            } else {
                settings.set(10, "0");
            }
            if (sharedPrefs.contains("Deceleration2")) {
                settings.set(11, sharedPrefs.getString("Deceleration2", ""));
            } else {
                settings.set(11, "0");
            }
            if (sharedPrefs.contains("Maximum2")) {
                settings.set(12, sharedPrefs.getString("Maximum2", ""));
            } else {  // default 99 max
                settings.set(12, "99");
            }
            if (sharedPrefs.contains("StartBoost2")) {
                settings.set(13, sharedPrefs.getString("StartBoost2", ""));
            } else {
                settings.set(13, "0");
            }

            if (sharedPrefs.contains("Auto-Connect")) {
                settings.set(14, sharedPrefs.getString("Auto-Connect", "false"));
            } else {
                settings.set(14, "false");
            }
        } catch (Exception ex) {
            // Logs the address so you can tell which store failed. The list is still returned,
            // filled up to the failing key.
            Log.e("Utils", "Exception trying to loadPreferences()  " + ex + " from Address: " + address);
        }
        return settings;
    }

    /**
     * Returns "" on success or an error message, so callers test for the empty string. In the
     * validated branch it rewrites entries of the caller's list in place. Slot 8 is ignored.
     */
    public static String savePreferences(Context context, String address, List<String> settings)
    {
        sharedPrefs = context.getSharedPreferences(address,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        try {
            editor.putString("Name", settings.get(0));
            editor.putString("Image", settings.get(1));

            // Only this address keeps the six numeric settings. For any other address those keys
            // are deleted, so only Name, Image and Auto-Connect remain.
            if (address.equals(Controller.SIMULATOR_602)) {
                // Validate incoming settings and default any errors
                for (int q = 2; q < 8; q++) {
                    // A minus sign is kept, so "-5" fails the negative check below; a value that
                    // does not parse, such as "99999999999", is defaulted like any other error.
                    String strConv = settings.get(q).replaceAll("[^\\d-]", ""); // Strip all non numerics but the sign
                    // Input with no digits or minus sign, such as "abc", strips to "" and is
                    // stored as "0".
                    if (strConv.equals("")) {
                        settings.set(q, "0");
                    } else {
                        int setting;
                        try { setting = Integer.parseInt(strConv); } catch (NumberFormatException e) { setting = -1; }
                        // The accepted range is 0 to 128 inclusive: "128" is kept and "129"
                        // becomes "0".
                        if ((setting < 0) || (setting > 128)) {
                            settings.set(q, "0");
                        } else {
                            // The stripped text is what gets stored. For example, "1,2a0" strips
                            // to "120", parses as 120 and is saved as "120".
                            settings.set(q, strConv);
                        }
                    }
                }
                // These writes come after the loop, so only values from the validated list reach
                // the store.
                editor.putString("Start", settings.get(2));       // store these
                editor.putString("Acceleration", settings.get(3));
                editor.putString("Deceleration", settings.get(4));
                editor.putString("Maximum", settings.get(5));
                editor.putString("KickRate", settings.get(6));
                editor.putString("KickStrength", settings.get(7));
            } else {
                // Remove old settings if they exist
                if (sharedPrefs.contains("Start")) {
                    // contains() checks what is already saved, not what is queued in the editor.
                    // The removal takes effect at apply().
                    editor.remove("Start");
                }
                if (sharedPrefs.contains("Acceleration")) {
                    editor.remove("Acceleration");
                }
                if (sharedPrefs.contains("Deceleration")) {
                    editor.remove("Deceleration");
                }
                if (sharedPrefs.contains("Maximum")) {
                    editor.remove("Maximum");
                }
                if (sharedPrefs.contains("KickRate")) {
                    editor.remove("KickRate");
                }
                if (sharedPrefs.contains("KickStrength")) {
                    editor.remove("KickStrength");
                }
            }
            // Auto-Connect is written from slot 9 whatever the address is.
            editor.putString("Auto-Connect", settings.get(9));
            // apply() updates the in-memory store at once and writes to disk in the background. A
            // disk failure is not reported to this method's return value.
            editor.apply();
        }catch(Exception ex){
            // This catches, for example, a list shorter than ten entries, or a null entry reaching
            // replaceAll. apply() is never reached, so none of the queued edits are saved.
            return "Exception in savePreferences()";
        }
        return "";
    }

    /**
     * Same contract as savePreferences, but for the fifteen-slot layout. Both
     * Controller.SIMULATOR_602 and Controller.SIMULATOR_522 keep their numeric settings.
     */
    public static String savePreferencesNew(Context context, String address, List<String> settings)
    {
        sharedPrefs = context.getSharedPreferences(address,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        try {

            editor.putString("Name1", settings.get(0));
            editor.putString("Name2", settings.get(1));
            editor.putString("Image", settings.get(2));

            // Writes an empty string under "dummy" on every save, whatever the address.
            editor.putString("dummy", "");

            if (address.equals(Controller.SIMULATOR_602) ||
                    (address.equals(Controller.SIMULATOR_522))) {
                // Validate incoming settings and default any errors
                for (int q = 3; q < 14; q++) {
                    String strConv = settings.get(q).replaceAll("[^\\d-]", ""); // Strip all non numerics but the sign
                    if (strConv.equals("")) {
                        settings.set(q, "0");
                    } else {
                        int setting;
                        try { setting = Integer.parseInt(strConv); } catch (NumberFormatException e) { setting = -1; }
                        // Same rule as savePreferences: after stripping, values from 0 to 128 are
                        // kept and anything else, including a string that does not parse, becomes
                        // "0".
                        if ((setting < 0) || (setting > 128)) {
                            settings.set(q, "0");
                        } else {
                            settings.set(q, strConv);
                        }
                    }
                }
                editor.putString("Start1", settings.get(4));
                editor.putString("Acceleration1", settings.get(5));
                editor.putString("Deceleration1", settings.get(6));
                editor.putString("Maximum1", settings.get(7));
                editor.putString("StartBoost1", settings.get(8));
                editor.putString("Start2", settings.get(9));
                editor.putString("Acceleration2", settings.get(10));
                editor.putString("Deceleration2", settings.get(11));
                editor.putString("Maximum2", settings.get(12));
                editor.putString("StartBoost2", settings.get(13));
            } else {
                // Remove OLD engine settings
                if (sharedPrefs.contains("Start1")) {
                    editor.remove("Start1");
                }
                if (sharedPrefs.contains("Acceleration1")) {
                    editor.remove("Acceleration1");
                }
                if (sharedPrefs.contains("Deceleration1")) {
                    editor.remove("Deceleration1");
                }
                if (sharedPrefs.contains("Maximum1")) {
                    editor.remove("Maximum1");
                }
                if (sharedPrefs.contains("StartBoost1")) {
                    editor.remove("StartBoost1");
                }
                // Besides the engine keys, this branch clears the KickRate and KickStrength keys
                // that the ten-slot layout writes.
                if (sharedPrefs.contains("KickRate")) {
                    editor.remove("KickRate");
                }
                if (sharedPrefs.contains("KickStrength")) {
                    editor.remove("KickStrength");
                }
                if (sharedPrefs.contains("Start2")) {
                    editor.remove("Start2");
                }
                if (sharedPrefs.contains("Acceleration2")) {
                    editor.remove("Acceleration2");
                }
                if (sharedPrefs.contains("Deceleration2")) {
                    editor.remove("Deceleration2");
                }
                if (sharedPrefs.contains("Maximum2")) {
                    editor.remove("Maximum2");
                }
                if (sharedPrefs.contains("StartBoost2")) {
                    editor.remove("StartBoost2");
                }
            }
            // Auto-Connect is written from slot 14 whatever the address is.
            editor.putString("Auto-Connect", settings.get(14));
            editor.apply();
        }catch(Exception ex){
            // Gives the same message text as savePreferences. The queued edits are dropped because
            // apply() is never reached.
            return "Exception in savePreferences()";
        }
        return "";
    }

    public enum Orientation {VERTICAL, HORIZONTAL}
    /**
     * It is private and this class never reassigns it, so getMultiOrientation always returns
     * HORIZONTAL.
     */
    private static Orientation orientation = Orientation.HORIZONTAL;

    public static Orientation getMultiOrientation() {
        return orientation;
    }

    /**
     * Makes two passes because the bounds-only decode reads the stream to get the dimensions, and
     * the URI must be reopened for the real decode. The first pass returns no bitmap, only
     * outWidth and outHeight.
     */
    public static Bitmap decodeUri(Context context, Uri selectedImage) throws IOException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(boundsStream, null, o);
        boundsStream.close();

        // The new size we want to scale to
        final int REQUIRED_SIZE = 155;

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        while (true) {
            // Halving stops as soon as either side would drop below 155. For 1000×800: 500×400
            // gives scale 2, 250×200 gives scale 4, and then 125 < 155 stops, leaving scale 4. For
            // 300×300, 150 < 155 right away, so scale stays 1.
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The decoder shrinks each side by this power of two, so the 1000×800 case decodes to
        // about 250×200.
        o2.inSampleSize = scale;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap image = BitmapFactory.decodeStream(imageStream, null, o2);
        imageStream.close();
        return image;

    }

    /**
     * PNG is lossless and ignores the quality value of 100. Base64.DEFAULT wraps lines every 76
     * characters, and decodeBase64 accepts that form.
     */
    public static String encodeTobase64(Bitmap image)
    {
        String imageEncoded;

        // Re-compress as PNG before encoding
        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG,100,byteArrayOutputStream);
        byte[] b=byteArrayOutputStream.toByteArray();
        imageEncoded= Base64.encodeToString(b,Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text. decodeByteArray returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64(String base64Image){
        byte[] imageAsBytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public static byte[] ArrayListToByteArray(List<Byte> bytes){
        final int n = bytes.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++)
        {
            ret[i] = bytes.get(i);
        }
        return ret;
    }

    /**
     * Adds to the caller's list in place and returns that same list, so calls can be chained.
     */
    public static List<Byte> AddByteArrayToList(List<Byte> list, byte[] bytes){
        for (int i = 0; i < bytes.length; i++) {
            list.add(bytes[i]);
        }
        return list;
    }

    /**
     * Only the length of b is used. For 0x01020304, BIG_ENDIAN gives 01 02 03 04 and LITTLE_ENDIAN
     * gives 04 03 02 01.
     */
    public static byte[] intToByteArray(int value, ByteOrder endian) {
        byte[] b = new byte[4];
        ByteBuffer bb = ByteBuffer.allocate(b.length);

        bb.order(endian);
        bb.putInt(value);

        return bb.array();
    }

    /**
     * h is the high byte, so the result always falls in the range 0 to 65535.
     */
    public static int MakeUInt(byte h, byte l) {
        // Both bytes are masked, so h = 0xFF, l = 0x00 gives 65280.
        return ((h & 0xff) << 8) | (l & 0xff);
    }

    public static int MakeUInt(byte h, byte mh, byte ml, byte l) {
        // For the bytes 0x12, 0x34, 0x56, 0x78 the three shifts build 0x12345678.
        int result = 0;

        // Big-endian assembly with h as the most significant byte; unlike the two-byte form, h is
        // not masked and its sign carries into the top bits, so a negative h gives a negative
        // result.
        result = h << 8;
        result |= mh & 0xff;
        result = result << 8;
        result |= ml & 0xff;
        result = result << 8;
        result |= l & 0xff;
        return (result);
    }

    // Top bit set means positive (value - 0x80), otherwise the value is negated
    public static int MakeSignedInt(byte b) {

        int result = 0;
        // With a zero high byte, the base value is the unsigned byte, from 0 to 255.
        result = MakeUInt((byte) 0, b);          // Get base value

        // Java bytes are signed, so b >= 0 means the top bit is clear. For example, 0x05 gives -5.
        if (b >= 0) {
            return -(result);
        }
        else {
            // A byte with the top bit set reads as 128 to 255. For example, (byte)0x85 is 133, and
            // 133 - 128 gives 5. (byte)0x80 gives 0.
            result = result - 0x80;
            return result;
        }
    }

    /**
     * Uses the same mapping as MakeSignedInt but returns text. The outputs differ only for b = 0,
     * which gives "-0" here and 0 there.
     */
    public static String ConvertByteSpeedToString(byte b) {

        int result = 0;
        result = MakeUInt((byte) 0, b);          // Get base value

        if (b >= 0) {
            return "-" + result;
        }
        else {
            result = result - 0x80;
            return Integer.toString(result);
        }
    }

    /**
     * bytes must not be empty, because deleteCharAt(-1) on an empty builder throws
     * StringIndexOutOfBoundsException.
     */
    public static void byteArrayToHexString(String tag, String dir, byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            // Each byte is masked to 0 to 255 and printed as two lowercase digits followed by a
            // dash. For example, {0x0A, -1} builds "0a-ff-", and the last dash is then removed.
            sb.append(String.format("%02x", bytes[i] & 0xff) +"-" );
        }
        sb.deleteCharAt( sb.length()-1 );
        if(dir.equals("In")==true) {
        }
        else if(dir.equals("Out")==true) {
        }
    }

    public static void shortToHexString(String tag, short s) {

        // The mask stops sign extension, so (short)-1 logs "ffff" rather than "ffffffff". Leading
        // zeros are not padded, so 0x000A logs "a".
        Log.d(tag, Integer.toHexString(s & 0xffff));
    }

    /**
     * Maps an unsigned speed byte to a table value by straight-line interpolation between the two
     * neighbouring points in speedPoints and vBemf.
     */
    public static byte bemfLookup(byte speed) {
        float[] speedPoints = new float[9];
        float[] vBemf = new float[9];
        float tmpSpeed = 0;
        int i = 0;

        // The mask turns the signed byte into 0 to 255. For example, (byte)0xC8 becomes 200 and is
        // then capped to 169.
        tmpSpeed = 0xff & speed;
        // Because of the cap, speed stays below speedPoints[7] = 170, so the 170 to 254 segment is
        // never used.
        if(tmpSpeed > 169) tmpSpeed = 169;      //Cap speeds above 169

        speedPoints[0]=0;      speedPoints[1]=57;    speedPoints[2]=80;     speedPoints[3]=104;     speedPoints[4]=137;
        speedPoints[5]=151;    speedPoints[6]=162;   speedPoints[7]=170;    speedPoints[8]=254;

        vBemf[0]=0;     vBemf[1]=10;   vBemf[2]=15;    vBemf[3]=25;    vBemf[4]=50;
        vBemf[5]=75;    vBemf[6]=100;  vBemf[7]=125;   vBemf[8]=140;

        try {

        // The loop stops at the first point above the speed. Since speedPoints[0] is 0 and speed
        // is never negative, it always passes index 0.
        for (i = 0; i < speedPoints.length; i++) {
            if (tmpSpeed < speedPoints[i]) {
                break;
            }
        }
        // For speed 90, the loop stops at index 3 (104), and stepping back selects the 80 to 104
        // segment.
        i -= 1;     //back off one to get to start of range

        // For speed 90 the fraction is (90 - 80) / (104 - 80), about 0.417.
        tmpSpeed = (tmpSpeed - speedPoints[i]) / (speedPoints[i + 1] - speedPoints[i]);                           //This is the proportion of range
        // For speed 90 this gives 15 + 0.417 × 10, about 19.17. At the cap of 169 it gives 100 +
        // 0.875 × 25 = 121.875.
        tmpSpeed = (vBemf[(i)] + (tmpSpeed * (vBemf[(i + 1)] - vBemf[(i)])));
        }
        catch (Exception ex){
            Log.e("Utils", "Exception converting back-emf !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            tmpSpeed = 0;
        }

        // The cast truncates toward zero, so 19.17 becomes 19 and 121.875 becomes 121. Capped
        // results stay below 125, which fits in a signed byte.
        return (byte) tmpSpeed;
    }

    // Shows a toast using the custom toast layout
    public static void showToastMessage(Context context, String message) {
        // context must be an Activity, or this cast throws ClassCastException. The layout is
        // inflated with no parent because the toast owns the view.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, null);
        Toast toast = new Toast(context);
        TextView textView = (TextView) layout.findViewById(R.id.toastTextView);
        textView.setText(message);
        toast.setView(layout);
        // FILL_HORIZONTAL stretches the toast across the screen width, and CENTER_VERTICAL places
        // it halfway down the screen.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
