package com.garlaza.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_garlaza = 0x7f010001;
        public static int ic_power = 0x7f010000;
        public static int ic_vpn_notification = 0x7f010002;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_Base = 0x7f030001;
        public static int AppTheme = 0x7f030000;

        private style() {}
    }
}
