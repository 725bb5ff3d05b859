package com.zendalia.ssp.base.core.common;

/**
 * 网络环境
 *
 */
public enum NetEnvironment {

    /**
     * DeviceInfo uses ONLINE until setNetEnvironment changes it.
     */
    DEV, // 开发环境

    DEBUG, // 测试环境

    SANDBOX, // 试运行

    ONLINE // 在线
}
