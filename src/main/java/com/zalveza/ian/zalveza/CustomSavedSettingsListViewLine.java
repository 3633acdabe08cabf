package com.zalveza.ian.zalveza;

import android.widget.ImageView;

public class CustomSavedSettingsListViewLine {
    private static final String TAG = "CustomControlListViewLn";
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
     * The numChannels and style arguments are not used.
     */
    public CustomSavedSettingsListViewLine(int numChannels, String style)  {

        // Self-assignment, so type keeps its default value of 0.
        type    = type;
        image = null;

        // controller is never assigned before this line, so it is null and construction throws a
        // NullPointerException.
        modelNo = controller.getModelNo();
        name1 = controller.getName1();
        name2 = controller.getName2();
        // Fixed placeholder values are the same for both channels, regardless of the controller.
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

    public int getType()  {
        return type;
    }

    public String getModelNo() { return modelNo; }

}
