package info.syvolix.freedoom;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int duke_generated_icon = 0x7f010002;
        public static int icon = 0x7f010005;
        public static int banner = 0x7f010000;
        public static int heroes2_art = 0x7f010004;
        public static int syvolix_icon = 0x7f010007;
        public static int syvolix_banner = 0x7f010006;
        public static int doom2_art = 0x7f010001;
        public static int games_banner = 0x7f010003;
    }
}
