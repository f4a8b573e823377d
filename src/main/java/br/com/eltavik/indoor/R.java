package br.com.eltavik.indoor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f010000;
        public static int brand_banner = 0x7f010001;
        public static int brand_icon = 0x7f010002;
        public static int icon = 0x7f010003;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f030000;
    }
}
