/*
 * Gives each string name a fixed int in the same style as DrawableIds: 53 public static final int
 * fields and no methods. Four of them, mr_controller_collapse_group, mr_controller_expand_group,
 * mr_system_route_name and mr_user_route_category_name, are blank finals set in the static block;
 * the rest are constant variables.
 */
package app.res.ids;

public final class StringIds {
    /**
     * The abc_ strings take 2131689522 to 2131689552 with no gap: 31 fields in name order.
     */
    public static final int abc_action_bar_home_description = 2131689522;
    public static final int abc_action_bar_home_description_format = 2131689523;
    public static final int abc_action_bar_home_subtitle_description_format = 2131689524;
    public static final int abc_action_bar_up_description = 2131689525;
    public static final int abc_action_menu_overflow_description = 2131689526;
    public static final int abc_action_mode_done = 2131689527;
    public static final int abc_activity_chooser_view_see_all = 2131689528;
    public static final int abc_activitychooserview_choose_application = 2131689529;
    public static final int abc_capital_off = 2131689530;
    public static final int abc_capital_on = 2131689531;
    public static final int abc_font_family_body_1_material = 2131689532;
    public static final int abc_font_family_body_2_material = 2131689533;
    public static final int abc_font_family_button_material = 2131689534;
    public static final int abc_font_family_caption_material = 2131689535;
    public static final int abc_font_family_display_1_material = 2131689536;
    public static final int abc_font_family_display_2_material = 2131689537;
    public static final int abc_font_family_display_3_material = 2131689538;
    public static final int abc_font_family_display_4_material = 2131689539;
    public static final int abc_font_family_headline_material = 2131689540;
    public static final int abc_font_family_menu_material = 2131689541;
    public static final int abc_font_family_subhead_material = 2131689542;
    public static final int abc_font_family_title_material = 2131689543;
    public static final int abc_search_hint = 2131689544;
    public static final int abc_searchview_description_clear = 2131689545;
    public static final int abc_searchview_description_query = 2131689546;
    public static final int abc_searchview_description_search = 2131689547;
    public static final int abc_searchview_description_submit = 2131689548;
    public static final int abc_searchview_description_voice = 2131689549;
    public static final int abc_shareactionprovider_share_with = 2131689550;
    public static final int abc_shareactionprovider_share_with_application = 2131689551;
    public static final int abc_toolbar_collapse_description = 2131689552;
    /**
     * After a jump past 2131689552, the mr_ strings run from 2131689633 to 2131689652 with no gap
     * once the four static-block values are counted in.
     */
    public static final int mr_button_content_description = 2131689633;
    public static final int mr_cast_button_connected = 2131689634;
    public static final int mr_cast_button_connecting = 2131689635;
    public static final int mr_cast_button_disconnected = 2131689636;
    public static final int mr_chooser_searching = 2131689637;
    public static final int mr_chooser_title = 2131689638;
    public static final int mr_controller_album_art = 2131689639;
    public static final int mr_controller_casting_screen = 2131689640;
    public static final int mr_controller_close_description = 2131689641;
    /**
     * A blank final, set to 2131689642 in the static block, between the close description
     * (2131689641) and disconnect (2131689643). Because it is not a constant variable, it is read
     * at run time and cannot be a switch label.
     */
    public static final int mr_controller_collapse_group;
    public static final int mr_controller_disconnect = 2131689643;
    /**
     * Also filled in by the static block, with 2131689644, the slot between disconnect and
     * no_info_available.
     */
    public static final int mr_controller_expand_group;
    public static final int mr_controller_no_info_available = 2131689645;
    public static final int mr_controller_no_media_selected = 2131689646;
    public static final int mr_controller_pause = 2131689647;
    public static final int mr_controller_play = 2131689648;
    public static final int mr_controller_stop = 2131689649;
    public static final int mr_controller_volume_slider = 2131689650;
    /**
     * This field and the next take 2131689651 and 2131689652, right after the volume slider's
     * 2131689650.
     */
    public static final int mr_system_route_name;
    public static final int mr_user_route_category_name;
    /**
     * The last two strings sit at 2131689670 and 2131689671; no field here uses the numbers
     * between 2131689652 and them.
     */
    public static final int search_menu_title = 2131689670;
    public static final int status_bar_notification_info_overflow = 2131689671;

    static {
        // Each blank final must be assigned exactly once here, or the class fails to compile. A
        // value shared with another field is accepted, since Java does not compare them.
        mr_controller_collapse_group = 2131689642;
        mr_controller_expand_group = 2131689644;
        mr_system_route_name = 2131689651;
        mr_user_route_category_name = 2131689652;
    }
}
