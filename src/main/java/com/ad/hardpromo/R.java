package com.ad.hardpromo;

/**
 * Wrapper class for accessing resources contained in the library project.
 */
public final class R {

    public static final class layout {
        public static final int activity_player = 0x7f030000;
        public static final int activity_start = 0x7f030001;
    }

    public static final class id {
        public static final int video_view = 0x7f0a000a;
        public static final int sound_button = 0x7f0a000b;
        public static final int video_downcounter = 0x7f0a000c;
        public static final int interstitial = 0x7f0a000d;
        public static final int imageView = 0x7f0a000e;
        public static final int close_cross_image = 0x7f0a000f;

        public static final int activity_player = 0x7f0a0009;
        public static final int progressBar = 0x7f0a0011;
        public static final int start_activity_text = 0x7f0a0012;
    public static final int remove_ads_button = 0x7f0a0013;
    public static final int activity_start = 0x7f0a0010;

    }

    public static final class string {
        public static final int app_name = 0x7f05002d;
        public static final int start_activity_text = 0x7f05002b;
        public static final int remove_ads_button = 0x7f05002a;
    }

    public static final class drawable {
        public static final int mute_button = 0x7f020019;
        public static final int unmute_button = 0x7f020021;
        public static final int no_internet = 0x7f02001a;
        public static final int btn_market = 0x7f020002;
        public static final int timer_back_1 = 0x7f02001e;
        public static final int remove_ads_round = 0x7f02001c;

    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070000;
        public static final int activity_vertical_margin = 0x7f070001;
        public static final int ui_margin = 0x7f070003;
    }
}
