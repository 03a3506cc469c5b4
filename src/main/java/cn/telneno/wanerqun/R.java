package cn.telneno.wanerqun;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int empty_photo=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int launch=0x7f020002;
    }
    public static final class id {
        public static final int bt_ng=0x7f070004;
        public static final int bt_ok=0x7f070003;
        public static final int capture_confirm_layout=0x7f070000;
        public static final int capture_img=0x7f070002;
        public static final int launch_img=0x7f070008;
        public static final int launch_layout=0x7f070007;
        public static final int main_layout=0x7f070009;
        public static final int progress=0x7f07000b;
        public static final int show_layout=0x7f070001;
        public static final int spinner=0x7f070006;
        public static final int spinner_layout=0x7f070005;
        public static final int webview=0x7f07000a;
    }
    public static final class layout {
        public static final int capture_confirm_view=0x7f030000;
        public static final int launch_view=0x7f030001;
        public static final int main_view=0x7f030002;
        public static final int progress=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int g_class_name=0x7f040001;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
        public static final int nornal_style=0x7f050001;
    }
}
