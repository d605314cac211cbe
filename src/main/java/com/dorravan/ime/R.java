package com.dorravan.ime;

/**
 * 应用资源ID类
 */
public final class R {
    private R() {}

    /**
     * 图形资源
     */
    public static final class drawable {
        private drawable() {}
        
        /**
         * 启动图标图层
         */
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        
        public static int tz_idle = 0x7f040017;
        public static int tz_wave1 = 0x7f040018;
        public static int tz_wave2 = 0x7f040019;
        public static int tz_wave3 = 0x7f04001a;
        public static int tz_wave4 = 0x7f04001b;
        public static int tz_blink = 0x7f040016;
    }

    /**
     * 应用图标资源
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    /**
     * XML资源文件
     */
    public static final class xml {
        private xml() {}
        
        public static int method = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
