package com.zalmerex.vpn;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int brand_icon_foreground = 2130968576;

        public static int brand_logo = 2130968577;

        public static int node_flags = 2130968585;

        public static int ic_vpn_notification = 2130968584;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ZalmeRex = 2131361802;
    }

    public static final class color {
        private color() {
        }

        public static int brand_icon_background = 2130837506;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131492864;
        public static int update_file_paths = 2131492865;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;

        public static int sign_in = 2131296258;
    }
}
