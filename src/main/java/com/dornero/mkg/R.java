package com.dornero.mkg;

public final class R {
    public static final class anim {
        public static final int continuous_rotation=0x7f040000;
        public static final int in_from_left=0x7f040001;
        public static final int in_from_right=0x7f040002;
        public static final int out_to_left=0x7f040003;
        public static final int out_to_right=0x7f040004;
    }
    public static final class array {
        public static final int privdist_entries=0x7f0a0000;
        public static final int privdist_values=0x7f0a0001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f090000;
        public static final int ga_reportUncaughtExceptions=0x7f090001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int auto=0x7f020000;
        public static final int car_layer=0x7f020001;
        public static final int car_layer_bg=0x7f020002;
        public static final int car_layer_fg=0x7f020003;
        public static final int ic_findmycar=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_stat_name=0x7f020006;
        public static final int mkgtext=0x7f020007;
        public static final int rose=0x7f020008;
    }
    public static final class id {
        public static final int aboutText=0x7f0d001a;
        public static final int action_settings=0x7f0d0028;
        public static final int carIv=0x7f0d0015;
        public static final int car_layer_bg=0x7f0d0020;
        public static final int car_layer_fg=0x7f0d0021;
        public static final int car_layer_iv=0x7f0d0001;
        public static final int charger_state=0x7f0d000f;
        public static final int compassIv=0x7f0d0014;
        public static final int displayCheckBox=0x7f0d0012;
        public static final int display_name0=0x7f0d0003;
        public static final int display_name1=0x7f0d0006;
        public static final int display_name2=0x7f0d0009;
        public static final int display_name3=0x7f0d000c;
        public static final int display_units0=0x7f0d0005;
        public static final int display_units1=0x7f0d0008;
        public static final int display_units2=0x7f0d000b;
        public static final int display_units3=0x7f0d000e;
        public static final int display_value0=0x7f0d0004;
        public static final int display_value1=0x7f0d0007;
        public static final int display_value2=0x7f0d000a;
        public static final int display_value3=0x7f0d000d;
        public static final int error_message=0x7f0d0010;
        public static final int heading=0x7f0d0013;
        public static final int imageView1=0x7f0d0018;
        public static final int listviewDisplay=0x7f0d001b;
        public static final int lookupMilFault=0x7f0d0011;
        public static final int main_layout=0x7f0d0000;
        public static final int make_private=0x7f0d0025;
        public static final int menu_about=0x7f0d0026;
        public static final int menu_display=0x7f0d0022;
        public static final int menu_exit=0x7f0d0027;
        public static final int menu_findmycar=0x7f0d0024;
        public static final int menu_settings=0x7f0d0023;
        public static final int scrollView1=0x7f0d0019;
        public static final int seekBarPrefBarContainer=0x7f0d001f;
        public static final int seekBarPrefUnitsLeft=0x7f0d001e;
        public static final int seekBarPrefUnitsRight=0x7f0d001c;
        public static final int seekBarPrefValue=0x7f0d001d;
        public static final int toCar=0x7f0d0016;
        public static final int usemap=0x7f0d0017;
        public static final int view_flipper=0x7f0d0002;
    }
    public static final class integer {
        public static final int upload_days_integer=0x7f0b0000;
    }
    public static final class layout {
        public static final int activity_geo_obd=0x7f030000;
        public static final int display_item=0x7f030001;
        public static final int find_my_car=0x7f030002;
        public static final int geo_obd_about=0x7f030003;
        public static final int geoobddisplay=0x7f030004;
        public static final int seek_bar_preference=0x7f030005;
    }
    public static final class menu {
        public static final int activity_geo_obd=0x7f0c0000;
        public static final int main=0x7f0c0001;
    }
    public static final class string {
        public static final int about=0x7f07005e;
        public static final int action_settings=0x7f070002;
        public static final int app_name=0x7f070000;
        public static final int bluetooth_dev_summary=0x7f070025;
        public static final int bluetooth_dev_title=0x7f070024;
        public static final int bt_not_enabled=0x7f070020;
        public static final int car_layer_description=0x7f070036;
        public static final int connect_charger_a=0x7f070017;
        public static final int connect_charger_b=0x7f070018;
        public static final int connect_charger_c=0x7f070019;
        public static final int crash_toast_text=0x7f070051;
        public static final int currency_name_summary=0x7f070035;
        public static final int currency_name_title=0x7f070034;
        public static final int display_summary=0x7f07003c;
        public static final int display_title=0x7f07003b;
        public static final int efficiency_color_summary=0x7f070029;
        public static final int efficiency_color_title=0x7f07002a;
        public static final int engine_displacement_summary=0x7f070044;
        public static final int engine_displacement_title=0x7f070045;
        public static final int find_my_car_summary_off=0x7f070030;
        public static final int find_my_car_summary_on=0x7f07002f;
        public static final int find_my_car_title=0x7f07002e;
        public static final int fuel_cost_liters_summary_off=0x7f07002d;
        public static final int fuel_cost_liters_summary_on=0x7f07002c;
        public static final int fuel_cost_liters_title=0x7f07002b;
        public static final int fuel_cost_summary=0x7f070032;
        public static final int fuel_cost_title=0x7f070033;
        public static final int ga_logLevel=0x7f070005;
        public static final int ga_summary=0x7f07005d;
        public static final int ga_title=0x7f07005c;
        public static final int ga_trackingId=0x7f070004;
        public static final int google_analytics_accept=0x7f07005a;
        public static final int google_analytics_decline=0x7f07005b;
        public static final int google_analytics_key=0x7f070057;
        public static final int google_analytics_popup_message=0x7f070059;
        public static final int google_analytics_popup_title=0x7f070058;
        public static final int gps_enable_question=0x7f07001d;
        public static final int hello_world=0x7f070003;
        public static final int idle_notification_summary=0x7f07003a;
        public static final int idle_notification_title=0x7f070039;
        public static final int location_running=0x7f070015;
        public static final int log_wo_power_summary=0x7f070028;
        public static final int log_wo_power_title=0x7f070027;
        public static final int lookup_cel=0x7f070014;
        public static final int make_private=0x7f07000f;
        public static final int make_private_do_not_save=0x7f070010;
        public static final int make_private_invisible=0x7f070011;
        public static final int menu_about=0x7f07000b;
        public static final int menu_display=0x7f07000d;
        public static final int menu_exit=0x7f07000c;
        public static final int menu_find_my_car=0x7f07000e;
        public static final int menu_settings=0x7f07000a;
        public static final int no=0x7f07001f;
        public static final int no_options_moving=0x7f070026;
        public static final int no_sensor_info=0x7f07001a;
        public static final int notification_idle=0x7f07001b;
        public static final int null_bluetooth=0x7f070021;
        public static final int null_bluetooth_mac_address=0x7f070022;
        public static final int null_bluetooth_status=0x7f070023;
        public static final int pref_acra_disabled=0x7f070053;
        public static final int pref_acra_enabled=0x7f070052;
        public static final int pref_acra_user_email=0x7f070056;
        public static final int pref_acra_user_email_summary=0x7f070055;
        public static final int pref_disable_acra=0x7f070054;
        public static final int privacy_distance_summary=0x7f07003e;
        public static final int privacy_distance_title=0x7f07003d;
        public static final int privacy_save_time_summary=0x7f070043;
        public static final int privacy_save_time_title=0x7f070042;
        public static final int privacy_upload_summary_off=0x7f070040;
        public static final int privacy_upload_summary_on=0x7f070041;
        public static final int privacy_upload_title=0x7f07003f;
        public static final int privdist_extralarge=0x7f070050;
        public static final int privdist_large=0x7f07004f;
        public static final int privdist_medium=0x7f07004e;
        public static final int privdist_minimal=0x7f07004c;
        public static final int privdist_none=0x7f07004b;
        public static final int privdist_small=0x7f07004d;
        public static final int reverse_video_summary=0x7f070047;
        public static final int reverse_video_title=0x7f070046;
        public static final int service_label=0x7f070013;
        public static final int service_started=0x7f070012;
        public static final int solar_elevation_addendum=0x7f07004a;
        public static final int solar_elevation_summary=0x7f070049;
        public static final int solar_elevation_title=0x7f070048;
        public static final int standing_still=0x7f070016;
        public static final int start_on_boot_summary=0x7f070038;
        public static final int start_on_boot_title=0x7f070037;
        public static final int status_idle=0x7f07001c;
        public static final int title_activity_find_my_car=0x7f070009;
        public static final int title_activity_geo_obd_about=0x7f070008;
        public static final int title_activity_geo_obd_display=0x7f070007;
        public static final int title_activity_geo_obd_preference=0x7f070006;
        public static final int title_activity_main=0x7f070001;
        public static final int usemap=0x7f070031;
        public static final int yes=0x7f07001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int geoobd_preferences=0x7f050000;
    }
}
