/*
 * Builds the GET request for the host-mapping configuration. Its URL is SdkConfig's mapping
 * address followed by the common device parameters. HostMappingTask creates it in prepareTask.
 */
package com.zendalia.ssp.base.core.hostmapping;

import com.zendalia.ssp.base.SdkConfig;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.core.HttpRequest;
import com.zendalia.ssp.base.core.common.BaseMediaPlayer;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Host Mapping请求
 *
 */
final class HostMappingRequest extends HttpRequest {

    HostMappingRequest() {
        // This is a GET request, so getBody returns an empty body.
        super(RequestMethod.GET);
    }

    /**
     * Adds nothing to the connection beyond what HttpRequest sets up.
     */
    @Override
    protected final void configureConnection(HttpURLConnection urlConnection) {

    }

    @Override
    protected final byte[] getBody() {

        return new byte[0];
    }

    /**
     * If the parameters cannot be encoded, the trace is printed and "" is returned in place of a
     * URL.
     */
    @Override
    protected final String getUrl() throws Exception {

        try{
            StringBuffer url = new StringBuffer(SdkConfig.getMappingUrl());

            url.append(BaseMediaPlayer.getCommonParams());
            
            return url.toString();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public final int getType() {

        return PoolTask.TaskType.PLAIN;
    }

    @Override
    public final String getName() {

        // The simple class name, "HostMappingRequest".
        return HostMappingRequest.class.getSimpleName();
    }
}
