/*
 * Holds named int identifiers for layout entries as public static final fields, split like the
 * drawable table. Some are set inline as compile-time constants copied into callers when those are
 * compiled, and the rest are blank finals assigned in the static initializer and read at run time.
 * Values rise from 2131492864 in name order, stay contiguous through 2131492891, and are sparse
 * after that.
 */
package app.res;

/**
 * Final class with only static fields, so it carries no state beyond these constants.
 */
public final class LayoutRes {
   /**
    * Blank final, so readers fetch it at run time after class initialization. Its value,
    * 2131492864, is the lowest in the class.
    */
   public static final int abc_action_bar_title_item;
   public static final int abc_action_bar_up_container = 2131492865;
   public static final int abc_action_menu_item_layout;
   public static final int abc_action_menu_layout;
   public static final int abc_action_mode_bar = 2131492868;
   public static final int abc_action_mode_close_item_material;
   public static final int abc_activity_chooser_view = 2131492870;
   public static final int abc_activity_chooser_view_list_item = 2131492871;
   public static final int abc_alert_dialog_button_bar_material = 2131492872;
   public static final int abc_alert_dialog_material = 2131492873;
   public static final int abc_alert_dialog_title_material = 2131492874;
   public static final int abc_cascading_menu_item_layout;
   public static final int abc_dialog_title_material;
   public static final int abc_expanded_menu_layout;
   public static final int abc_list_menu_item_checkbox;
   public static final int abc_list_menu_item_icon;
   public static final int abc_list_menu_item_layout;
   public static final int abc_list_menu_item_radio;
   public static final int abc_popup_menu_header_item_layout;
   public static final int abc_popup_menu_item_layout;
   public static final int abc_screen_content_include = 2131492884;
   public static final int abc_screen_simple;
   public static final int abc_screen_simple_overlay_action_mode;
   public static final int abc_screen_toolbar;
   public static final int abc_search_dropdown_item_icons_2line;
   public static final int abc_search_view;
   public static final int abc_select_dialog_material = 2131492890;
   public static final int abc_tooltip;
   /**
    * The contiguous run stops at 2131492891, which leaves 2131492892 unused. The value after this
    * field jumps further, to 2131492965.
    */
   public static final int custom_dialog = 2131492893;
   public static final int notification_action = 2131492965;
   public static final int notification_action_tombstone = 2131492966;
   public static final int notification_template_custom_big = 2131492973;
   public static final int notification_template_icon_group = 2131492974;
   public static final int notification_template_part_chronometer = 2131492978;
   public static final int notification_template_part_time = 2131492979;
   public static final int select_dialog_item_material = 2131493004;
   public static final int select_dialog_multichoice_material = 2131493005;
   public static final int select_dialog_singlechoice_material = 2131493006;
   public static final int support_simple_spinner_dropdown_item;

   static {
      // Static initializer that assigns each blank final above exactly once when the class
      // initializes. Adding a blank final above without an assignment here fails compilation.
      abc_action_bar_title_item = 2131492864;
      abc_action_menu_item_layout = 2131492866;
      abc_action_menu_layout = 2131492867;
      abc_action_mode_close_item_material = 2131492869;
      abc_cascading_menu_item_layout = 2131492875;
      abc_dialog_title_material = 2131492876;
      abc_expanded_menu_layout = 2131492877;
      abc_list_menu_item_checkbox = 2131492878;
      abc_list_menu_item_icon = 2131492879;
      abc_list_menu_item_layout = 2131492880;
      abc_list_menu_item_radio = 2131492881;
      abc_popup_menu_header_item_layout = 2131492882;
      abc_popup_menu_item_layout = 2131492883;
      abc_screen_simple = 2131492885;
      abc_screen_simple_overlay_action_mode = 2131492886;
      abc_screen_toolbar = 2131492887;
      abc_search_dropdown_item_icons_2line = 2131492888;
      abc_search_view = 2131492889;
      abc_tooltip = 2131492891;
      // The largest value in the class, 2131493009, is set here rather than inline, so readers get
      // it at run time instead of a copy made at compile time.
      support_simple_spinner_dropdown_item = 2131493009;
   }
}
