package com.galvetra.shell;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int web_bg = 0x7f05005a;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f070057;
        public static int ic_fg = 0x7f07005e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    public static final class style {
        private style() {}
        public static int Theme_Game = 0x7f0e010a;
    }
}
