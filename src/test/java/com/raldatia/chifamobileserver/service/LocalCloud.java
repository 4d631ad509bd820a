/*
 * Gives cloud-facing tests one loopback HttpServer and an OkHttpClient that redirects every
 * request to it. Tests register their own contexts on server after construction, and the shared
 * helpers read request bodies and send JSON answers.
 */
package com.raldatia.chifamobileserver.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A local HTTP server plays the cloud: its client sends every request, whatever its https host, to
 * 127.0.0.1, so the services keep their real URLs. Each request is recorded as "METHOD url".
 */
final class LocalCloud implements AutoCloseable {

    final HttpServer server;
    final OkHttpClient client;
    /**
     * Appended on OkHttp's calling threads and read by the test thread, hence a thread-safe list.
     */
    final List<String> urls = new CopyOnWriteArrayList<>();

    LocalCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        int port = server.getAddress().getPort();
        // The interceptor records the method and the original URL first, then changes only the
        // scheme, host and port. Path and query are kept, so a handler registered on a path such
        // as "/requestBackupUpload" matches the real URL's path.
        client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            urls.add(request.method() + " " + request.url());
            return chain.proceed(request.newBuilder()
                    .url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                    .build());
        }).build();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // In HttpServer a length of 0 means a chunked body, while -1 means none. An empty answer
        // such as the PUT's "" is therefore sent with -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
