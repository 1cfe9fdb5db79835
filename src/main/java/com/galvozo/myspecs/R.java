package com.galvozo.myspecs;

public final class R {

    private R() {}

    public static final class array {
        public static final int pref_general_theme_list_titles = 0x7f030000;
        public static final int pref_general_theme_list_values = 0x7f030001;
        public static final int pref_network_policy_list_titles = 0x7f030002;
        public static final int pref_network_policy_list_values = 0x7f030003;

        private array() {}
    }

    public static final class attr {
        public static final int aspectRatio = 0x7f04003c;
        public static final int cardStyle = 0x7f040088;
        public static final int dialogBackgroundColor = 0x7f04011f;
        public static final int toolbarStyle = 0x7f0403cc;
        public static final int zoomage_animateOnReset = 0x7f040404;
        public static final int zoomage_autoCenter = 0x7f040405;
        public static final int zoomage_autoResetMode = 0x7f040406;
        public static final int zoomage_doubleTapToZoom = 0x7f040407;
        public static final int zoomage_doubleTapToZoomScaleFactor = 0x7f040408;
        public static final int zoomage_maxScale = 0x7f040409;
        public static final int zoomage_minScale = 0x7f04040a;
        public static final int zoomage_restrictBounds = 0x7f04040b;
        public static final int zoomage_translatable = 0x7f04040c;
        public static final int zoomage_zoomable = 0x7f04040d;

        private attr() {}
    }

    public static final class color {
        public static final int black = 0x7f060022;
        public static final int colorAccent = 0x7f060034;
        public static final int colorAccentDark = 0x7f060035;
        public static final int colorBackground = 0x7f060036;
        public static final int colorBlue = 0x7f060037;
        public static final int colorControlHighlightAccent = 0x7f060038;
        public static final int colorHighlight = 0x7f060039;
        public static final int colorLightGray = 0x7f06021c;
        public static final int colorPrimary = 0x7f06003a;
        public static final int colorPrimaryDark = 0x7f06003b;
        public static final int dialogBackgroundColor = 0x7f060071;
        public static final int dialogBackgroundScrim = 0x7f060072;
        public static final int mediaDetailBackground = 0x7f0601b8;
        public static final int mediaDetailHeader = 0x7f0601b9;
        public static final int playerColorPrimary = 0x7f0601ef;
        public static final int primaryReverse = 0x7f0601f2;
        public static final int purple_200 = 0x7f0601fd;
        public static final int purple_500 = 0x7f0601fe;
        public static final int purple_700 = 0x7f0601ff;
        public static final int statusbarTransparent = 0x7f060207;
        public static final int teal_200 = 0x7f06020e;
        public static final int teal_700 = 0x7f06020f;
        public static final int textColorPrimary = 0x7f060212;
        public static final int textColorSecondary = 0x7f060213;
        public static final int toggleable_foreground = 0x7f060214;
        public static final int transparent = 0x7f060217;
        public static final int transparent_dark_40 = 0x7f060218;
        public static final int transparent_light_40 = 0x7f060219;
        public static final int vectorForegroundColor = 0x7f06021a;
        public static final int white = 0x7f06021b;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f07004f;
        public static final int activity_vertical_margin = 0x7f070050;
        public static final int channel_card_radius = 0x7f070060;
        public static final int default_card_elevation = 0x7f07006a;
        public static final int default_card_radius = 0x7f07006b;
        public static final int dialog_corners = 0x7f07009f;
        public static final int dialog_elevation = 0x7f0700a0;
        public static final int dialog_margin = 0x7f0700a1;
        public static final int dialog_padding = 0x7f0700a2;
        public static final int movie_card_text_padding = 0x7f0700ed;
        public static final int movie_poster_aspect_ratio = 0x7f0700ee;

        private dimen() {}
    }

    public static final class drawable {
        public static final int expandable_description_button_background = 0x7f080081;
        public static final int ic_cancel = 0x7f080087;
        public static final int ic_collapse = 0x7f080089;
        public static final int ic_dashboard_black_24dp = 0x7f08008a;
        public static final int ic_download = 0x7f08008c;
        public static final int ic_expand = 0x7f08008d;
        public static final int ic_filter = 0x7f08008e;
        public static final int ic_home_black_24dp = 0x7f08008f;
        public static final int ic_launcher_background = 0x7f080091;
        public static final int ic_launcher_foreground = 0x7f080092;
        public static final int ic_library_add = 0x7f080093;
        public static final int ic_library_added = 0x7f080094;
        public static final int ic_mov1 = 0x7f080095;
        public static final int ic_mov2 = 0x7f080096;
        public static final int ic_mov3 = 0x7f080097;
        public static final int ic_navigation_channels = 0x7f08009e;
        public static final int ic_navigation_channels_outline = 0x7f08009f;
        public static final int ic_navigation_downloads = 0x7f0800a0;
        public static final int ic_navigation_downloads_outline = 0x7f0800a1;
        public static final int ic_navigation_library = 0x7f0800a2;
        public static final int ic_navigation_library_outline = 0x7f0800a3;
        public static final int ic_notifications_black_24dp = 0x7f0800a4;
        public static final int ic_play = 0x7f0800a5;
        public static final int ic_save = 0x7f0800a6;
        public static final int ic_search = 0x7f0800a7;
        public static final int ic_settings = 0x7f0800a8;
        public static final int library_icon_toggleable = 0x7f0800b4;
        public static final int navigation_items_icon_downloads = 0x7f0800d7;
        public static final int navigation_items_icon_mov1 = 0x7f0800d8;
        public static final int navigation_items_icon_mov2 = 0x7f0800d9;
        public static final int navigation_items_icon_mov3 = 0x7f0800da;
        public static final int navigation_items_icon_mov4 = 0x7f0800db;
        public static final int navigation_items_icon_mov5 = 0x7f0800dc;
        public static final int oval_text = 0x7f0800e9;
        public static final int oval_text_blue = 0x7f0800ea;
        public static final int shape_tab_indicator = 0x7f0800f0;

        private drawable() {}
    }

    public static final class font {
        public static final int google_sans = 0x7f090000;
        public static final int google_sans_bold = 0x7f090001;
        public static final int google_sans_medium = 0x7f090002;

        private font() {}
    }

    public static final class id {
        public static final int ALWAYS = 0x7f0a0001;
        public static final int NEVER = 0x7f0a0007;
        public static final int OVER = 0x7f0a0009;
        public static final int UNDER = 0x7f0a0011;
        public static final int action_apply = 0x7f0a0034;
        public static final int adView = 0x7f0a0048;
        public static final int add_to = 0x7f0a004a;
        public static final int add_to_library_button1 = 0x7f0a004b;
        public static final int appbar = 0x7f0a0054;
        public static final int bottom_tip_text = 0x7f0a0065;
        public static final int button = 0x7f0a006c;
        public static final int checkbox = 0x7f0a0075;
        public static final int compare = 0x7f0a0084;
        public static final int date = 0x7f0a0092;
        public static final int double_slider = 0x7f0a00a8;
        public static final int edit = 0x7f0a00b4;
        public static final int expand_button = 0x7f0a00bd;
        public static final int fans = 0x7f0a00c0;
        public static final int filter = 0x7f0a00c5;
        public static final int frame_layout = 0x7f0a00cc;
        public static final int hits = 0x7f0a00d8;
        public static final int image = 0x7f0a00e5;
        public static final int img = 0x7f0a00e6;
        public static final int img1 = 0x7f0a00e7;
        public static final int img2 = 0x7f0a00e8;
        public static final int img3 = 0x7f0a00e9;
        public static final int key = 0x7f0a00f2;
        public static final int media_genre_text = 0x7f0a0115;
        public static final int media_year_text = 0x7f0a0116;
        public static final int medias_list = 0x7f0a0117;
        public static final int msg = 0x7f0a0122;
        public static final int multi_spinner = 0x7f0a013a;
        public static final int myAdView = 0x7f0a013c;
        public static final int myZoomageView = 0x7f0a013d;
        public static final int name = 0x7f0a013e;
        public static final int navigation = 0x7f0a0141;
        public static final int navigation_dashboard = 0x7f0a0142;
        public static final int navigation_home = 0x7f0a0144;
        public static final int navigation_library = 0x7f0a0145;
        public static final int navigation_myspecs = 0x7f0a0146;
        public static final int navigation_news = 0x7f0a0147;
        public static final int navigation_notifications = 0x7f0a0148;
        public static final int navigation_phone = 0x7f0a0149;
        public static final int navigation_review = 0x7f0a014a;
        public static final int pager = 0x7f0a0158;
        public static final int progress_bar = 0x7f0a0168;
        public static final int progress_bar_more = 0x7f0a0169;
        public static final int ratings = 0x7f0a016d;
        public static final int reply = 0x7f0a0171;
        public static final int reply_date = 0x7f0a0172;
        public static final int reply_msg = 0x7f0a0173;
        public static final int rtext = 0x7f0a017b;
        public static final int rtext1 = 0x7f0a017c;
        public static final int search = 0x7f0a0187;
        public static final int settings = 0x7f0a0197;
        public static final int single_spinner = 0x7f0a019d;
        public static final int slider = 0x7f0a01a1;
        public static final int specs_entry = 0x7f0a01a8;
        public static final int spinner = 0x7f0a01a9;
        public static final int stars = 0x7f0a01b3;
        public static final int swipe_container = 0x7f0a01be;
        public static final int tab_layout = 0x7f0a01c1;
        public static final int text = 0x7f0a01d3;
        public static final int text1 = 0x7f0a01d4;
        public static final int text2 = 0x7f0a01d5;
        public static final int text3 = 0x7f0a01d6;
        public static final int text4 = 0x7f0a01d7;
        public static final int text_max = 0x7f0a01e1;
        public static final int text_min = 0x7f0a01e2;
        public static final int title = 0x7f0a01ec;
        public static final int title1 = 0x7f0a01ed;
        public static final int title2 = 0x7f0a01ee;
        public static final int title3 = 0x7f0a01ef;
        public static final int toolbar = 0x7f0a01f3;
        public static final int toolbar_title = 0x7f0a01f4;
        public static final int top_tip_text = 0x7f0a01f7;
        public static final int value = 0x7f0a0207;
        public static final int value1 = 0x7f0a0208;
        public static final int value2 = 0x7f0a0209;
        public static final int value3 = 0x7f0a020a;
        public static final int view_check = 0x7f0a020e;
        public static final int view_edit = 0x7f0a020f;
        public static final int view_pager = 0x7f0a0211;
        public static final int view_simple_spinner = 0x7f0a0212;
        public static final int web_view = 0x7f0a0216;

        private id() {}
    }

    public static final class integer {
        public static final int description_expand_collapse_duration = 0x7f0b0007;
        public static final int episode_expand_collapse_duration = 0x7f0b000a;
        public static final int grid_columns_count = 0x7f0b000c;

        private integer() {}
    }

    public static final class layout {
        public static final int activity_base = 0x7f0d001c;
        public static final int activity_fullscreen_view = 0x7f0d001d;
        public static final int activity_main = 0x7f0d001e;
        public static final int activity_settings = 0x7f0d001f;
        public static final int expandable_description = 0x7f0d0034;
        public static final int fragment_media_list = 0x7f0d0038;
        public static final int item_compare_entry = 0x7f0d003d;
        public static final int item_compare_images = 0x7f0d003e;
        public static final int item_compare_title = 0x7f0d003f;
        public static final int item_compare_titles = 0x7f0d0040;
        public static final int item_filter_title = 0x7f0d0041;
        public static final int item_media = 0x7f0d0042;
        public static final int item_news = 0x7f0d0043;
        public static final int item_phone = 0x7f0d0044;
        public static final int item_progress = 0x7f0d0045;
        public static final int item_reviews = 0x7f0d0046;
        public static final int item_specs_entry = 0x7f0d0048;
        public static final int item_specs_title = 0x7f0d0049;
        public static final int item_text = 0x7f0d004a;
        public static final int item_view_comments = 0x7f0d004b;
        public static final int layout_fullscreen_image = 0x7f0d004c;
        public static final int search_dropdown = 0x7f0d0090;
        public static final int toolbar = 0x7f0d00a3;
        public static final int toolbar_with_title = 0x7f0d00a4;
        public static final int view_add = 0x7f0d00a6;
        public static final int view_add_tos = 0x7f0d00a7;
        public static final int view_button = 0x7f0d00a8;
        public static final int view_check = 0x7f0d00a9;
        public static final int view_double_slider = 0x7f0d00aa;
        public static final int view_edit = 0x7f0d00ab;
        public static final int view_highlights = 0x7f0d00ac;
        public static final int view_hits = 0x7f0d00ad;
        public static final int view_image = 0x7f0d00ae;
        public static final int view_image_spin = 0x7f0d00af;
        public static final int view_more_progress = 0x7f0d00b0;
        public static final int view_simple_ratings = 0x7f0d00b1;
        public static final int view_simple_spinner = 0x7f0d00b2;
        public static final int view_single_spinner = 0x7f0d00b3;
        public static final int view_slider = 0x7f0d00b4;
        public static final int view_spinner = 0x7f0d00b5;
        public static final int view_text = 0x7f0d00b6;
        public static final int view_web = 0x7f0d00b7;

        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav_menu = 0x7f0e0000;
        public static final int main_activity_menu = 0x7f0e0001;
        public static final int menu_filter = 0x7f0e0002;
        public static final int navigation_items = 0x7f0e0003;

        private menu() {}
    }

    public static final class mipmap {
        public static final int graphic = 0x7f0f0000;
        public static final int ic_action_cancel = 0x7f0f0001;
        public static final int ic_launcher = 0x7f0f0002;
        public static final int web_hi_res_512 = 0x7f0f0003;

        private mipmap() {}
    }

    public static final class string {
        public static final int action_apply = 0x7f11001b;
        public static final int action_compare = 0x7f11001c;
        public static final int action_filter = 0x7f11001d;
        public static final int action_save = 0x7f11001e;
        public static final int app_name = 0x7f110022;
        public static final int cast_images = 0x7f110026;
        public static final int channel_not_available = 0x7f110027;
        public static final int channel_unknown = 0x7f110028;
        public static final int collapse = 0x7f11002e;
        public static final int com_crashlytics_android_build_id = 0x7f11002f;
        public static final int dark_theme_name = 0x7f110043;
        public static final int daytime_theme_name = 0x7f110044;
        public static final int default_web_client_id = 0x7f110045;
        public static final int description = 0x7f11004b;
        public static final int download_dialog_title = 0x7f11004c;
        public static final int drawer_close = 0x7f11004d;
        public static final int drawer_open = 0x7f11004e;
        public static final int empty_description = 0x7f11004f;
        public static final int error_resolving_urls = 0x7f110051;
        public static final int expand = 0x7f110052;
        public static final int firebase_database_url = 0x7f110057;
        public static final int gcm_defaultSenderId = 0x7f110058;
        public static final int google_api_key = 0x7f110059;
        public static final int google_app_id = 0x7f11005a;
        public static final int google_crash_reporting_api_key = 0x7f11005b;
        public static final int google_storage_bucket = 0x7f11005c;
        public static final int library_added = 0x7f110074;
        public static final int library_error = 0x7f11007f;
        public static final int library_removed = 0x7f11008b;
        public static final int light_theme_name = 0x7f11008c;
        public static final int media_duration = 0x7f11009d;
        public static final int nav_myspecs = 0x7f1100c3;
        public static final int nav_news = 0x7f1100c4;
        public static final int nav_phone = 0x7f1100c5;
        public static final int nav_review = 0x7f1100c6;
        public static final int network_always = 0x7f1100c7;
        public static final int network_only_wifi = 0x7f1100c8;
        public static final int no_items = 0x7f1100c9;
        public static final int no_search_results = 0x7f1100ca;
        public static final int permission_storage_message = 0x7f1100d8;
        public static final int permission_storage_title = 0x7f1100d9;
        public static final int play_dialog_title = 0x7f1100da;
        public static final int please_wait = 0x7f1100db;
        public static final int pref_header_network = 0x7f1100dc;
        public static final int pref_header_theme = 0x7f1100dd;
        public static final int pref_title_download_policy = 0x7f1100de;
        public static final int pref_title_general_theme = 0x7f1100df;
        public static final int pref_title_stream_policy = 0x7f1100e0;
        public static final int project_id = 0x7f1100e2;
        public static final int resolving_urls = 0x7f1100e3;
        public static final int search = 0x7f1100eb;
        public static final int search_hint = 0x7f1100ec;
        public static final int season_item = 0x7f1100ee;
        public static final int seasons_number = 0x7f1100ef;
        public static final int server_not_supported = 0x7f1100f0;
        public static final int text_genres = 0x7f1100f3;
        public static final int title_channels = 0x7f1100f4;
        public static final int title_dashboard = 0x7f1100f5;
        public static final int title_downloads = 0x7f1100f6;
        public static final int title_home = 0x7f1100f7;
        public static final int title_library = 0x7f1100f8;
        public static final int title_movies = 0x7f1100f9;
        public static final int title_notifications = 0x7f1100fa;
        public static final int title_people = 0x7f1100fb;
        public static final int title_settings = 0x7f1100fc;
        public static final int title_tv_series = 0x7f1100fd;
        public static final int trailer = 0x7f1100fe;
        public static final int transition_dialog = 0x7f1100ff;

        private string() {}
    }

    public static final class style {
        public static final int AlertDialogTheme = 0x7f120002;
        public static final int AppTheme = 0x7f12000f;
        public static final int AppTheme_Dialog = 0x7f120010;
        public static final int AppTheme_FullScreen = 0x7f120011;
        public static final int AppTheme_Settings = 0x7f120012;
        public static final int AppTheme_TransparentStatusBar = 0x7f120013;
        public static final int BaseTheme = 0x7f1200ee;
        public static final int BaseTheme_Dialog = 0x7f1200ef;
        public static final int BaseTheme_TransparentStatusBar = 0x7f1200f0;
        public static final int BottomNavigationView = 0x7f1200f1;
        public static final int Card = 0x7f1200f2;
        public static final int PlayerTheme = 0x7f120130;
        public static final int TabLayout = 0x7f120176;
        public static final int Theme_MySpecs = 0x7f120224;

        private style() {}
    }

    public static final class styleable {
        public static final int[] AspectRatioImageView = { 0x7f04003c };
        public static final int AspectRatioImageView_aspectRatio = 0;
        public static final int[] ZoomageView = { 0x7f040404, 0x7f040405, 0x7f040406, 0x7f040407,
                0x7f040408, 0x7f040409, 0x7f04040a, 0x7f04040b, 0x7f04040c, 0x7f04040d };
        public static final int ZoomageView_zoomage_animateOnReset = 0;
        public static final int ZoomageView_zoomage_autoCenter = 1;
        public static final int ZoomageView_zoomage_autoResetMode = 2;
        public static final int ZoomageView_zoomage_doubleTapToZoom = 3;
        public static final int ZoomageView_zoomage_doubleTapToZoomScaleFactor = 4;
        public static final int ZoomageView_zoomage_maxScale = 5;
        public static final int ZoomageView_zoomage_minScale = 6;
        public static final int ZoomageView_zoomage_restrictBounds = 7;
        public static final int ZoomageView_zoomage_translatable = 8;
        public static final int ZoomageView_zoomage_zoomable = 9;

        private styleable() {}
    }

    public static final class xml {
        public static final int preferences = 0x7f140000;

        public static final int searchable = 0x7f140001;

        private xml() {}
    }
}
