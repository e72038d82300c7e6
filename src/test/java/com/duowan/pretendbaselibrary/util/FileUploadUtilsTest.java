/*
 * Posts one form field and one 3000-byte file through FileUploadUtils.uploadFile to a local HTTP
 * server, then checks that the server's reply body is returned as the answer and that the captured
 * request is multipart form data with the expected part layout.
 */
package com.duowan.pretendbaselibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FileUploadUtilsTest {

    @Test
    public void postsFieldsAndFileAsMultipart() throws Exception {
        // Filled on the server's handler thread and read on the test thread once the server has
        // stopped.
        AtomicReference<String> contentType = new AtomicReference<>();
        AtomicReference<byte[]> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
            body.set(exchange.getRequestBody().readAllBytes());
            byte[] answer = "{\"ret\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        File file = File.createTempFile("upload", ".bin");
        byte[] data = new byte[3000];
        // Byte values 0 to 255 repeating, so every byte value appears in the file part.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(file.toPath(), data);
        try {
            String answer = FileUploadUtils.uploadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
                    Map.of("yyuid", "0"), Map.of("upload", file));
            assertEquals("{\"ret\":0}", answer);
        } finally {
            server.stop(0);
        }
        // The boundary is the text after "boundary=", whose 9 characters are skipped.
        String boundary = contentType.get().substring(contentType.get().indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the binary file data survives the conversion
        // to a string for comparison.
        String text = new String(body.get(), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"yyuid\"\r\n\r\n0\r\n"));
        assertTrue(text.contains("name=\"upload\"; filename=\"" + file.getName() + "\""));
        // The file part must come last: the blank line after its headers, the raw bytes, CRLF,
        // then the closing boundary with its trailing two dashes.
        String part = "\r\n\r\n" + new String(data, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n";
        assertTrue(text.endsWith(part));
    }
}
