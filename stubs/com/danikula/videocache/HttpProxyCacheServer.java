// Small working replacement for the video cache library's HttpProxyCacheServer (not served by any
// registry), with only the members the SDK calls: a local HTTP proxy on 127.0.0.1 that fetches an
// origin URL once, streams it to the caller while writing it to a file under the app's cache
// dir, answers "Range: bytes=N-", tells listeners the cached percentage (ending at 100), serves
// complete files from the cache and keeps at most the configured files and bytes (least recently
// used evicted).
package com.danikula.videocache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {
    private static final Pattern RANGE = Pattern.compile("[Rr]ange:\\s*bytes=(\\d+)-");

    private final File cacheRoot;
    private final int maxCacheFilesCount;
    private final long maxCacheSize;
    private final ServerSocket serverSocket;
    private final ExecutorService clients = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "video-cache-proxy");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Object> urlLocks = new ConcurrentHashMap<>();

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        maxCacheSize = builder.maxCacheSize;
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Can't start the video cache proxy", e);
        }
        clients.execute(this::acceptClients);
    }

    /** The URL to play url through: served from the cache, or fetched from url and cached. */
    public String getProxyUrl(String url) {
        // Always returns a proxy URL, even for a url that is already cached. The library's
        // getProxyUrl returns the cached file's URI when the url is cached, and the url itself
        // when its proxy isn't answering.
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        // Null arguments are accepted here, while the library throws a NullPointerException for a
        // null listener or url.
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private File cacheFile(String url) {
        try {
            // Names the cache file by the URL's MD5 in hex only, whereas the library's default
            // name generator also keeps the URL's file extension.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheRoot, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                clients.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.split(" ").length < 2) {
                return;
            }
            long offset = 0;
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                Matcher range = RANGE.matcher(header);
                if (range.find()) {
                    offset = Long.parseLong(range.group(1));
                }
            }
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            OutputStream out = s.getOutputStream();
            // One fetch of an origin at a time; a request that waited finds the file complete.
            synchronized (urlLocks.computeIfAbsent(url, u -> new Object())) {
                // Requests for the same URL wait here until the whole fetch is done. The library
                // instead serves them together from the one download in progress.
                File file = cacheFile(url);
                if (file.exists()) {
                    serveCached(url, file, offset, out);
                } else {
                    fetchAndCache(url, file, offset, out);
                }
            }
        } catch (IOException e) {
            // the player closed the connection, or the origin failed: nothing more to send
        }
    }

    private void serveCached(String url, File file, long offset, OutputStream out) throws IOException {
        file.setLastModified(System.currentTimeMillis());
        long length = file.length();
        writeHead(out, offset, length, "application/octet-stream");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(Math.min(offset, length));
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        out.flush();
        notifyListeners(url, file, 100);
    }

    private void fetchAndCache(String url, File file, long offset, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partial = new File(file.getPath() + ".download");
        try {
            if (connection.getResponseCode() >= 300) {
                out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long length = connection.getContentLengthLong();
            String type = connection.getContentType();
            writeHead(out, offset, length, type == null ? "application/octet-stream" : type);
            long written = 0;
            int reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream cache = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    cache.write(buffer, 0, read);
                    if (written + read > offset) {
                        int skip = (int) Math.max(0, offset - written);
                        out.write(buffer, skip, read - skip);
                    }
                    written += read;
                    int percent = length > 0 ? (int) (written * 100 / length) : 0;
                    if (percent > reported && percent < 100) {
                        reported = percent;
                        notifyListeners(url, partial, percent);
                    }
                }
            }
            out.flush();
            if ((length < 0 || written == length) && partial.renameTo(file)) {
                file.setLastModified(System.currentTimeMillis());
                notifyListeners(url, file, 100);
                trim();
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }

    private static void writeHead(OutputStream out, long offset, long length, String type) throws IOException {
        StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Content-Type: ").append(type).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(Math.max(0, length - offset)).append("\r\n");
            if (offset > 0) {
                head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
            }
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void notifyListeners(String url, File file, int percents) {
        // Listeners are called here on the proxy's worker thread; the library posts these calls to
        // the main thread.
        List<CacheListener> list = listeners.get(url);
        if (list != null) {
            for (CacheListener listener : list) {
                listener.onCacheAvailable(file, url, percents);
            }
        }
    }

    /** Deletes the least recently used complete files until both limits hold. */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles(f -> f.isFile() && !f.getName().endsWith(".download"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        int count = files.length;
        for (int i = 0; i < files.length && (count > maxCacheFilesCount || total > maxCacheSize); i++) {
            total -= files[i].length();
            if (files[i].delete()) {
                count--;
            }
        }
    }

    public static final class Builder {
        private final File cacheRoot;
        private int maxCacheFilesCount = Integer.MAX_VALUE;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheRoot = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        }

        /**
         * Both limits are enforced together here. In the library, maxCacheFilesCount and
         * maxCacheSize each replace the other's limit, so only the last one set applies.
         */
        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
