package com.brivarel.xxphotos.design;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ms_add = 2130968585;
        public static int ms_arrow_back = 2130968586;
        public static int ms_auto_awesome = 2130968587;
        public static int ms_bookmark = 2130968588;
        public static int ms_check = 2130968589;
        public static int ms_check_circle = 2130968590;
        public static int ms_chevron_right = 2130968591;
        public static int ms_close = 2130968592;
        public static int ms_delete = 2130968593;
        public static int ms_drag_indicator = 2130968594;
        public static int ms_drive_file_move = 2130968595;
        public static int ms_edit = 2130968596;
        public static int ms_folder = 2130968597;
        public static int ms_image = 2130968598;
        public static int ms_info = 2130968599;
        public static int ms_menu = 2130968600;
        public static int ms_merge = 2130968601;
        public static int ms_more_horiz = 2130968602;
        public static int ms_photo_library = 2130968603;
        public static int ms_play_arrow = 2130968604;
        public static int ms_radio_button_unchecked = 2130968605;
        public static int ms_refresh = 2130968606;
        public static int ms_schedule = 2130968607;
        public static int ms_settings = 2130968608;
        public static int ms_share = 2130968609;
        public static int ms_star = 2130968610;
        public static int ms_star_fill1 = 2130968611;
        public static int ms_storage = 2130968612;
        public static int ms_tune = 2130968613;
        public static int ms_visibility = 2130968614;
        public static int ms_visibility_off = 2130968615;
    }
}
