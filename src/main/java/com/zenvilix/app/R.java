package com.zenvilix.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int zenvilix_dialog_bg = 0x7f05006b;
        public static int zenvilix_gray_text = 0x7f05006c;
        public static int zenvilix_green = 0x7f05006d;
        public static int ic_launcher_background = 0x7f05006e;
        public static int white = 0x7f050315;
    }

    public static final class drawable {
        private drawable() {}

        public static int dialog_gradient_bg = 0x7f07009a;
        public static int zenvilix_watermark_150x150 = 0x7f07009d;
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_notification = 0x7f0700b1;
        public static int turtle = 0x7f0700ff;
    }

    public static final class id {
        private id() {}

        public static int btn0 = 0x7f080067;
        public static int btn1 = 0x7f080068;
        public static int btn2 = 0x7f080069;
        public static int btn3 = 0x7f08006a;
        public static int btn4 = 0x7f08006b;
        public static int btn5 = 0x7f08006c;
        public static int btn6 = 0x7f08006d;
        public static int btn7 = 0x7f08006e;
        public static int btn8 = 0x7f08006f;
        public static int btn9 = 0x7f080070;
        public static int btnAnswer = 0x7f080071;
        public static int btnAnswerCall = 0x7f080072;
        public static int btnBackspace = 0x7f080073;
        public static int btnDial = 0x7f080074;
        public static int btnHangup = 0x7f080075;
        public static int btnMute = 0x7f080076;
        public static int btnPound = 0x7f080077;
        public static int btnReject = 0x7f080078;
        public static int btnRejectCall = 0x7f080079;
        public static int btnSave = 0x7f08007a;
        public static int btnSetDefault = 0x7f08007b;
        public static int btnSpeaker = 0x7f08007c;
        public static int btnStar = 0x7f08007d;
        public static int btnToggleScreening = 0x7f08007e;
        public static int dialpadLayout = 0x7f0800b4;
        public static int editApiUrl = 0x7f0800ca;
        public static int editDialNumber = 0x7f0800cb;
        public static int editForwardDid = 0x7f0800cc;
        public static int incomingLayout = 0x7f080103;
        public static int tvCallStatus = 0x7f080203;
        public static int tvCallerName = 0x7f080204;
        public static int tvCallerNumber = 0x7f080205;
        public static int tvDialerStatus = 0x7f080206;
        public static int tvIncomingName = 0x7f080207;
        public static int tvIncomingNumber = 0x7f080208;
        public static int tvOngoingName = 0x7f080209;
        public static int tvOngoingNumber = 0x7f08020a;
        public static int tvStatus = 0x7f08020b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_dialer = 0x7f0b001c;
        public static int activity_incoming_call = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_ongoing_call = 0x7f0b001f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int default_web_client_id = 0x7f100041;
        public static int gcm_defaultSenderId = 0x7f100048;
        public static int google_api_key = 0x7f100049;
        public static int google_app_id = 0x7f10004a;
        public static int google_crash_reporting_api_key = 0x7f10004b;
        public static int google_storage_bucket = 0x7f10004c;
        public static int project_id = 0x7f1000b9;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_ZenviLix = 0x7f110059;
        public static int ZenviLixDialogTheme = 0x7f110123;
        public static int Theme_ZenviLix = 0x7f110229;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
    }
}
