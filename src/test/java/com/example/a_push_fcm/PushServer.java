package com.example.a_push_fcm;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** A loopback push-event server for the tests: it keeps each request's events and answers as told. */
final class PushServer implements AutoCloseable {
    final HttpServer server;
    final List<JSONArray> batches = new CopyOnWriteArrayList<>();
    final List<String> apiKeys = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String answer = "{\"code\":0}";

    PushServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/push/events", exchange -> {
            int status = this.status;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                batches.add(new JSONObject(body).getJSONArray("events"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            apiKeys.add(exchange.getRequestHeaders().getFirst("x-push-api-key"));
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to 10 s for the number of requests, then for the upload to take the answer. */
    void awaitBatches(int count) throws Exception {
        for (int i = 0; i < 200 && batches.size() < count; i++) Thread.sleep(50);
        awaitUploadIdle();
    }

    /** Waits up to 10 s for the core's upload loop to end: a flush while it runs is skipped. */
    static void awaitUploadIdle() throws Exception {
        Field field = APushFcmCore.class.getDeclaredField("isUploading");
        field.setAccessible(true);
        for (int i = 0; i < 200 && ((AtomicBoolean) field.get(null)).get(); i++) Thread.sleep(50);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
