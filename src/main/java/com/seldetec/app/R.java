package com.seldetec.app;

@SuppressWarnings("unused")
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splashscreen_logo = 2131165445;
        public static int ic_launcher_background = 2131165355;
        public static int assets_images_1 = 2131165303;
        public static int assets_images_2 = 2131165304;
        public static int rn_edit_text_material = 2131165444;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131034177;
        public static int iconBackground = 2131034276;
        public static int splashscreen_background = 2131035190;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 2131689473;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755037;
        public static int gcm_defaultSenderId = 2131755118;
        public static int google_api_key = 2131755119;
        public static int google_app_id = 2131755120;
        public static int google_crash_reporting_api_key = 2131755121;
        public static int google_storage_bucket = 2131755122;
        public static int project_id = 2131755246;
        public static int react_native_dev_server_ip = 2131755248;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131296326;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820557;
        public static int Theme_App_SplashScreen = 2131821146;
    }
}
