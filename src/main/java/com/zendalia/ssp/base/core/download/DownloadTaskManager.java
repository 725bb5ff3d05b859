/*
 * Manages APK download tasks: it keeps a list of DownloadItem objects mirrored in DownloadDao,
 * runs DownloadTask jobs, shows one notification per item, starts the installer and opens the
 * installed app, and sends the item's tracking URL lists at each stage. A request goes from
 * enqueue to addTask on a single-thread pool, which merges it with any stored item, saves it, and
 * either starts the download, installs the existing file or opens the app. DownloadTask callbacks
 * then refresh the notification, the database and the trackers, and onDownloadComplete starts the
 * installer. onPackageInstalled is called from outside when a package appears; it sets state 6,
 * tries the deep link and otherwise opens the app. All members share the static mContext, which
 * every getInstance call overwrites, and the downloadTasks list; states are the integers 1 to 7
 * handled in updateNotification.
 */
package com.zendalia.ssp.base.core.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.download.db.DownloadDao;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.download.listener.DownloadActionListener;
import com.zendalia.ssp.base.core.download.listener.DownloadTaskListener;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;


import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Every static helper below reads mContext, so getInstance must have been called at least once
 * before any of them is used.
 */
public final class DownloadTaskManager {
    /**
     * Lazily created singleton; it is only assigned after the constructor returns, so calls made
     * during construction run on the instance under construction.
     */
    private static DownloadTaskManager instance;
    /**
     * Shared by all methods and replaced on every getInstance call; the last caller's Context is
     * used for system services, startActivity and the DAO.
     */
    private static Context mContext;
    /**
     * In-memory task list; the empty list is replaced in the constructor by the rows loaded from
     * DownloadDao, and tasks are matched through DownloadItem.equals in addTask and removed on
     * open or cancel.
     */
    private ArrayList<DownloadItem> downloadTasks = new ArrayList<>();

    /**
     * Formats the integer percentage, so parsing the result gives back the same whole number.
     */
    private DecimalFormat progressFormat = new DecimalFormat("#0.##");
    /**
     * Notification channel id and name used on Android O and later; every item is posted to this
     * one channel.
     */
    private String channelId = "ssp_notification_id";
    private String channelName = "ssp_notification_name";

    /**
     * Restores persisted tasks and resumes them: tasks that are not finished and not installed
     * start again only on an active Wi-Fi connection, and otherwise move to state 4 with a "tap to
     * start" notification.
     */
    private DownloadTaskManager() {
        // Depends on mContext having been set by getInstance just before construction.
        downloadTasks = DownloadDao.getInstance(mContext).queryDownloadItems();
        // The network state is read once and reused for every task in the loop.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        for (DownloadItem task : downloadTasks) {
            switch (task.getCurrentState()) {
                // 状态为下载完成，先检查本地是否存在该文件
                case 5:
                    Logger.error("下载完成");
                    // 重新检查已下载文件，判断其是否存在
                    File file = new File(task.getSavePath());
                    // A completed task counts as valid only if the file exists and its length
                    // equals the recorded total size; for example 2048 bytes on disk against a
                    // recorded 4096 makes it download again. A valid file gets no action here.
                    if (!file.exists() || (file.exists() && file.length() != task.getCurrentFileSize())) {
                        // 文件不存在，或者文件大小不一致，开始下载文件
                        // 连接 WiFi 的情况下，开始下载....
                        if (networkInfo != null && networkInfo.isAvailable()
                                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                                && networkInfo.isConnected())
                            startDownload(task);
                        else {// 等待开始下载
                            // State 4 means "ready to start"; the notification's tap action sends
                            // ACTION_DOWNLOAD_CONTINUE to DownloadReceiver.
                            task.setCurrentState(4);
                            updateNotification(task);
                        }
                    }
                    break;
                // For an installed task the "open app" notification is shown again only while the
                // package is still on the device.
                case 6:
                    // 已经安装的
                    if (isAppInstalled(task.resolvePackageName(mContext))) {
                        // 刷新通知
                        updateNotification(task);
                    }
                    break;
                // States other than 5 and 6 (downloading, waiting, paused and so on) resume on
                // Wi-Fi just like an incomplete completed task.
                default:
                    if (networkInfo != null && networkInfo.isAvailable()
                            && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            && networkInfo.isConnected())
                        startDownload(task);
                    else {// 等待开始下载
                        task.setCurrentState(4);
                        updateNotification(task);
                    }
                    break;
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance; mContext is set before
     * construction because the constructor uses it.
     */
    public static synchronized DownloadTaskManager getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /**
     * 添加下载任务
     */
    private synchronized void addTask(DownloadItem item) {
        // The incoming item's listener is kept so it can be moved onto a stored item that has
        // none.
        DownloadActionListener oldListener = item.getListener();
        if (TextUtils.isEmpty(item.getDownLoadUrl())) {
            Logger.warn("downLoadUrl is Empty");
            return;
        }
        // 创建本地文件
        String savePath = FileUtils.createCacheDir(FileUtils.isSdCardMounted(), "download");
        item.setSavePath(new StringBuilder(savePath).append(File.separator).append(CacheKeys.toKey(item.getDownLoadUrl())).append(".apk").toString());
        // The path is assigned before the directory check, but nothing is saved or started if the
        // directory cannot be created; the failure is reported with code -8.
        if (!FileUtils.ensureDirectory(savePath)) {
            Logger.error("创建目录失败，中断下载任务");
            ErrorReporter.getInstance().reportError(new ErrorInfo(), -8, String.format("创建%s目录失败，中断下载任务", savePath));
            return;
        }
        DownloadItem downloadItem;
        // 包含该任务的对象
        int index = downloadTasks.indexOf(item);
        if (index != -1) {
            downloadItem = downloadTasks.get(index);
            // 不是安装状态，或者应用仍然安装着，更新监播数据
            if (6 != downloadItem.getCurrentState()
                    || TextUtils.isEmpty(downloadItem.resolvePackageName(mContext))
                    || isAppInstalled(downloadItem.resolvePackageName(mContext))) {
                downloadItem.setClickTracker(item.getClickTracker());
                downloadItem.setDownloadedTracker(item.getDownloadedTracker());
                downloadItem.setInstalledTracker(item.getInstalledTracker());
                downloadItem.setOpenTracker(item.getOpenTracker());
                downloadItem.setDeepLinkTracker(item.getDeepLinkTracker());
                downloadItem.setDeepLinkPath(item.getDeepLinkPath());
                downloadItem.setNetType(item.getNetType());
            } else {// 已经卸载，用新任务替换旧任务
                downloadTasks.remove(downloadItem);
                downloadTasks.add(item);
                downloadItem = item;
            }
        } else {// 将任务加入到队列
            downloadTasks.add(item);
            downloadItem = item;
        }
        try {
            // Save failures are only printed; the task still goes on in memory.
            DownloadDao.getInstance(mContext).saveDownloadItem(downloadItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (downloadItem.getListener() == null && oldListener != null) {
            downloadItem.setListener(oldListener);
        }
        // The stored state decides the action: states 1 and 2 show a toast only so no second
        // download starts, state 6 opens the app if present, state 5 checks the file, and any
        // other state starts a download.
        switch (downloadItem.getCurrentState()) {
            case 1:
            case 2:
                SdkUtil.showToast("正在下载");
                break;
            case 6:
                updateNotification(downloadItem);
                // If the package is gone, only the notification is refreshed here, because the
                // replacement branch above already handled uninstalled apps with a known package.
                if (isAppInstalled(downloadItem.resolvePackageName(mContext))) {
                    launchInstalledApp(downloadItem);
                }
                break;
            case 5:
                // 本地检查已经下载的文件， 如果已经存在，安装即可
                File file = new File(downloadItem.getSavePath());
                // Same size check as in the constructor; a valid file skips the network and goes
                // straight to the installer, with onDownloaded fired first.
                if (!file.exists() || (file.exists() && file.length() != downloadItem.getCurrentFileSize())) {
                    startDownload(downloadItem);
                } else {
                    SdkUtil.showToast("下载完成");
                    updateNotification(downloadItem);
                    if (downloadItem.getListener() != null)
                        downloadItem.getListener().onDownloaded(downloadItem);
                    installApk(downloadItem);
                }
                break;
            default:// 其他状态，开始下载
                startDownload(downloadItem);
                break;
        }
    }

    /**
     * 创建 or 更新通知
     */
    private synchronized void updateNotification(DownloadItem item) {
        if (item == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent();
                Intent cintent = new Intent();
                int smallIcon = android.R.drawable.stat_sys_download_done;
                String text = "";
                int max = 0;
                String actionText = "";
                String tickerText = "";
                // 格式转换
                int progress = Integer.parseInt(progressFormat.format((int) ((double) item.getLocalFileSize() / item.getCurrentFileSize() * 100.0)));
                // Each state picks the icon, texts and the broadcast action sent to
                // DownloadReceiver on tap; states 4 to 6 show no progress bar because max stays 0.
                switch (item.getCurrentState()) {
                    case 1:
                        // 正在下载
                        smallIcon = android.R.drawable.stat_sys_download;
                        actionText = "点击暂停下载";
                        tickerText = "正在下载";
                        text = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                        max = 100;
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_PAUSE);
                        // Only the downloading state gives the delete (swipe) intent an action,
                        // cancelling the download.
                        cintent.setAction(DownloadReceiver.ACTION_CANCEL_DOWNLOAD);
                        break;
                    case 2:// 等待下载
                        actionText = "等待下载中";
                        text = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                        tickerText = actionText;
                        max = 100;
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_PAUSE);
                        break;
                    case 3:// 暂停
                        actionText = "点击继续下载";
                        text = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                        tickerText = "暂停下载";
                        max = 100;
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_CONTINUE);
                        break;
                    case 4:// 准备开始下载
                        actionText = "点击开始下载";
                        tickerText = "准备开始下载";
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_CONTINUE);
                        break;
                    case 5:// 下载完成，准备安装
                        actionText = "点击安装";
                        tickerText = "下载完成";
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_INSTALL);
                        break;
                    case 6:// 已经安装，打开
                        actionText = "点击打开应用";
                        tickerText = "应用安装完成";
                        intent.setAction(DownloadReceiver.ACTION_DOWNLOAD_OPEN);
                        intent.putExtra(DownloadReceiver.PACKAGE_NAME, item.resolvePackageName(mContext));
                        // The notification id is passed along so the receiver can clear this
                        // notification when the app is opened.
                        intent.putExtra(DownloadReceiver.NOTIFICATION_ID, item.getDownLoadUrl().hashCode());
                        break;
                    // State 7 is set by cancelTask, so a cancelled item never gets a notification
                    // again.
                    case 7:
                        return;
                    default:
                        return;
                }
                intent.putExtra(DownloadReceiver.DOWNLOAD_URL, item.getDownLoadUrl());
                cintent.putExtra(DownloadReceiver.DOWNLOAD_URL, item.getDownLoadUrl());
                // Both PendingIntents use the URL hash as request code; they stay separate because
                // their Intents differ in action, and FLAG_UPDATE_CURRENT refreshes their extras
                // on each update.
                PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, item.getDownLoadUrl().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, item.getDownLoadUrl().hashCode(), cintent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The builder is cached on the item, so progress updates change the existing
                // notification instead of making a new one.
                if (item.getBuilder() == null) {
                    item.setBuilder(new NotificationCompat.Builder(mContext));
                    item.getBuilder().setTicker(tickerText)
                            .setSmallIcon(smallIcon)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(item.getName())
                            .setContentText(actionText)
                            .setContentInfo(text)
                            .setDefaults(32)
                            .setProgress(max, progress, false)
                            .setContentIntent(contentIntent)
                            .setDeleteIntent(deleteIntent);
                    if (item.getIcon() != null) {
                        item.getBuilder().setLargeIcon(item.getIcon());
                    }
                } else {
                    item.getBuilder().setProgress(max, progress, false)
                            .setSmallIcon(smallIcon)
                            .setTicker(tickerText)
                            .setContentText(actionText)
                            .setContentIntent(contentIntent)
                            .setDeleteIntent(deleteIntent)
                            .setDefaults(32)
                            .setContentInfo(text)
                            .setContentTitle(item.getName());
                    if (item.getIcon() != null) {
                        item.getBuilder().setLargeIcon(item.getIcon());
                    }
                }
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // On O and later the channel is created with sound and vibration off (creating it
                // again with the same id is allowed); older versions turn these off on the builder
                // instead, so progress updates stay silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            channelId, channelName,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null,null);
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                    item.getBuilder().setChannelId(channelId);
                }else {
                    item.getBuilder().setSound(null);
                    item.getBuilder().setVibrate(new long[]{0L});
                }
                Notification notification = item.getBuilder().build();
                notificationManager.notify(item.getDownLoadUrl().hashCode(), notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用是否安装
     *
     * @param packageName 包名
     */
    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        List<ApplicationInfo> packageInfos = mContext.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo info : packageInfos) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the app label, or null when the package is not found.
     */
    private static String getAppLabel(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        String label = null;
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * 根据包名,直接打开某个应用
     *
     * @param packageName 包名
     */
    public static boolean openApp(String packageName, int notificationId) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            PackageManager pm = mContext.getPackageManager();
            Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
            if (appStartIntent == null) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageName);
                ResolveInfo resolveInfo = pm.queryIntentActivities(mainIntent, 0).iterator().next();
                if (resolveInfo == null) {
                    return false;
                }
                String activityPackage = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                appStartIntent = new Intent(Intent.ACTION_MAIN);
                appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(activityPackage, className);
                appStartIntent.setComponent(cn);
            }
            // NEW_TASK is needed because the activity is started from a Context that need not be
            // an Activity.
            appStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(appStartIntent);
            return true;
        } catch (Exception e) {
            //应用启动失败
            if (notificationId != -1) {
                NotificationManager notificationManager = (NotificationManager) SdkUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
            ErrorReporter.getInstance().reportError(new ErrorInfo(), -9, "打开应用失败 , " + Logger.formatThrowable(e));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开已经安装的应用
     *
     * @param item 下载对象
     */
    private void launchInstalledApp(DownloadItem item) {
        if (item != null) {
            try { // 直接打开应用
                // The URL hash matches the notification id used by updateNotification, so a failed
                // launch clears this item's notification.
                if (openApp(item.resolvePackageName(mContext), item.getDownLoadUrl().hashCode())) {
                    // 打开成功，发送监播
                    reportTracker(item, "open_tracker");
                    DownloadDao.getInstance(mContext).deleteDownloadItem(item);
                    downloadTasks.remove(item);
                    if (item.getListener() != null) {
                        item.getListener().onOpened();
                    }
                }
            } catch (Exception e) {
                Logger.debug("应用启动失败");
                e.printStackTrace();
                Logger.warn("应用启动失败");
            }
        }
    }

    /**
     * 发送监播
     *
     * @param item 下载对象
     * @param type 监播类型
     */
    private static void reportTracker(DownloadItem item, final String type) {
        if (item != null) {
            int trackerIndex = -1;
            String urls = "";
            //选择statusType状态，处理不同的监测url集合
            switch (type) {
                case "downloaded_tracker":
                    trackerIndex = 1;
                    break;
                case "installed_tracker":
                    trackerIndex = 2;
                    break;
                case "deep_link_tracker":
                    trackerIndex = 4;
                    break;
                case "open_tracker":
                    trackerIndex = 3;
                    break;
                case "click_tracker":
                    trackerIndex = 0;
                    break;
                default:
                    break;
            }
            //根据类型找到相对应的监测url
            switch (trackerIndex) {
                case 0:
                    urls = item.getClickTracker();
                    break;
                case 1:
                    urls = item.getDownloadedTracker();
                    break;
                case 2:
                    urls = item.getInstalledTracker();
                    break;
                case 3:
                    urls = item.getOpenTracker();
                    break;
                case 4:
                    urls = item.getDeepLinkTracker();
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(urls)) {
                try {
                    // 检测后台是否下发监播
                    if (TextUtils.isEmpty(urls) || "[]".equals(urls)) {
                        Logger.debug("监播地址为空");
                    } else {// 进行监播
                        // The field holds a bracketed comma list: "[u1,u2,u1]" has its brackets
                        // removed, is split into u1, u2, u1 and sent as the set {u1, u2}, so
                        // duplicates fire once.
                        if (urls.length() > 2) {
                            String[] split = urls.replace("[", "").replace("]", "").split(",");
                            TrackManager.sendTracks(new HashSet<String>(Arrays.asList(split)));
                        }
                    }
                } catch (Exception e) {
                    Logger.warn("发送监播时发生错误");
                    ErrorReporter.getInstance().reportError(new ErrorInfo(), -11, Logger.formatThrowable(e));
                    e.printStackTrace();
                }
                // 发送完成后将该类型 下 所有的 监播 地址  从数据库中删除
                DownloadDao.getInstance(mContext).clearTracker(item, type);
            }
        }
    }

    /**
     * 提交下载任务
     */
    public final void enqueue(final DownloadItem item) {
        ThreadPools.getSinglePool().execute(new Runnable() {
            @Override
            public final void run() {
                // 添加任务
                addTask(item);
            }
        });
    }

    /**
     * 开始下载
     */
    public final void startDownload(final DownloadItem task) {
        if (task != null && NetworkUtils.isNetworkConnected(mContext)) {
            task.setCurrentState(2);
            SdkUtil.showToast("开始下载");
            updateNotification(task);
            DownloadTask downloadTask = new DownloadTask(task);
            // Callbacks receive the item from DownloadTask, while user callbacks go to the
            // listener held by the task passed to startDownload.
            downloadTask.setListener(new DownloadTaskListener() {
                /**
                 * 开始下载
                 */
                @Override
                public final void onDownloadStart(DownloadItem item) {
                    // The click tracker is sent when the transfer actually starts, after the state
                    // is saved.
                    DownloadDao.getInstance(mContext).updateDownloadItem(item);
                    updateNotification(item);
                    reportTracker(item, "click_tracker");
                    if (task.getListener() != null) {
                        task.getListener().onDownloadStart(item);
                    }
                }

                /**
                 *
                 * 下载进度
                 */
                @Override
                public final void onDownloadProgress(DownloadItem item) {
                    updateNotification(item);
                }

                /**
                 * 读取 apk 的名称和图标，然后安装
                 */
                @Override
                public final void onDownloadComplete(DownloadItem item) {
                    try {
                        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(item.getSavePath(), PackageManager.GET_ACTIVITIES);
                        Resources res = mContext.getResources();
                        if (info != null) {
                            CharSequence appName = null;
                            String archiveFilePath = item.getSavePath();
                            AssetManager assetMager = null;
                            Method addAssetPath;
                            try {
                                // AssetManager has no public constructor or addAssetPath, so both
                                // are reached by reflection; if that fails, the Resources below
                                // are built with a null AssetManager and the lookups fall back
                                // through their catches.
                                assetMager = AssetManager.class.newInstance();
                                addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                                addAssetPath.invoke(assetMager, archiveFilePath);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                assetMager = null;
                            }
                            Resources apkRes = new Resources(assetMager, res.getDisplayMetrics(), res.getConfiguration());
                            ApplicationInfo appInfo = info.applicationInfo;
                            if (appInfo.labelRes != 0) {
                                try {
                                    appName = apkRes.getText(appInfo.labelRes);
                                } catch (Resources.NotFoundException e) {
                                }
                            }
                            // Falls back to the non-localized label, then to the package name,
                            // when the resource label is missing or not found.
                            if (appName == null) {
                                appName = appInfo.nonLocalizedLabel != null ? appInfo.nonLocalizedLabel : appInfo.packageName;
                            }
                            Bitmap icon = null;
                            Drawable iconDraw = null;
                            if (appInfo.icon != 0) {
                                try {
                                    iconDraw = apkRes.getDrawable(info.applicationInfo.icon);
                                    icon = SdkUtil.drawableToBitmap(iconDraw);
                                } catch (Resources.NotFoundException e) {
                                }
                            }
                            // Uses the system default activity icon when the APK has no icon or it
                            // could not be loaded.
                            if (iconDraw == null) {
                                icon = SdkUtil.drawableToBitmap(mContext.getPackageManager().getDefaultActivityIcon());
                            }
                            if (icon != null) {
                                item.setIcon(icon);
                            }
                            item.setName(appName.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 下载完成，安装
                    installApk(item);
                    updateNotification(item);
                    // 更新数据库
                    DownloadDao.getInstance(mContext).updateDownloadItem(item);
                    reportTracker(item, "downloaded_tracker");
                    if (task.getListener() != null) {
                        task.getListener().onDownloaded(item);
                    }
                }

                @Override
                public final void onDownloadStopped(DownloadItem item) {
                    updateNotification(item);
                    // 更新数据库
                    DownloadDao.getInstance(mContext).updateDownloadItem(item);
                }

                /**
                 *
                 * 下载错误
                 */
                @Override
                public final void onDownloadError(DownloadItem item, String msg) {
                    updateNotification(item);
                    if (task.getListener() != null) {
                        task.getListener().onDownloadError(msg);
                    }
                }
            });
            downloadTask.start();
        }
    }

    /**
     * 按照downLoadUrl查找任务
     */
    public final DownloadItem findTaskByUrl(String downLoadUrl) {
        if (TextUtils.isEmpty(downLoadUrl)) {
            return null;
        }
        for (DownloadItem task : downloadTasks) {
            if (downLoadUrl.equals(task.getDownLoadUrl())) {
                return task;
            }
        }
        return null;
    }

    /**
     * 安装apk文件
     */
    public final void installApk(DownloadItem item) {
        Logger.debug("");
        try {
            File file = new File(item.getSavePath());
            if (!file.exists()) {//直接重新下载
                startDownload(item);
            } else {
                // The click tracker is sent before the installer is shown.
                reportTracker(item, "click_tracker");
                Uri apkUri;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File apkFile = new File(item.getSavePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                    // From Android N a file URI cannot be shared, so a content URI from
                    // FileProvider is used; this needs a provider declared with the authority
                    // "<app package>.fileprovider" and read permission granted to the installer.
                    apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    apkUri = Uri.fromFile(apkFile);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error("自动调起安装界面失败");
            e.printStackTrace();
        }
    }

    /**
     * 按照应用包名 应用安装成功 在监听器里调用
     */
    public final void onPackageInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        DownloadItem task = null;
        for (DownloadItem item : downloadTasks) {
            String newPkg = item.resolvePackageName(mContext);
            if (pkg.equals(newPkg)) {
                task = item;
                break;
            }
        }
        // An install with no matching task is recorded in the database with the app label, which
        // may be null, and nothing else happens.
        if (task == null) {
            String appname = getAppLabel(pkg);
            try {
                DownloadDao.getInstance(mContext).recordInstallFailure(appname, pkg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug(String.format("没有找到AppName : %s 的下载任务", appname));
            return;
        }
        task.setCurrentState(6);
        // 已经安装，刷新通知栏
        getInstance(mContext).updateNotification(task);
        // 发送安装监播
        reportTracker(task, "installed_tracker");
        if (task.getListener() != null) {
            task.getListener().onInstalled(task);
        }
        //尝试deep Link
        String deepLinkUrl = task.getDeepLinkPath();
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            try {
                // URI_INTENT_SCHEME accepts "intent:" URIs; component and selector are cleared and
                // BROWSABLE is added, so the target is chosen only from the intent's action and
                // data.
                Intent intent = Intent.parseUri(deepLinkUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager packageManager = mContext.getPackageManager();
                // The activity is resolved first, so an unmatched link logs a warning and falls
                // through to launchInstalledApp instead of throwing.
                if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    mContext.startActivity(intent);
                    Logger.debug("DeepLink 2 跳转成功   ：  " + deepLinkUrl);
                    // 打开成功，发送监播
                    reportTracker(task, "deep_link_tracker");
                    reportTracker(task, "open_tracker");
                    DownloadDao.getInstance(mContext).deleteDownloadItem(task);
                    downloadTasks.remove(task);
                    if (task.getListener() != null) {
                        task.getListener().onOpened();
                    }
                    Logger.debug("DeepLink 2 跳转成功   ：  " + deepLinkUrl);
                    // Returning here skips launchInstalledApp, because the deep link already
                    // opened the app and the task was removed.
                    return;
                } else {
                    Logger.warn("DeepLink 2 NotFound  :  " + deepLinkUrl);
                }
            } catch (ActivityNotFoundException e) {
                ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "DeepLink NotFound  :  " + deepLinkUrl);
                Logger.warn("DeepLink 2 NotFound  :  " + deepLinkUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "DeepLink NotFound  :  " + deepLinkUrl);
                Logger.warn("DeepLink 2 NotFound  :  " + deepLinkUrl);
            }
        }
        // Reached when there is no deep link or it could not be opened; the app's launcher is
        // opened instead.
        getInstance(mContext).launchInstalledApp(task);
    }

    /**
     * 取消下载任务
     */
    public final void cancelTask(DownloadItem item) {
        if (item != null) {
            item.setCurrentState(7);
            DownloadDao.getInstance(mContext).deleteDownloadItem(item);
            downloadTasks.remove(item);
        }
    }
}
