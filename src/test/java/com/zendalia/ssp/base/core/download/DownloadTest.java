/*
 * Drives the SDK's APK download flow end to end. The flow covers the ad click through
 * AdClickHandler, the fetch, the notifications, the install intent, and the package-added
 * broadcast that opens the app and reports activation. Progress is read through task(), which
 * looks up the current apk URL in the DownloadTaskManager singleton, and through the states list
 * filled by the click listener. setUp rebuilds the singletons, the FileProvider root cache and the
 * receiver on each test's fresh application. The waiting helpers block until background work has
 * caught up, and the network type is set before clicking because it decides between downloading at
 * once and asking first.
 */
package com.zendalia.ssp.base.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.support.v4.content.FileProvider;

import adserver.StandIn;

import com.zendalia.ssp.base.core.AdClickHandler;
import com.zendalia.ssp.base.core.AdClickHandlerTest;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.download.db.DownloadDao;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.util.WebViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String APK = "http://cdn.testhost.example/apk/game.apk";
    private static final String PKG = "com.example.castlequest";
    /**
     * Length of the local file at this path. Full downloads are expected to match it, and a paused
     * one to fall short of it.
     */
    private static final long APK_SIZE = new File("stubs/adserver/media/game.apk").length();

    private Application app;
    private Activity activity;
    private AdClickHandler handler;
    /**
     * Every state passed to the click listener, in order. Tests compare the whole sequence.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // the SDK's singletons outlive a test: start them anew on this test's application
        for (Class<?> c : new Class<?>[]{DownloadTaskManager.class, DownloadDao.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps resolved path roots in a static map. Clearing it makes the next
        // content URI be built against this test's application directories.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Unregistering first means that when setUp is called again inside a test, as one test
        // does, a single registration remains.
        DownloadReceiver.unregisterReceiver(app);
        DownloadReceiver.registerReceiver(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new AdClickHandler(activity);
        handler.setClickAdListener(states::add);
    }

    /**
     * Installs a connected network of the given type. Mobile gets a nonzero subtype and wifi gets
     * zero.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, type == ConnectivityManager.TYPE_MOBILE ? 13 : 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Mutable so that the last test can follow a second URL. task, awaitState and downloaded use
     * it, while action and notificationText stay on APK.
     */
    private String apk = APK;

    /**
     * Returns null once the manager no longer holds a task for the URL, which is how cancel and
     * the end of installation are detected.
     */
    private DownloadItem task() {
        return DownloadTaskManager.getInstance(app).findTaskByUrl(apk);
    }

    private void awaitState(int state) throws Exception {
        // Polls until the task exists and reports the given state. State 5 is the one downloaded
        // waits for.
        StandIn.await(() -> task() != null && task().getCurrentState() == state);
    }

    /** Waits for the download to end and returns the install intent that follows it. */
    private Intent downloaded() throws Exception {
        awaitState(5);
        Intent install = started();
        assertEquals(ARCHIVE, install.getType());
        return install;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is APK.hashCode(), so this reads the notification for the default
        // URL only.
        Notification n = shadowOf(nm).getNotification(APK.hashCode());
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Installs an app with a launcher activity, as the system would. */
    private static void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The next activity that the SDK starts, waiting for it. */
    private Intent started() throws Exception {
        // peek does not consume, so the wait sees the activity without removing it.
        // getNextStartedActivity then takes it off the queue, so each call returns the next
        // activity in start order.
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static final String ARCHIVE = "application/vnd.android.package-archive";

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String action) {
        // Always carries APK, so notification actions in the tests target the default download.
        return new Intent(action).putExtra(DownloadReceiver.DOWNLOAD_URL, APK);
    }

    @Test
    public void onWifiTheApkIsDownloadedInstalledAndOpened() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AdRequest ad = StandIn.requestAd("insert-1", AdType.INSERT);
        handler.clickAd(ad);
        Intent install = downloaded();
        // The install intent points at a content URI, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals(APK_SIZE, new File(task().getSavePath()).length());
        assertEquals(PKG, task().resolvePackageName(app));
        // The three reports are awaited because they may arrive after the install intent.
        StandIn.await(() -> StandIn.count("dwnl/insert") + StandIn.count("clk/insert") + StandIn.count("dwnstart/insert") == 3);
        assertEquals("点击安装", notificationText());

        // an intact APK on disk is installed again, not downloaded again
        long fetched = StandIn.count("GET " + APK);
        // A second click with the finished APK on disk goes straight to the install intent, and
        // the unchanged GET count shows the file was not fetched again.
        handler.clickAd(ad);
        assertEquals(ARCHIVE, started().getType());
        assertEquals(fetched, StandIn.count("GET " + APK));

        install(PKG);
        // The package-added broadcast for the ad's package is expected to remove the task, send
        // the actv and intl reports, and launch the app.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        StandIn.await(() -> task() == null);
        StandIn.await(() -> StandIn.count("actv/insert") == 1);
        assertEquals(1, StandIn.count("intl/insert"));
        assertEquals(PKG, started().getComponent().getPackageName());
        // The whole listener sequence over both clicks and the install is compared, so any extra
        // or missing callback fails here.
        assertEquals(List.of(16, 17, 17, 19, 20), states);

        install("com.example.other");
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // A package with no matching download is recorded in the install-failure table. The table
        // is queried directly, and the try block closes the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ssp_download_info.db").getPath(), null, 0)) {
            StandIn.await(() -> DatabaseUtils.queryNumEntries(db, "install_failed_table_name") == 1);
        }
        // popInstallFailures is expected to return the stored rows as JSON text that names the
        // package.
        assertTrue(DownloadDao.getInstance(app).popInstallFailures().contains("\"app_package_name\":\"com.example.other\""));
    }

    @Test
    public void onMobileDataAConfirmDialogAsksFirst() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        AdRequest ad = StandIn.requestAd("insert-1", AdType.INSERT);
        handler.clickAd(ad);
        // On mobile data the click shows a dialog instead of starting. The negative button gives
        // 32 then 33 and no download; the positive button gives 32 then 34 and a download.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work posted from the button handler before states is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(32, 33), states);

        handler.clickAd(ad);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(32, 33, 32, 34), states);
        downloaded();
    }

    @Test
    public void aTencentAdResolvesItsDownloadLinkFirst() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AdRequest ad = StandIn.requestAd("insert-gdt", AdType.INSERT);
        // downX and adWidth go into the landing lookup query, where they appear as x=5.0 (a float)
        // and w=600.
        ad.downX = 5;
        ad.adWidth = 600;
        handler.clickAd(ad);
        downloaded();
        assertEquals(1, StandIn.count("gdt/landing?x=5.0&w=600"));
        assertEquals(1, StandIn.count("clk/insert-gdt?id="));
        // The later dwnl report must carry id=click-42. It is awaited because it follows the
        // download.
        StandIn.await(() -> StandIn.count("dwnl/insert-gdt?id=click-42") == 1);
    }

    @Test
    public void everyTapOnATencentAdLooksUpItsOwnClickUrl() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AdRequest ad = StandIn.requestAd("insert-gdt", AdType.INSERT);
        handler.clickAd(ad);
        // Cancelling once the task reaches state 1 and then clicking again checks that a restarted
        // download looks up its link anew.
        awaitState(1);
        broadcast(action(DownloadReceiver.ACTION_CANCEL_DOWNLOAD));
        StandIn.await(() -> task() == null);
        handler.clickAd(ad);
        downloaded();
        handler.clickAd(ad);
        assertEquals(ARCHIVE, started().getType());
        // Three taps give three landing lookups, counting the last tap, which only reinstalls from
        // disk, so no tap reuses an earlier lookup.
        assertEquals(3, StandIn.count("gdt/landing"));
    }

    @Test
    public void anInstalledAppIsOpenedAndNotDownloaded() throws Exception {
        install(PKG);
        handler.clickAd(StandIn.requestAd("insert-1", AdType.INSERT));
        // With PKG installed first, the click launches the app and no GET for APK is ever sent.
        assertEquals(PKG, started().getComponent().getPackageName());
        assertEquals(0, StandIn.count("GET " + APK));
    }

    @Test
    public void aSecondClickWhileDownloadingOnlyToasts() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AdRequest ad = StandIn.requestAd("insert-1", AdType.INSERT);
        handler.clickAd(ad);
        // The second click is expected to arrive while the first download runs, so it only shows a
        // toast. A single GET in total shows nothing was fetched twice.
        handler.clickAd(ad);
        StandIn.await(() -> "正在下载".equals(ShadowToast.getTextOfLatestToast()));
        downloaded();
        assertEquals(1, StandIn.count("GET " + APK));
    }

    @Test
    public void aFailedDownloadEndsInState4() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AdRequest ad = StandIn.requestAd("insert-1", AdType.INSERT);
        // Pointing clickUrl at a URL expected to fail makes the listener receive 18. The task is
        // looked up by ad.clickUrl because task() follows apk.
        ad.clickUrl = "http://cdn.testhost.example/apk/missing.apk";
        handler.clickAd(ad);
        StandIn.await(() -> states.contains(18));
        assertEquals(4, DownloadTaskManager.getInstance(app).findTaskByUrl(ad.clickUrl).getCurrentState());
    }

    @Test
    public void notificationActionsPauseContinueInstallOpenAndCancel() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        handler.clickAd(StandIn.requestAd("insert-1", AdType.INSERT));
        awaitState(1);
        // Pausing at state 1 leaves a partial file whose length is the resume point.
        broadcast(action(DownloadReceiver.ACTION_DOWNLOAD_PAUSE));
        StandIn.await(() -> "点击继续下载".equals(notificationText()));
        long partial = new File(task().getSavePath()).length();
        assertTrue(partial < APK_SIZE);

        broadcast(action(DownloadReceiver.ACTION_DOWNLOAD_CONTINUE));
        downloaded();
        // Continuing is expected to send one range request starting at the partial length; for
        // example, a 4096-byte partial file gives range=bytes=4096-. The finished file must still
        // be the full APK size.
        assertEquals(1, StandIn.count("range=bytes=" + partial + "-"));
        assertEquals(APK_SIZE, new File(task().getSavePath()).length());

        broadcast(action(DownloadReceiver.ACTION_DOWNLOAD_INSTALL));
        assertEquals(ARCHIVE, started().getType());

        install(PKG);
        // The open action needs the package name extra as well as the URL.
        broadcast(action(DownloadReceiver.ACTION_DOWNLOAD_OPEN).putExtra(DownloadReceiver.PACKAGE_NAME, PKG));
        assertEquals(PKG, started().getComponent().getPackageName());

        broadcast(action(DownloadReceiver.ACTION_CANCEL_DOWNLOAD));
        StandIn.await(() -> task() == null);
        // Cancel removes both the in-memory task and the stored row.
        assertTrue(DownloadDao.getInstance(app).queryDownloadItems().isEmpty());
    }

    @Test
    public void storedDownloadsRestartOnWifiAndWaitOtherwise() throws Exception {
        // A row with state 3 is written straight to DownloadDao without any click, so only the
        // manager's handling of stored rows can bring it back.
        DownloadItem stored = new DownloadItem();
        stored.setDownLoadUrl(APK);
        stored.setName("game");
        stored.setSavePath(new File(app.getExternalCacheDir(), "game.apk").getPath());
        stored.setCurrentState(3);
        DownloadDao.getInstance(app).saveDownloadItem(stored);

        // The network is set before the first task() call reaches getInstance. On mobile the
        // stored row is expected at state 4, with its notification shown.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(4, task().getCurrentState());
        assertEquals("点击开始下载", notificationText());

        // Calling setUp again drops the manager and DAO singletons, so the next lookup rebuilds
        // them under wifi, where the same row is expected to download to the end.
        setUp();
        network(ConnectivityManager.TYPE_WIFI);
        downloaded();
    }

    @Test
    public void downloadLinksInsideLandingPagesAreEnqueued() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        WebView page = new WebView(activity);
        // setupWebView attaches a download listener to a plain WebView. Calling that listener
        // through the shadow acts as the page starting a download of APK.
        new WebViewHelper().setupWebView(activity, page, StandIn.requestAd("insert-1", AdType.INSERT));
        shadowOf(page).getDownloadListener().onDownloadStart(APK, "", "", ARCHIVE, APK_SIZE);
        downloaded();
        // The dwnl report for insert-1 ties the download to the ad given to setupWebView.
        StandIn.await(() -> StandIn.count("dwnl/insert") == 1);

        // Switching apk makes task, awaitState and downloaded follow the second URL, so it must
        // happen before downloaded is called for that URL.
        apk = "http://cdn.testhost.example/apk/landing.apk";
        // This time the page is the banner's landing page, opened through the click handler.
        page = AdClickHandlerTest.openLandingPage(handler, StandIn.requestAd("banner-1", AdType.BANNER));
        shadowOf(page).getDownloadListener().onDownloadStart(apk, "", "", ARCHIVE, APK_SIZE);
        downloaded();
    }
}
