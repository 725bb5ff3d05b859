/*
 * Sends tracker URLs through TrackManager while the StandIn proxy first points at a dead port and
 * then back at the server. It checks that a tracker that failed is kept in the trackers table and
 * sent again along with the next batch.
 */
package com.zendalia.ssp.base.core.track;

import static org.junit.Assert.assertEquals;

import adserver.StandIn;
import adserver.StandInAdServer;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    @Test
    public void trackersReachTheStandInAndAFailedOneIsSentAgain() throws Exception {
        StandInAdServer server = StandIn.start();
        // With the proxy on a dead port the send fails, which leaves exactly one stored row.
        StandIn.proxyTo(StandIn.deadPort());
        TrackManager.sendTracks(Set.of("http://track.testhost.example/imp/banner?t=retry"));
        StandIn.await(() -> StandIn.rows("trackers") == 1);

        StandIn.proxyTo(server.port());
        TrackManager.sendTracks(Set.of("http://track.testhost.example/imp/splash?t=fresh"));
        StandIn.await(() -> StandIn.count("imp/banner?t=retry") == 1);
        assertEquals(1, StandIn.count("imp/splash?t=fresh"));
        // The retried row is removed once it gets through.
        assertEquals(0, StandIn.rows("trackers"));
    }
}
