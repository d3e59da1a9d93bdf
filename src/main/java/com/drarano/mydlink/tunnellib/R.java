package com.drarano.mydlink.tunnellib;

@SuppressWarnings("all")
public final class R {

    private R() {
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0007;
        public static final int AppTheme = 0x7f0f0008;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0e004a;

        private string() {
        }
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class color {
        public static final int colorAccent = 0x7f050037;
        public static final int colorPrimary = 0x7f050038;
        public static final int colorPrimaryDark = 0x7f050039;

        private color() {
        }
    }

}
