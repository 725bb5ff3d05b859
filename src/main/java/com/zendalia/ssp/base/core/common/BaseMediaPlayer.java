/*
 * Declares the playback operations a concrete player must supply, and builds the query-string
 * suffix of device and SDK parameters that request URLs share. HostMappingRequest.getUrl appends
 * that suffix to the mapping address. The abstract methods carry no shared state beyond the public
 * dataSource field.
 */
package com.zendalia.ssp.base.core.common;

import android.view.Surface;

import com.zendalia.ssp.base.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class BaseMediaPlayer {

    public NetworkUtils dataSource;

    public abstract void prepare();

    public abstract void start();

    public abstract void pause();

    public abstract void seekTo(long sec);

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void release();

    /**
     * Every pair starts with "&", so the result is meant to follow a URL that already has a query
     * part. Values from DeviceInfo getters are URL-encoded as UTF-8, but channelId and sdkName are
     * appended as they are. UTF-8 is a charset every Java platform must support, so the declared
     * exception is not expected in practice.
     */
    public static String getCommonParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("&channel_id=").append(DeviceInfo.channelId);
        sb.append("&device=").append(URLEncoder.encode(DeviceInfo.getDeviceName(),"utf-8"));
        sb.append("&cuid=").append(URLEncoder.encode(DeviceInfo.getCuid(),"utf-8"));
        sb.append("&client_id=").append(URLEncoder.encode(DeviceInfo.getClientId(),"utf-8"));
        sb.append("&device_id=").append(URLEncoder.encode(DeviceInfo.getDeviceId(),"utf-8"));
        sb.append("&os_level=").append(URLEncoder.encode(DeviceInfo.getOsLevel(),"utf-8"));
        sb.append("&sn=").append(DeviceInfo.sdkName);
        sb.append("&ovr=").append(URLEncoder.encode(DeviceInfo.getOsVersion(),"utf-8"));
        sb.append("&svr=").append(URLEncoder.encode(DeviceInfo.sdkVersion,"utf-8"));
        sb.append("&os_id=").append(URLEncoder.encode(DeviceInfo.getOsId(), "utf-8"));
        // The network type is turned into a string by concatenating it with "" before it is
        // encoded.
        sb.append("&net_type=").append(URLEncoder.encode(NetworkUtils.getNetworkType()+"","utf-8"));
        return sb.toString();
    }
}
