package com.markupartist.android.widget.pulltorefresh;

public final class R {
    public static final class drawable {
        public static final int ic_pulltorefresh_arrow = 2130837663;
        public static final int icon = 2130837691;
        public static final int pull_to_refresh_header_background = 2130837720;
    }
    public static final class id {
        public static final int pull_to_refresh_header = 2130968756;
        public static final int pull_to_refresh_image = 2130968758;
        public static final int pull_to_refresh_progress = 2130968757;
        public static final int pull_to_refresh_text = 2130968759;
        public static final int pull_to_refresh_updated_at = 2130968760;
    }
    public static final class layout {
        public static final int pull_to_refresh_header = 2130903108;
    }
    public static final class string {
        public static final int app_name = 2131361802;
        public static final int pull_to_refresh_pull_label = 2131361803;
        public static final int pull_to_refresh_refreshing_label = 2131361805;
        public static final int pull_to_refresh_release_label = 2131361804;
        public static final int pull_to_refresh_tap_label = 2131361806;
    }
}
