package dranerex.smart.home;

public final class R {

    private R() {
    }

    public static final class anim {

        public static int fade_in = 2130837532;

        public static int fade_out = 2130837533;

        public static int pulse = 2130772016;
        public static int slide_up = 2130772017;

        private anim() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int black = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int gradient_end = 2131034212;
        public static int gradient_start = 2131034213;
        public static int ic_launcher_background = 2131034216;
        public static int primary = 2131034842;
        public static int primary_dark = 2131034843;
        public static int primary_light = 2131034846;
        public static int purple_200 = 2131034853;
        public static int purple_500 = 2131034854;
        public static int purple_700 = 2131034855;
        public static int switch_thumb_color = 2131034862;
        public static int switch_thumb_off = 2131034869;
        public static int switch_thumb_on = 2131034870;
        public static int switch_thumb_selector = 2131034871;
        public static int switch_track_color = 2131034872;
        public static int switch_track_off = 2131034873;
        public static int switch_track_on = 2131034874;
        public static int switch_track_selector = 2131034875;
        public static int tab_text_color_unselected = 2131034876;
        public static int teal_200 = 2131034877;
        public static int teal_700 = 2131034878;
        public static int white = 2131034881;

        private color() {
        }
    }

    public static final class drawable {
        public static int background_gradient = 2131165306;
        public static int gradient_background = 2131165320;
        public static int ic_about_us = 2131165321;
        public static int ic_add_device = 2131165322;
        public static int ic_device = 2131165332;
        public static int ic_home = 2131165333;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_led_green = 2131165337;
        public static int ic_menu = 2131165341;
        public static int ic_profile = 2131165346;
        public static int ic_whatsapp = 2131165348;
        public static int ic_youtube = 2131165349;
        public static int smart_home_logo = 2131165423;
        public static int splash_background = 2131165424;
        public static int switch_thumb_selector = 2131165425;
        public static int switch_track_selector = 2131165426;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_name = 2131230803;
        public static int btn_login = 2131230822;
        public static int btn_open_drawer = 2131230823;
        public static int btn_scan_qr = 2131230824;
        public static int btn_signup = 2131230825;
        public static int content_frame = 2131230855;
        public static int drawer_layout = 2131230894;
        public static int et_login_mobile = 2131230909;
        public static int et_login_password = 2131230910;
        public static int et_signup_email = 2131230911;
        public static int et_signup_mobile = 2131230912;
        public static int et_signup_name = 2131230913;
        public static int et_signup_password = 2131230914;
        public static int header_section = 2131230943;
        public static int ivLogo = 2131230965;
        public static int led_indicator = 2131230970;
        public static int logo_image = 2131230980;
        public static int main = 2131230983;
        public static int nav_about_us = 2131231043;
        public static int nav_add_device = 2131231044;
        public static int nav_device = 2131231046;
        public static int nav_home = 2131231047;
        public static int nav_profile = 2131231049;
        public static int nav_view = 2131231050;
        public static int nav_whatsapp = 2131231051;
        public static int nav_youtube = 2131231052;
        public static int nested_scroll_view = 2131231060;
        public static int progressBar = 2131231093;
        public static int selected_device_id = 2131231144;
        public static int selected_device_info = 2131231145;
        public static int selected_device_name = 2131231146;
        public static int smart_home_title_card = 2131231160;
        public static int spinner_devices = 2131231168;
        public static int swipe_refresh_layout = 2131231190;
        public static int switch_toggle_1 = 2131231191;
        public static int switch_toggle_2 = 2131231192;
        public static int switch_toggle_3 = 2131231193;
        public static int switch_toggle_4 = 2131231194;
        public static int tabLayout = 2131231195;
        public static int text_device_id = 2131231217;
        public static int text_device_name = 2131231218;
        public static int text_no_devices = 2131231222;
        public static int til_login_mobile = 2131231230;
        public static int til_login_password = 2131231231;
        public static int til_signup_email = 2131231232;
        public static int til_signup_mobile = 2131231233;
        public static int til_signup_name = 2131231234;
        public static int til_signup_password = 2131231235;
        public static int toggle_switches_container = 2131231241;
        public static int toolbar = 2131231242;
        public static int tvAppName = 2131231254;
        public static int tvTagline = 2131231255;
        public static int tvVersion = 2131231256;
        public static int tv_login_link = 2131231257;
        public static int tv_login_title = 2131231258;
        public static int tv_signup_link = 2131231259;
        public static int tv_signup_title = 2131231260;
        public static int viewPager = 2131231267;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login_signup = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int fragment_add_device = 2131427375;
        public static int fragment_home = 2131427376;
        public static int fragment_login = 2131427377;
        public static int fragment_profile = 2131427378;
        public static int fragment_signup = 2131427379;
        public static int item_device = 2131427382;
        public static int layout_toggle_switches = 2131427383;
        public static int nav_header = 2131427435;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        public static int nav_menu = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int navigation_drawer_close = 2131820712;
        public static int navigation_drawer_open = 2131820713;

        private string() {
        }
    }

    public static final class style {
        public static int CustomSwitchStyle = 2131886364;
        public static int ThemeOverlay_App_Switch = 2131886698;
        public static int Theme_DranerexSmartHome = 2131886697;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
