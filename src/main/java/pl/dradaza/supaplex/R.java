package pl.dradaza.supaplex;

public final class R {
    private R() {}

    public static final class string {
        public static int action = 0x7f010000;
        public static int action_size = 0x7f010001;
        public static int auto_pad = 0x7f010002;
        public static int back_original = 0x7f010003;
        public static int cancel = 0x7f010004;
        public static int close_game = 0x7f010005;
        public static int control_hint = 0x7f010006;
        public static int control_opacity = 0x7f010007;
        public static int control_opacity_help = 0x7f010008;
        public static int control_size = 0x7f010009;
        public static int controls = 0x7f01000a;
        public static int controls_intro = 0x7f01000b;
        public static int deadzone = 0x7f01000c;
        public static int deadzone_help = 0x7f01000d;
        public static int done = 0x7f01000e;
        public static int enable_touch = 0x7f01000f;
        public static int game_menu = 0x7f010010;
        public static int help_buttons = 0x7f010011;
        public static int help_fixed = 0x7f010012;
        public static int help_floating = 0x7f010013;
        public static int help_split = 0x7f010014;
        public static int help_swipe = 0x7f010015;
        public static int hide_touch = 0x7f010016;
        public static int hud_description = 0x7f010017;
        public static int import_data = 0x7f010018;
        public static int import_data_help = 0x7f010019;
        public static int language = 0x7f01001a;
        public static int language_scope = 0x7f01001b;
        public static int left_handed = 0x7f01001c;
        public static int load = 0x7f01001d;
        public static int load_message = 0x7f01001e;
        public static int load_title = 0x7f01001f;
        public static int mode_buttons = 0x7f010020;
        public static int mode_fixed = 0x7f010021;
        public static int mode_floating = 0x7f010022;
        public static int mode_split = 0x7f010023;
        public static int mode_swipe = 0x7f010024;
        public static int no = 0x7f010025;
        public static int ok = 0x7f010026;
        public static int pause_title = 0x7f010027;
        public static int player_name = 0x7f010028;
        public static int preserve_aspect = 0x7f010029;
        public static int progress_busy = 0x7f01002a;
        public static int reset_controls = 0x7f01002b;
        public static int reset_controls_message = 0x7f01002c;
        public static int resume = 0x7f01002d;
        public static int resume_failed = 0x7f01002e;
        public static int resume_message = 0x7f01002f;
        public static int resume_saved = 0x7f010030;
        public static int resume_title = 0x7f010031;
        public static int resumed = 0x7f010032;
        public static int return_game = 0x7f010033;
        public static int save_exit = 0x7f010034;
        public static int save_failed = 0x7f010035;
        public static int save_progress = 0x7f010036;
        public static int saved = 0x7f010037;
        public static int stability = 0x7f010038;
        public static int stability_help = 0x7f010039;
        public static int yes = 0x7f01003a;

        private string() {}
    }
}
