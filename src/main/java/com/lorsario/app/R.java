package com.lorsario.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class drawable {
        public static int bg_card_dark = 2131165263;
        public static int bg_input_dark = 2131165264;
        public static int bg_mode_selected = 2131165265;
        public static int bg_mode_unselected = 2131165266;
        public static int bg_yellow_frame = 2131165267;
        public static int btn_circle_start = 2131165272;
        public static int btn_circle_stop = 2131165273;
        public static int btn_secondary_dark = 2131165278;
        public static int btn_start_green = 2131165279;
        public static int btn_stop_red = 2131165280;
        public static int btn_tod_bottom = 2131165281;
        public static int btn_tod_gold = 2131165282;
        public static int ic_launcher = 2131165289;
        public static int tv_banner = 2131165306;
        private drawable() {}
    }

    public static final class id {
        public static int btnCheckVpn = 2131230785;
        public static int btnModeAdvanced = 2131230786;
        public static int btnModeNormal = 2131230787;
        public static int btnOpenTod = 2131230788;
        public static int btnToggle = 2131230789;
        public static int etPhone = 2131230807;
        public static int llModeSelector = 2131230826;
        public static int tvExpiry = 2131230895;
        public static int tvStatus = 2131230896;
        public static int tvTimer = 2131230897;
        public static int tvTitle = 2131230898;
        private id() {}
    }
}
