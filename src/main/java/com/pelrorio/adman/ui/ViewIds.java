package com.pelrorio.adman.ui;

/**
 * Holds named int constants with no logic, declared in alphabetical order of name, with values
 * rising in that same order from 2131361803 to 2131362242. As static final compile-time constants,
 * their values are inlined into every class that reads them, so a changed value reaches such a
 * class only after it is recompiled. This range lies wholly below the values in LayoutIds, so no
 * constant here equals a LayoutIds constant.
 */
public final class ViewIds {
    /**
     * Alphabetical order puts _10 through _19 right after _1, and _2 after _19, while values still
     * count up by one. So the numeric suffix is not an offset: _0 is 2131361804 but _2 is
     * 2131361816, twelve higher.
     */
    public static final int accessibility_action_clickable_span = 2131361803;
    public static final int accessibility_custom_action_0 = 2131361804;
    public static final int accessibility_custom_action_1 = 2131361805;
    public static final int accessibility_custom_action_10 = 2131361806;
    public static final int accessibility_custom_action_11 = 2131361807;
    public static final int accessibility_custom_action_12 = 2131361808;
    public static final int accessibility_custom_action_13 = 2131361809;
    public static final int accessibility_custom_action_14 = 2131361810;
    public static final int accessibility_custom_action_15 = 2131361811;
    public static final int accessibility_custom_action_16 = 2131361812;
    public static final int accessibility_custom_action_17 = 2131361813;
    public static final int accessibility_custom_action_18 = 2131361814;
    public static final int accessibility_custom_action_19 = 2131361815;
    public static final int accessibility_custom_action_2 = 2131361816;
    public static final int accessibility_custom_action_20 = 2131361817;
    public static final int accessibility_custom_action_21 = 2131361818;
    public static final int accessibility_custom_action_22 = 2131361819;
    public static final int accessibility_custom_action_23 = 2131361820;
    public static final int accessibility_custom_action_24 = 2131361821;
    public static final int accessibility_custom_action_25 = 2131361822;
    public static final int accessibility_custom_action_26 = 2131361823;
    public static final int accessibility_custom_action_27 = 2131361824;
    public static final int accessibility_custom_action_28 = 2131361825;
    public static final int accessibility_custom_action_29 = 2131361826;
    public static final int accessibility_custom_action_3 = 2131361827;
    public static final int accessibility_custom_action_30 = 2131361828;
    public static final int accessibility_custom_action_31 = 2131361829;
    public static final int accessibility_custom_action_4 = 2131361830;
    public static final int accessibility_custom_action_5 = 2131361831;
    public static final int accessibility_custom_action_6 = 2131361832;
    public static final int accessibility_custom_action_7 = 2131361833;
    public static final int accessibility_custom_action_8 = 2131361834;
    public static final int accessibility_custom_action_9 = 2131361835;
    /**
     * action0 sorts before action_container because the digit 0 precedes the underscore in
     * character order; values then jump from 2131361836 to 2131361847, so adjacent names need not
     * hold adjacent values.
     */
    public static final int action0 = 2131361836;
    public static final int action_container = 2131361847;
    public static final int action_divider = 2131361849;
    public static final int action_image = 2131361850;
    public static final int action_text = 2131361856;
    public static final int actions = 2131361857;
    /**
     * The eleven adman_ constants hold consecutive values, 2131361860 through 2131361870.
     */
    public static final int adman_banner = 2131361860;
    public static final int adman_close = 2131361861;
    public static final int adman_left = 2131361862;
    public static final int adman_mic_active = 2131361863;
    public static final int adman_pause = 2131361864;
    public static final int adman_play = 2131361865;
    public static final int adman_response_container = 2131361866;
    public static final int adman_response_negative = 2131361867;
    public static final int adman_response_positive = 2131361868;
    public static final int adman_restart = 2131361869;
    public static final int adman_voice_progress = 2131361870;
    /**
     * After the adman_ block the values resume with a gap, from 2131361870 to 2131361875.
     */
    public static final int always = 2131361875;
    public static final int async = 2131361882;
    public static final int blocking = 2131361892;
    public static final int bottom = 2131361893;
    public static final int cancel_action = 2131361901;
    public static final int center = 2131361903;
    public static final int chronometer = 2131361911;
    public static final int dialog_button = 2131361938;
    public static final int end_padder = 2131361959;
    /**
     * The 49 exo_ constants are consecutive, from 2131361963 to 2131362011, with no gaps inside
     * the block.
     */
    public static final int exo_ad_overlay = 2131361963;
    public static final int exo_artwork = 2131361964;
    public static final int exo_audio_track = 2131361965;
    public static final int exo_basic_controls = 2131361966;
    public static final int exo_bottom_bar = 2131361967;
    public static final int exo_buffering = 2131361968;
    public static final int exo_center_controls = 2131361969;
    public static final int exo_check = 2131361970;
    public static final int exo_content_frame = 2131361971;
    public static final int exo_controller = 2131361972;
    public static final int exo_controller_placeholder = 2131361973;
    public static final int exo_controls_background = 2131361974;
    public static final int exo_duration = 2131361975;
    public static final int exo_error_message = 2131361976;
    public static final int exo_extra_controls = 2131361977;
    public static final int exo_extra_controls_scroll_view = 2131361978;
    public static final int exo_ffwd = 2131361979;
    public static final int exo_ffwd_with_amount = 2131361980;
    public static final int exo_fullscreen = 2131361981;
    public static final int exo_icon = 2131361982;
    public static final int exo_main_text = 2131361983;
    public static final int exo_minimal_controls = 2131361984;
    public static final int exo_minimal_fullscreen = 2131361985;
    public static final int exo_next = 2131361986;
    public static final int exo_overflow_hide = 2131361987;
    public static final int exo_overflow_show = 2131361988;
    public static final int exo_overlay = 2131361989;
    public static final int exo_pause = 2131361990;
    public static final int exo_play = 2131361991;
    public static final int exo_play_pause = 2131361992;
    public static final int exo_playback_speed = 2131361993;
    public static final int exo_position = 2131361994;
    public static final int exo_prev = 2131361995;
    public static final int exo_progress = 2131361996;
    public static final int exo_progress_placeholder = 2131361997;
    public static final int exo_repeat_toggle = 2131361998;
    public static final int exo_rew = 2131361999;
    public static final int exo_rew_with_amount = 2131362000;
    public static final int exo_settings = 2131362001;
    public static final int exo_settings_listview = 2131362002;
    public static final int exo_shuffle = 2131362003;
    public static final int exo_shutter = 2131362004;
    public static final int exo_sub_text = 2131362005;
    public static final int exo_subtitle = 2131362006;
    public static final int exo_subtitles = 2131362007;
    public static final int exo_text = 2131362008;
    public static final int exo_time = 2131362009;
    public static final int exo_track_selection_view = 2131362010;
    public static final int exo_vr = 2131362011;
    /**
     * Values jump again after the exo_ block, from 2131362011 to 2131362014.
     */
    public static final int fill = 2131362014;
    public static final int fit = 2131362018;
    public static final int fixed_height = 2131362020;
    public static final int fixed_width = 2131362021;
    public static final int forever = 2131362023;
    public static final int icon = 2131362038;
    public static final int icon_group = 2131362039;
    public static final int info = 2131362046;
    public static final int italic = 2131362048;
    /**
     * item1 through item4 are consecutive, 2131362049 to 2131362052.
     */
    public static final int item1 = 2131362049;
    public static final int item2 = 2131362050;
    public static final int item3 = 2131362051;
    public static final int item4 = 2131362052;
    public static final int item_touch_helper_previous_elevation = 2131362053;
    /**
     * line1 and line3 hold adjacent values, 2131362061 and 2131362062, even though the names skip
     * 2, so a name's digit does not predict its value.
     */
    public static final int line1 = 2131362061;
    public static final int line3 = 2131362062;
    public static final int media_actions = 2131362071;
    public static final int media_controller_compat_view_tag = 2131362072;
    public static final int never = 2131362081;
    public static final int none = 2131362085;
    public static final int normal = 2131362086;
    public static final int notification_background = 2131362088;
    public static final int notification_main_column = 2131362089;
    public static final int notification_main_column_container = 2131362090;
    public static final int right_icon = 2131362116;
    public static final int right_side = 2131362117;
    public static final int spherical_gl_surface_view = 2131362157;
    public static final int status_bar_latest_event_content = 2131362173;
    public static final int surface_view = 2131362179;
    /**
     * The 13 tag_ constants run consecutively from 2131362181 to 2131362193.
     */
    public static final int tag_accessibility_actions = 2131362181;
    public static final int tag_accessibility_clickable_spans = 2131362182;
    public static final int tag_accessibility_heading = 2131362183;
    public static final int tag_accessibility_pane_title = 2131362184;
    public static final int tag_on_apply_window_listener = 2131362185;
    public static final int tag_on_receive_content_listener = 2131362186;
    public static final int tag_on_receive_content_mime_types = 2131362187;
    public static final int tag_screen_reader_focusable = 2131362188;
    public static final int tag_state_description = 2131362189;
    public static final int tag_transition_group = 2131362190;
    public static final int tag_unhandled_key_event_manager = 2131362191;
    public static final int tag_unhandled_key_listeners = 2131362192;
    public static final int tag_window_insets_animation_callback = 2131362193;
    /**
     * text and text2 hold adjacent values, 2131362194 and 2131362195.
     */
    public static final int text = 2131362194;
    public static final int text2 = 2131362195;
    public static final int texture_view = 2131362203;
    public static final int time = 2131362204;
    public static final int title = 2131362205;
    public static final int video_decoder_gl_surface_view = 2131362226;
    public static final int view_tree_lifecycle_owner = 2131362229;
    public static final int when_playing = 2131362235;
    /**
     * zoom holds the largest value, 2131362242, which stays below Integer.MAX_VALUE of 2147483647
     * and so fits an int.
     */
    public static final int zoom = 2131362242;
}
