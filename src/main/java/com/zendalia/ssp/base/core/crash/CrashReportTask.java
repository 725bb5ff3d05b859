/*
 * Uploads the cached crash records in one request built by CrashRequest. It only sends when the
 * network class allows it and 24 hours have passed since the stored timestamp. Success stamps the
 * time and empties the table. A server error of 500 or more also stamps the time, delaying the
 * next try by a day, while other errors change nothing, so a later call may retry.
 */
package com.zendalia.ssp.base.core.crash;

import com.zendalia.ssp.base.core.ad.task.AdTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

final class CrashReportTask extends AdTask {
    @Override
    public final void handle(HttpResponse response) throws Exception {
        // Stamps the time before clearing, so the 24-hour wait starts even if the delete fails.
        Logger.debug("上传崩溃日志成功");
        SdkUtil.getAdInfoPrefs().edit().putLong("report_exception_last_time", System.currentTimeMillis()).commit();
        CrashHandler.getInstance().clearCrashes();
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        Logger.error("上传崩溃日志失败   eroCode   :  " + errCode + "    eroMsg   ：  " + errMsg);
        // Codes below 500 return without a stamp, leaving the crashes cached and the next start
        // free to send.
        if (errCode >= 500) {

            SdkUtil.getAdInfoPrefs().edit().putLong("report_exception_last_time", System.currentTimeMillis()).commit();
            return;
        }

    }

    @Override
    public final void finish() {
        // Only logs; the cached crashes and the timestamp are left as they are.
        Logger.error("上传崩溃日志  网络错误");

    }

    @Override
    protected final HttpRequest prepareTask() {
        return new CrashRequest();
    }

    @Override
    public final void start() {
        int currentNetworkType = NetworkUtils.getNetworkClass();
        int sw = SdkUtil.getAdInfoPrefs().getInt("is_report_crash_log_switch", 0);
        Logger.debug("崩溃日志上传开关 : " + sw);
        // The stored switch is the highest network class allowed. With a switch of 2, classes 1
        // and 2 send but 3 does not; the default of 0 lets through only class 0 or lower.
        if (sw < currentNetworkType) {
            Logger.warn("不符合上报崩溃信息网络条件 当前网络类型：" + NetworkUtils.getNetworkClass());
            return;
        }
        // 86400000 ms is 24 hours since report_exception_last_time.
        if (!SdkUtil.isIntervalElapsed("report_exception_last_time", 86400000L)) {
            Logger.warn("距离上次发送时间未达到24小时，中断上报");
            return;
        }

        super.start();
    }
}
