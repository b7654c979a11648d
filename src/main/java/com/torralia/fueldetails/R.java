package com.torralia.fueldetails;

public final class R {

    private R() {}

    public static final class layout {
        public static int fd_launch = 0x7f0b001e;
        public static int fd_offline = 0x7f0b001f;
        public static int fd_popup = 0x7f0b0020;

        private layout() {}
    }

    public static final class id {
        public static int fd_launch = 0x7f080059;
        public static int fd_launch_text = 0x7f08005a;
        public static int fd_offline = 0x7f080060;
        public static int fd_off_title = 0x7f08005f;
        public static int fd_off_body = 0x7f08005b;
        public static int fd_off_note = 0x7f08005c;
        public static int fd_off_retry = 0x7f08005e;
        public static int fd_off_others = 0x7f08005d;
        public static int fd_popup = 0x7f080061;
        public static int fd_popup_title = 0x7f080064;
        public static int fd_popup_body = 0x7f080062;
        public static int fd_popup_close = 0x7f080063;

        private id() {}
    }

    public static final class raw {
        public static int fd_keep = 0x7f0d0000;
        public static int fd_shim = 0x7f0d0001;

        private raw() {}
    }

    public static final class drawable {
        public static int fd_logo = 0x7f07005a;
        public static int fd_brand_line = 0x7f070059;
        public static int fd_splash_brand = 0x7f07005b;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110003;
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110002;
        public static int network_security_config = 0x7f110004;
        public static int config = 0x7f110001;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05003f;
        public static int fd_navy = 0x7f050036;
        public static int fd_teal = 0x7f050037;
        public static int fd_teal_dark = 0x7f050038;
        public static int fd_text = 0x7f050039;
        public static int fd_muted = 0x7f050035;
        public static int fd_line = 0x7f050034;
        public static int fd_white = 0x7f05003a;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int title_activity_main = 0x7f0e0086;
        public static int brand_line = 0x7f0e001d;
        public static int webview_old_en = 0x7f0e008b;
        public static int webview_old_hi = 0x7f0e008c;
        public static int webview_old_pa = 0x7f0e008d;
        public static int webview_old_regular = 0x7f0e008e;
        public static int server_title_en = 0x7f0e007d;
        public static int server_title_hi = 0x7f0e007e;
        public static int server_title_pa = 0x7f0e007f;
        public static int server_title_regular = 0x7f0e0080;
        public static int server_body_en = 0x7f0e0079;
        public static int server_body_hi = 0x7f0e007a;
        public static int server_body_pa = 0x7f0e007b;
        public static int server_body_regular = 0x7f0e007c;
        public static int offline_title_en = 0x7f0e0057;
        public static int offline_title_hi = 0x7f0e0058;
        public static int offline_title_pa = 0x7f0e0059;
        public static int offline_title_regular = 0x7f0e005a;
        public static int offline_body_en = 0x7f0e004f;
        public static int offline_body_hi = 0x7f0e0050;
        public static int offline_body_pa = 0x7f0e0051;
        public static int offline_body_regular = 0x7f0e0052;
        public static int offline_note_en = 0x7f0e0053;
        public static int offline_note_hi = 0x7f0e0054;
        public static int offline_note_pa = 0x7f0e0055;
        public static int offline_note_regular = 0x7f0e0056;
        public static int retry_en = 0x7f0e0068;
        public static int retry_hi = 0x7f0e0069;
        public static int retry_pa = 0x7f0e006a;
        public static int retry_regular = 0x7f0e006b;
        public static int open_en = 0x7f0e005f;
        public static int open_hi = 0x7f0e0060;
        public static int open_pa = 0x7f0e0061;
        public static int open_regular = 0x7f0e0062;
        public static int saved_title_en = 0x7f0e0070;
        public static int saved_title_hi = 0x7f0e0071;
        public static int saved_title_pa = 0x7f0e0072;
        public static int saved_title_regular = 0x7f0e0073;
        public static int saved_app_en = 0x7f0e006c;
        public static int saved_app_hi = 0x7f0e006d;
        public static int saved_app_pa = 0x7f0e006e;
        public static int saved_app_regular = 0x7f0e006f;
        public static int saved_where_en = 0x7f0e0074;
        public static int saved_where_hi = 0x7f0e0075;
        public static int saved_where_pa = 0x7f0e0076;
        public static int saved_where_regular = 0x7f0e0077;
        public static int ok_en = 0x7f0e005b;
        public static int ok_hi = 0x7f0e005c;
        public static int ok_pa = 0x7f0e005d;
        public static int ok_regular = 0x7f0e005e;
        public static int close_en = 0x7f0e002d;
        public static int close_hi = 0x7f0e002e;
        public static int close_pa = 0x7f0e002f;
        public static int close_regular = 0x7f0e0030;
        public static int cancel_en = 0x7f0e0025;
        public static int cancel_hi = 0x7f0e0026;
        public static int cancel_pa = 0x7f0e0027;
        public static int cancel_regular = 0x7f0e0028;
        public static int choose_file_en = 0x7f0e0029;
        public static int choose_file_hi = 0x7f0e002a;
        public static int choose_file_pa = 0x7f0e002b;
        public static int choose_file_regular = 0x7f0e002c;
        public static int share_en = 0x7f0e0081;
        public static int share_hi = 0x7f0e0082;
        public static int share_pa = 0x7f0e0083;
        public static int share_regular = 0x7f0e0084;
        public static int exit_hint_en = 0x7f0e003e;
        public static int exit_hint_hi = 0x7f0e003f;
        public static int exit_hint_pa = 0x7f0e0040;
        public static int exit_hint_regular = 0x7f0e0041;
        public static int download_empty_en = 0x7f0e0032;
        public static int download_empty_hi = 0x7f0e0033;
        public static int download_empty_pa = 0x7f0e0034;
        public static int download_empty_regular = 0x7f0e0035;
        public static int download_failed_en = 0x7f0e0036;
        public static int download_failed_hi = 0x7f0e0037;
        public static int download_failed_pa = 0x7f0e0038;
        public static int download_failed_regular = 0x7f0e0039;
        public static int downloading_en = 0x7f0e003a;
        public static int downloading_hi = 0x7f0e003b;
        public static int downloading_pa = 0x7f0e003c;
        public static int downloading_regular = 0x7f0e003d;
        public static int no_app_link_en = 0x7f0e004a;
        public static int no_app_link_hi = 0x7f0e004b;
        public static int no_app_link_pa = 0x7f0e004c;
        public static int no_app_link_regular = 0x7f0e004d;
        public static int no_app_file_en = 0x7f0e0046;
        public static int no_app_file_hi = 0x7f0e0047;
        public static int no_app_file_pa = 0x7f0e0048;
        public static int no_app_file_regular = 0x7f0e0049;
        public static int print_failed_en = 0x7f0e0064;
        public static int print_failed_hi = 0x7f0e0065;
        public static int print_failed_pa = 0x7f0e0066;
        public static int print_failed_regular = 0x7f0e0067;
        public static int update_en = 0x7f0e0087;
        public static int update_hi = 0x7f0e0088;
        public static int update_pa = 0x7f0e0089;
        public static int update_regular = 0x7f0e008a;
        public static int loading_en = 0x7f0e0042;
        public static int loading_hi = 0x7f0e0043;
        public static int loading_pa = 0x7f0e0044;
        public static int loading_regular = 0x7f0e0045;
        public static int package_name = 0x7f0e0063;
        public static int custom_url_scheme = 0x7f0e0031;

        private string() {}
    }
}
