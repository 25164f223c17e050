/*
 * Holds int constants that name Android view ids, view tags and layout option values, one per
 * public field, for code that takes an id as an int. The class has no state and no methods. Its
 * private constructor means nothing can create an instance. All values share the upper half
 * 0x7f08. The lower halves are distinct and rise in the order the fields are declared. That order
 * is the sort order of the names by character code, so uppercase names come before lowercase ones.
 */
package com.solsator.base;

/**
 * Every member is a static final int with a constant initializer. Java copies such values into
 * each class that reads them when that class is compiled, so changing a value here only takes
 * effect once those readers are recompiled. The same rule lets any of these fields serve as a
 * switch case label. Reading one of them does not trigger initialization of this class.
 */
public final class R$id {
  /**
   * Smallest value in the class: 0x7f080001, which is 2130706432 + 524288 + 1 = 2131230721 in
   * decimal. The top bit is clear, so every value here is a positive int, and logging with
   * Integer.toHexString prints 7f080001.
   */
  public static final int BOTTOM_END=0x7f080001;

  /**
   * Values are not dense. BOTTOM_START is 0x7f080002 but the next field is 0x7f080004, so code
   * must not step from one id to the next by adding 1.
   */
  public static final int BOTTOM_START=0x7f080002;

  /**
   * ConstraintLayout mixes cases but still sorts among the uppercase names: 'C' follows 'B', and
   * the comparison runs character by character on the raw codes.
   */
  public static final int ConstraintLayout=0x7f080004;

  /**
   * NO_DEBUG jumps from 0x...04 to 0x...07, a second gap in the run of uppercase names.
   */
  public static final int NO_DEBUG=0x7f080007;

  /**
   * SHOW_ALL, SHOW_PATH and SHOW_PROGRESS are consecutive (0x09, 0x0a, 0x0b) because "SHOW_A" <
   * "SHOW_PA" < "SHOW_PR" and nothing sorts between them in this class.
   */
  public static final int SHOW_ALL=0x7f080009;

  public static final int SHOW_PATH=0x7f08000a;

  public static final int SHOW_PROGRESS=0x7f08000b;

  /**
   * TOP_END is 0x0d and TOP_START 0x0e; 0x0c is skipped between SHOW_PROGRESS and here.
   */
  public static final int TOP_END=0x7f08000d;

  public static final int TOP_START=0x7f08000e;

  /**
   * First lowercase name, 0x7f08000f, directly after TOP_START at 0x0e. Lowercase 'a' (0x61) sorts
   * after every uppercase letter, which is why all the lowercase fields follow the capitalized
   * ones.
   */
  public static final int accelerate=0x7f08000f;

  /**
   * "accessibility_a..." precedes "accessibility_c..." by letter, so this field takes 0x10, just
   * before the numbered family.
   */
  public static final int accessibility_action_clickable_span=0x7f080010;

  /**
   * The numbered family sorts as strings, not numbers. Worked values: _0 = 0x11, _1 = 0x12, _10 =
   * 0x13, up through _19 = 0x1c, then _2 = 0x1d. Computing accessibility_custom_action_0 + n is
   * therefore right only for n = 0 and n = 1. For n = 2 it gives 0x13, which is _10. Index this
   * family through an explicit table of the fields instead.
   */
  public static final int accessibility_custom_action_0=0x7f080011;

  public static final int accessibility_custom_action_1=0x7f080012;

  public static final int accessibility_custom_action_10=0x7f080013;

  public static final int accessibility_custom_action_11=0x7f080014;

  public static final int accessibility_custom_action_12=0x7f080015;

  public static final int accessibility_custom_action_13=0x7f080016;

  public static final int accessibility_custom_action_14=0x7f080017;

  public static final int accessibility_custom_action_15=0x7f080018;

  public static final int accessibility_custom_action_16=0x7f080019;

  public static final int accessibility_custom_action_17=0x7f08001a;

  public static final int accessibility_custom_action_18=0x7f08001b;

  public static final int accessibility_custom_action_19=0x7f08001c;

  /**
   * _2 (0x1d) follows _19 (0x1c), and _20 through _29 follow it at 0x1e..0x27 because "2" is a
   * prefix of "20".
   */
  public static final int accessibility_custom_action_2=0x7f08001d;

  public static final int accessibility_custom_action_20=0x7f08001e;

  public static final int accessibility_custom_action_21=0x7f08001f;

  public static final int accessibility_custom_action_22=0x7f080020;

  public static final int accessibility_custom_action_23=0x7f080021;

  public static final int accessibility_custom_action_24=0x7f080022;

  public static final int accessibility_custom_action_25=0x7f080023;

  public static final int accessibility_custom_action_26=0x7f080024;

  public static final int accessibility_custom_action_27=0x7f080025;

  public static final int accessibility_custom_action_28=0x7f080026;

  public static final int accessibility_custom_action_29=0x7f080027;

  /**
   * _3 lands at 0x28, between _29 (0x27) and _30 (0x29). Only _30 and _31 share its prefix, so _4
   * comes soon after.
   */
  public static final int accessibility_custom_action_3=0x7f080028;

  public static final int accessibility_custom_action_30=0x7f080029;

  public static final int accessibility_custom_action_31=0x7f08002a;

  /**
   * From _4 (0x2b) to _9 (0x30) the values are consecutive, since no two-digit name starting with
   * 4 through 9 exists in this class. Here action_4 + k equals action_(4+k) for k up to 5.
   */
  public static final int accessibility_custom_action_4=0x7f08002b;

  public static final int accessibility_custom_action_5=0x7f08002c;

  public static final int accessibility_custom_action_6=0x7f08002d;

  public static final int accessibility_custom_action_7=0x7f08002e;

  public static final int accessibility_custom_action_8=0x7f08002f;

  public static final int accessibility_custom_action_9=0x7f080030;

  /**
   * action0 (0x31) sorts before action_bar because the digit '0' (0x30) is below the underscore
   * (0x5F).
   */
  public static final int action0=0x7f080031;

  /**
   * A shorter name sorts before any longer name it prefixes, so action_bar (0x32) precedes
   * action_bar_activity_content (0x33) and the other action_bar_* ids up to 0x36.
   */
  public static final int action_bar=0x7f080032;

  public static final int action_bar_activity_content=0x7f080033;

  public static final int action_bar_container=0x7f080034;

  public static final int action_bar_root=0x7f080035;

  public static final int action_bar_spinner=0x7f080036;

  public static final int action_bar_subtitle=0x7f080037;

  public static final int action_bar_title=0x7f080038;

  public static final int action_container=0x7f080039;

  public static final int action_context_bar=0x7f08003a;

  public static final int action_divider=0x7f08003b;

  public static final int action_image=0x7f08003c;

  public static final int action_menu_divider=0x7f08003d;

  public static final int action_menu_presenter=0x7f08003e;

  public static final int action_mode_bar=0x7f08003f;

  public static final int action_mode_bar_stub=0x7f080040;

  public static final int action_mode_close_button=0x7f080041;

  /**
   * action_settings (0x42) and action_text (0x43) close the action_* run. Letters after the second
   * underscore decide the order.
   */
  public static final int action_settings=0x7f080042;

  public static final int action_text=0x7f080043;

  /**
   * actions (0x44) follows every action_* field because '_' (0x5F) sorts below 's' (0x73).
   */
  public static final int actions=0x7f080044;

  public static final int activity_chooser_view_content=0x7f080045;

  public static final int activity_title=0x7f080046;

  /**
   * ad_image_view and ad_splash_container take 0x47 and 0x48 in that order, by 'i' before 's'.
   */
  public static final int ad_image_view=0x7f080047;

  public static final int ad_splash_container=0x7f080048;

  /**
   * add (0x49) comes after ad_splash_container because "ad_" < "add", again '_' below 'd'.
   */
  public static final int add=0x7f080049;

  public static final int alertTitle=0x7f08004a;

  /**
   * aligned is 0x4b and animateToEnd 0x4e, a skip of two values.
   */
  public static final int aligned=0x7f08004b;

  /**
   * animateToEnd precedes animateToStart since 'E' sorts before 'S'; the pair is adjacent at 0x4e
   * and 0x4f.
   */
  public static final int animateToEnd=0x7f08004e;

  public static final int animateToStart=0x7f08004f;

  public static final int asConfigured=0x7f080050;

  public static final int async=0x7f080051;

  public static final int auto=0x7f080052;

  public static final int autoComplete=0x7f080053;

  public static final int autoCompleteToEnd=0x7f080054;

  public static final int autoCompleteToStart=0x7f080055;

  /**
   * barrier (0x56) and baseline (0x57) sit side by side, then the sequence skips to big_image_view
   * at 0x5a.
   */
  public static final int barrier=0x7f080056;

  public static final int baseline=0x7f080057;

  /**
   * big_image_view and big_title, 0x5a and 0x5b.
   */
  public static final int big_image_view=0x7f08005a;

  public static final int big_title=0x7f08005b;

  public static final int blocking=0x7f08005c;

  public static final int bottom=0x7f08005d;

  public static final int bounce=0x7f08005e;

  public static final int buttonPanel=0x7f08005f;

  /**
   * cancel_action (0x60) and cancel_button (0x61) differ only after the shared "cancel_" prefix.
   */
  public static final int cancel_action=0x7f080060;

  public static final int cancel_button=0x7f080061;

  /**
   * The digit in card20_30_recyclerView sorts below '_', so this field (0x62) precedes
   * card_name_text_view (0x63).
   */
  public static final int card20_30_recyclerView=0x7f080062;

  public static final int card_name_text_view=0x7f080063;

  /**
   * center is 0x64 and chain 0x67; two values are skipped between them.
   */
  public static final int center=0x7f080064;

  public static final int chain=0x7f080067;

  /**
   * checkbox (0x69) precedes checked (0x6a) because 'b' is below 'e' at the sixth character.
   */
  public static final int checkbox=0x7f080069;

  public static final int checked=0x7f08006a;

  /**
   * chip, chip1, chip2 and chip3 are consecutive (0x6b..0x6e), so chip + n gives chipN for n from
   * 1 to 3 here.
   */
  public static final int chip=0x7f08006b;

  public static final int chip1=0x7f08006c;

  public static final int chip2=0x7f08006d;

  public static final int chip3=0x7f08006e;

  /**
   * chip_group follows chip3 because '_' (0x5F) is above the digit '3' (0x33).
   */
  public static final int chip_group=0x7f08006f;

  public static final int chronometer=0x7f080070;

  public static final int circle_center=0x7f080071;

  public static final int clear_text=0x7f080072;

  /**
   * clear_text is 0x72 and clockwise 0x75, a two-value skip.
   */
  public static final int clockwise=0x7f080075;

  public static final int confirm_button=0x7f080077;

  public static final int container=0x7f080078;

  public static final int content=0x7f080079;

  public static final int contentPanel=0x7f08007a;

  public static final int contiguous=0x7f08007b;

  public static final int coordinator=0x7f08007c;

  /**
   * cos (0x7d) follows coordinator (0x7c) since "coo" < "cos".
   */
  public static final int cos=0x7f08007d;

  public static final int counterclockwise=0x7f08007e;

  public static final int custom=0x7f08007f;

  public static final int customPanel=0x7f080080;

  /**
   * cut (0x81) comes after customPanel (0x80): 't' sorts above 's'.
   */
  public static final int cut=0x7f080081;

  public static final int date_picker_actions=0x7f080082;

  public static final int decelerate=0x7f080083;

  public static final int decelerateAndComplete=0x7f080084;

  public static final int decor_content_parent=0x7f080085;

  public static final int default_activity_button=0x7f080086;

  /**
   * del_icon (0x87) precedes deltaRelative (0x88) because '_' is below 't'.
   */
  public static final int del_icon=0x7f080087;

  public static final int deltaRelative=0x7f080088;

  public static final int desc_text_view=0x7f080089;

  public static final int design_bottom_sheet=0x7f08008a;

  public static final int design_menu_item_action_area=0x7f08008b;

  public static final int design_menu_item_action_area_stub=0x7f08008c;

  public static final int design_menu_item_text=0x7f08008d;

  public static final int design_navigation_view=0x7f08008e;

  /**
   * dialog_button is 0x8f and disjoint 0x95, the widest skip so far, five values.
   */
  public static final int dialog_button=0x7f08008f;

  public static final int disjoint=0x7f080095;

  public static final int divider=0x7f080096;

  public static final int download_info=0x7f080097;

  /**
   * The six drag* ids run 0x98..0x9d in letter order: Down, End, Left, Right, Start, Up. They do
   * not follow any geometric pattern, so do not derive one direction's id from another's.
   */
  public static final int dragDown=0x7f080098;

  public static final int dragEnd=0x7f080099;

  public static final int dragLeft=0x7f08009a;

  public static final int dragRight=0x7f08009b;

  public static final int dragStart=0x7f08009c;

  public static final int dragUp=0x7f08009d;

  public static final int dropdown_menu=0x7f08009e;

  /**
   * easeIn (0x9f), easeInOut (0xa0) and easeOut (0xa1): the prefix "easeIn" sorts before its
   * extension "easeInOut".
   */
  public static final int easeIn=0x7f08009f;

  public static final int easeInOut=0x7f0800a0;

  public static final int easeOut=0x7f0800a1;

  public static final int edit_query=0x7f0800a2;

  public static final int elastic=0x7f0800a3;

  public static final int end=0x7f0800a4;

  public static final int endToStart=0x7f0800a5;

  /**
   * end_padder is 0xa6 and expand_activities_button 0xaa, a skip of three.
   */
  public static final int end_padder=0x7f0800a6;

  public static final int expand_activities_button=0x7f0800aa;

  public static final int expanded_menu=0x7f0800ab;

  public static final int fade=0x7f0800ac;

  /**
   * fill (0xad) and filled (0xb0) are not adjacent even though one name prefixes the other.
   */
  public static final int fill=0x7f0800ad;

  public static final int filled=0x7f0800b0;

  public static final int fixed=0x7f0800b2;

  public static final int flip=0x7f0800b3;

  public static final int floating=0x7f0800b4;

  public static final int forever=0x7f0800b5;

  public static final int fragment_container_view_tag=0x7f0800b6;

  public static final int ghost_view=0x7f0800b7;

  public static final int ghost_view_holder=0x7f0800b8;

  /**
   * gone (0xb9) precedes group_divider (0xbc).
   */
  public static final int gone=0x7f0800b9;

  public static final int group_divider=0x7f0800bc;

  public static final int guideline=0x7f0800be;

  public static final int header_title=0x7f0800bf;

  /**
   * home is 0xc1 and honorRequest 0xc3.
   */
  public static final int home=0x7f0800c1;

  public static final int honorRequest=0x7f0800c3;

  public static final int icon=0x7f0800c4;

  public static final int icon_group=0x7f0800c5;

  /**
   * icon_image_view and its numbered forms run 0xc6..0xc9, so base + n gives the nth variant for n
   * from 1 to 3.
   */
  public static final int icon_image_view=0x7f0800c6;

  public static final int icon_image_view1=0x7f0800c7;

  public static final int icon_image_view2=0x7f0800c8;

  public static final int icon_image_view3=0x7f0800c9;

  /**
   * ignore (0xcb) follows icon_image_view3 (0xc9) after a one-value skip.
   */
  public static final int ignore=0x7f0800cb;

  public static final int ignoreRequest=0x7f0800cc;

  public static final int image=0x7f0800cd;

  public static final int index_recyclerView=0x7f0800ce;

  public static final int info=0x7f0800cf;

  public static final int invisible=0x7f0800d0;

  public static final int inward=0x7f0800d1;

  public static final int italic=0x7f0800d2;

  public static final int item_touch_helper_previous_elevation=0x7f0800d3;

  public static final int jumpToEnd=0x7f0800d4;

  public static final int jumpToStart=0x7f0800d5;

  public static final int labelGroup=0x7f0800d6;

  public static final int labeled=0x7f0800d7;

  public static final int largeLabel=0x7f0800d8;

  public static final int layout=0x7f0800d9;

  public static final int left=0x7f0800da;

  public static final int leftToRight=0x7f0800db;

  /**
   * line1 (0xdc) and line3 (0xdd) are adjacent, so line1 + 1 here is line3.
   */
  public static final int line1=0x7f0800dc;

  public static final int line3=0x7f0800dd;

  public static final int linear=0x7f0800de;

  public static final int listMode=0x7f0800df;

  public static final int list_item=0x7f0800e0;

  /**
   * list_style1_* take 0xe1..0xe4 (btn, desc, icon, title) and list_style2_* 0xe5..0xe6. The two
   * groups do not share suffix offsets, since icon is +2 in the first group and +0 in the second.
   */
  public static final int list_style1_btn=0x7f0800e1;

  public static final int list_style1_desc=0x7f0800e2;

  public static final int list_style1_icon=0x7f0800e3;

  public static final int list_style1_title=0x7f0800e4;

  public static final int list_style2_icon=0x7f0800e5;

  public static final int list_style2_title=0x7f0800e6;

  public static final int loadingbar=0x7f0800e7;

  public static final int masked=0x7f0800e8;

  /**
   * The material_clock_* entries start at 0xe9 and the material_* run ends at
   * material_value_index, 0xfb.
   */
  public static final int material_clock_display=0x7f0800e9;

  public static final int material_clock_face=0x7f0800ea;

  public static final int material_clock_hand=0x7f0800eb;

  public static final int material_clock_period_am_button=0x7f0800ec;

  public static final int material_clock_period_pm_button=0x7f0800ed;

  public static final int material_clock_period_toggle=0x7f0800ee;

  public static final int material_hour_text_input=0x7f0800ef;

  public static final int material_hour_tv=0x7f0800f0;

  public static final int material_label=0x7f0800f1;

  public static final int material_minute_text_input=0x7f0800f2;

  public static final int material_minute_tv=0x7f0800f3;

  public static final int material_textinput_timepicker=0x7f0800f4;

  public static final int material_timepicker_cancel_button=0x7f0800f5;

  public static final int material_timepicker_container=0x7f0800f6;

  public static final int material_timepicker_edit_text=0x7f0800f7;

  public static final int material_timepicker_mode_button=0x7f0800f8;

  public static final int material_timepicker_ok_button=0x7f0800f9;

  public static final int material_timepicker_view=0x7f0800fa;

  public static final int material_value_index=0x7f0800fb;

  public static final int media_actions=0x7f0800fc;

  public static final int message=0x7f0800fd;

  public static final int middle=0x7f0800fe;

  /**
   * mini is 0xff. The next field, month_grid, is 0x100, so the low part simply carries into a
   * third hex digit and the upper half stays 0x7f08.
   */
  public static final int mini=0x7f0800ff;

  /**
   * month_grid through month_title run 0x100..0x105 without a skip.
   */
  public static final int month_grid=0x7f080100;

  public static final int month_navigation_bar=0x7f080101;

  public static final int month_navigation_fragment_toggle=0x7f080102;

  public static final int month_navigation_next=0x7f080103;

  public static final int month_navigation_previous=0x7f080104;

  public static final int month_title=0x7f080105;

  public static final int motion_base=0x7f080106;

  /**
   * mtrl_* occupy 0x107..0x11d consecutively.
   */
  public static final int mtrl_anchor_parent=0x7f080107;

  public static final int mtrl_calendar_day_selector_frame=0x7f080108;

  public static final int mtrl_calendar_days_of_week=0x7f080109;

  public static final int mtrl_calendar_frame=0x7f08010a;

  public static final int mtrl_calendar_main_pane=0x7f08010b;

  public static final int mtrl_calendar_months=0x7f08010c;

  public static final int mtrl_calendar_selection_frame=0x7f08010d;

  public static final int mtrl_calendar_text_input_frame=0x7f08010e;

  public static final int mtrl_calendar_year_selector_frame=0x7f08010f;

  public static final int mtrl_card_checked_layer_id=0x7f080110;

  public static final int mtrl_child_content_container=0x7f080111;

  public static final int mtrl_internal_children_alpha_tag=0x7f080112;

  public static final int mtrl_motion_snapshot_view=0x7f080113;

  public static final int mtrl_picker_fullscreen=0x7f080114;

  public static final int mtrl_picker_header=0x7f080115;

  public static final int mtrl_picker_header_selection_text=0x7f080116;

  public static final int mtrl_picker_header_title_and_selection=0x7f080117;

  public static final int mtrl_picker_header_toggle=0x7f080118;

  public static final int mtrl_picker_text_input_date=0x7f080119;

  public static final int mtrl_picker_text_input_range_end=0x7f08011a;

  public static final int mtrl_picker_text_input_range_start=0x7f08011b;

  public static final int mtrl_picker_title_text=0x7f08011c;

  public static final int mtrl_view_tag_bottom_padding=0x7f08011d;

  /**
   * multiply (0x11e) and native_web_view (0x11f) are followed by navigation_header_container at
   * 0x122.
   */
  public static final int multiply=0x7f08011e;

  public static final int native_web_view=0x7f08011f;

  public static final int navigation_header_container=0x7f080122;

  /**
   * none is 0x125 and normal 0x126; then the notification_* ids follow at 0x127..0x129.
   */
  public static final int none=0x7f080125;

  public static final int normal=0x7f080126;

  public static final int notification_background=0x7f080127;

  public static final int notification_main_column=0x7f080128;

  public static final int notification_main_column_container=0x7f080129;

  /**
   * off (0x12a) precedes on (0x12b) by 'f' below 'n'.
   */
  public static final int off=0x7f08012a;

  public static final int on=0x7f08012b;

  public static final int op_text_view=0x7f08012c;

  public static final int open_mini_app_btn=0x7f08012d;

  public static final int outline=0x7f08012e;

  public static final int outward=0x7f08012f;

  public static final int package_time_text_view=0x7f080130;

  public static final int packed=0x7f080131;

  public static final int parallax=0x7f080132;

  public static final int parent=0x7f080133;

  public static final int parentPanel=0x7f080134;

  public static final int parentRelative=0x7f080135;

  public static final int parent_matrix=0x7f080136;

  public static final int password_toggle=0x7f080137;

  public static final int path=0x7f080138;

  public static final int pathRelative=0x7f080139;

  /**
   * percent (0x13b) follows pathRelative (0x139) after a one-value skip.
   */
  public static final int percent=0x7f08013b;

  /**
   * The permi_* ids (0x13c..0x13e) precede permission_listView (0x13f) since '_' sorts below 's'.
   */
  public static final int permi_desc_text_view=0x7f08013c;

  public static final int permi_icon_image_view=0x7f08013d;

  public static final int permi_title_text_view=0x7f08013e;

  public static final int permission_listView=0x7f08013f;

  public static final int pin=0x7f080140;

  public static final int position=0x7f080141;

  public static final int postLayout=0x7f080142;

  public static final int poster_dialog_close=0x7f080143;

  public static final int poster_image_view=0x7f080144;

  public static final int progress_bar=0x7f080145;

  public static final int progress_circular=0x7f080146;

  public static final int progress_horizontal=0x7f080147;

  /**
   * radio is 0x148 and rectangles 0x14a.
   */
  public static final int radio=0x7f080148;

  public static final int rectangles=0x7f08014a;

  public static final int reverseSawtooth=0x7f08014b;

  public static final int right=0x7f08014c;

  public static final int rightToLeft=0x7f08014d;

  public static final int right_icon=0x7f08014e;

  public static final int right_side=0x7f08014f;

  public static final int rounded=0x7f080150;

  public static final int row_index_key=0x7f080151;

  public static final int save_non_transition_alpha=0x7f080152;

  public static final int save_overlay_view=0x7f080153;

  public static final int sawtooth=0x7f080154;

  public static final int scale=0x7f080155;

  public static final int screen=0x7f080156;

  /**
   * scrollIndicatorDown is 0x158, two above screen at 0x156.
   */
  public static final int scrollIndicatorDown=0x7f080158;

  public static final int scrollIndicatorUp=0x7f080159;

  /**
   * scrollView (0x15a) sorts before scrollable (0x15c) because uppercase 'V' (0x56) is below
   * lowercase 'a' (0x61). scrollView2 sits between them at 0x15b.
   */
  public static final int scrollView=0x7f08015a;

  public static final int scrollView2=0x7f08015b;

  public static final int scrollable=0x7f08015c;

  /**
   * sddLayout (0x15d) precedes sdd_dialog (0x15e) because 'L' (0x4C) is below '_' (0x5F).
   */
  public static final int sddLayout=0x7f08015d;

  public static final int sdd_dialog=0x7f08015e;

  /**
   * Names are used exactly as spelled. The sdd_dialog_* order (0x15f..0x163) follows their
   * suffixes alphabetically.
   */
  public static final int sdd_dialog_canel=0x7f08015f;

  public static final int sdd_dialog_close=0x7f080160;

  public static final int sdd_dialog_content=0x7f080161;

  public static final int sdd_dialog_ok=0x7f080162;

  public static final int sdd_dialog_title=0x7f080163;

  public static final int sdd_icon=0x7f080164;

  public static final int sdd_logo_image_view=0x7f080165;

  public static final int sdd_slogan=0x7f080166;

  /**
   * search_* ids run 0x167..0x171 without a skip.
   */
  public static final int search_badge=0x7f080167;

  public static final int search_bar=0x7f080168;

  public static final int search_button=0x7f080169;

  public static final int search_close_btn=0x7f08016a;

  public static final int search_edit_frame=0x7f08016b;

  public static final int search_go_btn=0x7f08016c;

  public static final int search_mag_icon=0x7f08016d;

  public static final int search_plate=0x7f08016e;

  public static final int search_src_text=0x7f08016f;

  public static final int search_text_view=0x7f080170;

  public static final int search_voice_btn=0x7f080171;

  public static final int select_dialog_listview=0x7f080172;

  public static final int selected=0x7f080173;

  public static final int selection_type=0x7f080174;

  public static final int share_shadow_id=0x7f080175;

  public static final int shortcut=0x7f080176;

  /**
   * sin is 0x17a, four above shortcut at 0x176.
   */
  public static final int sin=0x7f08017a;

  public static final int skip_ad_textView=0x7f08017c;

  public static final int skip_download_btn=0x7f08017d;

  public static final int slide=0x7f08017e;

  public static final int smallLabel=0x7f08017f;

  public static final int snackbar_action=0x7f080180;

  public static final int snackbar_text=0x7f080181;

  /**
   * solar_date_tips is 0x184, three above snackbar_text at 0x181.
   */
  public static final int solar_date_tips=0x7f080184;

  public static final int spacer=0x7f080185;

  public static final int special_effects_controller_view_tag=0x7f080186;

  public static final int spline=0x7f080187;

  public static final int split_action_bar=0x7f080188;

  public static final int spread=0x7f080189;

  public static final int spread_inside=0x7f08018a;

  public static final int square=0x7f08018b;

  public static final int src_atop=0x7f08018c;

  public static final int src_in=0x7f08018d;

  public static final int src_over=0x7f08018e;

  public static final int standard=0x7f08018f;

  /**
   * start through startVertical run 0x190..0x193, ordered by the uppercase letter after "start":
   * H, T, V.
   */
  public static final int start=0x7f080190;

  public static final int startHorizontal=0x7f080191;

  public static final int startToEnd=0x7f080192;

  public static final int startVertical=0x7f080193;

  public static final int staticLayout=0x7f080194;

  public static final int staticPostLayout=0x7f080195;

  public static final int status_bar_latest_event_content=0x7f080196;

  public static final int stop=0x7f080197;

  public static final int stretch=0x7f080198;

  public static final int submenuarrow=0x7f080199;

  public static final int submit_area=0x7f08019a;

  public static final int tabMode=0x7f08019b;

  public static final int tab_layout=0x7f08019c;

  /**
   * tag_* ids run 0x19d..0x1a5 and test_* follow at 0x1a6..0x1a9.
   */
  public static final int tag_accessibility_actions=0x7f08019d;

  public static final int tag_accessibility_clickable_spans=0x7f08019e;

  public static final int tag_accessibility_heading=0x7f08019f;

  public static final int tag_accessibility_pane_title=0x7f0801a0;

  public static final int tag_screen_reader_focusable=0x7f0801a1;

  public static final int tag_state_description=0x7f0801a2;

  public static final int tag_transition_group=0x7f0801a3;

  public static final int tag_unhandled_key_event_manager=0x7f0801a4;

  public static final int tag_unhandled_key_listeners=0x7f0801a5;

  public static final int test_checkbox_android_button_tint=0x7f0801a6;

  public static final int test_checkbox_app_button_tint=0x7f0801a7;

  public static final int test_radiobutton_android_button_tint=0x7f0801a8;

  public static final int test_radiobutton_app_button_tint=0x7f0801a9;

  /**
   * text (0x1aa) and text2 (0x1ab) are adjacent; textSpacerNoButtons then skips to 0x1ad.
   */
  public static final int text=0x7f0801aa;

  public static final int text2=0x7f0801ab;

  public static final int textSpacerNoButtons=0x7f0801ad;

  public static final int textSpacerNoTitle=0x7f0801ae;

  /**
   * textSpacer* (uppercase 'S') sort before text_input_* ('_'), which sort before textinput_*
   * ('i'), giving 0x1ad..0x1ae, 0x1b1..0x1b3 and 0x1b4..0x1b9.
   */
  public static final int text_input_end_icon=0x7f0801b1;

  public static final int text_input_error_icon=0x7f0801b2;

  public static final int text_input_start_icon=0x7f0801b3;

  public static final int textinput_counter=0x7f0801b4;

  public static final int textinput_error=0x7f0801b5;

  public static final int textinput_helper_text=0x7f0801b6;

  public static final int textinput_placeholder=0x7f0801b7;

  public static final int textinput_prefix_text=0x7f0801b8;

  public static final int textinput_suffix_text=0x7f0801b9;

  public static final int time=0x7f0801ba;

  public static final int tips_ad_text_view=0x7f0801bb;

  public static final int title=0x7f0801bc;

  public static final int titleDividerNoCustom=0x7f0801bd;

  public static final int title_template=0x7f0801be;

  /**
   * title_text_view and its three numbered forms are consecutive at 0x1bf..0x1c2.
   */
  public static final int title_text_view=0x7f0801bf;

  public static final int title_text_view1=0x7f0801c0;

  public static final int title_text_view2=0x7f0801c1;

  public static final int title_text_view3=0x7f0801c2;

  /**
   * to_ad_detail_textView is 0x1c3 and top 0x1c5.
   */
  public static final int to_ad_detail_textView=0x7f0801c3;

  public static final int top=0x7f0801c5;

  public static final int topPanel=0x7f0801c6;

  public static final int total_info=0x7f0801c7;

  public static final int touch_outside=0x7f0801c8;

  /**
   * transition_* ids run 0x1cb..0x1cf.
   */
  public static final int transition_current_scene=0x7f0801cb;

  public static final int transition_layout_save=0x7f0801cc;

  public static final int transition_position=0x7f0801cd;

  public static final int transition_scene_layoutid_cache=0x7f0801ce;

  public static final int transition_transform=0x7f0801cf;

  public static final int triangle=0x7f0801d0;

  public static final int unchecked=0x7f0801d1;

  public static final int uniform=0x7f0801d2;

  public static final int unlabeled=0x7f0801d3;

  public static final int up=0x7f0801d4;

  /**
   * upgrade_* ids span 0x1d5..0x1d7, then view_offset_helper skips to 0x1d9.
   */
  public static final int upgrade_info_scroll_view=0x7f0801d5;

  public static final int upgrade_info_text_view=0x7f0801d6;

  public static final int upgrade_title_text_view=0x7f0801d7;

  public static final int view_offset_helper=0x7f0801d9;

  public static final int view_pager=0x7f0801da;

  public static final int view_tree_lifecycle_owner=0x7f0801db;

  public static final int view_tree_saved_state_registry_owner=0x7f0801dc;

  public static final int view_tree_view_model_store_owner=0x7f0801dd;

  public static final int visible=0x7f0801de;

  /**
   * visible (0x1de) precedes visible_removing_fragment_view_tag (0x1df), since the shorter name
   * prefixes the longer.
   */
  public static final int visible_removing_fragment_view_tag=0x7f0801df;

  public static final int withinBounds=0x7f0801e1;

  public static final int wrap=0x7f0801e2;

  public static final int wrap_content=0x7f0801e3;

  /**
   * Largest value, 0x7f0801e4 (2131231204). Every field here lies in 0x7f080001..0x7f0801e4, below
   * the 0x7f09 values of R$integer, so no id here can equal one of those.
   */
  public static final int zero_corner_chip=0x7f0801e4;

  /**
   * Private and empty: it only blocks instantiation from outside the class.
   */
  private R$id() {
  }
}
