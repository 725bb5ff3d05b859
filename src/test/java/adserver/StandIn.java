package adserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;

import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.request2.AdRequester;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.storage.DbManager;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: the stand-in ad server, the SDK pointed at it, and waiting on async results. */
public final class StandIn {
    private static StandInAdServer server;

    /**
     * Starts the stand-in once, clears its request log, routes the fake hosts to it and
     * initialises the SDK.
     */
    public static StandInAdServer start() throws Exception {
        if (server == null) {
            server = new StandInAdServer(new File("stubs/adserver/ads.json")).start();
        }
        server.requests().clear();
        proxyTo(server.port());
        // files the SDK keeps on the SD card go to Robolectric's temporary external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SdkUtil.init(RuntimeEnvironment.getApplication(), true);
        DeviceInfo.init("test-app");
        return server;
    }

    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A port nothing listens on, so every request through it fails. */
    public static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static long count(String fragment) {
        return server.requests().stream().filter(r -> r.contains(fragment)).count();
    }

    /** Rows in one of the SDK's tables, or those of its rows that match selection. */
    public static long rows(String table, String selection, String... args) {
        try {
            return DatabaseUtils.queryNumEntries(DbManager.getInstance().acquireDatabase(), table, selection, args);
        } finally {
            DbManager.getInstance().releaseDatabase();
        }
    }

    public static long rows(String table) {
        return rows(table, null);
    }

    /** The ad the stand-in serves for slot, as the SDK decodes it. */
    public static AdRequest requestAd(String slot, AdType type) throws InterruptedException {
        AtomicReference<AdRequest> ad = new AtomicReference<>();
        AdRequester.requestAd(new RequestParams("app-1", slot, null, type), new ErrorInfo(), new AdRequestListener() {
            public void onStart() {
            }

            public void onAdReach(AdRequest adRequest) {
                ad.set(adRequest);
            }

            public void onNativeAdReach(List<AdRequest> list) {
                ad.set(list.get(0));
            }

            public void onAdError(String msg, int code) {
            }
        });
        await(() -> ad.get() != null);
        return ad.get();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
