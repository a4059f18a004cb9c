package com.dalmero.phone;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int ic_bg = 2130771968; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131034112; }
    public static final class id {
        private id() {}
        public static int root = 2130903044, l1 = 2130903042, name = 2130903043, time = 2130903045,
                cdl = 2130903041, cd = 2130903040;
    }
    public static final class drawable { private drawable() {} public static int ic_stat = 2130837505, ic_launcher_fg = 2130837504; }
    public static final class layout { private layout() {} public static int notif_ongoing = 2130968576; }
    public static final class string { private string() {} public static int app_name = 2131165184; }
    public static final class raw {
        private raw() {}
        public static int ssl_com_tls_rsa_root_2022 = 2131099653;
        public static int ssl_com_tls_ecc_root_2022 = 2131099652;
        public static int ssl_com_root_rsa_2016 = 2131099651;
        public static int ssl_com_root_ecc_2016 = 2131099650;
        public static int ssl_com_ev_root_rsa_r2_2017 = 2131099649;
        public static int ssl_com_ev_root_ecc_2016 = 2131099648;
    }
    public static final class style { private style() {} public static int AppTheme = 2131230720; }
    public static final class xml { private xml() {} public static int network_security_config = 2131296256; }
}
