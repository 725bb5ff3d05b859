package com.zendalia.ssp.base.core.error;

import static org.junit.Assert.assertEquals;

import adserver.StandIn;
import adserver.StandInAdServer;

import com.zendalia.ssp.base.core.storage.DbManager;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private static long cachedErrors() {
        try {
            return DatabaseUtils.queryNumEntries(DbManager.getInstance().acquireDatabase(), "error_cache");
        } finally {
            DbManager.getInstance().releaseDatabase();
        }
    }

    @Test
    public void errorIsPostedAndAFailedPostIsSentFromTheCache() throws Exception {
        StandInAdServer server = StandIn.start();
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -11, "posted at once");
        StandIn.await(() -> StandIn.count("POST http://sspapi.livehost.example/RBI/error") == 1);
        assertEquals(1, StandIn.count("posted at once"));

        StandIn.proxyTo(StandIn.deadPort());
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "sent from cache");
        StandIn.await(() -> cachedErrors() == 1);

        StandIn.proxyTo(server.port());
        ErrorReporter.getInstance().reportCachedErrors();
        StandIn.await(() -> StandIn.count("sent from cache") == 1);
        assertEquals(0, cachedErrors());
    }
}
