package androidx.core;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755291;
        public static final int TextAppearance_Compat_Notification_Info = 2131755292;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755294;
        public static final int TextAppearance_Compat_Notification_Time = 2131755297;
        public static final int TextAppearance_Compat_Notification_Title = 2131755299;
        public static final int Widget_Compat_NotificationActionContainer = 2131755466;
        public static final int Widget_Compat_NotificationActionText = 2131755467;

        private style() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130968615;
        public static final int font = 2130968794;
        public static final int fontProviderAuthority = 2130968796;
        public static final int fontProviderCerts = 2130968797;
        public static final int fontProviderFetchStrategy = 2130968798;
        public static final int fontProviderFetchTimeout = 2130968799;
        public static final int fontProviderPackage = 2130968800;
        public static final int fontProviderQuery = 2130968801;
        public static final int fontStyle = 2130968802;
        public static final int fontVariationSettings = 2130968803;
        public static final int fontWeight = 2130968804;
        public static final int ttcIndex = 2130969102;

        private attr() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296277;
        public static final int action_image = 2131296278;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296297;
        public static final int blocking = 2131296303;
        public static final int chronometer = 2131296323;
        public static final int forever = 2131296380;
        public static final int icon = 2131296394;
        public static final int icon_group = 2131296395;
        public static final int info = 2131296407;
        public static final int italic = 2131296409;
        public static final int line1 = 2131296415;
        public static final int line3 = 2131296416;
        public static final int normal = 2131296443;
        public static final int notification_background = 2131296444;
        public static final int notification_main_column = 2131296445;
        public static final int notification_main_column_container = 2131296446;
        public static final int right_icon = 2131296537;
        public static final int right_side = 2131296538;
        public static final int tag_transition_group = 2131296616;
        public static final int tag_unhandled_key_event_manager = 2131296617;
        public static final int tag_unhandled_key_listeners = 2131296618;
        public static final int text = 2131296619;
        public static final int text2 = 2131296620;
        public static final int time = 2131296711;
        public static final int title = 2131296712;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361807;

        private integer() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165265;
        public static final int compat_button_inset_vertical_material = 2131165266;
        public static final int compat_button_padding_horizontal_material = 2131165267;
        public static final int compat_button_padding_vertical_material = 2131165268;
        public static final int compat_control_corner_material = 2131165269;
        public static final int compat_notification_large_icon_max_height = 2131165270;
        public static final int compat_notification_large_icon_max_width = 2131165271;
        public static final int notification_action_icon_size = 2131165380;
        public static final int notification_action_text_size = 2131165381;
        public static final int notification_big_circle_margin = 2131165382;
        public static final int notification_content_margin_start = 2131165383;
        public static final int notification_large_icon_height = 2131165384;
        public static final int notification_large_icon_width = 2131165385;
        public static final int notification_main_column_padding_top = 2131165386;
        public static final int notification_media_narrow_margin = 2131165387;
        public static final int notification_right_icon_size = 2131165388;
        public static final int notification_right_side_padding_top = 2131165389;
        public static final int notification_small_icon_background_padding = 2131165390;
        public static final int notification_small_icon_size_as_large = 2131165391;
        public static final int notification_subtext_size = 2131165392;
        public static final int notification_top_pad = 2131165393;
        public static final int notification_top_pad_large_text = 2131165394;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099771;
        public static final int notification_icon_bg_color = 2131099772;
        public static final int ripple_material_light = 2131099784;
        public static final int secondary_text_default_material_light = 2131099786;

        private color() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689655;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492927;
        public static final int notification_action_tombstone = 2131492928;
        public static final int notification_template_custom_big = 2131492935;
        public static final int notification_template_icon_group = 2131492936;
        public static final int notification_template_part_chronometer = 2131492940;
        public static final int notification_template_part_time = 2131492941;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230967;
        public static final int notification_bg = 2131230968;
        public static final int notification_bg_low = 2131230969;
        public static final int notification_bg_low_normal = 2131230970;
        public static final int notification_bg_low_pressed = 2131230971;
        public static final int notification_bg_normal = 2131230972;
        public static final int notification_bg_normal_pressed = 2131230973;
        public static final int notification_icon_background = 2131230974;
        public static final int notification_template_icon_bg = 2131230975;
        public static final int notification_template_icon_low_bg = 2131230976;
        public static final int notification_tile_bg = 2131230977;
        public static final int notify_panel_notification_icon_bg = 2131230978;

        private drawable() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha;
        public static final int ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_android_color;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontVariationSettings;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_android_ttcIndex;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontVariationSettings;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_ttcIndex;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int[] GradientColor;
        public static final int GradientColor_android_centerColor;
        public static final int GradientColor_android_centerX;
        public static final int GradientColor_android_centerY;
        public static final int GradientColor_android_endColor;
        public static final int GradientColor_android_endX;
        public static final int GradientColor_android_endY;
        public static final int GradientColor_android_gradientRadius;
        public static final int GradientColor_android_startColor;
        public static final int GradientColor_android_startX;
        public static final int GradientColor_android_startY;
        public static final int GradientColor_android_tileMode;
        public static final int GradientColor_android_type;
        public static final int[] GradientColorItem;
        public static final int GradientColorItem_android_color;
        public static final int GradientColorItem_android_offset;

        private styleable() {
        }

        static {
            int[] iArr = {16843173, 16843551, R.attr.alpha};
            ColorStateListItem = iArr;
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_alpha = 2;
            int[] iArr2 = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
            FontFamily = iArr2;
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
            int[] iArr3 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColor = iArr3;
            GradientColorItem = new int[]{16843173, 16844052};
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
