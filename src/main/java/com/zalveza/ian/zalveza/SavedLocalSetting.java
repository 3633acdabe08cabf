/*
 * Holds one row of saved controller settings as display-ready strings for both motors. It is built
 * either from a controller object or by decoding a 48-byte record. Every setting is kept as text,
 * which CustomSavedSettingsArrayAdapter puts straight into TextViews, and modelNo decides whether
 * the adapter shows the single or dual layout.
 */
package com.zalveza.ian.zalveza;

import android.widget.ImageView;

import java.nio.charset.StandardCharsets;

public class SavedLocalSetting {
    private static final String TAG = "SavedLocalSetting";
    public int type;
    private int icon;
    public String style;
    private ImageView image;
    public Controller controller;           // associated controller
    public String modelNo;
    public String name1;
    public String name2;
    public String start1;
    public String boost1;
    public String acceleration1;
    public String deceleration1;
    public String maxSpeed1;
    public String start2;
    public String boost2;
    public String acceleration2;
    public String deceleration2;
    public String maxSpeed2;


    /**
     * A line for the given controller. The numChannels and style arguments are not used.
     */
    public SavedLocalSetting(Controller controller, int numChannels, String style)  {

        image = null;

        this.controller = controller;
        modelNo = controller.getModelNo();
        name1 = controller.getName1();
        name2 = controller.getName2();
        // These ten fields get the same fixed strings whatever the controller holds, and type
        // stays 0.
        start1 = "2";
        boost1 = "3";
        acceleration1 = "4";
        deceleration1 = "5";
        maxSpeed1 = "6";
        start2 = "2";
        boost2 = "3";
        acceleration2 = "4";
        deceleration2 = "5";
        maxSpeed2 = "6";

    }

    /**
     * Decodes a 48-byte saved record: bytes 0-3 and 4-7 are start, acceleration, deceleration and
     * max speed of motors 1 and 2, 10 and 12 the boosts, 14 the model (1 a 601, 2 a 602/603, 0 a
     * 522), 16-31 name 1 and 32-47 name 2.
     */
    public SavedLocalSetting(int type, byte[] record)  {
        // A record shorter than 48 bytes throws an IndexOutOfBoundsException.
        this.type = type;
        // Masking with 0xFF reads each byte as unsigned 0-255, so a byte of -56 becomes "200"
        // rather than "-56".
        start1 = Integer.toString(record[0] & 0xFF);
        acceleration1 = Integer.toString(record[1] & 0xFF);
        deceleration1 = Integer.toString(record[2] & 0xFF);
        maxSpeed1 = Integer.toString(record[3] & 0xFF);
        start2 = Integer.toString(record[4] & 0xFF);
        acceleration2 = Integer.toString(record[5] & 0xFF);
        deceleration2 = Integer.toString(record[6] & 0xFF);
        maxSpeed2 = Integer.toString(record[7] & 0xFF);
        boost1 = Integer.toString(record[10] & 0xFF);
        boost2 = Integer.toString(record[12] & 0xFF);
        // Any value other than 1 or 2 yields "522". A 2 gives "602", which the adapter shows with
        // the single-button layout.
        modelNo = (record[14] == 1) ? "601" : (record[14] == 2) ? "602" : "522";
        // Sixteen bytes each, decoded as UTF-8; trim drops surrounding spaces and NUL padding,
        // since it removes every char up to U+0020.
        name1 = new String(record, 16, 16, StandardCharsets.UTF_8).trim();
        name2 = new String(record, 32, 16, StandardCharsets.UTF_8).trim();
    }

    public int getType()  {
        return type;
    }

    public String getModelNo() { return modelNo; }

}
