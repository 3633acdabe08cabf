/*
 * Checks the Utils helpers in a Robolectric application context. Old ten-field and new
 * fifteen-field preference lists are stored per device address, and engine numbers are validated
 * on save. The file also checks the back-EMF lookup, byte packing, signed speeds and a base64
 * bitmap round trip.
 */
package com.zalveza.ian.zalveza;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldPreferencesKeepValidatedEngineSettingsForTheSimulatorOnly() {
        // An address that was never saved loads defaults: two "Not Set" entries, seven empty
        // strings and "false".
        List<String> defaults = Utils.loadPreferences(context, "AA:BB:CC:00:00:01");
        assertEquals(Arrays.asList("Not Set", "Not Set", "", "", "", "", "", "", "", "false"), defaults);

        List<String> settings = new ArrayList<>(Arrays.asList("Loco", "img", "a12", "129", "", "-5", "7", "8", "", "true"));
        // An empty return string means the save succeeded. For the simulator address, loading
        // shows the numbers cleaned up: "a12" becomes 12, while 129, the empty fifth field and -5
        // all become 0. Fields 6, 7, 8 and 9 come back as they were given.
        assertEquals("", Utils.savePreferences(context, Controller.SIMULATOR_602, settings));
        assertEquals(Arrays.asList("Loco", "img", "12", "0", "0", "0", "7", "8", "", "true"),
                Utils.loadPreferences(context, Controller.SIMULATOR_602));

        // For a non-simulator address, field 2 loads as empty after the save, even though a
        // "Start" value was stored before it.
        context.getSharedPreferences("AA:BB:CC:00:00:01", Context.MODE_PRIVATE).edit().putString("Start", "3").commit();
        Utils.savePreferences(context, "AA:BB:CC:00:00:01", settings);
        assertEquals("", Utils.loadPreferences(context, "AA:BB:CC:00:00:01").get(2));
        // A number too long to parse is defaulted, and the rest is saved
        assertEquals("", Utils.savePreferences(context, Controller.SIMULATOR_602,
                new ArrayList<>(Arrays.asList("Loco", "img", "99999999999", "4", "", "", "", "", "", ""))));
    }

    @Test
    public void newPreferencesDefaultAndValidateBothMotors() {
        // The new format defaults to three "Not Set" entries and one empty string. It has 99 at
        // positions 7 and 12, zeros elsewhere and "false" last.
        List<String> defaults = Utils.loadPreferencesNew(context, Controller.SIMULATOR_522);
        assertEquals(Arrays.asList("Not Set", "Not Set", "Not Set", "", "0", "0", "0", "99", "0", "0", "0", "0", "99", "0", "false"), defaults);

        List<String> settings = new ArrayList<>(Arrays.asList("A", "B", "", "", "1", "2", "x", "200", "5", "6", "7", "8", "9", "10", "true"));
        // The non-numeric "x" at position 6 and 200 at position 7 are both stored as 0. subList(0,
        // 14) leaves the final flag out of the comparison.
        Utils.savePreferencesNew(context, Controller.SIMULATOR_522, settings);
        assertEquals(Arrays.asList("A", "B", "", "", "1", "2", "0", "0", "5", "6", "7", "8", "9", "10"),
                Utils.loadPreferencesNew(context, Controller.SIMULATOR_522).subList(0, 14));

        context.getSharedPreferences("AA:BB:CC:00:00:02", Context.MODE_PRIVATE).edit().putString("Maximum1", "50").commit();
        // For a non-simulator address, position 7 reads the default 99, not the stored 50 or the
        // saved 200.
        Utils.savePreferencesNew(context, "AA:BB:CC:00:00:02", settings);
        assertEquals("99", Utils.loadPreferencesNew(context, "AA:BB:CC:00:00:02").get(7));
    }

    @Test
    public void backEmfIsInterpolatedAndCapped() {
        assertEquals(0, Utils.bemfLookup((byte) 0));
        // Inputs that fall between table entries are interpolated, so 57 gives 10 and 90 gives 19.
        assertEquals(19, Utils.bemfLookup((byte) 90));
        assertEquals(10, Utils.bemfLookup((byte) 57));
        // 255 is capped at 169, between 162 (100) and 170 (125)
        assertEquals(121, Utils.bemfLookup((byte) 255) & 0xFF);
    }

    @Test
    public void bytesBecomeNumbersAndSignedSpeeds() {
        // The first byte is the most significant. 0xFF in the high position is not sign-extended,
        // so it gives 65280.
        assertEquals(0x1234, Utils.MakeUInt((byte) 0x12, (byte) 0x34));
        assertEquals(65280, Utils.MakeUInt((byte) 0xFF, (byte) 0x00));
        assertEquals(0x010203FF, Utils.MakeUInt((byte) 1, (byte) 2, (byte) 3, (byte) 0xFF));
        // A set top bit marks a positive speed in the low seven bits. A clear top bit makes the
        // value negative, so 0x05 gives -5 and 0x85 gives 5.
        assertEquals(-5, Utils.MakeSignedInt((byte) 0x05));
        assertEquals(5, Utils.MakeSignedInt((byte) 0x85));
        // Zero without the top bit keeps its sign and prints as "-0".
        assertEquals("-0", Utils.ConvertByteSpeedToString((byte) 0));
        assertEquals("5", Utils.ConvertByteSpeedToString((byte) 0x85));
    }

    @Test
    public void imageSurvivesTheBase64RoundTrip() {
        // The width, height and a pixel colour of a solid 4 x 3 bitmap must survive encoding and
        // decoding.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Bitmap copy = Utils.decodeBase64(Utils.encodeTobase64(image));
        assertEquals(4, copy.getWidth());
        assertEquals(3, copy.getHeight());
        assertEquals(Color.RED, copy.getPixel(2, 1));
    }
}
