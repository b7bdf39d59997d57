package nl.hj200.carkitstart;

public final class R {
    public static final class array {
        public static final int intentDocks=0x7f040004;
        public static final int intentDockValues=0x7f040005;
        public static final int intentSecondApps=0x7f040006;
        public static final int intentSecondAppValues=0x7f040007;
        public static final int splashTimes=0x7f040000;
        public static final int splashTimeValues=0x7f040001;
        public static final int splashImages=0x7f040002;
        public static final int splashImageValues=0x7f040003;
        public static final int closeThresholds=0x7f04000c;
        public static final int closeThresholdValues=0x7f04000d;
        public static final int weekdays=0x7f04000a;
        public static final int weekdaysValues=0x7f04000b;
        public static final int intentTripFailApps=0x7f040008;
        public static final int intentTripFailAppValues=0x7f040009;
        public static final int fontColors=0x7f04000e;
        public static final int fontColorValues=0x7f04000f;
        public static final int smsTimout=0x7f040010;
        public static final int smsTimoutValues=0x7f040011;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int alfa_romeo_logo=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int bmw_logo=0x7f020002;
        public static final int car_kit_start=0x7f020003;
        public static final int ford_logo=0x7f020004;
        public static final int opel_logo=0x7f020005;
        public static final int seat_black_logo=0x7f020006;
        public static final int seat_ibiza_dashboard=0x7f020007;
        public static final int seat_red_logo=0x7f020008;
        public static final int sms_icon_mask=0x7f020009;
        public static final int sms_pixel_mask=0x7f02000a;
        public static final int suzuki_logo=0x7f02000b;
    }
    public static final class id {
        public static final int preference_service_enabled=0x7f070000;
        public static final int preference_device=0x7f070001;
        public static final int preference_splashimage=0x7f070002;
        public static final int preference_splashdelay=0x7f070003;
        public static final int preference_intent_second_app=0x7f070004;
        public static final int trip_screen_home=0x7f070005;
        public static final int preference_trips_home_enabled=0x7f070006;
        public static final int preference_trips_home_address=0x7f070007;
        public static final int preference_trips_home_starttime=0x7f070008;
        public static final int preference_trips_home_endtime=0x7f070009;
        public static final int preference_trips_home_days=0x7f07000a;
        public static final int trip_screen_work=0x7f07000b;
        public static final int preference_trips_work_enabled=0x7f07000c;
        public static final int preference_trips_work_address=0x7f07000d;
        public static final int preference_trips_work_starttime=0x7f07000e;
        public static final int preference_trips_work_endtime=0x7f07000f;
        public static final int preference_trips_work_days=0x7f070010;
        public static final int trip_screen_third=0x7f070011;
        public static final int preference_trips_address2_enabled=0x7f070012;
        public static final int preference_trips_address2_address=0x7f070013;
        public static final int preference_trips_address2_starttime=0x7f070014;
        public static final int preference_trips_address2_endtime=0x7f070015;
        public static final int preference_trips_address2_days=0x7f070016;
        public static final int preference_trips_failapp=0x7f070017;
        public static final int preference_trips_failapp_custom=0x7f070018;
        public static final int preference_trips_failapp_custom_activity=0x7f070019;
        public static final int preference_custom_app=0x7f07001a;
        public static final int preference_custom_app_activity=0x7f07001b;
        public static final int preference_closethreshold=0x7f07001c;
        public static final int preference_sms_fontcolor=0x7f07001d;
        public static final int preference_go_homescreen=0x7f07001e;
        public static final int preference_keep_screen_on=0x7f07001f;
        public static final int preference_sms_demo=0x7f070020;
        public static final int preference_debug_toast=0x7f070021;
        public static final int sms_overlay=0x7f070022;
        public static final int sms_lcd_icon=0x7f070023;
        public static final int sms_lcd_title=0x7f070024;
        public static final int sms_lcd_divider=0x7f070025;
        public static final int sms_lcd_message=0x7f070026;
        public static final int splash_image=0x7f070027;
    }
    public static final class integer {
        public static final int version_code=0x7f050000;
    }
    public static final class layout {
        public static final int preferences=0x7f030000;
        public static final int smslcd=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class string {
        public static final int version_name=0x7f060000;
        public static final int about=0x7f060001;
        public static final int app_name=0x7f060002;
        public static final int pref_splash_image_path=0x7f060003;
        public static final int pref_deviceaddress=0x7f060004;
        public static final int pref_splashdelay=0x7f060005;
        public static final int pref_splashimage=0x7f060006;
        public static final int pref_service_enabled=0x7f060007;
        public static final int pref_go_homescreen=0x7f060008;
        public static final int pref_keep_screen_on=0x7f060009;
        public static final int pref_intent_dock=0x7f06000a;
        public static final int pref_intent_second_app=0x7f06000b;
        public static final int pref_trips_home_enabled=0x7f06000d;
        public static final int pref_trips_home_address=0x7f06000e;
        public static final int pref_trips_home_starttime=0x7f06000f;
        public static final int pref_trips_home_endtime=0x7f060010;
        public static final int pref_trips_home_days=0x7f060011;
        public static final int pref_trips_work_enabled=0x7f060012;
        public static final int pref_trips_work_address=0x7f060013;
        public static final int pref_trips_work_starttime=0x7f060014;
        public static final int pref_trips_work_endtime=0x7f060015;
        public static final int pref_trips_work_days=0x7f060016;
        public static final int pref_trips_address2_enabled=0x7f060017;
        public static final int pref_trips_address2_address=0x7f060018;
        public static final int pref_trips_address2_starttime=0x7f060019;
        public static final int pref_trips_address2_endtime=0x7f06001a;
        public static final int pref_trips_address2_days=0x7f06001b;
        public static final int pref_trips_failapp=0x7f06001e;
        public static final int pref_trips_failapp_custom=0x7f06001f;
        public static final int pref_trips_failapp_custom_activity=0x7f060020;
        public static final int pref_custom_app=0x7f06001c;
        public static final int pref_custom_app_activity=0x7f06001d;
        public static final int pref_closethreshold=0x7f06000c;
        public static final int pref_sms_fontcolor=0x7f060022;
        public static final int pref_sms_timeout=0x7f060021;
        public static final int pref_debug_smsdialog=0x7f060023;
        public static final int pref_debug_toast=0x7f060024;
        public static final int cancel=0x7f060026;
        public static final int save=0x7f060025;
        public static final int onlyin=0x7f060027;
        public static final int onlyon=0x7f060028;
        public static final int dayfilter=0x7f060029;
        public static final int starttime=0x7f06002a;
        public static final int endtime=0x7f06002b;
        public static final int on=0x7f06002c;
        public static final int off=0x7f06002d;
        public static final int noaddress=0x7f06002e;
        public static final int startonlyon=0x7f06002f;
        public static final int apps_to_start=0x7f060030;
        public static final int launch=0x7f060031;
        public static final int list_secondapp=0x7f060032;
        public static final int second_action_options=0x7f060033;
        public static final int custom_app=0x7f060034;
        public static final int custom_app_activity=0x7f060035;
    }
}
