package com.fentatro.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int fentatro_notification_accent = 2131034174;

    public static int fentatro_window_background = 2131034175;

    public static int widget_accent = 2131034220;

    public static int widget_accent_container = 2131034221;

    public static int widget_accent_on = 2131034222;

    public static int widget_border = 2131034223;

    public static int widget_icon = 2131034224;

    public static int widget_muted = 2131034225;

    public static int widget_surface = 2131034226;

    public static int widget_surface_elevated = 2131034227;

    public static int widget_text = 2131034228;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int fentatro_illustration_connections = 2131165292;

    public static int fentatro_illustration_error = 2131165293;

    public static int ic_launcher_background = 2131165302;

    public static int ic_notification = 2131165303;

    public static int ic_splash_surface = 2131165304;

    public static int widget_accent_button_background = 2131165322;

    public static int widget_accent_classic_amber = 2131165323;

    public static int widget_accent_classic_berry = 2131165324;

    public static int widget_accent_classic_coral = 2131165325;

    public static int widget_accent_classic_iris = 2131165326;

    public static int widget_accent_classic_lagoon = 2131165327;

    public static int widget_accent_classic_ocean = 2131165328;

    public static int widget_accent_dark_amber = 2131165329;

    public static int widget_accent_dark_berry = 2131165330;

    public static int widget_accent_dark_coral = 2131165331;

    public static int widget_accent_dark_iris = 2131165332;

    public static int widget_accent_dark_lagoon = 2131165333;

    public static int widget_accent_dark_ocean = 2131165334;

    public static int widget_accent_white_amber = 2131165335;

    public static int widget_accent_white_berry = 2131165336;

    public static int widget_accent_white_coral = 2131165337;

    public static int widget_accent_white_iris = 2131165338;

    public static int widget_accent_white_lagoon = 2131165339;

    public static int widget_accent_white_ocean = 2131165340;

    public static int widget_action_background = 2131165341;

    public static int widget_background_classic = 2131165342;

    public static int widget_background_dark = 2131165343;

    public static int widget_background_white = 2131165344;

    public static int widget_count_background = 2131165345;

    public static int widget_dialog_background = 2131165346;

    public static int widget_dialog_close_background = 2131165347;

    public static int widget_dialog_secondary_button_background = 2131165348;

    public static int widget_dialog_soft_background = 2131165349;

    public static int widget_dialog_status_background = 2131165350;

    public static int widget_fentatro_background = 2131165351;

    public static int widget_ic_bell = 2131165352;

    public static int widget_ic_camera = 2131165353;

    public static int widget_ic_close = 2131165354;

    public static int widget_ic_gallery = 2131165355;

    public static int widget_ic_mic = 2131165356;

    public static int widget_ic_sparkle = 2131165357;

    public static int widget_icon_button_background = 2131165358;

    public static int widget_input_background = 2131165359;

    public static int widget_panel_classic = 2131165360;

    public static int widget_panel_dark = 2131165361;

    public static int widget_panel_white = 2131165362;

    public static int ic_currency_arrows_lettered = 2131165400;
  }

  public static final class id {
    private id() {
    }

    public static int widget_ask = 2131230934;

    public static int widget_brief = 2131230935;

    public static int widget_camera = 2131230936;

    public static int widget_compact_ask = 2131230937;

    public static int widget_compact_root = 2131230938;

    public static int widget_compact_title = 2131230939;

    public static int widget_compact_voice = 2131230940;

    public static int widget_dialog_close = 2131230941;

    public static int widget_dialog_open_chat = 2131230942;

    public static int widget_dialog_question = 2131230943;

    public static int widget_dialog_root = 2131230944;

    public static int widget_dialog_subtitle = 2131230945;

    public static int widget_dialog_title = 2131230946;

    public static int widget_dialog_today_ask = 2131230947;

    public static int widget_dialog_today_brief = 2131230948;

    public static int widget_dialog_today_close = 2131230949;

    public static int widget_dialog_today_count = 2131230950;

    public static int widget_dialog_today_greeting = 2131230951;

    public static int widget_dialog_today_notifications = 2131230952;

    public static int widget_dialog_today_question = 2131230953;

    public static int widget_dialog_today_status = 2131230954;

    public static int widget_gallery = 2131230955;

    public static int widget_media_camera = 2131230956;

    public static int widget_media_camera_icon = 2131230957;

    public static int widget_media_camera_text = 2131230958;

    public static int widget_media_gallery = 2131230959;

    public static int widget_media_gallery_icon = 2131230960;

    public static int widget_media_gallery_text = 2131230961;

    public static int widget_media_root = 2131230962;

    public static int widget_quick_ask_text = 2131230963;

    public static int widget_root = 2131230964;

    public static int widget_today_brief = 2131230965;

    public static int widget_today_brief_text = 2131230966;

    public static int widget_today_count = 2131230967;

    public static int widget_today_greeting = 2131230968;

    public static int widget_today_notifications = 2131230969;

    public static int widget_today_notifications_text = 2131230970;

    public static int widget_today_root = 2131230971;

    public static int widget_today_status = 2131230972;

    public static int widget_voice = 2131230973;
  }

  public static final class layout {
    private layout() {
    }

    public static int widget_dialog_quick = 2131427372;

    public static int widget_dialog_today = 2131427373;

    public static int widget_fentatro = 2131427374;

    public static int widget_fentatro_compact = 2131427375;

    public static int widget_fentatro_media = 2131427376;

    public static int widget_fentatro_today = 2131427377;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int widget_dialog_today_unread = 2131558400;

    public static int widget_today_unread = 2131558401;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131689500;

    public static int gcm_defaultSenderId = 2131689536;

    public static int google_api_key = 2131689537;

    public static int google_app_id = 2131689538;

    public static int google_crash_reporting_api_key = 2131689539;

    public static int google_storage_bucket = 2131689540;

    public static int project_id = 2131689602;

    public static int shortcut_morning_brief_long = 2131689607;

    public static int shortcut_morning_brief_short = 2131689608;

    public static int shortcut_new_chat_long = 2131689609;

    public static int shortcut_new_chat_short = 2131689610;

    public static int widget_brief_description = 2131689620;

    public static int widget_camera_description = 2131689621;

    public static int widget_compact_ask_description = 2131689622;

    public static int widget_compact_description = 2131689623;

    public static int widget_compact_name = 2131689624;

    public static int widget_compact_title = 2131689625;

    public static int widget_description = 2131689626;

    public static int widget_dialog_close = 2131689627;

    public static int widget_dialog_open_chat = 2131689628;

    public static int widget_dialog_question_hint = 2131689629;

    public static int widget_dialog_quick_subtitle = 2131689630;

    public static int widget_dialog_quick_title = 2131689631;

    public static int widget_dialog_today_ask = 2131689632;

    public static int widget_dialog_today_ask_hint = 2131689633;

    public static int widget_dialog_today_subtitle = 2131689634;

    public static int widget_dialog_today_title = 2131689635;

    public static int widget_gallery_description = 2131689636;

    public static int widget_media_camera = 2131689637;

    public static int widget_media_description = 2131689638;

    public static int widget_media_gallery = 2131689639;

    public static int widget_media_name = 2131689640;

    public static int widget_notifications_description = 2131689641;

    public static int widget_orb_description = 2131689642;

    public static int widget_quick_ask = 2131689643;

    public static int widget_quick_name = 2131689644;

    public static int widget_today_brief = 2131689645;

    public static int widget_today_brief_short = 2131689646;

    public static int widget_today_calm = 2131689647;

    public static int widget_today_count_description = 2131689648;

    public static int widget_today_count_value_description = 2131689649;

    public static int widget_today_count_zero = 2131689650;

    public static int widget_today_description = 2131689651;

    public static int widget_today_name = 2131689652;

    public static int widget_today_notifications = 2131689653;

    public static int widget_today_notifications_short = 2131689654;

    public static int widget_today_preview_greeting = 2131689655;

    public static int widget_today_preview_status = 2131689656;

    public static int widget_voice_description = 2131689657;

    public static int action_favorite = 2131689700;

    public static int action_unfavorite = 2131689701;

    public static int main_access_restricted = 2131689702;

    public static int main_device_deactivated = 2131689703;

    public static int media_viewer_hide_controls = 2131689704;

    public static int media_viewer_show_controls = 2131689705;

    public static int onboarding_retry = 2131689706;

    public static int open_settings = 2131689707;

    public static int web_pair_camera_retry = 2131689708;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Vitalik = 2131755289;

    public static int Theme_Vitalik_Starting = 2131755290;

    public static int Theme_Vitalik_WidgetDialog = 2131755291;
  }

  public static final class xml {
    private xml() {
    }

    public static int data_extraction_rules = 2131886080;

    public static int fentatro_compact_widget_info = 2131886081;

    public static int fentatro_media_widget_info = 2131886082;

    public static int fentatro_today_widget_info = 2131886083;

    public static int fentatro_widget_info = 2131886084;

    public static int file_paths = 2131886085;

    public static int shortcuts = 2131886087;
  }
}
