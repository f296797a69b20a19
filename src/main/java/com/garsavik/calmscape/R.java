package com.garsavik.calmscape;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int widget_background = 0x7f040060;
        public static int widget_overlay_background = 0x7f040061;
        public static int widget_preview_rain = 0x7f040062;
        public static int widget_stop = 0x7f040063;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_change = 0x7f05007f;
        public static int widget_countdown = 0x7f050080;
        public static int widget_expand = 0x7f050081;
        public static int widget_frame_image = 0x7f050082;
        public static int widget_frames = 0x7f050083;
        public static int widget_primary = 0x7f050084;
        public static int widget_root = 0x7f050085;
        public static int widget_stage = 0x7f050086;
        public static int widget_stop = 0x7f050087;
        public static int widget_timer = 0x7f050088;
        public static int widget_timer_label = 0x7f050089;
        public static int widget_title = 0x7f05008a;

        private id() {
        }
    }

    public static final class layout {
        public static int calm_widget = 0x7f070000;
        public static int calm_widget_animation = 0x7f070001;
        public static int calm_widget_frame = 0x7f070002;

        private layout() {
        }
    }

    public static final class string {
        public static int about_title = 0x7f080000;
        public static int abundant = 0x7f080001;
        public static int access_back_home = 0x7f080002;
        public static int add_wood = 0x7f080003;
        public static int all = 0x7f080004;
        public static int ambient_error = 0x7f080005;
        public static int ambient_now_paused = 0x7f080006;
        public static int ambient_now_playing = 0x7f080007;
        public static int ambient_paused = 0x7f080008;
        public static int ambient_playing = 0x7f080009;
        public static int ambient_stop = 0x7f08000a;
        public static int ambient_toggle = 0x7f08000b;
        public static int app_name = 0x7f08000f;
        public static int app_name_spaced = 0x7f080010;
        public static int balanced = 0x7f080011;
        public static int bird_sounds = 0x7f080012;
        public static int breath_exhale = 0x7f080013;
        public static int breath_hint = 0x7f080014;
        public static int breath_inhale = 0x7f080015;
        public static int calm_ripples = 0x7f08001d;
        public static int chime_bamboo = 0x7f08001e;
        public static int chime_bell = 0x7f08001f;
        public static int chime_bird = 0x7f080020;
        public static int chime_count = 0x7f080021;
        public static int chime_glass = 0x7f080022;
        public static int chime_tubes = 0x7f080023;
        public static int count_items = 0x7f080026;
        public static int credits_frog = 0x7f080027;
        public static int credits_full = 0x7f080028;
        public static int credits_hide = 0x7f080029;
        public static int credits_pond = 0x7f08002a;
        public static int credits_show = 0x7f08002b;
        public static int credits_tide = 0x7f08002c;
        public static int enter_moment = 0x7f080031;
        public static int enter_scene = 0x7f080032;
        public static int flip_hourglass = 0x7f08004d;
        public static int flip_land = 0x7f08004e;
        public static int flip_pond = 0x7f08004f;
        public static int flip_rain = 0x7f080050;
        public static int flip_vertical = 0x7f080051;
        public static int group_nature = 0x7f080052;
        public static int group_rhythm = 0x7f080053;
        public static int group_touch = 0x7f080054;
        public static int haptics_off = 0x7f080055;
        public static int haptics_on = 0x7f080056;
        public static int hide_controls = 0x7f080057;
        public static int home_footer = 0x7f080058;
        public static int home_headline = 0x7f080059;
        public static int home_motto = 0x7f08005a;
        public static int hourglass_flipping = 0x7f08005b;
        public static int hourglass_flowing = 0x7f08005c;
        public static int hourglass_idle = 0x7f08005d;
        public static int hourglass_paused = 0x7f08005e;
        public static int intensity_breeze = 0x7f080061;
        public static int intensity_fire = 0x7f080062;
        public static int intensity_general = 0x7f080063;
        public static int intensity_night = 0x7f080064;
        public static int intensity_ocean = 0x7f080065;
        public static int intensity_rain = 0x7f080066;
        public static int intensity_snow = 0x7f080067;
        public static int intensity_wind = 0x7f080068;
        public static int language_desc = 0x7f080069;
        public static int language_english = 0x7f08006a;
        public static int language_japanese = 0x7f08006b;
        public static int language_korean = 0x7f08006c;
        public static int language_simplified_chinese = 0x7f08006d;
        public static int language_title = 0x7f08006e;
        public static int language_traditional_chinese = 0x7f08006f;
        public static int media_artist = 0x7f0800b8;
        public static int minutes_short = 0x7f0800b9;
        public static int no_scene_selected = 0x7f0800bb;
        public static int nudge_spinner = 0x7f0800bd;
        public static int offline_notice = 0x7f0800be;
        public static int palette_description = 0x7f0800bf;
        public static int pause_breath_access = 0x7f0800c0;
        public static int pause_rhythm = 0x7f0800c1;
        public static int pause_sand = 0x7f0800c2;
        public static int plastic_bubbles = 0x7f0800c3;
        public static int power_save = 0x7f0800c4;
        public static int power_save_desc = 0x7f0800c5;
        public static int refresh_snow = 0x7f0800c8;
        public static int reset_bubbles = 0x7f0800c9;
        public static int reset_hourglass = 0x7f0800ca;
        public static int reset_pond_view = 0x7f0800cb;
        public static int reset_sand = 0x7f0800cc;
        public static int reset_slime = 0x7f0800cd;
        public static int reset_spinner = 0x7f0800ce;
        public static int reset_view = 0x7f0800cf;
        public static int restart_tide = 0x7f0800d0;
        public static int resume_rhythm = 0x7f0800d1;
        public static int resume_sand = 0x7f0800d2;
        public static int scene_birds_caption = 0x7f0800d3;
        public static int scene_birds_subtitle = 0x7f0800d4;
        public static int scene_birds_title = 0x7f0800d5;
        public static int scene_breath_caption = 0x7f0800d6;
        public static int scene_breath_subtitle = 0x7f0800d7;
        public static int scene_breath_title = 0x7f0800d8;
        public static int scene_bubbles_caption = 0x7f0800d9;
        public static int scene_bubbles_subtitle = 0x7f0800da;
        public static int scene_bubbles_title = 0x7f0800db;
        public static int scene_chimes_caption = 0x7f0800dc;
        public static int scene_chimes_subtitle = 0x7f0800dd;
        public static int scene_chimes_title = 0x7f0800de;
        public static int scene_fire_caption = 0x7f0800df;
        public static int scene_fire_subtitle = 0x7f0800e0;
        public static int scene_fire_title = 0x7f0800e1;
        public static int scene_hourglass_caption = 0x7f0800e2;
        public static int scene_hourglass_subtitle = 0x7f0800e3;
        public static int scene_hourglass_title = 0x7f0800e4;
        public static int scene_night_pond_caption = 0x7f0800e5;
        public static int scene_night_pond_subtitle = 0x7f0800e6;
        public static int scene_night_pond_title = 0x7f0800e7;
        public static int scene_ocean_caption = 0x7f0800e8;
        public static int scene_ocean_subtitle = 0x7f0800e9;
        public static int scene_ocean_title = 0x7f0800ea;
        public static int scene_rain_caption = 0x7f0800eb;
        public static int scene_rain_subtitle = 0x7f0800ec;
        public static int scene_rain_title = 0x7f0800ed;
        public static int scene_sand_caption = 0x7f0800ee;
        public static int scene_sand_subtitle = 0x7f0800ef;
        public static int scene_sand_title = 0x7f0800f0;
        public static int scene_settings = 0x7f0800f1;
        public static int scene_slime_caption = 0x7f0800f2;
        public static int scene_slime_subtitle = 0x7f0800f3;
        public static int scene_slime_title = 0x7f0800f4;
        public static int scene_snow_caption = 0x7f0800f5;
        public static int scene_snow_subtitle = 0x7f0800f6;
        public static int scene_snow_title = 0x7f0800f7;
        public static int scene_spinner_caption = 0x7f0800f8;
        public static int scene_spinner_subtitle = 0x7f0800f9;
        public static int scene_spinner_title = 0x7f0800fa;
        public static int scene_tide_breath_caption = 0x7f0800fb;
        public static int scene_tide_breath_subtitle = 0x7f0800fc;
        public static int scene_tide_breath_title = 0x7f0800fd;
        public static int scene_volume = 0x7f0800fe;
        public static int scene_water_caption = 0x7f0800ff;
        public static int scene_water_subtitle = 0x7f080100;
        public static int scene_water_title = 0x7f080101;
        public static int scene_wind_caption = 0x7f080102;
        public static int scene_wind_subtitle = 0x7f080103;
        public static int scene_wind_title = 0x7f080104;
        public static int seconds_round = 0x7f080105;
        public static int seconds_short = 0x7f080106;
        public static int settings = 0x7f080108;
        public static int settings_title = 0x7f080109;
        public static int show_controls = 0x7f08010a;
        public static int sound_off = 0x7f08010c;
        public static int sound_on = 0x7f08010d;
        public static int sparse = 0x7f08010e;
        public static int spinner_braking = 0x7f08010f;
        public static int spinner_hint = 0x7f080110;
        public static int spinner_idle = 0x7f080111;
        public static int spinner_moving = 0x7f080112;
        public static int take_it_slow = 0x7f080119;
        public static int tide_exhale = 0x7f08011b;
        public static int tide_exhale_short = 0x7f08011c;
        public static int tide_hint = 0x7f08011d;
        public static int tide_hold = 0x7f08011e;
        public static int tide_hold_short = 0x7f08011f;
        public static int tide_inhale = 0x7f080120;
        public static int tide_inhale_short = 0x7f080121;
        public static int tide_paused = 0x7f080122;
        public static int tide_paused_hint = 0x7f080123;
        public static int tide_rest = 0x7f080124;
        public static int tide_rest_short = 0x7f080125;
        public static int timer_desc = 0x7f080126;
        public static int timer_forever = 0x7f080127;
        public static int timer_minutes = 0x7f080128;
        public static int timer_off = 0x7f080129;
        public static int timer_title = 0x7f08012a;
        public static int tool_balanced = 0x7f08012b;
        public static int tool_draw = 0x7f08012c;
        public static int tool_fine_rake = 0x7f08012d;
        public static int tool_firm = 0x7f08012e;
        public static int tool_light = 0x7f08012f;
        public static int tool_smooth = 0x7f080130;
        public static int tool_soft = 0x7f080131;
        public static int tool_springy = 0x7f080132;
        public static int tool_steady = 0x7f080133;
        public static int volume = 0x7f080136;
        public static int volume_for_scene = 0x7f080137;
        public static int water_bubbles = 0x7f080138;
        public static int widget_action_error = 0x7f080139;
        public static int widget_add = 0x7f08013a;
        public static int widget_add_manually = 0x7f08013b;
        public static int widget_audio_hint = 0x7f08013c;
        public static int widget_change = 0x7f08013d;
        public static int widget_configure = 0x7f08013e;
        public static int widget_description = 0x7f08013f;
        public static int widget_motion_hint = 0x7f080140;
        public static int widget_name = 0x7f080141;
        public static int widget_open = 0x7f080142;
        public static int widget_pause = 0x7f080143;
        public static int widget_play = 0x7f080144;
        public static int widget_save = 0x7f080145;
        public static int widget_timer = 0x7f080146;
        public static int widget_timer_hint = 0x7f080147;
        public static int widget_touch_hint = 0x7f080148;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Calmscape = 0x7f09000e;
        public static int Theme_Calmscape_Base = 0x7f09000f;

        private style() {
        }
    }

    public static final class xml {
        public static int calm_widget_info = 0x7f0b0000;
        public static int locales_config = 0x7f0b0001;

        private xml() {
        }
    }
}
