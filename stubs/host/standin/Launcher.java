/*
 * Stand-in for the host, Tomcat 9: starts the real one, embedded, with catalina.base at a site's
 * tomcat/ folder, and beside it the other stand-ins: the database driver, the SAM server and the
 * upgraded TFA app, whose version answer is the file tomcat/webapps/tfa/version served at /tfa.
 * The site folder is copied to target/run/ first, so that every start begins from it as it is.
 * Type "stop" and Enter to stop Tomcat.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class Launcher {

    public static void main(String[] args) throws Exception {
        Path site = copy(Paths.get(args[0]), Paths.get("target", "run", Paths.get(args[0]).getFileName().toString()));
        int port = Integer.getInteger("port", 8085);
        DatabaseStandIn.register(site.resolve("database.sql"));
        Path war = Paths.get("target", "webapp-upgrader.war");
        SamStandIn sam;
        try (ZipFile zip = new ZipFile(war.toFile())) {
            sam = new SamStandIn(site, samPort(zip.getInputStream(zip.getEntry("WEB-INF/classes/upgrader.properties"))), 300);
        }
        Tomcat tomcat = start(site, port, war);
        System.out.printf("[launcher] site %s: upgrader at http://localhost:%d/webapp-upgrader/upgrade?product=tfa, "
                + "TFA version at http://localhost:%d/tfa/version. Type stop to stop.%n", site, port, port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
            // waits for "stop"
        }
        if (line == null) {
            tomcat.getServer().await();
        }
        tomcat.stop();
        tomcat.destroy();
        sam.close();
    }

    /**
     * Tomcat with catalina.base at the site's tomcat/ folder, the TFA version file at /tfa and the
     * upgrader, a war or an unpacked web app folder, at /webapp-upgrader.
     */
    public static Tomcat start(Path site, int port, Path webapp) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(site.resolve("tomcat").toAbsolutePath().toString());
        // Embedded Tomcat does not read conf/server.xml under catalina.base, so the port is the
        // system property port, 8085 when unset, and not the connector port that a standalone
        // Tomcat 9 takes from that file.
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.getServer().setParentClassLoader(Launcher.class.getClassLoader());
        // addContext applies no WEB-INF/web.xml, so this folder serves only static files through
        // the default servlet, unlike a web app in a standalone Tomcat 9, which gets its web.xml
        // applied.
        Context tfa = tomcat.addContext("/tfa", site.resolve("tomcat/webapps/tfa").toAbsolutePath().toString());
        Tomcat.addServlet(tfa, "default", new DefaultServlet());
        tfa.addServletMappingDecoded("/", "default");
        // No JSP engine, and no scan of the launcher's own class path: only the web app is deployed.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context upgrader = tomcat.addWebapp("/webapp-upgrader", webapp.toAbsolutePath().toString());
        ((StandardJarScanner) upgrader.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return tomcat;
    }

    /**
     * The port of sam_url in the upgrader's settings.
     */
    public static int samPort(InputStream settings) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = settings) {
            properties.load(in);
        }
        return URI.create(properties.getProperty("sam_url")).getPort();
    }

    public static Path copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return to;
    }
}
