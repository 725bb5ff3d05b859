/*
 * Checks that ErrorReporter posts errors, caches a post that fails and sends it later, and drops
 * messages on a list it gets from the server. Results are observed as counts on StandIn and rows
 * in error_cache, and each is awaited because reporting happens off the test thread.
 */
package com.zendalia.ssp.base.core.error;

import static org.junit.Assert.assertEquals;

import adserver.StandIn;
import adserver.StandInAdServer;

import com.zendalia.ssp.base.util.SdkUtil;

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

        // Routing to the port from deadPort is expected to make the post fail, so the report goes
        // into error_cache.
        StandIn.proxyTo(StandIn.deadPort());
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "sent from cache");
        StandIn.await(() -> StandIn.rows("error_cache") == 1);

        // Routing back to the live server before reportCachedErrors lets the stored report be
        // posted and the table emptied.
        StandIn.proxyTo(server.port());
        ErrorReporter.getInstance().reportCachedErrors();
        StandIn.await(() -> StandIn.count("sent from cache") == 1);
        assertEquals(0, StandIn.rows("error_cache"));
    }

    @Test
    public void aMessageOnTheServersIgnoreListIsDroppedAndANullMessageIsPosted() throws Exception {
        StandIn.start();
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -11, "first report");
        // After the first report the prefs value is expected to contain the phrase "ignored by
        // config". The next reports are made only once it is there.
        StandIn.await(() -> SdkUtil.getAdInfoPrefs().getString("error_msg_data", "").contains("ignored by config"));

        ErrorReporter.getInstance().reportError(new ErrorInfo(), -12, "ignored by config, this one");
        ErrorReporter.getInstance().reportError(new ErrorInfo(), -13, null);
        // The check for the dropped message runs only after the later -13 post has arrived. A null
        // message is still posted.
        StandIn.await(() -> StandIn.count("\"ero_code\":-13") == 1);
        assertEquals(0, StandIn.count("this one"));
    }
}
