package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 0x7F0401EC;
        public static int fastScrollHorizontalThumbDrawable = 0x7F0401ED;
        public static int fastScrollHorizontalTrackDrawable = 0x7F0401EE;
        public static int fastScrollVerticalThumbDrawable = 0x7F0401EF;
        public static int fastScrollVerticalTrackDrawable = 0x7F0401F0;
        public static int layoutManager = 0x7F04028B;
        public static int recyclerViewStyle = 0x7F0403CE;
        public static int reverseLayout = 0x7F0403D5;
        public static int spanCount = 0x7F040419;
        public static int stackFromEnd = 0x7F040428;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 0x7F0700A1;
        public static int fastscroll_margin = 0x7F0700A2;
        public static int fastscroll_minimum_range = 0x7F0700A3;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7F0700B0;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7F0700B1;
        public static int item_touch_helper_swipe_escape_velocity = 0x7F0700B2;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 0x7F09022E;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {
            0x10100C4, 0x10100EB, 0x10100F1, 0x7F0401EC,
            0x7F0401ED, 0x7F0401EE, 0x7F0401EF, 0x7F0401F0,
            0x7F04028B, 0x7F0403D5, 0x7F040419, 0x7F040428
        };
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
