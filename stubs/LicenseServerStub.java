/*
 * Stand-in for the license server, which cannot be had here. It always refuses: it holds no
 * contracts and grants no ticket. It answers the license client's requests by path, so it also
 * serves requests sent to it as a proxy (absolute URI), and prints each request it gets.
 *
 * Start: java stubs/LicenseServerStub.java [port]   (port 8089 when none is given, loopback only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicenseServerStub
{
    public static void main(String[] args) throws IOException
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("License server stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> form = "POST".equals(method) ? parseForm(exchange) : Map.of();
        System.out.println(method + " " + path + ("POST".equals(method) ? " product=" + form.get("product") + " serial_number=" + form.get("serial_number") : ""));

        if ("GET".equals(method) && path.equals("/license_contracts/test_connection"))
        {
            reply(exchange, 200, "OK\n");
        }
        else if ("POST".equals(method) && path.equals("/license_contracts/request_ticket"))
        {
            // It knows no activation code, so every complete request is refused.
            reply(exchange, 200, form.get("product") == null || form.get("serial_number") == null ? "INVALID_REQUEST\n" : "INVALID_ACTIVATION_CODE\n");
        }
        else if ("POST".equals(method) && (path.equals("/license_contracts/heart_beat") || path.equals("/license_contracts/release_ticket")))
        {
            // It never granted a ticket.
            reply(exchange, 200, "INVALID_TICKET\n");
        }
        else
        {
            reply(exchange, 404, "Not found\n");
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException
    {
        final Map<String, String> form = new HashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            final int separator = pair.indexOf('=');
            if (separator > 0)
            {
                form.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException
    {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }
}
