package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardViewStyle = 2130968741;

    public static final int cardBackgroundColor = 2130968734;

    public static final int cardCornerRadius = 2130968735;

    public static final int cardElevation = 2130968736;

    public static final int cardMaxElevation = 2130968738;

    public static final int cardPreventCornerOverlap = 2130968739;

    public static final int cardUseCompatPadding = 2130968740;

    public static final int contentPadding = 2130968925;

    public static final int contentPaddingTop = 2130968931;

    public static final int contentPaddingLeft = 2130968928;

    public static final int contentPaddingRight = 2130968929;

    public static final int contentPaddingBottom = 2130968926;

    private attr() {}
  }

  public static final class style {
    public static final int CardView = 2131951907;

    public static final int Base_CardView = 2131951633;

    public static final int CardView_Dark = 2131951908;

    public static final int CardView_Light = 2131951909;

    private style() {}
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a CardView.
     *
     * <p>Includes the following attributes: {@link
     * androidx.cardview.R.styleable#CardView_android_minWidth}, {@link
     * androidx.cardview.R.styleable#CardView_android_minHeight}, {@link
     * androidx.cardview.R.styleable#CardView_cardBackgroundColor}, {@link
     * androidx.cardview.R.styleable#CardView_cardCornerRadius}, {@link
     * androidx.cardview.R.styleable#CardView_cardElevation}, {@link
     * androidx.cardview.R.styleable#CardView_cardMaxElevation}, {@link
     * androidx.cardview.R.styleable#CardView_cardPreventCornerOverlap}, {@link
     * androidx.cardview.R.styleable#CardView_cardUseCompatPadding}, {@link
     * androidx.cardview.R.styleable#CardView_contentPadding}, {@link
     * androidx.cardview.R.styleable#CardView_contentPaddingTop}, {@link
     * androidx.cardview.R.styleable#CardView_contentPaddingRight}, {@link
     * androidx.cardview.R.styleable#CardView_contentPaddingLeft}, {@link
     * androidx.cardview.R.styleable#CardView_contentPaddingBottom}
     */
    public static final int[] CardView =
        new int[] {
          16843071, 16843072, 2130968734, 2130968735, 2130968736, 2130968738, 2130968739,
          2130968740, 2130968925, 2130968926, 2130968928, 2130968929, 2130968931
        };
    /** Attribute matching the padding bottom value of the CardView. */
    public static final int CardView_contentPaddingBottom = 9;

    /** Attribute matching the padding left value of the CardView. */
    public static final int CardView_contentPaddingLeft = 10;

    /** Attribute matching the padding right value of the CardView. */
    public static final int CardView_contentPaddingRight = 11;

    /** Attribute matching the padding top value of the CardView. */
    public static final int CardView_contentPaddingTop = 12;

    public static final int CardView_android_minHeight = 1;

    public static final int CardView_android_minWidth = 0;

    /** Background color for CardView. */
    public static final int CardView_cardBackgroundColor = 2;

    /** Corner radius for CardView. */
    public static final int CardView_cardCornerRadius = 3;

    /** Elevation for CardView. */
    public static final int CardView_cardElevation = 4;

    public static final int CardView_cardMaxElevation = 5;

    /** Whether to add compat padding around CardView. */
    public static final int CardView_cardUseCompatPadding = 7;

    /** Prevent corners from overlapping the edges of the card. */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /** Inner padding between the edges of the Card and children of the CardView. */
    public static final int CardView_contentPadding = 8;

    private styleable() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 2131165270;

    public static final int cardview_default_elevation = 2131165271;

    public static final int cardview_default_radius = 2131165272;

    private dimen() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 2131099696;

    public static final int cardview_light_background = 2131099697;

    public static final int cardview_shadow_end_color = 2131099698;

    public static final int cardview_shadow_start_color = 2131099699;

    private color() {}
  }
}
