/*
 * Runs HttpProxyCacheServer against a local HttpServer origin that serves the same 100,000-byte
 * body for every path and counts its requests. Each test fetches through the proxy URL with
 * HttpURLConnection and compares the bytes. originRequests then shows that repeated reads,
 * including ranged ones, are served from the cache. The last test shows that the file count limit
 * evicts the oldest cached file.
 */
package com.danikula.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.StandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyCacheServerTest {
    /**
     * Filled in startOrigin with i*31 truncated to a byte, so a shifted offset shows up as
     * different bytes; for example index 9 gives 279, stored as 23.
     */
    private final byte[] video = new byte[100_000];
    private final AtomicInteger originRequests = new AtomicInteger();
    private HttpServer origin;
    private String base;

    @Before
    public void startOrigin() throws Exception {
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            originRequests.incrementAndGet();
            // Declaring the full length up front sends a Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort() + "/";
    }

    @After
    public void stopOrigin() {
        origin.stop(0);
    }

    private static HttpProxyCacheServer server(int maxFiles) {
        // A 1 << 30 byte size cap (1,073,741,824) keeps size trimming out of the way, so only
        // maxFiles limits how many files stay cached.
        return new HttpProxyCacheServer.Builder(RuntimeEnvironment.getApplication())
                .maxCacheFilesCount(maxFiles).maxCacheSize(1 << 30).build();
    }

    private static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        try (InputStream in = connection.getInputStream()) {
            // A ranged request must be answered with 206 Partial Content and a plain one with 200.
            assertEquals(range == null ? 200 : 206, connection.getResponseCode());
            return in.readAllBytes();
        }
    }

    @Test
    public void proxyFetchesOriginOnceAndReportsHundred() throws Exception {
        HttpProxyCacheServer proxy = server(5);
        String url = base + "video.mp4";
        List<Integer> percents = new CopyOnWriteArrayList<>();
        // The listener is registered for this url only, and each progress report appends its
        // percent.
        proxy.registerCacheListener((file, u, percent) -> percents.add(percent), url);

        assertArrayEquals(video, fetch(proxy.getProxyUrl(url), null));
        // the proxy reports 100 once the client has read the last byte
        StandIn.await(() -> percents.contains(100));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // The first percent is below 100 and more than one value arrived, so progress was reported
        // in several steps before completion.
        assertTrue(percents.size() > 1 && percents.get(0) < 100);
        assertTrue(proxy.isCached(url));

        assertArrayEquals(video, fetch(proxy.getProxyUrl(url), null));
        // The second full read is served from the cached file, so the origin has seen a single
        // request.
        assertEquals(1, originRequests.get());
    }

    @Test
    public void rangeRequestReturnsBytesFromOffset() throws Exception {
        HttpProxyCacheServer proxy = server(5);
        String url = base + "range.mp4";
        // "bytes=60000-" asks for offset 60,000 to the end, which is 40,000 bytes.
        byte[] tail = Arrays.copyOfRange(video, 60_000, video.length);
        assertArrayEquals(tail, fetch(proxy.getProxyUrl(url), "bytes=60000-"));
        assertArrayEquals(tail, fetch(proxy.getProxyUrl(url), "bytes=60000-"));
        // Two ranged reads cost the origin one request, so the first read cached the file and the
        // second was answered from it.
        assertEquals(1, originRequests.get());
    }

    @Test
    public void oldestFileIsEvictedPastMaxFilesCount() throws Exception {
        HttpProxyCacheServer proxy = server(2);
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            fetch(proxy.getProxyUrl(base + name), null);
            // The pauses make the three files differ in age, so when the third fetch pushes the
            // count past 2, "a.mp4" is the one dropped.
            Thread.sleep(20);
        }
        assertFalse(proxy.isCached(base + "a.mp4"));
        assertTrue(proxy.isCached(base + "b.mp4") && proxy.isCached(base + "c.mp4"));
    }
}
