/*
 * Gives each test its own copy of the example site in a temp folder, with a free port written into
 * the database seed and the JDBC driver pointed at that seed. It also runs a SAM server and, on
 * request, Tomcat serving the web app. Tests read and edit site files, call the upgrade endpoint
 * and poll with await. close stops only SAM.
 */
package com.rennero.upgrader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;

import standin.DatabaseStandIn;
import standin.Launcher;
import standin.SamStandIn;

/**
 * A copy of the example RPOS7 site with its database and SAM stand-ins, and on demand Tomcat with
 * the web app as web.xml joins it.
 */
public class TestSite implements AutoCloseable {

    public final Path dir;
    public final int port;
    private final SamStandIn sam;
    private Tomcat tomcat;

    public TestSite() throws Exception {
        // Each site is a fresh copy, so edits made by one test never reach the next.
        dir = Launcher.copy(Paths.get("stubs/sites/rpos7"), Files.createTempDirectory("site").resolve("rpos7"));
        // Port 0 lets the OS pick a free port. The socket is closed at once so Tomcat can bind it,
        // though another process could take it first.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Every quoted '8085' in the seed becomes this site's port, before the driver ever runs
        // the seed.
        write("database.sql", read("database.sql").replace("'8085'", "'" + port + "'"));
        // Must be set before Tomcat starts: it makes Tomcat work under the site's tomcat folder,
        // where tests read tomcat/webapps/tfa/version.
        System.setProperty("catalina.base", dir.resolve("tomcat").toString());
        // Databases are seeded on first connection, so tests may still append to database.sql
        // after this call, as long as they do so before anything connects.
        DatabaseStandIn.register(dir.resolve("database.sql"));
        // The SAM port comes from the same upgrader.properties the web app reads, so both sides
        // agree on it.
        sam = new SamStandIn(dir, Launcher.samPort(TestSite.class.getClassLoader().getResourceAsStream("upgrader.properties")), 100);
    }

    public TestSite startTomcat() throws Exception {
        tomcat = Launcher.start(dir, port, Paths.get("src/main/webapp"));
        return this;
    }

    public void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    public String read(String file) throws IOException {
        Path path = dir.resolve(file);
        // A missing file reads as an empty string, so a test can assert on sam/posted.txt before
        // anything has been posted.
        return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }

    public void write(String file, String content) throws IOException {
        // Parent folders are created first, so a test can write a new path such as
        // sam/tfa-2.1.0/webapp_deploy.sh.
        Files.createDirectories(dir.resolve(file).getParent());
        Files.write(dir.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    /**
     * The status code, a space and the body.
     */
    public String call(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + "/webapp-upgrader/upgrade?product=tfa").openConnection();
        connection.setRequestMethod(method);
        int code = connection.getResponseCode();
        // Codes of 400 and above carry their body on the error stream. The stream may be null,
        // which leaves just the code and a space, such as "200 ".
        try (InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + (body == null ? "" : IOUtils.toString(body, StandardCharsets.UTF_8));
        }
    }

    public static void await(long seconds, Check check) throws Exception {
        // Polls every 100 ms and throws AssertionError once the deadline passes; an exception from
        // the check propagates at once.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    public interface Check {
        boolean done() throws Exception;
    }

    @Override
    public void close() throws Exception {
        // Tomcat is left running: a stop ends the web app's process-wide services for the JVM.
        sam.close();
    }
}
