package com.cylarex.pos;

public final class R {
    private R() {
    }

    public static final class color {
        public static int till_icon_ground = 2131034199;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Ngon = 2131624202;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
        public static int usb_printer_filter = 2131755010;

        private xml() {
        }
    }
}
