package com.valtalin.app;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int progress = 0x7f080070;
        public static int refresh = 0x7f080074;
        public static int splash = 0x7f08008d;
        public static int webView = 0x7f0800b5;

        private id() {
        }
    }

    public static final class drawable {
        public static int splash_logo = 0x7f07006b;
        public static int splash_empty = 0x7f07006a;

        private drawable() {
        }
    }

    public static final class color {
        public static int gold = 0x7f050034;
        public static int gold_light = 0x7f050035;
        public static int brand_black = 0x7f050021;
        public static int icon_bg = 0x7f050038;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e0025;
        public static int google_api_key = 0x7f0e0026;
        public static int google_app_id = 0x7f0e0027;
        public static int google_crash_reporting_api_key = 0x7f0e0028;
        public static int google_storage_bucket = 0x7f0e0029;
        public static int project_id = 0x7f0e002a;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Sami = 0x7f0f010a;
        public static int Theme_Sami_Launch = 0x7f0f010b;

        private style() {
        }
    }
}
