package app.melneto;

/**
 * Resource identifiers used by MelneTo.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_torch_off = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {
        public static int ground = 0x7f020004;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_MelneTo = 0x7f0a000a;

        private style() {}
    }
}
