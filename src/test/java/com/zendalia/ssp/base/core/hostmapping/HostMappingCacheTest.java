/*
 * Checks that HostMappingCache fetches the host mapping once and answers a second request within
 * its interval without fetching again.
 */
package com.zendalia.ssp.base.core.hostmapping;

import static org.junit.Assert.assertEquals;

import adserver.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostMappingCacheTest {

    @Test
    public void mappingIsFetchedOnceAndReusedWithinItsInterval() throws Exception {
        StandIn.start();
        long sent = StandIn.count("v1.0/mapping");
        HostMappingCache.requestMapping();
        StandIn.await(() -> HostMappingCache.getInstance().getHosts("sspapi.testhost.example") != null);
        assertEquals(List.of("api1.testhost.example", "api2.testhost.example"),
                HostMappingCache.getInstance().getHosts("sspapi.testhost.example"));

        HostMappingCache.requestMapping();
        // The sleep gives any second fetch time to reach the server, yet the count must stay one
        // above its start.
        Thread.sleep(300);
        assertEquals(sent + 1, StandIn.count("v1.0/mapping"));
    }
}
