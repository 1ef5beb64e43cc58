package android.support.v4;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 2130903180;
        public static final int fontProviderAuthority = 2130903181;
        public static final int fontProviderCerts = 2130903182;
        public static final int fontProviderFetchStrategy = 2130903183;
        public static final int fontProviderFetchTimeout = 2130903184;
        public static final int fontProviderPackage = 2130903185;
        public static final int fontProviderQuery = 2130903186;
        public static final int fontStyle = 2130903187;
        public static final int fontWeight = 2130903188;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034528;
        public static final int notification_icon_bg_color = 2131034529;
        public static final int notification_material_background_media_default_color = 2131034530;
        public static final int primary_text_default_material_dark = 2131034535;
        public static final int ripple_material_light = 2131034541;
        public static final int secondary_text_default_material_dark = 2131034542;
        public static final int secondary_text_default_material_light = 2131034543;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099718;
        public static final int compat_button_inset_vertical_material = 2131099719;
        public static final int compat_button_padding_horizontal_material = 2131099720;
        public static final int compat_button_padding_vertical_material = 2131099721;
        public static final int compat_control_corner_material = 2131099722;
        public static final int notification_action_icon_size = 2131099764;
        public static final int notification_action_text_size = 2131099765;
        public static final int notification_big_circle_margin = 2131099766;
        public static final int notification_content_margin_start = 2131099767;
        public static final int notification_large_icon_height = 2131099768;
        public static final int notification_large_icon_width = 2131099769;
        public static final int notification_main_column_padding_top = 2131099770;
        public static final int notification_media_narrow_margin = 2131099771;
        public static final int notification_right_icon_size = 2131099772;
        public static final int notification_right_side_padding_top = 2131099773;
        public static final int notification_small_icon_background_padding = 2131099774;
        public static final int notification_small_icon_size_as_large = 2131099775;
        public static final int notification_subtext_size = 2131099776;
        public static final int notification_top_pad = 2131099777;
        public static final int notification_top_pad_large_text = 2131099778;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165386;
        public static final int notification_bg = 2131165387;
        public static final int notification_bg_low = 2131165388;
        public static final int notification_bg_low_normal = 2131165389;
        public static final int notification_bg_low_pressed = 2131165390;
        public static final int notification_bg_normal = 2131165391;
        public static final int notification_bg_normal_pressed = 2131165392;
        public static final int notification_icon_background = 2131165393;
        public static final int notification_template_icon_bg = 2131165394;
        public static final int notification_template_icon_low_bg = 2131165395;
        public static final int notification_tile_bg = 2131165396;
        public static final int notify_panel_notification_icon_bg = 2131165397;

        private drawable() {}
    }

    public static final class id {
        public static final int action0 = 2131230731;
        public static final int action_container = 2131230739;
        public static final int action_divider = 2131230741;
        public static final int action_image = 2131230742;
        public static final int action_text = 2131230748;
        public static final int actions = 2131230749;
        public static final int async = 2131230758;
        public static final int blocking = 2131230761;
        public static final int cancel_action = 2131230789;
        public static final int chronometer = 2131230798;
        public static final int end_padder = 2131230838;
        public static final int forever = 2131230849;
        public static final int icon = 2131230856;
        public static final int icon_group = 2131230857;
        public static final int info = 2131230866;
        public static final int italic = 2131230868;
        public static final int line1 = 2131230881;
        public static final int line3 = 2131230882;
        public static final int media_actions = 2131230895;
        public static final int normal = 2131230923;
        public static final int notification_background = 2131230924;
        public static final int notification_main_column = 2131230925;
        public static final int notification_main_column_container = 2131230926;
        public static final int right_icon = 2131230941;
        public static final int right_side = 2131230942;
        public static final int status_bar_latest_event_content = 2131230984;
        public static final int text = 2131231010;
        public static final int text2 = 2131231011;
        public static final int time = 2131231041;
        public static final int title = 2131231042;

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296263;
        public static final int status_bar_notification_info_maxnum = 2131296272;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131361852;
        public static final int notification_action_tombstone = 2131361853;
        public static final int notification_media_action = 2131361854;
        public static final int notification_media_cancel_action = 2131361855;
        public static final int notification_template_big_media = 2131361856;
        public static final int notification_template_big_media_custom = 2131361857;
        public static final int notification_template_big_media_narrow = 2131361858;
        public static final int notification_template_big_media_narrow_custom = 2131361859;
        public static final int notification_template_custom_big = 2131361860;
        public static final int notification_template_icon_group = 2131361861;
        public static final int notification_template_lines_media = 2131361863;
        public static final int notification_template_media = 2131361864;
        public static final int notification_template_media_custom = 2131361865;
        public static final int notification_template_part_chronometer = 2131361866;
        public static final int notification_template_part_time = 2131361867;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558498;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624155;
        public static final int TextAppearance_Compat_Notification_Info = 2131624156;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624157;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624158;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624159;
        public static final int TextAppearance_Compat_Notification_Media = 2131624160;
        public static final int TextAppearance_Compat_Notification_Time = 2131624161;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624162;
        public static final int TextAppearance_Compat_Notification_Title = 2131624163;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624164;
        public static final int Widget_Compat_NotificationActionContainer = 2131624267;
        public static final int Widget_Compat_NotificationActionText = 2131624268;

        private style() {}
    }

    public static final class styleable {
        /**
         * <p>Attributes that can be used with a FontFamily.</p>
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderAuthority fontProviderAuthority}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderCerts fontProviderCerts}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy fontProviderFetchStrategy}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout fontProviderFetchTimeout}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderPackage fontProviderPackage}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderQuery fontProviderQuery}</code></td><td></td></tr>
         * </table>
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            2130903181, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186
        };
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderAuthority}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderCerts}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderFetchStrategy}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderFetchTimeout}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderPackage}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * <p>This symbol is the offset where the {@link attr#fontProviderQuery}
         * attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * <p>Attributes that can be used with a FontFamilyFont.</p>
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamilyFont_font font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontStyle fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontWeight fontWeight}</code></td><td></td></tr>
         * </table>
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontWeight
         */
        public static final int[] FontFamilyFont = {
            2130903180, 2130903187, 2130903188
        };
        /**
         * <p>This symbol is the offset where the {@link attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_font = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontStyle = 1;
        /**
         * <p>This symbol is the offset where the {@link attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontWeight = 2;

        private styleable() {}
    }
}
