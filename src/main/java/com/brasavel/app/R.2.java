package com.brasavel.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int bead_craft = 2130837504;
        public static int beadfun_icon = 2130837505;
        public static int ic_board = 2130837506;
        public static int ic_create = 2130837507;
        public static int ic_gallery = 2130837508;
        public static int ic_guide = 2130837509;
        public static int ic_home = 2130837510;
        public static int ic_launcher_foreground = 2130837511;
        public static int ic_launcher_monochrome = 2130837512;
        public static int ic_works = 2130837513;
        public static int lighthouse = 2130837514;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class color {

        public static int launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 2131099648;

        private xml() {
        }
    }

    public static final class string {

        public static int app_name = 2130968577;
        public static int bead_count = 2130968578;
        public static int board_engineering_connected = 2130968579;
        public static int board_service_missing = 2130968580;
        public static int brand_tagline = 2130968581;
        public static int grid_size = 2130968582;
        public static int local_color_count = 2130968583;
        public static int ambient_preview_dimensions = 2130968576;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_BeadFun = 2131034112;
        public static int Theme_BeadFun_Base = 2131034113;

        private style() {
        }
    }
}
