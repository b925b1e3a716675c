package com.landavex.license.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process license server for the tests: answers the connection check with "OK\n" and every
 * post with the reply the test sets, by path, so it serves as a proxy too. It records each request
 * as "METHOD path" and the last posted form.
 */
final class TestLicenseServer implements AutoCloseable
{
    private final HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile Map<String, String> lastForm;
    volatile String reply = "INVALID_ACTIVATION_CODE\n";

    TestLicenseServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url()
    {
        return "http://127.0.0.1:" + port();
    }

    int port()
    {
        return server.getAddress().getPort();
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    static int closedPort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            final String[] keyAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8),
                    keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
        }
        lastForm = form;
        final byte[] body = (path.equals("/license_contracts/test_connection") ? "OK\n" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(body);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
