/*
 * Holds a fixed table of named int identifiers for drawable entries, exposed as public static
 * final fields that other code reads by name. Values are ascending integers that follow the name
 * order, with a few gaps between groups. Some fields are set inline as compile-time constants,
 * which the Java compiler copies into every class that reads them. The rest are blank finals
 * filled in by the static initializer, so reads fetch them at run time once the class is
 * initialized. Nothing writes a field after class initialization, so the table is read-only once
 * loaded.
 */
package app.res;

/**
 * The class is final and declares only static constants, so it works as a namespace and nothing in
 * it depends on an instance.
 */
public final class DrawableRes {
   /**
    * Blank final: it has no initializer here, so the language requires exactly one assignment in
    * the static block below. Omitting that assignment or repeating it fails compilation. Because
    * it is not a constant expression, readers load it at run time, and the first read triggers
    * initialization of this class.
    */
   public static final int abc_ab_share_pack_mtrl_alpha;
   /**
    * Set from a literal, so it is a compile-time constant that is copied into callers when they
    * are compiled. Changing this value means recompiling those callers, unlike the fields set in
    * the static block. Values step by one down the list: the field above gets 2131230726 and this
    * one 2131230727.
    */
   public static final int abc_action_bar_item_background_material = 2131230727;
   public static final int abc_btn_borderless_material;
   public static final int abc_btn_check_material;
   public static final int abc_btn_check_material_anim;
   /**
    * Paired fields that differ only in a numeric suffix get adjacent values, 2131230731 and
    * 2131230732, matching their place in the sorted name order.
    */
   public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
   public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
   public static final int abc_btn_colored_material;
   public static final int abc_btn_default_mtrl_shape;
   public static final int abc_btn_radio_material;
   public static final int abc_btn_radio_material_anim;
   public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;
   public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;
   public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;
   public static final int abc_cab_background_internal_bg;
   public static final int abc_cab_background_top_material;
   public static final int abc_cab_background_top_mtrl_alpha;
   public static final int abc_control_background_material = 2131230744;
   public static final int abc_dialog_material_background;
   public static final int abc_edit_text_material;
   public static final int abc_ic_ab_back_material;
   public static final int abc_ic_arrow_drop_right_black_24dp = 2131230748;
   public static final int abc_ic_clear_material = 2131230749;
   public static final int abc_ic_commit_search_api_mtrl_alpha;
   public static final int abc_ic_go_search_api_material = 2131230751;
   public static final int abc_ic_menu_copy_mtrl_am_alpha;
   public static final int abc_ic_menu_cut_mtrl_alpha;
   public static final int abc_ic_menu_overflow_material = 2131230754;
   public static final int abc_ic_menu_paste_mtrl_am_alpha;
   public static final int abc_ic_menu_selectall_mtrl_alpha;
   public static final int abc_ic_menu_share_mtrl_alpha;
   public static final int abc_ic_search_api_material = 2131230758;
   public static final int abc_ic_voice_search_api_material = 2131230759;
   public static final int abc_item_background_holo_dark = 2131230760;
   public static final int abc_item_background_holo_light = 2131230761;
   public static final int abc_list_divider_material = 2131230762;
   public static final int abc_list_divider_mtrl_alpha;
   public static final int abc_list_focused_holo = 2131230764;
   public static final int abc_list_longpressed_holo = 2131230765;
   public static final int abc_list_pressed_holo_dark = 2131230766;
   public static final int abc_list_pressed_holo_light = 2131230767;
   public static final int abc_list_selector_background_transition_holo_dark = 2131230768;
   public static final int abc_list_selector_background_transition_holo_light = 2131230769;
   public static final int abc_list_selector_disabled_holo_dark = 2131230770;
   public static final int abc_list_selector_disabled_holo_light = 2131230771;
   public static final int abc_list_selector_holo_dark = 2131230772;
   public static final int abc_list_selector_holo_light = 2131230773;
   public static final int abc_menu_hardkey_panel_mtrl_mult;
   public static final int abc_popup_background_mtrl_mult;
   public static final int abc_ratingbar_indicator_material;
   public static final int abc_ratingbar_material;
   public static final int abc_ratingbar_small_material;
   /**
    * These five inline constants cover the run from 2131230779 through 2131230783. The values on
    * either side, 2131230778 and 2131230784, are assigned in the static block.
    */
   public static final int abc_scrubber_control_off_mtrl_alpha = 2131230779;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230780;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230781;
   public static final int abc_scrubber_primary_mtrl_alpha = 2131230782;
   public static final int abc_scrubber_track_mtrl_alpha = 2131230783;
   public static final int abc_seekbar_thumb_material;
   public static final int abc_seekbar_tick_mark_material;
   public static final int abc_seekbar_track_material;
   public static final int abc_spinner_mtrl_am_alpha;
   public static final int abc_spinner_textfield_background_material;
   public static final int abc_star_black_48dp;
   public static final int abc_star_half_black_48dp;
   public static final int abc_switch_thumb_material;
   public static final int abc_switch_track_mtrl_alpha;
   public static final int abc_tab_indicator_material;
   public static final int abc_tab_indicator_mtrl_alpha = 2131230794;
   public static final int abc_text_cursor_material;
   public static final int abc_text_select_handle_left_mtrl;
   public static final int abc_text_select_handle_middle_mtrl;
   public static final int abc_text_select_handle_right_mtrl;
   public static final int abc_textfield_activated_mtrl_alpha;
   public static final int abc_textfield_default_mtrl_alpha;
   public static final int abc_textfield_search_activated_mtrl_alpha;
   public static final int abc_textfield_search_default_mtrl_alpha;
   public static final int abc_textfield_search_material;
   public static final int abc_vector_test = 2131230804;
   /**
    * The numbering jumps here from 2131230804 to 2131230808, so the values in between belong to no
    * field in this class. Code must not treat the range as contiguous, for example by reaching an
    * identifier through adding an offset to another.
    */
   public static final int btn_checkbox_checked_mtrl = 2131230808;
   public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230809;
   public static final int btn_checkbox_unchecked_mtrl = 2131230810;
   public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230811;
   public static final int btn_radio_off_mtrl = 2131230812;
   public static final int btn_radio_off_to_on_mtrl_animation = 2131230813;
   public static final int btn_radio_on_mtrl = 2131230814;
   public static final int btn_radio_on_to_off_mtrl_animation = 2131230815;
   /**
    * Another gap: after 2131230815 the next value is 2131230906, and this group of twelve then
    * runs without a break through 2131230917.
    */
   public static final int notification_action_background = 2131230906;
   public static final int notification_bg = 2131230907;
   public static final int notification_bg_low = 2131230908;
   public static final int notification_bg_low_normal = 2131230909;
   public static final int notification_bg_low_pressed = 2131230910;
   public static final int notification_bg_normal = 2131230911;
   public static final int notification_bg_normal_pressed = 2131230912;
   public static final int notification_icon_background = 2131230913;
   public static final int notification_template_icon_bg = 2131230914;
   public static final int notification_template_icon_low_bg = 2131230915;
   public static final int notification_tile_bg = 2131230916;
   public static final int notify_panel_notification_icon_bg = 2131230917;
   /**
    * The last gap runs from 2131230917 to 2131230929, and the field after this one holds the
    * largest value in the class, 2131230930.
    */
   public static final int tooltip_frame_dark = 2131230929;
   public static final int tooltip_frame_light = 2131230930;

   static {
      // Runs once during class initialization, before any reader can see these fields, and assigns
      // every blank final declared above in declaration order. The values interleave with the
      // inline ones, so 2131230726 here sits just below the inline 2131230727.
      abc_ab_share_pack_mtrl_alpha = 2131230726;
      abc_btn_borderless_material = 2131230728;
      abc_btn_check_material = 2131230729;
      abc_btn_check_material_anim = 2131230730;
      abc_btn_colored_material = 2131230733;
      abc_btn_default_mtrl_shape = 2131230734;
      abc_btn_radio_material = 2131230735;
      abc_btn_radio_material_anim = 2131230736;
      abc_cab_background_internal_bg = 2131230741;
      abc_cab_background_top_material = 2131230742;
      abc_cab_background_top_mtrl_alpha = 2131230743;
      abc_dialog_material_background = 2131230745;
      abc_edit_text_material = 2131230746;
      abc_ic_ab_back_material = 2131230747;
      abc_ic_commit_search_api_mtrl_alpha = 2131230750;
      abc_ic_menu_copy_mtrl_am_alpha = 2131230752;
      abc_ic_menu_cut_mtrl_alpha = 2131230753;
      abc_ic_menu_paste_mtrl_am_alpha = 2131230755;
      abc_ic_menu_selectall_mtrl_alpha = 2131230756;
      abc_ic_menu_share_mtrl_alpha = 2131230757;
      abc_list_divider_mtrl_alpha = 2131230763;
      // These five assignments fill 2131230774 through 2131230778, the span between
      // abc_list_selector_holo_light at 2131230773 and abc_scrubber_control_off_mtrl_alpha at
      // 2131230779.
      abc_menu_hardkey_panel_mtrl_mult = 2131230774;
      abc_popup_background_mtrl_mult = 2131230775;
      abc_ratingbar_indicator_material = 2131230776;
      abc_ratingbar_material = 2131230777;
      abc_ratingbar_small_material = 2131230778;
      abc_seekbar_thumb_material = 2131230784;
      abc_seekbar_tick_mark_material = 2131230785;
      abc_seekbar_track_material = 2131230786;
      abc_spinner_mtrl_am_alpha = 2131230787;
      abc_spinner_textfield_background_material = 2131230788;
      abc_star_black_48dp = 2131230789;
      abc_star_half_black_48dp = 2131230790;
      abc_switch_thumb_material = 2131230791;
      abc_switch_track_mtrl_alpha = 2131230792;
      abc_tab_indicator_material = 2131230793;
      abc_text_cursor_material = 2131230795;
      abc_text_select_handle_left_mtrl = 2131230796;
      abc_text_select_handle_middle_mtrl = 2131230797;
      abc_text_select_handle_right_mtrl = 2131230798;
      abc_textfield_activated_mtrl_alpha = 2131230799;
      abc_textfield_default_mtrl_alpha = 2131230800;
      abc_textfield_search_activated_mtrl_alpha = 2131230801;
      abc_textfield_search_default_mtrl_alpha = 2131230802;
      // This last assignment gives 2131230803, one below the inline 2131230804 of abc_vector_test.
      // That closes the gap-free run that starts at 2131230726.
      abc_textfield_search_material = 2131230803;
   }
}
