package com.zendalia.ssp.base.core.error;

import static org.junit.Assert.assertEquals;

import adserver.StandIn;
import adserver.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Test
    public void errorIsPostedAndAFailedPostIsSentFromTheCache() throws Exception {
        StandInAdServer server = StandIn.start();
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -11, "posted at once");
        StandIn.await(() -> StandIn.count("POST http://sspapi.livehost.example/RBI/error") == 1);
        assertEquals(1, StandIn.count("posted at once"));

        StandIn.proxyTo(StandIn.deadPort());
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "sent from cache");
        StandIn.await(() -> StandIn.rows("error_cache") == 1);

        StandIn.proxyTo(server.port());
        ErrorReporter.getInstance().reportCachedErrors();
        StandIn.await(() -> StandIn.count("sent from cache") == 1);
        assertEquals(0, StandIn.rows("error_cache"));
    }
}
