/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on loopback, written
 * from the app's calls. It answers the WUP endpoint (pretend/getResource builds a ResourceRsp from
 * the catalogue folder beside this file: one folder a set, each file an item, "x_thumb.png" the
 * thumbnail of item "x") and serves the catalogue's files. /update answers the version on offer
 * (offerUpdate) and /app.apk serves its APK. On port 80, as the app's upload URL fixes
 * it, it takes uploaded videos (POST /upload?type=11&app=pretend, multipart field "upload"), makes
 * each one's thumbnail from a frame with ffmpeg, and serves both.
 */
package com.duowan.ipretend.host;

import com.duowan.JZ.ResourceItem;
import com.duowan.JZ.ResourceReq;
import com.duowan.JZ.ResourceRsp;
import com.duowan.JZ.ResourceSet;
import com.duowan.jce.wup.UniPacket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    public static final int WUP_PORT = 8083;
    public static final int UPLOAD_PORT = 80;
    public static final File CATALOGUE = new File("stubs/host/catalogue");

    private final HttpServer server;
    private final HttpServer uploadServer;
    private final File catalogue;
    private final File uploads;
    private volatile int offeredVersion = 1;
    private volatile String offeredName = "1.0";
    private volatile File offeredApk = new File("target/resources.ap_");
    /** Uploads received, for whoever checks that one upload serves all shares. */
    public final AtomicInteger uploadCount = new AtomicInteger();

    public StandInServer(File catalogue) throws IOException {
        this.catalogue = catalogue;
        uploads = Files.createTempDirectory("uploads").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WUP_PORT), 0);
        server.createContext("/", this::wup);
        server.createContext("/catalogue/", this::catalogueFile);
        server.createContext("/update", exchange -> send(exchange, 200, ("{\"newVersion\":" + offeredVersion + ",\"versionName\":\""
                + offeredName + "\",\"downLoadUrl\":\"" + baseUrl() + "/app.apk\"}").getBytes("UTF-8")));
        server.createContext("/app.apk", exchange -> send(exchange, 200, Files.readAllBytes(offeredApk.toPath())));
        server.start();
        uploadServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), UPLOAD_PORT), 0);
        uploadServer.createContext("/upload", this::upload);
        uploadServer.createContext("/uploads/", this::uploadedFile);
        uploadServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + WUP_PORT;
    }

    /** The version the update check offers, and its APK. */
    public void offerUpdate(int versionCode, String versionName, File apk) {
        offeredVersion = versionCode;
        offeredName = versionName;
        offeredApk = apk;
    }

    public void stop() {
        server.stop(0);
        uploadServer.stop(0);
    }

    private void wup(HttpExchange exchange) throws IOException {
        ByteBuffer body = ByteBuffer.wrap(exchange.getRequestBody().readAllBytes());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            while (body.hasRemaining()) {
                byte[] packet = new byte[body.getInt(body.position())];
                body.get(packet);
                UniPacket request = new UniPacket();
                request.decode(packet);
                answer.write(answer(request).encode());
            }
        } catch (RuntimeException e) {
            send(exchange, 400, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toByteArray());
    }

    private UniPacket answer(UniPacket request) {
        UniPacket response = new UniPacket();
        response.setRequestId(request.getRequestId());
        response.setServantName(request.getServantName());
        response.setFuncName(request.getFuncName());
        if ("pretend".equals(request.getServantName()) && "getResource".equals(request.getFuncName())) {
            ResourceReq req = request.getByClass("tReq", new ResourceReq());
            response.put("", 0);
            response.put("tRsp", resources(req == null ? null : req.sMD5));
        } else {
            response.put("", -1);
        }
        return response;
    }

    private ResourceRsp resources(String knownDigest) {
        ResourceRsp rsp = new ResourceRsp();
        rsp.vSet = new ArrayList<ResourceSet>();
        rsp.sMD5 = digest();
        if (rsp.sMD5.equals(knownDigest)) {
            return rsp;
        }
        for (File setDir : sorted(catalogue)) {
            ResourceSet set = new ResourceSet();
            set.sResName = setDir.getName();
            set.vItem = new ArrayList<ResourceItem>();
            for (File file : sorted(setDir)) {
                String name = file.getName();
                if (name.contains("_thumb.")) {
                    continue;
                }
                String base = name.substring(0, name.lastIndexOf('.'));
                File thumb = new File(setDir, base + "_thumb.png");
                int type = name.endsWith(".mp4") ? 1 : 0;
                set.vItem.add(new ResourceItem(url(thumb.exists() ? thumb : file), url(file), type));
            }
            rsp.vSet.add(set);
        }
        return rsp;
    }

    private String url(File file) {
        return baseUrl() + "/catalogue/" + file.getParentFile().getName() + "/" + file.getName();
    }

    private String digest() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (File setDir : sorted(catalogue)) {
                for (File file : sorted(setDir)) {
                    md.update((setDir.getName() + "/" + file.getName() + ":" + file.length() + "\n").getBytes("UTF-8"));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private void catalogueFile(HttpExchange exchange) throws IOException {
        File file = new File(catalogue, exchange.getRequestURI().getPath().substring("/catalogue/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(catalogue.getCanonicalPath())) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] video = "POST".equals(exchange.getRequestMethod()) && "type=11&app=pretend".equals(query)
                && type != null && type.contains("boundary=")
                ? part(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), "upload") : null;
        String answer = "{\"ret\":1}";
        if (video != null) {
            String name = "video" + uploadCount.incrementAndGet();
            File file = new File(uploads, name + ".mp4");
            File thumb = new File(uploads, name + ".jpg");
            Files.write(file.toPath(), video);
            try {
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", file.getPath(),
                        "-frames:v", "1", thumb.getPath()).start();
                if (ffmpeg.waitFor() == 0) {
                    String base = "http://127.0.0.1:" + UPLOAD_PORT + "/uploads/";
                    answer = "{\"ret\":0,\"video\":\"" + base + file.getName() + "\",\"minpic\":\"" + base + thumb.getName() + "\"}";
                } else {
                    answer = "{\"ret\":2}";
                }
            } catch (InterruptedException e) {
                answer = "{\"ret\":3}";
            }
        }
        send(exchange, 200, answer.getBytes("UTF-8"));
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String header = "name=\"" + name + "\"";
        int at = text.indexOf(header);
        int start = at < 0 ? -1 : text.indexOf("\r\n\r\n", at);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private void uploadedFile(HttpExchange exchange) throws IOException {
        File file = new File(uploads, new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
