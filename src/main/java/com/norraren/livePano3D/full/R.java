package com.norraren.livePano3D.full;

public final class R {
    public static final class array {
        public static final int livePano3D_shapenames=0x7f060000;
        public static final int livePano3D_shapeprefix=0x7f060001;
    }
    public static final class attr {
        public static final int maxValue=0x7f010001;
        public static final int minValue=0x7f010000;
    }
    public static final class color {
        // custom palette color
        public static final int custom_theme_color=0x7f050000;
        // gray color
        public static final int gray_color=0x7f050002;
        // white color
        public static final int white_color=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher_wallpaper=0x7f020000;
        public static final int pan_demo=0x7f020001;
        public static final int pan_demo2=0x7f020002;
        public static final int pan_demo3=0x7f020003;
        public static final int pan_demo4=0x7f020004;
        public static final int pan_demo5=0x7f020005;
    }
    public static final class id {
        public static final int current_value=0x7f090000;
        public static final int gltouchsurfaceview=0x7f090004;
        public static final int max_value=0x7f090003;
        public static final int min_value=0x7f090002;
        public static final int seek_bar=0x7f090001;
    }
    public static final class layout {
        public static final int dialog_slider=0x7f030000;
        public static final int gl_layout=0x7f030001;
    }
    public static final class string {
        public static final int app_dir=0x7f070015;
        public static final int application_help_description=0x7f070009;
        public static final int compas_smoothness_dialog_summary=0x7f070013;
        public static final int compas_smoothness_dialog_title=0x7f070014;
        public static final int info_preferences_description=0x7f07000a;
        public static final int livePano3D_about_message=0x7f07000c;
        public static final int livePano3D_about_title=0x7f07000b;
        public static final int livePano3D_description=0x7f070002;
        public static final int livePano3D_help_message=0x7f07000e;
        public static final int livePano3D_help_title=0x7f07000d;
        public static final int livePano3D_sdcard_panorama=0x7f070016;
        public static final int livePano3D_sdcard_settings_summary=0x7f070007;
        public static final int livePano3D_sdcard_settings_title=0x7f070006;
        public static final int livePano3D_settings=0x7f070003;
        public static final int livePano3D_settings_summary=0x7f070005;
        public static final int livePano3D_settings_title=0x7f070004;
        public static final int panorama_preferences_description=0x7f070008;
        public static final int rotate_dialog_summary=0x7f07000f;
        public static final int rotate_dialog_title=0x7f070010;
        public static final int viewangle_dialog_summary=0x7f070011;
        public static final int viewangle_dialog_title=0x7f070012;
        public static final int wallpaper_livePano3D=0x7f070001;
        // Available wallpapers
        public static final int wallpapers=0x7f070000;
    }
    public static final class style {
        public static final int LivePano3DTheme=0x7f080000;
    }
    public static final class styleable {
        /** Attributes of SeekBarPreference: minValue, maxValue.
         */
        public static final int[] com_norraren_livePano3D_full_SeekBarPreference = {
            0x7f010000, 0x7f010001
        };
        /** Index of maxValue in the SeekBarPreference array.
        */
        public static final int com_norraren_livePano3D_full_SeekBarPreference_maxValue = 1;
        /** Index of minValue in the SeekBarPreference array.
        */
        public static final int com_norraren_livePano3D_full_SeekBarPreference_minValue = 0;
    };
    public static final class xml {
        public static final int livepano3d=0x7f040000;
        public static final int livepano3d_settings=0x7f040001;
    }
}
