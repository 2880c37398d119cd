package com.velsania.wikibit;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 2131689475;
        public static int ic_launcher_round = 2131689476;
        public static int start_page_app_en = 2131689477;
        private mipmap() {}
    }
    public static final class style {
        public static int LaunchTheme = 2131951911;
        public static int NormalTheme = 2131951932;
        private style() {}
    }
    public static final class drawable {
        public static int ic_launcher = 2131230928;
        public static int ic_launcher_background = 2131230929;
        public static int ic_launcher_foreground = 2131230930;
        public static int launch_background = 2131230939;
        private drawable() {}
    }
    public static final class string {
        public static int default_web_client_id = 2131886175;
        public static int gcm_defaultSenderId = 2131886203;
        public static int google_api_key = 2131886204;
        public static int google_app_id = 2131886205;
        public static int google_crash_reporting_api_key = 2131886206;
        public static int google_storage_bucket = 2131886207;
        public static int project_id = 2131886345;
        private string() {}
    }
}
