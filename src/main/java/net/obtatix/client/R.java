package net.obtatix.client;

public final class R {
    private R() {}

    public static final class color {
        public static int cyan = 0x7f020004;
        public static int floor = 0x7f020005;
        public static int surface = 0x7f020008;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bolt = 0x7f040000;
        public static int ic_search = 0x7f040001;
        public static int ic_file = 0x7f040002;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_ObtaTix = 0x7f0a000a;

        private style() {}
    }
}
