package androidx.loader;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f010002;
        public static int font = 0x7f01000e;
        public static int fontProviderAuthority = 0x7f01000f;
        public static int fontProviderCerts = 0x7f010010;
        public static int fontProviderFetchStrategy = 0x7f010012;
        public static int fontProviderFetchTimeout = 0x7f010013;
        public static int fontProviderPackage = 0x7f010014;
        public static int fontProviderQuery = 0x7f010015;
        public static int fontStyle = 0x7f010017;
        public static int fontVariationSettings = 0x7f010018;
        public static int fontWeight = 0x7f010019;
        public static int ttcIndex = 0x7f01002f;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f020004;
        public static int notification_icon_bg_color = 0x7f020005;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f030000;
        public static int compat_button_inset_vertical_material = 0x7f030001;
        public static int compat_button_padding_horizontal_material = 0x7f030002;
        public static int compat_button_padding_vertical_material = 0x7f030003;
        public static int compat_control_corner_material = 0x7f030004;
        public static int compat_notification_large_icon_max_height = 0x7f030005;
        public static int compat_notification_large_icon_max_width = 0x7f030006;
        public static int notification_action_icon_size = 0x7f030007;
        public static int notification_action_text_size = 0x7f030008;
        public static int notification_big_circle_margin = 0x7f030009;
        public static int notification_content_margin_start = 0x7f03000a;
        public static int notification_large_icon_height = 0x7f03000b;
        public static int notification_large_icon_width = 0x7f03000c;
        public static int notification_main_column_padding_top = 0x7f03000d;
        public static int notification_media_narrow_margin = 0x7f03000e;
        public static int notification_right_icon_size = 0x7f03000f;
        public static int notification_right_side_padding_top = 0x7f030010;
        public static int notification_small_icon_background_padding = 0x7f030011;
        public static int notification_small_icon_size_as_large = 0x7f030012;
        public static int notification_subtext_size = 0x7f030013;
        public static int notification_top_pad = 0x7f030014;
        public static int notification_top_pad_large_text = 0x7f030015;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f040053;
        public static int notification_bg = 0x7f040054;
        public static int notification_bg_low = 0x7f040055;
        public static int notification_bg_low_normal = 0x7f040056;
        public static int notification_bg_low_pressed = 0x7f040057;
        public static int notification_bg_normal = 0x7f040058;
        public static int notification_bg_normal_pressed = 0x7f040059;
        public static int notification_icon_background = 0x7f04005a;
        public static int notification_template_icon_bg = 0x7f04005c;
        public static int notification_template_icon_low_bg = 0x7f04005d;
        public static int notification_tile_bg = 0x7f04005e;
        public static int notify_panel_notification_icon_bg = 0x7f04005f;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f050022;
        public static int action_divider = 0x7f050023;
        public static int action_image = 0x7f050024;
        public static int action_text = 0x7f050025;
        public static int actions = 0x7f050026;
        public static int async = 0x7f05002d;
        public static int blocking = 0x7f05002f;
        public static int chronometer = 0x7f050032;
        public static int forever = 0x7f05003b;
        public static int icon = 0x7f050041;
        public static int icon_group = 0x7f050042;
        public static int info = 0x7f050043;
        public static int italic = 0x7f050046;
        public static int line1 = 0x7f050048;
        public static int line3 = 0x7f050049;
        public static int normal = 0x7f05004f;
        public static int notification_background = 0x7f050050;
        public static int notification_main_column = 0x7f050051;
        public static int notification_main_column_container = 0x7f050052;
        public static int right_icon = 0x7f050056;
        public static int right_side = 0x7f050057;
        public static int tag_transition_group = 0x7f050068;
        public static int tag_unhandled_key_event_manager = 0x7f050069;
        public static int tag_unhandled_key_listeners = 0x7f05006a;
        public static int text = 0x7f05006c;
        public static int text2 = 0x7f05006d;
        public static int time = 0x7f05006e;
        public static int title = 0x7f05006f;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f060002;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f07000e;
        public static int notification_action_tombstone = 0x7f07000f;
        public static int notification_template_custom_big = 0x7f070016;
        public static int notification_template_icon_group = 0x7f070017;
        public static int notification_template_part_chronometer = 0x7f07001b;
        public static int notification_template_part_time = 0x7f07001c;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f080116;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f090004;
        public static int TextAppearance_Compat_Notification_Info = 0x7f090005;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f090007;
        public static int TextAppearance_Compat_Notification_Time = 0x7f09000a;
        public static int TextAppearance_Compat_Notification_Title = 0x7f09000c;
        public static int Widget_Compat_NotificationActionContainer = 0x7f090010;
        public static int Widget_Compat_NotificationActionText = 0x7f090011;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = new int[]{
                0x010101a5, 0x0101031f,
                0x01010647, 0x7f010002, 0x7f01001b
        };
        public static int[] FontFamily = new int[]{
                0x7f01000f, 0x7f010010, 0x7f010011,
                0x7f010012, 0x7f010013, 0x7f010014,
                0x7f010015, 0x7f010016
        };
        public static int[] FontFamilyFont = new int[]{
                0x01010532, 0x01010533, 0x0101053f,
                0x0101056f, 0x01010570, 0x7f01000e,
                0x7f010017, 0x7f010018,
                0x7f010019, 0x7f01002f
        };
        public static int[] GradientColor = new int[]{
                0x0101019d, 0x0101019e, 0x010101a1,
                0x010101a2, 0x010101a3, 0x010101a4,
                0x01010201, 0x0101020b, 0x01010510,
                0x01010511, 0x01010512, 0x01010513
        };
        public static int[] GradientColorItem = new int[]{
                0x010101a5, 0x01010514
        };

        private styleable() {
        }
    }
}
