package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int cardBackgroundColor = 0x7F0400A6;
        public static int cardCornerRadius = 0x7F0400A7;
        public static int cardElevation = 0x7F0400A8;
        public static int cardMaxElevation = 0x7F0400AA;
        public static int cardPreventCornerOverlap = 0x7F0400AB;
        public static int cardUseCompatPadding = 0x7F0400AC;
        public static int cardViewStyle = 0x7F0400AD;
        public static int contentPadding = 0x7F04014D;
        public static int contentPaddingBottom = 0x7F04014E;
        public static int contentPaddingLeft = 0x7F040150;
        public static int contentPaddingRight = 0x7F040151;
        public static int contentPaddingTop = 0x7F040153;
    }

    public static final class color {
        private color() {}

        public static int cardview_dark_background = 0x7F060045;
        public static int cardview_light_background = 0x7F060046;
        public static int cardview_shadow_end_color = 0x7F060047;
        public static int cardview_shadow_start_color = 0x7F060048;
    }

    public static final class dimen {
        private dimen() {}

        public static int cardview_compat_inset_shadow = 0x7F070061;
        public static int cardview_default_elevation = 0x7F070062;
        public static int cardview_default_radius = 0x7F070063;
    }

    public static final class style {
        private style() {}

        public static int Base_CardView = 0x7F140011;
        public static int CardView = 0x7F140122;
        public static int CardView_Dark = 0x7F140123;
        public static int CardView_Light = 0x7F140124;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CardView = {
            0x101013F, 0x1010140, 0x7F0400A6, 0x7F0400A7,
            0x7F0400A8, 0x7F0400AA, 0x7F0400AB, 0x7F0400AC,
            0x7F04014D, 0x7F04014E, 0x7F040150, 0x7F040151,
            0x7F040153
        };
        public static int CardView_android_minHeight = 1;
        public static int CardView_android_minWidth = 0;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;
    }
}
