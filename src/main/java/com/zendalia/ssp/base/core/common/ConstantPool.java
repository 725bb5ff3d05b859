/*
 * Shared constants. The ad-format enum pairs a display name with a numeric code. The rest are
 * preference keys, switch names, SDK labels and default values for IMEI, cell id and lac.
 */
package com.zendalia.ssp.base.core.common;

/**
 * 常量池
 *
 */
public interface ConstantPool {

    /**
     * The numeric codes run from 1 (BANNER) to 5 (REWARDVIDEO), and fromType maps them back to
     * constants.
     */
    public static enum AdType {

        BANNER("横幅广告", 1), SPLASH("开屏广告", 2), INSERT("插屏广告", 3), NATIVE("原生广告", 4), REWARDVIDEO("激励视频广告", 5);

        private String name;
        private int type;

        private AdType(String name, int type) {

            this.name = name;
            this.type = type;
        }

        public String getName() {

            return name;
        }

        public int getType() {

            return type;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose code matches.
         * For example, fromType(3) gives INSERT, and any code outside 1..5, such as 6, gives null,
         * so callers must check for null.
         */
        public static AdType fromType(int type) {

            for (AdType fromType : AdType.values()) {

                if (fromType.type == type) {

                    return fromType;
                }
            }

            return null;
        }

    }

    public static final String SWICH_UPDATE = "swich";// 应用更新策略

    public static final String SWICH_DWLCONFIRM = "dwlconfirm";// 下载二次确认

    public static final String LOGO_SWITCH = "lg_swh";// logo开关

    public static final String BRKDWN = "brkdwn";// 是否允许断点

    public static final String SSP_SDK = "SSP_SDK";// SSP广告平台SDK

    public static final String A_SDK = "ASDK";

    /**
     * This field is not final, unlike the keys around it. DeviceInfo.init uses it as the
     * preference key under which the WebView user agent is cached.
     */
    public static String UA_KEY = "UA_KEY_web";

    //当前手机IMEI
    public static final String IMEI="imei";

    //默认的IMEI
    public static final String DEFAULT_IMEI = "000000000000000";

    //默认的基站
    public static final String DEFAULT_CELLULAR_ID = "0";

    //默认的lac
    public static final String DEFAULT_LAC = "0";
}
