/*
 * Describes the dex update call as a GET with no body. Its URL is the configured update template
 * filled with the SDK version, channel id and channel, and it reports itself to the task pool as
 * REPLACEABLE under its simple class name.
 */
package com.zendalia.ssp.base.dexupdate;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.common.DeviceInfo;

import java.net.HttpURLConnection;

final class DexUpdateRequest extends HttpRequest {

    DexUpdateRequest() {
        super(RequestMethod.GET);
    }

    /**
     * Adds nothing to the connection beyond what the base class sets.
     */
    @Override
    protected void configureConnection(HttpURLConnection conn) {
    }

    @Override
    public int getType() {
        return PoolTask.TaskType.REPLACEABLE;
    }

    @Override
    public String getName() {
        return DexUpdateRequest.class.getSimpleName();
    }

    @Override
    protected String getUrl() throws Exception {
        return String.format(SdkConfig.getUpdateUrl(), DeviceInfo.sdkVersion, DeviceInfo.channelId,
                DeviceInfo.channel);
    }

    @Override
    protected byte[] getBody() {
        return new byte[0];
    }
}
