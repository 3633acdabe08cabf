package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int recyclerViewStyle = 2130969590;

    public static final int layoutManager = 2130969267;

    public static final int reverseLayout = 2130969596;

    public static final int spanCount = 2130969677;

    public static final int stackFromEnd = 2130969688;

    public static final int fastScrollEnabled = 2130969093;

    public static final int fastScrollHorizontalThumbDrawable = 2130969094;

    public static final int fastScrollHorizontalTrackDrawable = 2130969095;

    public static final int fastScrollVerticalThumbDrawable = 2130969096;

    public static final int fastScrollVerticalTrackDrawable = 2130969097;

    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 2131165340;

    public static final int fastscroll_margin = 2131165341;

    public static final int fastscroll_minimum_range = 2131165342;

    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165351;

    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165352;

    public static final int item_touch_helper_swipe_escape_velocity = 2131165353;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 2131296585;

    private id() {}
  }

  public static final class styleable {
    /**
     * Attrs for RecyclerView.
     *
     * <p>Includes the following attributes: {@link
     * androidx.recyclerview.R.styleable#RecyclerView_android_orientation}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_android_clipToPadding}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_android_descendantFocusability}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_layoutManager}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_spanCount}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_reverseLayout}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable}, {@link
     * androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable}
     */
    public static final int[] RecyclerView =
        new int[] {
          16842948, 16842987, 16842993, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097,
          2130969267, 2130969596, 2130969677, 2130969688
        };

    /** Orientation of the layout. */
    public static final int RecyclerView_android_orientation = 0;

    /** Whether children of the RecyclerView are clipped to its padding. */
    public static final int RecyclerView_android_clipToPadding = 1;

    /** Focus search order between the RecyclerView and its descendants. */
    public static final int RecyclerView_android_descendantFocusability = 2;

    /** True to enable fast scrolling on the RecyclerView. */
    public static final int RecyclerView_fastScrollEnabled = 3;

    /** The Drawable for the horizontal thumb when drawing the fast scroll bar. */
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    /** The Drawable for the horizontal track when drawing the fast scroll bar. */
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    /** The Drawable for the vertical thumb when drawing the fast scroll bar. */
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    /** The Drawable for the vertical track when drawing the fast scroll bar. */
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    /** Reference to a LayoutManager implementation that organizes items within this RecyclerView. */
    public static final int RecyclerView_layoutManager = 8;

    /** Whether the layout is traversed in reversed order. */
    public static final int RecyclerView_reverseLayout = 9;

    /** Number of columns/rows in the grid. */
    public static final int RecyclerView_spanCount = 10;

    /** When true, layouts from the bottom and starts scrolled to the bottom item. */
    public static final int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
