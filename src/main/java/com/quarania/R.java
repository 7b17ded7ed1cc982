package com.quarania;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ba=0x7f020000;
        public static final int bottomexb=0x7f020001;
        public static final int btbkn=0x7f020002;
        public static final int flags=0x7f020003;
        public static final int icons=0x7f020004;
        public static final int logo_spec=0x7f020005;
        public static final int mbbroker=0x7f020006;
        public static final int mon=0x7f020007;
        public static final int spl_spec=0x7f020008;
    }
    public static final class raw {
        public static final int propcln_0=0x7f030000;
        public static final int propcln_1=0x7f030001;
        public static final int propsrv_spec=0x7f030002;
    }
}
