package com.dalvotix.shaer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2130968583;
        public static int ic_post_auto_awesome = 2130968584;
        public static int ic_post_edit = 2130968585;
        public static int ic_post_library = 2130968586;
        public static int ic_post_mic = 2130968587;
        public static int ic_post_photo_camera = 2130968588;
        public static int ic_post_videocam = 2130968589;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Shaer = 2131361802;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131492864;
    }
}
