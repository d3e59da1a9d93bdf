package com.drarano.framework.protocol;

public final class R {
    private R(){}

    public static final class drawable {
        private drawable(){}

        public static final int ic_launcher = 2131165339;
    }

    public static final class string {
        private string(){}

        public static final int app_name = 2131624010;
    }

    public static final class style {
        private style(){}

        public static final int AppBaseTheme = 2131689479;
        public static final int AppTheme = 2131689480;
    }
}
