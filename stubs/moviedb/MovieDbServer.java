/*
 * The apikey parameter is ignored here, while OMDb refuses a request with a missing or wrong key.
 */
package moviedb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the online movie database (the OMDb web API) that the app asks by title
 * (ChooseMovie, MovieSearch) and by IMDb id (details.MovieInfoFetcher). It answers the two requests
 * GET /?s=title&apikey=... and GET /?i=imdbId&apikey=... on 127.0.0.1 from a tab-separated file of
 * made-up movies (stubs/moviedb/movies.tsv). Point the app at it with the system property
 * moviedb.url. Run: java stubs/moviedb/MovieDbServer.java [port]
 */
public final class MovieDbServer {
    public static final String DATA = "stubs/moviedb/movies.tsv";
    private static final String NOT_FOUND = "{\"Response\":\"False\",\"Error\":\"Movie not found!\"}";

    /** Each row: imdbID, Title, Year, Actors, Plot. */
    private final List<String[]> movies = new ArrayList<>();
    private HttpServer server;

    public MovieDbServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                movies.add(line.split("\t"));
            }
        }
    }

    public MovieDbServer() throws IOException {
        this(new File(DATA));
    }

    /** Port 0 takes any free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> query) {
        String id = query.get("i");
        String title = query.get("s");
        if (id != null) {
            for (String[] m : movies) {
                if (m[0].equals(id)) {
                    // A found id gives only these four fields and no "Response":"True", which OMDb
                    // puts in every successful answer along with many more fields.
                    return "{\"Title\":" + quote(m[1]) + ",\"Year\":" + quote(m[2]) + ",\"Actors\":"
                            + quote(m[3]) + ",\"Plot\":" + quote(m[4]) + "}";
                }
            }
        } else if (title != null && !title.isEmpty()) {
            StringBuilder found = new StringBuilder();
            String wanted = title.toLowerCase(Locale.ROOT);
            for (String[] m : movies) {
                if (m[1].toLowerCase(Locale.ROOT).contains(wanted)) {
                    // Every match goes into one answer with Poster "N/A" and no Year or Type,
                    // while OMDb pages search results ten at a time and adds totalResults.
                    found.append(found.length() == 0 ? "" : ",").append("{\"Title\":").append(quote(m[1]))
                            .append(",\"imdbID\":").append(quote(m[0])).append(",\"Poster\":\"N/A\"}");
                }
            }
            if (found.length() > 0) {
                return "{\"Search\":[" + found + "]}";
            }
        }
        return NOT_FOUND;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        MovieDbServer server = new MovieDbServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }
}
