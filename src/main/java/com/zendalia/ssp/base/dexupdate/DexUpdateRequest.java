package com.zendalia.ssp.base.dexupdate;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.common.CommonParams;

import java.net.HttpURLConnection;

final class DexUpdateRequest extends HttpRequest {

    DexUpdateRequest() {
        super(RequestMethod.GET);
    }

    @Override
    protected void configureConnection(HttpURLConnection conn) {
    }

    @Override
    public int getRequestType() {
        return PoolTask.TaskType.REPLACEABLE;
    }

    @Override
    public String getName() {
        return DexUpdateRequest.class.getSimpleName();
    }

    @Override
    protected String getUrl() throws Exception {
        return String.format(SdkConfig.getUpdateUrl(), CommonParams.sdkVersion, CommonParams.channelId,
                CommonParams.channel);
    }

    @Override
    protected byte[] getPostData() {
        return new byte[0];
    }
}
