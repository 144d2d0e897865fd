/*
 * Each handler given to handle is wrapped so that the request is recorded before it runs and the
 * exchange is closed afterwards, even if it throws or returns early. Handlers run on a cached
 * thread pool, so one that blocks does not hold up the others. send and read are shared helpers
 * that write a whole answer and drain a request body, and closedPort gives a target for refused
 * connections.
 */
package com.norbelor.lib.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The web for the tests: an HTTP server on 127.0.0.1 at a free port, which records each request
 * as "METHOD path[?query]" with its Range header when there is one.
 */
public class TestServer {
    /**
     * Handlers add from pool threads while tests read and clear it, so a CopyOnWriteArrayList is
     * used.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer mServer;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the real one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void handle(String path, final HttpHandler handler) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Entries look like "GET /file bytes=0-19999"; getRequestURI includes any query.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + (null == range ? "" : " " + range));
                try {
                    handler.handle(exchange);
                } finally {
                    // Closing here also ends a response left short of its declared length.
                    exchange.close();
                }
            }
        });
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, so empty answers such as a 201 or a
        // redirect send headers only.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Reads in 8192-byte pieces until the stream ends.
     */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A port on 127.0.0.1 where nothing listens.
     */
    public static int closedPort() throws IOException {
        // Port 0 picks a free port; once the socket is closed nothing listens there, so a
        // connection to it is refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
