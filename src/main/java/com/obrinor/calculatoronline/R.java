package com.obrinor.calculatoronline;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int progressBar = 2131231039;
        public static int webView = 2131231169;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int calculator_url = 2131689508;
    }

    public static final class color {
        private color() {}

        public static int brand_accent = 2131034145;
        public static int brand_primary = 2131034146;
        public static int brand_primary_dark = 2131034147;
        public static int white = 2131034888;
    }

    public static final class style {
        private style() {}

        public static int Theme_ShaheenCalculator = 2131755636;
    }
}
