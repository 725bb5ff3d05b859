// Stand-in for the ad server (a plain stand-in; the real ad service can't be had): a JDK HTTP
// server that answers every endpoint the SDK calls from the slots, ads and files in ads.json
// beside this file. Point the SDK at it with http.proxyHost=127.0.0.1 and http.proxyPort=port():
// requests to the fake hosts then arrive here with their absolute URL. Each request line is
// printed and kept in requests().
// media/game.apk (package com.example.castlequest, the download ads' bundle) was made once with
// Debian's aapt from a one-line manifest and a 60 kB asset of random bytes:
//   aapt package -0 "" -M AndroidManifest.xml -A assets \
//     -I /usr/share/android-framework-res/framework-res.apk -F game.apk
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendalia.ssp.base.util.CacheKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInAdServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File dir;
    private final String dataText;
    private final JSONObject data;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Reads dataFile (ads.json) and listens on a free port of 127.0.0.1. */
    public StandInAdServer(File dataFile) throws Exception {
        dir = dataFile.getParentFile();
        dataText = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(dataText);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public StandInAdServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD url" of every request so far; an ad request adds " slot=<id>". */
    public List<String> requests() {
        return requests;
    }

    private void answer(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        String url = "http://" + host + path;
        String line = exchange.getRequestMethod() + " " + url + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.endsWith("/v2.0/getad")) {
            Map<String, String> query = query(uri.getRawQuery());
            String cuid = query.get("cuid");
            byte[] sealed = Base64.getMimeDecoder().decode(query.get("reqjson"));
            JSONObject request = new JSONObject(new String(CacheKeys.decrypt(cuid, cuid, sealed), StandardCharsets.UTF_8));
            String slot = request.getJSONObject("adslot").getString("adslot_id");
            log(line + " slot=" + slot);
            json(exchange, adResponse(slot));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        log(line + (body.length > 0 ? " body=" + new String(body, StandardCharsets.UTF_8) : "")
                + (range != null ? " range=" + range : ""));
        if (path.endsWith("/v1.0/mapping")) {
            json(exchange, data.getJSONObject("mapping"));
        } else if (path.endsWith("/RBI/error")) {
            json(exchange, data.getJSONObject("error_config"));
        } else if (path.endsWith("/RBI/crash")) {
            json(exchange, new JSONObject());
        } else if (path.endsWith("/sspsdk/checkupdate")) {
            json(exchange, update());
        } else if (path.endsWith("/v1.0/init")) {
            json(exchange, fusionInit(uri.getRawQuery()));
        } else if (data.getJSONObject("json").has(url)) {
            json(exchange, data.getJSONObject("json").getJSONObject(url));
        } else if (data.getJSONObject("files").has(url)) {
            serveFile(exchange, new File(dir, data.getJSONObject("files").getString(url)));
        } else if (dataText.contains("\"" + url)) {
            // a tracker or click URL the data names
            reply(exchange, 200, "text/plain", new byte[0]);
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject adResponse(String slot) throws Exception {
        JSONObject response = new JSONObject(data.getJSONObject("response").toString());
        response.put("request_id", UUID.randomUUID().toString());
        JSONObject ad = data.getJSONObject("slots").optJSONObject(slot);
        if (ad == null) {
            return response.put("error_code", 6).put("adms", new JSONArray());
        }
        ad = new JSONObject(ad.toString()).put("adslot_id", slot);
        return response.put("error_code", 0).put("adms", new JSONArray().put(ad));
    }

    /**
     * The fusion layer's config: the signature is the MD5 of the query before "&signature=" plus
     * "&token=<app_id>"; a wrong one gets errorCode 2, the closed app id errorCode 6.
     */
    private JSONObject fusionInit(String rawQuery) throws Exception {
        JSONObject fusion = data.getJSONObject("fusion");
        int cut = rawQuery.indexOf("&signature=");
        String appId = query(rawQuery).get("app_id");
        String signed = rawQuery.substring(0, cut) + "&token=" + appId;
        if (!CacheKeys.sign(signed.getBytes(StandardCharsets.UTF_8), false).equals(rawQuery.substring(cut + 11))) {
            return new JSONObject().put("errorCode", 2);
        }
        if (appId.equals(fusion.getString("closed_app_id"))) {
            return new JSONObject().put("errorCode", 6);
        }
        return new JSONObject().put("errorCode", 0).put("adaConfig", fusion.getJSONArray("adaConfig"));
    }

    private JSONObject update() throws Exception {
        JSONObject update = new JSONObject(data.getJSONObject("update").toString());
        if (update.optInt("need_update") == 1) {
            File dex = new File(dir, data.getJSONObject("files").getString(update.getString("url")));
            update.put("md5", CacheKeys.sign(Files.readAllBytes(dex.toPath()), false));
        }
        return update;
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        String type = file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".gif") ? "image/gif" : "application/octet-stream";
        exchange.getResponseHeaders().set("ETag", "\"" + CacheKeys.sign(bytes, false) + "\"");
        if (m != null && m.find() && Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(1)) < bytes.length) {
            int from = Integer.parseInt(m.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] part = new byte[bytes.length - from];
            System.arraycopy(bytes, from, part, 0, part.length);
            reply(exchange, 206, type, part);
        } else {
            reply(exchange, 200, type, bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void log(String line) {
        requests.add(line);
        System.out.println("[ad server] " + line);
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        boolean apk = exchange.getRequestURI().getPath().endsWith(".apk");
        try (OutputStream out = exchange.getResponseBody()) {
            // an APK comes at a slow CDN's pace, in 4 KiB pieces, so that a download can be paused
            for (int from = 0; from < body.length; from += 4096) {
                out.write(body, from, Math.min(4096, body.length - from));
                out.flush();
                if (apk) {
                    sleep(25);
                }
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
