package com.weltenia.futmago;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int nero = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int mago = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131361797;
    }
}
