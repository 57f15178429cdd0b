/*
 * Stand-in for the SAM server, which can't be had here: a small HTTP server for the paths the
 * upgrader calls. Version look-ups are answered from the site's sam/releases.json. A release is
 * its folder under sam/, subfolders included, packed into a .tar.gz and served with its
 * Content-Length in ten paced chunks; the MD5 it names is that of the very bytes it serves.
 * Posted tickets and status JSON are logged and appended to sam/posted.txt.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SamStandIn implements AutoCloseable {

    private final Path samDir;
    private final int chunkPauseMillis;
    private final HttpServer server;
    private final Map<String, byte[]> packed = new ConcurrentHashMap<>();

    public SamStandIn(Path siteDir, int port, int chunkPauseMillis) throws IOException {
        this.samDir = siteDir.resolve("sam");
        this.chunkPauseMillis = chunkPauseMillis;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/license_module/get_latest_version_url.php", exchange -> handle(exchange, this::versions));
        server.createContext("/releases/", exchange -> handle(exchange, this::release));
        server.createContext("/sam_posting.php", exchange -> handle(exchange, this::posted));
        server.createContext("/service/handle_json_request.php", exchange -> handle(exchange, this::posted));
        server.start();
        System.out.printf("[SAM stand-in] listening on http://localhost:%d, site %s%n", port, siteDir);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Exception ex) {
            System.out.printf("[SAM stand-in] %s %s failed: %s%n", exchange.getRequestMethod(), exchange.getRequestURI(), ex);
            respond(exchange, 500, String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * type=minimum lists the product's releases for every base product; type=compatible only the
     * one made for the given base product and base version.
     */
    private void versions(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean compatible = "compatible".equals(query.get("type"));
        JSONArray releases = new JSONObject(new String(Files.readAllBytes(samDir.resolve("releases.json")), StandardCharsets.UTF_8))
                .getJSONArray("releases");
        JSONArray details = new JSONArray();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getString("product_code").equals(query.get("product_code"))
                    && (!compatible || (release.getString("base_product_code").equals(query.get("base_product_code"))
                    && release.getString("compatible_version").equals(query.get("base_version"))))) {
                details.put(new JSONObject()
                        .put("product_code", release.getString("base_product_code"))
                        .put("compatible_version", release.getString("compatible_version"))
                        .put("minimum_version", release.getString("minimum_version"))
                        .put("download_path", String.format("http://localhost:%d/releases/%s.tar.gz",
                                server.getAddress().getPort(), release.getString("release")))
                        .put("file_hash", DigestUtils.md5Hex(pack(release.getString("release")))));
            }
        }
        String answer = new JSONObject().put("product_details", details).toString();
        System.out.printf("[SAM stand-in] %s -> %s%n", exchange.getRequestURI(), answer);
        respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void release(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/releases/".length()).replaceFirst("\\.tar\\.gz$", "");
        if (!Files.isDirectory(samDir.resolve(name)) || name.contains("/") || name.contains("..")) {
            respond(exchange, 404, "no such release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = pack(name);
        System.out.printf("[SAM stand-in] serving release %s, %d bytes%n", name, bytes.length);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream body = exchange.getResponseBody();
        int chunk = bytes.length / 10 + 1;
        for (int offset = 0; offset < bytes.length; offset += chunk) {
            body.write(bytes, offset, Math.min(chunk, bytes.length - offset));
            body.flush();
            Thread.sleep(chunkPauseMillis);
        }
    }

    private void posted(HttpExchange exchange) throws IOException {
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        System.out.printf("[SAM stand-in] POST %s: %s%n", exchange.getRequestURI().getPath(), body);
        Files.write(samDir.resolve("posted.txt"),
                String.format("%s %s%n", exchange.getRequestURI().getPath(), body).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        respond(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The release folder, its subfolders as entries of their own before their files, packed into
     * a gzipped tar; packed once, so that every download and every MD5 is of the same bytes.
     */
    private byte[] pack(String name) {
        return packed.computeIfAbsent(name, key -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Path release = samDir.resolve(key);
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes));
                 Stream<Path> files = Files.walk(release)) {
                for (Path file : files.filter(file -> !file.equals(release)).sorted().collect(Collectors.toList())) {
                    tar.putArchiveEntry(new TarArchiveEntry(file.toFile(), release.relativize(file).toString()));
                    if (Files.isRegularFile(file)) {
                        Files.copy(file, tar);
                    }
                    tar.closeArchiveEntry();
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            return bytes.toByteArray();
        });
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
