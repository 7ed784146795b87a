package io.github.gartarix.tingyu;

public final class R {
    private R() {
    }

    public static final class array {
        public static int xposed_scope = 0x7f030000;
        private array() {
        }
    }

    public static final class bool {
        public static int interfaceLaunchLight = 0x7f050002;
        private bool() {
        }
    }

    public static final class color {
        public static int interfaceLaunchBackground = 0x7f06003c;
        public static int interface_launch_classic_dark = 0x7f06003d;
        public static int interface_launch_classic_light = 0x7f06003e;
        public static int interface_launch_glacier_dark = 0x7f06003f;
        public static int interface_launch_glacier_light = 0x7f060040;
        private color() {
        }
    }

    public static final class drawable {
        public static int brand_splash_empty = 0x7f080053;
        public static int brand_splash_logo = 0x7f080054;
        public static int ic_brand_logo = 0x7f080060;
        public static int ic_launcher_background = 0x7f080067;
        public static int ic_launcher_foreground = 0x7f080068;
        public static int ic_tingyu_monochrome = 0x7f080069;
        public static int support_alipay_qr = 0x7f080078;
        public static int support_wechat_qr = 0x7f080079;
        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {
        }
    }

    public static final class raw {
        public static int kyant_backdrop_license = 0x7f0e0000;
        public static int lyric_t2s_pairs = 0x7f0e0001;
        public static int native_page_icons = 0x7f0e0002;
        public static int native_page_icons_license = 0x7f0e0003;
        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0029;
        public static int package_name = 0x7f0f0080;
        public static int safe_mode_export = 0x7f0f0083;
        public static int safe_mode_export_done = 0x7f0f0084;
        public static int safe_mode_export_failed = 0x7f0f0085;
        public static int safe_mode_export_hint = 0x7f0f0086;
        public static int safe_mode_footer = 0x7f0f0087;
        public static int safe_mode_resume = 0x7f0f0088;
        public static int safe_mode_resume_hint = 0x7f0f0089;
        public static int safe_mode_skip_optional = 0x7f0f008a;
        public static int safe_mode_skip_optional_hint = 0x7f0f008b;
        public static int safe_mode_subtitle = 0x7f0f008c;
        public static int safe_mode_title = 0x7f0f008d;
        public static int safe_mode_view_errors = 0x7f0f008e;
        public static int safe_mode_view_errors_hint = 0x7f0f008f;
        public static int title_activity_main = 0x7f0f009a;
        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        public static int AppTheme_NoActionBarLaunch_Light = 0x7f100008;
        public static int AppTheme_NoActionBarLaunch_System = 0x7f100009;
        public static int InterfaceLaunch_classic_Dark = 0x7f1000b1;
        public static int InterfaceLaunch_classic_Light = 0x7f1000b2;
        public static int InterfaceLaunch_classic_System = 0x7f1000b3;
        public static int InterfaceLaunch_glacier_Dark = 0x7f1000b4;
        public static int InterfaceLaunch_glacier_Light = 0x7f1000b5;
        public static int InterfaceLaunch_glacier_System = 0x7f1000b6;
        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        private xml() {
        }
    }
}
