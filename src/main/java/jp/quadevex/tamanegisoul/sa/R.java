package jp.quadevex.tamanegisoul.sa;

public final class R {
    public static final class array {
        public static final int array_holiday_of_week=0x7f060006;
        public static final int array_holiday_of_week_value=0x7f060007;
        public static final int array_max_alarm_time=0x7f060004;
        public static final int array_max_alarm_time_value=0x7f060005;
        public static final int array_snooze=0x7f060002;
        public static final int array_snooze_value=0x7f060003;
        public static final int array_vibrator=0x7f060000;
        public static final int array_vibrator_value=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bar=0x7f020000;
        public static final int ic_menu_add=0x7f020001;
        public static final int ic_menu_close_clear_cancel=0x7f020002;
        public static final int ic_menu_delete=0x7f020003;
        public static final int ic_menu_help=0x7f020004;
        public static final int ic_menu_my_calendar=0x7f020005;
        public static final int ic_menu_preferences=0x7f020006;
        public static final int ic_menu_refresh=0x7f020007;
        public static final int ic_menu_save=0x7f020008;
        public static final int ic_menu_today=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int widget=0x7f02000b;
    }
    public static final class id {
        public static final int add_event_button=0x7f080013;
        public static final int add_holiday_button=0x7f080018;
        public static final int alarm_add=0x7f080003;
        public static final int alarm_add_or_remove=0x7f080002;
        public static final int alarm_remove=0x7f080004;
        public static final int alarm_replace=0x7f080005;
        public static final int calendar_button=0x7f08000b;
        public static final int cancel_snooze_button=0x7f08000f;
        public static final int datePicker=0x7f080000;
        public static final int day_notation=0x7f080010;
        public static final int day_of_week=0x7f080001;
        public static final int event_name_suffix=0x7f080008;
        public static final int get_national_holiday_button=0x7f080019;
        public static final int help_button=0x7f080016;
        public static final int holiday_list_button=0x7f080014;
        public static final int name=0x7f080007;
        public static final int next_alarm_text=0x7f08000e;
        public static final int next_time_text=0x7f08001d;
        public static final int preference_button=0x7f080015;
        public static final int removeButton=0x7f08000a;
        public static final int remove_all_button=0x7f08001a;
        public static final int schedule_list=0x7f080011;
        public static final int schedule_list_is_empty=0x7f080012;
        public static final int schedule_sync_time=0x7f08000d;
        public static final int setButton=0x7f080009;
        public static final int stop_button=0x7f080017;
        public static final int sync_button=0x7f08000c;
        public static final int time=0x7f08001b;
        public static final int timePicker=0x7f080006;
        public static final int toggle_disabled=0x7f08001c;
    }
    public static final class layout {
        public static final int calendar_event=0x7f030000;
        public static final int dashboard=0x7f030001;
        public static final int do_alarm=0x7f030002;
        public static final int holiday=0x7f030003;
        public static final int holiday_list=0x7f030004;
        public static final int preference=0x7f030005;
        public static final int preference_screen=0x7f030006;
        public static final int time_preference=0x7f030007;
        public static final int widget=0x7f030008;
    }
    public static final class string {
        public static final int confirm_delete=0x7f050000;
    }
    public static final class style {
        public static final int Tamanegi_TextViewBar=0x7f070000;
    }
    public static final class xml {
        public static final int appwidget=0x7f040000;
    }
}
