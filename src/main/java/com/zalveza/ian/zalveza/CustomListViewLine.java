package com.zalveza.ian.zalveza;

/**
 * One line of the About page: a title shown in its colour, above its details.
 */
public class CustomListViewLine {
    public int type;
    public String title;
    /**
     * A colour value passed to setTextColor, not a resource id.
     */
    public int colour;
    public String subTitle;
    public String details;
    public String style;

    public CustomListViewLine(int type, String title, int colour, String subTitle, String details, String style) {
        this.type = type;
        this.title = title;
        this.colour = colour;
        this.subTitle = subTitle;
        this.details = details;
        this.style = style;
    }
}
