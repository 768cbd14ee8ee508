package com.obnevo.worldpuzzlefull;

public final class R {
    public static final class array {
        public static final int colors=0x7f060000;
        public static final int colors_values=0x7f060001;
        public static final int keyValues=0x7f06000b;
        public static final int keys=0x7f06000a;
        public static final int keytypes=0x7f060004;
        public static final int keytypesValues=0x7f060005;
        public static final int level_names=0x7f06000d;
        public static final int seconds=0x7f060002;
        public static final int secondsValues=0x7f060003;
        public static final int sizes=0x7f060006;
        public static final int sizesValues=0x7f060007;
        public static final int waitings=0x7f06000c;
        public static final int zoom=0x7f060008;
        public static final int zoomValues=0x7f060009;
    }
    public static final class attr {
        public static final int animation=0x7f010007;
        public static final int backgroundColor=0x7f010001;
        public static final int bannerType=0x7f010005;
        public static final int deliverOnlyText=0x7f010006;
        public static final int isTestMode=0x7f010004;
        public static final int mraid=0x7f010009;
        public static final int placement_type=0x7f010008;
        public static final int secondsToRefresh=0x7f010000;
        public static final int textColor=0x7f010003;
        public static final int textSize=0x7f010002;
    }
    public static final class drawable {
        public static final int bg_17=0x7f020000;
        public static final int coin_bg=0x7f020001;
        public static final int data_1=0x7f020002;
        public static final int data_10=0x7f020003;
        public static final int data_11=0x7f020004;
        public static final int data_13=0x7f020005;
        public static final int data_15=0x7f020006;
        public static final int data_16=0x7f020007;
        public static final int data_17=0x7f020008;
        public static final int data_19=0x7f020009;
        public static final int data_2=0x7f02000a;
        public static final int data_20=0x7f02000b;
        public static final int data_2low=0x7f02000c;
        public static final int data_3=0x7f02000d;
        public static final int data_3_1=0x7f02000e;
        public static final int data_4=0x7f02000f;
        public static final int data_5=0x7f020010;
        public static final int data_6=0x7f020011;
        public static final int data_7=0x7f020012;
        public static final int data_8=0x7f020013;
        public static final int decor=0x7f020014;
        public static final int icon=0x7f020015;
        public static final int qgears=0x7f020016;
        public static final int ui=0x7f020017;
        public static final int ui2_1=0x7f020018;
        public static final int ui_2=0x7f020019;
    }
    public static final class id {
        public static final int AngleArea=0x7f080000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int evilaff=0x7f050000;
        public static final int ouch=0x7f050001;
        public static final int pool=0x7f050002;
        public static final int pool_done=0x7f050003;
        public static final int track1=0x7f050004;
        public static final int track2=0x7f050005;
        public static final int track3=0x7f050006;
        public static final int track4=0x7f050007;
        public static final int track5=0x7f050008;
    }
    public static final class string {
        public static final int about=0x7f070009;
        public static final int admob_id=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int ask_review=0x7f07001a;
        public static final int cat_points=0x7f070025;
        public static final int cat_solved=0x7f070024;
        public static final int cat_total=0x7f070023;
        public static final int coins_text=0x7f070010;
        public static final int continue_game=0x7f07000f;
        public static final int domino_magic=0x7f070016;
        public static final int donate=0x7f070017;
        public static final int donate_btn=0x7f070018;
        public static final int donate_no=0x7f070019;
        public static final int donate_pref=0x7f070011;
        public static final int entstngs=0x7f070021;
        public static final int err_cant_write=0x7f070003;
        public static final int error=0x7f070008;
        public static final int info=0x7f070014;
        public static final int load_done=0x7f07001b;
        public static final int load_error=0x7f07001c;
        public static final int loading_video=0x7f070002;
        public static final int mnuexit=0x7f070022;
        public static final int no=0x7f070006;
        public static final int no_more_levels=0x7f07000d;
        public static final int preparing=0x7f070004;
        public static final int remad=0x7f07001f;
        public static final int reset_text_info=0x7f070013;
        public static final int save_done=0x7f07001d;
        public static final int save_error=0x7f07001e;
        public static final int skiplvl=0x7f070020;
        public static final int speech=0x7f07000a;
        public static final int word_regexp=0x7f07000b;
        public static final int word_regexp_all=0x7f07000c;
        public static final int yes=0x7f070007;
        public static final int warning=0x7f070012;
        public static final int start_game=0x7f07000e;
        public static final int tapjoy=0x7f070015;
        public static final int wait=0x7f070005;
    }
    public static final class styleable {
        public static final int[] de_madvertise_android_sdk_MadView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009
        };
        public static final int de_madvertise_android_sdk_MadView_animation = 7;
        public static final int de_madvertise_android_sdk_MadView_backgroundColor = 1;
        public static final int de_madvertise_android_sdk_MadView_bannerType = 5;
        public static final int de_madvertise_android_sdk_MadView_deliverOnlyText = 6;
        public static final int de_madvertise_android_sdk_MadView_isTestMode = 4;
        public static final int de_madvertise_android_sdk_MadView_mraid = 9;
        public static final int de_madvertise_android_sdk_MadView_placement_type = 8;
        public static final int de_madvertise_android_sdk_MadView_secondsToRefresh = 0;
        public static final int de_madvertise_android_sdk_MadView_textColor = 3;
        public static final int de_madvertise_android_sdk_MadView_textSize = 2;
    };
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
