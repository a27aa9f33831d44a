package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f080007;
        public static int purple_500 = 0x7f080008;
        public static int purple_700 = 0x7f080009;
        public static int teal_200 = 0x7f08000a;
        public static int teal_700 = 0x7f08000b;
        public static int white = 0x7f08000e;
        public static int black = 0x7f080002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0a0007;
        public static int ic_launcher_foreground = 0x7f0a0008;
        public static int app_icon_foreground_1790746325454 = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f10000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }
}
