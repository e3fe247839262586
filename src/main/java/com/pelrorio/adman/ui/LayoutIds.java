/*
 * Holds named int constants with no logic, declared in alphabetical order of name, with values
 * rising in that same order from 2131558428 to 2131558475. As static final compile-time constants,
 * their values are inlined into every class that reads them, so a changed value reaches such a
 * class only after it is recompiled. This whole range lies above the values in ViewIds, so no
 * constant here equals a ViewIds constant.
 */
package com.pelrorio.adman.ui;

public final class LayoutIds {
    /**
     * Values are not consecutive: 2131558430 is followed by 2131558432, and 2131558433 by
     * 2131558448, so one constant cannot be derived from another by adding an offset.
     */
    public static final int adman_landscape = 2131558428;
    public static final int adman_overlay = 2131558429;
    public static final int adman_portrait = 2131558430;
    public static final int adman_voice_portrait = 2131558432;
    public static final int custom_dialog = 2131558433;
    public static final int exo_list_divider = 2131558448;
    public static final int exo_player_control_view = 2131558449;
    public static final int exo_player_view = 2131558450;
    public static final int exo_styled_player_control_ffwd_button = 2131558451;
    public static final int exo_styled_player_control_rewind_button = 2131558452;
    public static final int exo_styled_player_control_view = 2131558453;
    public static final int exo_styled_player_view = 2131558454;
    public static final int exo_styled_settings_list = 2131558455;
    public static final int exo_styled_settings_list_item = 2131558456;
    public static final int exo_styled_sub_settings_list_item = 2131558457;
    public static final int exo_track_selection_dialog = 2131558458;
    public static final int notification_action = 2131558461;
    public static final int notification_action_tombstone = 2131558462;
    public static final int notification_media_action = 2131558463;
    public static final int notification_media_cancel_action = 2131558464;
    public static final int notification_template_big_media = 2131558465;
    public static final int notification_template_big_media_custom = 2131558466;
    public static final int notification_template_big_media_narrow = 2131558467;
    public static final int notification_template_big_media_narrow_custom = 2131558468;
    public static final int notification_template_custom_big = 2131558469;
    public static final int notification_template_icon_group = 2131558470;
    public static final int notification_template_lines_media = 2131558471;
    public static final int notification_template_media = 2131558472;
    public static final int notification_template_media_custom = 2131558473;
    public static final int notification_template_part_chronometer = 2131558474;
    public static final int notification_template_part_time = 2131558475;
}
