package com.brasavel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int bead_craft = 0x7f020000;

        public static int beadfun_icon = 0x7f020001;

        public static int ic_board = 0x7f020002;

        public static int ic_create = 0x7f020003;

        public static int ic_gallery = 0x7f020004;

        public static int ic_guide = 0x7f020005;

        public static int ic_home = 0x7f020006;

        public static int ic_launcher_foreground = 0x7f020007;

        public static int ic_launcher_monochrome = 0x7f020008;

        public static int ic_works = 0x7f020009;

        public static int lighthouse = 0x7f02000a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int ambient_preview_dimensions = 0x7f040000;

        public static int ambient_subtitle_bytes = 0x7f040001;

        public static int ambient_subtitle_mock = 0x7f040002;

        public static int app_name = 0x7f040003;

        public static int bead_count = 0x7f040004;

        public static int brand_tagline = 0x7f040005;

        public static int grid_size = 0x7f040006;

        public static int import_origin_coordinates = 0x7f040007;

        public static int local_color_count = 0x7f040008;

        private string() {}
    }

    public static final class style {
        public static int Theme_BeadFun = 0x7f050000;

        public static int Theme_BeadFun_Base = 0x7f050001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {}
    }
}
