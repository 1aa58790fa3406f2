// Stand-in for the pack CDN (cdn.packhost.example in the mod's default settings): serves the files of one folder on
// localhost for GET and HEAD, with Content-Length, an S3-style ETag (the file's MD5 in hex, in quotes), a byte range
// answered with 206 and that slice, and 404 for a missing file.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdnServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Each file's MD5, keyed on its path, size and modification time, so a chunked download hashes it once. */
    private static final Map<String, String> MD5S = new ConcurrentHashMap<>();

    private CdnServer() {
    }

    /** Usage: CdnServer folder port. */
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[0]);
        HttpServer server = start(folder, Integer.parseInt(args[1]));
        System.out.println("[CDN] Serving " + folder.toAbsolutePath() + " at http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving {@code folder} on the loopback address; port 0 picks a free port. */
    public static HttpServer start(Path folder, int port) throws IOException {
        return start(exchange -> serve(folder, exchange), port);
    }

    /** Starts {@code handler} on the loopback address; port 0 picks a free port. */
    public static HttpServer start(HttpHandler handler, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Answers one request with the file that its path names in {@code folder}. */
    public static void serve(Path folder, HttpExchange exchange) throws IOException {
        try (exchange) {
            Path root = folder.toAbsolutePath().normalize();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long size = Files.size(file);
            long start = 0;
            long end = size - 1;
            int status = 200;
            String key = file + "|" + size + "|" + Files.getLastModifiedTime(file).toMillis();
            String md5 = MD5S.get(key);
            if (md5 == null) {
                md5 = md5(file);
                MD5S.put(key, md5);
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (range.matches()) {
                start = Long.parseLong(range.group(1));
                end = range.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(range.group(2)));
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            long length = end - start + 1;
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, length);
            try (FileChannel channel = FileChannel.open(file)) {
                channel.transferTo(start, length, Channels.newChannel(exchange.getResponseBody()));
            }
        }
    }

    private static String md5(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
