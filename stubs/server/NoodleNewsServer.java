/*
 * Stand-in for the NoodleNews server, on the JDK's HttpServer at localhost:8089: "session" answers
 * with the campaigns file it is given, "videos/<name>" serves the files of a folder with an Expires
 * header, and "register" keeps the push tokens it gets.
 * Alone: java stubs/server/NoodleNewsServer.java CAMPAIGNS_JSON VIDEO_FOLDER
 */
package com.obvilor.noodlenews.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoodleNewsServer {

    public final List<String> tokens = new CopyOnWriteArrayList<>();
    /** The Expires header of the videos, in HTTP date form; null sends none. */
    public volatile String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(7));
    /** The video whose answer breaks off halfway, as an interrupted download; null breaks none. */
    public volatile String cut;
    private final HttpServer server;

    public NoodleNewsServer(Path campaigns, Path videos) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/session", exchange -> send(exchange, Files.readAllBytes(campaigns)));
        server.createContext("/register", exchange -> {
            tokens.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^token=", ""), "UTF-8"));
            send(exchange, new byte[0]);
        });
        server.createContext("/videos/", exchange -> {
            Path video = videos.resolve(exchange.getRequestURI().getPath().substring("/videos/".length()));
            if (!Files.isRegularFile(video)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (expires != null) {
                exchange.getResponseHeaders().set("Expires", expires);
            }
            byte[] body = Files.readAllBytes(video);
            if (video.getFileName().toString().equals(cut)) {
                // A chunked answer that ends in an error is closed with no last chunk.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            send(exchange, body);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new NoodleNewsServer(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("NoodleNews server stand-in at http://localhost:8089/");
    }
}
