/*
 * Stand-in for the servers that links name (info-url JSON, media, subtitles, images, lms-url):
 * a small local HTTP server, so each link can be tried by hand. Not part of the app's build; run it
 * with the JDK's source launcher (README):
 *
 *     java stubs/server/FileServer.java FOLDER [PORT] [LOG]
 *
 * Every path is a file under FOLDER, whatever the method, sent with Content-Length and, for a
 * Range request, as 206 Partial Content. Every request (method, path with query, Range, body) is
 * printed and appended to LOG (default FOLDER/../requests.log), so LMS reports can be read back.
 * A report URL is answered by a file of that name (e.g. FOLDER/lms holding "ok").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = Map.of(
            "json", "application/json; charset=utf-8", "html", "text/html; charset=utf-8",
            "mp4", "video/mp4", "mp3", "audio/mpeg", "smi", "application/smil", "vtt", "text/vtt",
            "jpg", "image/jpeg", "png", "image/png");

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        File log = new File(args.length > 2 ? args[2] : new File(root.getParentFile(), "requests.log").getPath());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root, log);
            } catch (IOException | RuntimeException e) {
                System.out.println("  error: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("serving " + root + " at http://127.0.0.1:" + port + "/ ; requests in " + log);
    }

    private static void serve(HttpExchange exchange, File root, File log) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String record = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (range != null ? " Range: " + range : "")
                + (body.length > 0 ? " body: " + new String(body, StandardCharsets.UTF_8) : "");
        System.out.println(record);
        synchronized (FileServer.class) {
            Files.write(log.toPath(), (record + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }

        String name = file.getName();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // a length of -1 means no body; 0 would mean chunked
        exchange.sendResponseHeaders(status, head || count == 0 ? -1 : count);
        if (head || count == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}
