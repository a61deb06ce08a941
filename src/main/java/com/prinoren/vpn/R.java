package com.prinoren.vpn;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner_tv = 2131165270;
        public static int launch_background = 2131165286;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int quick_tile_label = 2131558443;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
        public static int Theme_Leanback = 2131624235;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131755009;

        private xml() {
        }
    }
}
