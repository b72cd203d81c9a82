package com.zensarix.manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the outside host that FtpServerFragment asks for this device's public address
 * (http://checkip.amazonaws.com): a local HTTP server that answers each request with the address
 * it sees the caller at, alone on the first line, as that host does. start() runs it on a free
 * loopback port and points the app's "checkip.url" system property at it.
 */
public final class CheckIpResponder {
    private static HttpServer server;

    private CheckIpResponder() {
    }

    /** Starts the responder once and sets "checkip.url" to its address. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("checkip.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }
}
