package com.brivarel.xxphotos;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo = 2130968582;
        public static int logo_blue = 2130968583;
        public static int logo_orange = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
