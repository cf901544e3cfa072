package com.ellemex.androidcli;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034872;
        public static int purple_500 = 2131034873;
        public static int purple_700 = 2131034874;
        public static int teal_200 = 2131034887;
        public static int teal_700 = 2131034888;
        public static int white = 2131034891;

        private color() {}
    }

    public static final class drawable {
        public static int dot_field_bg = 2131165318;
        public static int dot_red = 2131165319;

        private drawable() {}
    }

    public static final class id {
        public static int accel_text = 2131230734;
        public static int ascii_cat = 2131230803;
        public static int dot_field = 2131230879;
        public static int dot_view = 2131230880;
        public static int drawer_layout = 2131230889;
        public static int exit_button = 2131230906;
        public static int gain_label = 2131230926;
        public static int gain_slider = 2131230927;
        public static int message = 2131230995;
        public static int nav_about = 2131231029;
        public static int navigation_view = 2131231037;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class menu {
        public static int main_drawer_menu = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int about_message = 2131689499;
        public static int about_title = 2131689500;
        public static int accel_placeholder = 2131689501;
        public static int app_name = 2131689503;
        public static int ascii_cat = 2131689505;
        public static int dot_field_desc = 2131689523;
        public static int exit_button = 2131689526;
        public static int gain_label_default = 2131689530;
        public static int main_message = 2131689550;
        public static int menu_about = 2131689573;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }
}
