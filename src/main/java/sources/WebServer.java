/*
 * Serves mapped DataSources over HTTP. start binds a socket and runs acceptLoop on a daemon
 * thread, and acceptLoop hands each accepted socket to serve on another daemon thread. serve
 * parses the request line and headers, looks the decoded path up in the mappings that addMappings
 * fills, then writes a head through writeHead and the body through copy. The mappings map is the
 * only state the connection threads share.
 */
package sources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's HTTP file server: renderers and Cast receivers fetch each mapped path from its
 * DataSource. It answers GET and HEAD, with single byte ranges, one request per connection, each
 * connection on its own thread.
 */
public final class WebServer {
    /**
     * Taken when free, since CastApplication.getServerPort hands it out until the server exists;
     * otherwise any free port.
     */
    public static final int DEFAULT_PORT = 8181;

    /**
     * Its local port is what getPort reports: 8181, or the free port chosen when 8181 could not be
     * bound.
     */
    private final ServerSocket serverSocket;
    /**
     * Read by every connection thread while addMappings may add to it, hence concurrent; keys are
     * decoded paths and must match exactly.
     */
    private final Map<String, DataSource> mappings = new ConcurrentHashMap<>();

    private WebServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Listens on all addresses and starts accepting connections.
     */
    public static WebServer start() {
        ServerSocket socket;
        try {
            // If 8181 fails (for example, it is in use), port 0 asks the system for any free port;
            // start gives up only if that fails too.
            try {
                socket = new ServerSocket(DEFAULT_PORT);
            } catch (IOException busy) {
                socket = new ServerSocket(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException("web server cannot listen", e);
        }
        final WebServer server = new WebServer(socket);
        // The accept loop runs on its own daemon thread, so start returns at once and the thread
        // does not keep the process alive.
        startThread(new Runnable() {
            public void run() {
                server.acceptLoop();
            }
        });
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Keys are raw (not percent-encoded) paths starting with "/".
     */
    public void addMappings(Map<String, DataSource> paths) {
        mappings.putAll(paths);
    }

    private static void startThread(Runnable job) {
        Thread thread = new Thread(job, "WebServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                // accept blocks until a client connects; once it throws, as when the socket is
                // closed, the loop ends and no more connections are taken.
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            startThread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            });
        }
    }

    private void serve(Socket socket) {
        // try-with-resources closes the socket after one response, which matches the Connection:
        // close header.
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // If the client closes before sending a line, readLine gives null, which
            // String.valueOf turns into the single word "null", so the request gets the 405
            // answer.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            // Headers are read up to the blank line. Only Range is kept, matched without regard to
            // case, and if it repeats the last one wins.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
                writeHead(out, "405 Method Not Allowed", 0, "Allow: GET, HEAD\r\n");
                return;
            }
            String path = request[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            DataSource source = null;
            try {
                // "+" is a plus in a path, not a space
                path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                source = mappings.get(path);
            } catch (IllegalArgumentException badEscape) {
            }
            // A malformed escape such as "%zz" makes decode throw and leaves source null, so that
            // request gets 404, as does any unmapped path.
            if (source == null || !source.canRead()) {
                writeHead(out, "404 Not Found", 0, null);
                return;
            }

            // Without a range the whole body goes out. For 1000 bytes start is 0 and end is 999;
            // for an empty source end is -1, giving a count of 0.
            long length = source.length();
            long start = 0;
            long end = length - 1;
            String status = "200 OK";
            StringBuilder headers = new StringBuilder();
            headers.append("Content-Type: ").append(contentType(path)).append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            if (source.lastModified() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                headers.append("Last-Modified: ").append(format.format(new Date(source.lastModified()))).append("\r\n");
            }
            // A single range "bytes=a-b", "bytes=a-" or "bytes=-n"; anything else is ignored and
            // the whole body sent.
            if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                // With limit -1, split keeps trailing empties, so "500-" gives ["500", ""]. A
                // value with no dash gives one element, and reading bounds[1] then throws, which
                // falls back to the whole body.
                String[] bounds = range.substring(6).trim().split("-", -1);
                try {
                    if (bounds[0].isEmpty()) {
                        // A suffix range takes the last n bytes: "bytes=-100" on 1000 bytes gives
                        // start 900 and end 999, and an n larger than the length starts at 0.
                        start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                    } else {
                        start = Long.parseLong(bounds[0].trim());
                        if (!bounds[1].trim().isEmpty()) {
                            // The end is capped at the last byte, so "bytes=0-5000" on 1000 bytes
                            // ends at 999.
                            end = Math.min(end, Long.parseLong(bounds[1].trim()));
                        }
                    }
                    // A start past the data, such as "bytes=-0" (start 1000 of 1000) or any range
                    // on an empty source, gets 416 with the total length.
                    if (start >= length || start > end) {
                        writeHead(out, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + length + "\r\n");
                        return;
                    }
                    status = "206 Partial Content";
                    headers.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
                } catch (RuntimeException badRange) {
                    // A bound that does not parse drops the range; status is still 200 and no
                    // Content-Range was added.
                    start = 0;
                    end = length - 1;
                }
            }
            // Both ends are inclusive, so 900 to 999 is 100 bytes.
            long count = end - start + 1;
            writeHead(out, status, count, headers.toString());
            // HEAD gets the same head, Content-Length included, but no body.
            if (request[0].equals("GET")) {
                try (InputStream body = source.openInputStream()) {
                    copy(body, out, start, count);
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * Content-Length and Connection: close follow any extra headers, and the blank line ends the
     * head. The flush sends error answers before the socket closes.
     */
    private static void writeHead(OutputStream out, String status, long contentLength, String headers) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + (headers == null ? "" : headers)
                + "Content-Length: " + contentLength + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String contentType(String path) {
        // The guess goes by the lowercased file extension; an unknown one falls back to a generic
        // byte stream.
        String type = URLConnection.guessContentTypeFromName(path.toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }

    private static void copy(InputStream in, OutputStream out, long skip, long count) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        // skip may move fewer bytes than asked, or none. When it moves none, one read either
        // advances a byte or finds the end, and in that case no body is sent.
        while (skip > 0) {
            long skipped = in.skip(skip);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            skip -= skipped;
        }
        while (count > 0) {
            // Each read is capped at the bytes still owed, so at most count bytes go out; a source
            // that ends early stops short of Content-Length.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                return;
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }
}
