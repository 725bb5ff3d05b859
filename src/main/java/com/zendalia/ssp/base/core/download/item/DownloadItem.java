/*
 * Holds one download's URL, save path, tracker strings, sizes, state, expiry and network setting,
 * plus in-memory extras such as the listener, notification builder and icon. DownloadDao copies
 * most fields to and from a download_info row, but packageName, localFileSize, the builder, the
 * listener and the icon are never stored there. Two items are equal when their non-null URLs are
 * equal, matching the down_url primary key, so collections treat items with the same URL as one
 * download.
 */
package com.zendalia.ssp.base.core.download.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.listener.DownloadActionListener;

/**
 * 功能：下载APK Item 实体类
 */

public final class DownloadItem {
    /**
     * Starts as an empty string rather than null, so a fresh item equals any other item whose URL
     * is still empty.
     */
    private String downLoadUrl = "";
    private String description;
    private String savePath;
    private String downloadedTracker;
    private String installedTracker;
    private String openTracker;

    private String name;
    private String clickTracker;
    // 过期时间，毫秒
    private long expirationTime = 1000 * 60 * 60 * 24L;
    private String packageName;
    private NotificationCompat.Builder builder;

    private long localFileSize;
    private long currentFileSize;
    /**
     * Persisted as file_state; updateDownloadItem writes it back only when it is 5 or 6.
     */
    private int currentState;
    private String eTag;

    private String deepLinkPath;
    private String deepLinkTracker;

    public String getDeepLinkTracker() {
        return deepLinkTracker;
    }

    public void setDeepLinkTracker(String deepLinkTracker) {
        this.deepLinkTracker = deepLinkTracker;
    }

    public void setDeepLinkPath(String deepLinkPath) {
        this.deepLinkPath = deepLinkPath;
    }

    public String getDeepLinkPath() {
        return deepLinkPath;
    }

    /**
     * This default of 2 is what saveDownloadItem stores as net_type unless setNetType is called
     * first.
     */
    private int netType = 2;

    private DownloadActionListener listener;

    /**
     * 功能：获取下载回调
     */
    public DownloadActionListener getListener() {
        return listener;
    }

    /**
     * 功能：设置下载回调
     */
    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }

    /**
     * 功能：获取下载网络限制
     */
    public int getNetType() {
        return netType;
    }

    /**
     * 功能：设置下载网络限制
     */
    public void setNetType(int netType) {
        this.netType = netType;
    }

    /**
     * Reads the package name from the APK at savePath on first use and caches it; when the archive
     * cannot be parsed the result is "", and because empty counts as unset, the next call parses
     * the file again. context must be non-null whenever the cache is empty.
     */
    public String resolvePackageName(Context context) {
        if (TextUtils.isEmpty(packageName)) {

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(savePath,
                    PackageManager.GET_ACTIVITIES);

            packageName = packageInfo != null ? packageInfo.applicationInfo.packageName : "";
        }
        return packageName;
    }

    private Bitmap icon;

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }


    public long getExpirationTime() {

        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getDownloadedTracker() {
        return downloadedTracker;
    }

    public void setDownloadedTracker(String downloadedTracker) {
        this.downloadedTracker = downloadedTracker;
    }

    public String getInstalledTracker() {
        return installedTracker;
    }

    public void setInstalledTracker(String installedTracker) {
        this.installedTracker = installedTracker;
    }

    public String getOpenTracker() {
        return openTracker;
    }

    public void setOpenTracker(String openTracker) {
        this.openTracker = openTracker;
    }

    public String getClickTracker() {
        return clickTracker;
    }

    public void setClickTracker(String clickTracker) {
        this.clickTracker = clickTracker;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public long getLocalFileSize() {
        return localFileSize;
    }

    public void setLocalFileSize(long localFileSize) {
        this.localFileSize = localFileSize;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "downLoadUrl='" + downLoadUrl + '\'' +
                ", description='" + description + '\'' +
                ", savePath='" + savePath + '\'' +
                ", downloadedTracker='" + downloadedTracker + '\'' +
                ", installedTracker='" + installedTracker + '\'' +
                ", openTracker='" + openTracker + '\'' +
                ", name='" + name + '\'' +
                ", clickTracker='" + clickTracker + '\'' +
                ", expirationTime=" + expirationTime +
                ", packageName='" + packageName + '\'' +
                ", builder=" + builder +
                ", localFileSize=" + localFileSize +
                ", currentFileSize=" + currentFileSize +
                ", currentState=" + currentState +
                ", eTag='" + eTag + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // A null URL makes the item unequal to every object, itself included.
        return downLoadUrl != null && o instanceof DownloadItem && downLoadUrl.equals(((DownloadItem) o).downLoadUrl);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash for a null URL, which stays consistent with equals
        // because such an item equals nothing.
        return downLoadUrl != null ? downLoadUrl.hashCode() : super.hashCode();
    }
}
