/*
 * Receives package-install broadcasts, download notification actions and connectivity changes
 * through one shared receiver instance, and routes each to DownloadTaskManager. registerReceiver
 * builds and registers each filter only while its static field is null, and unregisterReceiver
 * clears those fields, so the pair can be called repeatedly. onReceive passes each broadcast to
 * the pool from ThreadPools.getSinglePool(). There it looks up the download task named by the
 * DOWNLOAD_URL extra and dispatches on the intent action.
 */
package com.zendalia.ssp.base.core.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zendalia.ssp.base.core.download.DownloadTaskManager;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.base.util.Logger;

public class DownloadReceiver extends BroadcastReceiver {
    // 暂停下载
    public static final String ACTION_DOWNLOAD_PAUSE = "com.ssp.download.action.ACTION_DOWNLOAD_PAUSE";
    // 继续下载
    public static final String ACTION_DOWNLOAD_CONTINUE = "com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE";
    // 安装app
    public static final String ACTION_DOWNLOAD_INSTALL = "com.ssp.download.action.ACTION_DOWNLOAD_INSTALL";
    // 打开应用
    public static final String ACTION_DOWNLOAD_OPEN = "com.ssp.download.action.ACTION_DOWNLOAD_OPEN";
    // 取消下载
    public static final String ACTION_CANCEL_DOWNLOAD = "com.ssp.download.action.ACTION_CANCEL_DOWNLOAD";
    // 下载的url
    public static final String DOWNLOAD_URL = "download_url";
    // 打开应用的包名
    public static final String PACKAGE_NAME = "package_name";
    // 通知id
    public static final String NOTIFICATION_ID = "notification_id";

    /**
     * One instance serves all three filters, so a single unregisterReceiver call removes every
     * registration made here.
     */
    private static DownloadReceiver mReceiver = new DownloadReceiver();

    /**
     * A non-null filter marks that its registration was made, which keeps a repeated
     * registerReceiver call from registering it twice.
     */
    private static IntentFilter mPackageIntentFilter;
    private static IntentFilter mDownloadIntentFilter;
    private static IntentFilter mNetWorkChangeIntentFilter;

    /**
     * Synchronized on the class so two callers cannot both see a null filter and register it
     * twice. Exceptions are printed and swallowed, so a failure part way leaves the filters before
     * it set and registered.
     */
    public static synchronized void registerReceiver(Context context) {
        try {
            if (mPackageIntentFilter == null) {
                mPackageIntentFilter = new IntentFilter();
                // The "package" scheme is required because ACTION_PACKAGE_ADDED intents carry a
                // package: URI, and a filter with no data scheme would not match them.
                mPackageIntentFilter.addDataScheme("package");
                mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                context.registerReceiver(mReceiver, mPackageIntentFilter);
            }
            if (mDownloadIntentFilter == null) {
                mDownloadIntentFilter = new IntentFilter();
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_PAUSE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_CONTINUE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_OPEN);
                mDownloadIntentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
                // On Android 13 (API 33) and later the custom actions are registered as not
                // exported, so broadcasts from other apps do not reach them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter);
                }
            }
            if (mNetWorkChangeIntentFilter == null) {
                mNetWorkChangeIntentFilter = new IntentFilter();
                mNetWorkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(mReceiver, mNetWorkChangeIntentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the filters lets a later registerReceiver register again. If the receiver is not
     * registered, the framework throws IllegalArgumentException, which is caught and printed here.
     */
    public static synchronized void unregisterReceiver(Context context) {
        try {
            if (mPackageIntentFilter != null) {
                mPackageIntentFilter = null;
            }
            if (mDownloadIntentFilter != null) {
                mDownloadIntentFilter = null;
            }
            if (mNetWorkChangeIntentFilter != null) {
                mNetWorkChangeIntentFilter = null;
            }
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (null == context || null == intent) {
            return;
        }
        // onReceive returns at once, and the lookup and dispatch run on the pool thread using the
        // captured final context and intent.
        ThreadPools.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
                // The lookup runs for every action, including those that ignore the item. Package
                // and connectivity broadcasts carry no DOWNLOAD_URL extra, so getStringExtra
                // returns null for them.
                DownloadItem downloadItem = DownloadTaskManager.getInstance(context).findTaskByUrl(downloadUrl);
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        // For data such as package:com.example.app, getSchemeSpecificPart returns
                        // com.example.app, the package just installed.
                        String packageName = intent.getData().getSchemeSpecificPart();
                        DownloadTaskManager.getInstance(context).onPackageInstalled(packageName);
                        break;
                    case ACTION_DOWNLOAD_PAUSE:
                        DownloadTaskManager.getInstance(context);
                        // pause by changing the item's state
                        if (downloadItem != null) {
                            downloadItem.setCurrentState(3);
                        }
                        break;
                    case ACTION_DOWNLOAD_CONTINUE:
                        // Unlike pause, the continue, install and cancel branches pass the
                        // looked-up item on without a null check, so a URL with no matching task
                        // reaches DownloadTaskManager as null.
                        DownloadTaskManager.getInstance(context).startDownload(downloadItem);
                        break;
                    case ACTION_DOWNLOAD_INSTALL:
                        DownloadTaskManager.getInstance(context).installApk(downloadItem);
                        break;
                    case ACTION_DOWNLOAD_OPEN:
                        String openAppPckage = intent.getStringExtra(PACKAGE_NAME);
                        // -1 is used when the intent carries no notification id.
                        int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
                        DownloadTaskManager.getInstance(context).openApp(openAppPckage, notificationId);
                        break;
                    case ACTION_CANCEL_DOWNLOAD:
                        DownloadTaskManager.getInstance(context).cancelTask(downloadItem);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        break;
                }
                // Logged after the switch, so every action is recorded, including connectivity
                // changes and actions that match no case.
                Logger.debug("DownloadReceiver Action   :  " + action);
            }
        });
    }
}
