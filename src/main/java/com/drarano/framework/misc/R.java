package com.drarano.framework.misc;

public final class R {
    private R() {
    }
    public static final class string {
        public static final int app_name = 0x7f0e004a;
        private string() {}
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f07009b;
        private drawable() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0007;
        public static final int AppTheme = 0x7f0f0008;
        private style() {}
    }
}
