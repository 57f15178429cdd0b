/*
 * Stand-in for the base product's database (SQL Server through jTDS, Oracle for HQ), which can't
 * be had here. A java.sql.Driver that takes the jdbc:jtds:sqlserver: and jdbc:oracle:thin: URLs the
 * upgrader builds and hands them on to an in-memory H2 database in MSSQLServer or Oracle mode,
 * seeded from a site's SQL. The seed creates the database user, so H2 refuses a wrong user or
 * password.
 */
package standin;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class DatabaseStandIn implements Driver {

    private static final String MSSQL = "jdbc:jtds:sqlserver://";
    private static final String ORACLE = "jdbc:oracle:thin:@";
    private static final DatabaseStandIn INSTANCE = new DatabaseStandIn();
    private static final Driver H2 = org.h2.Driver.load();
    private static final Set<String> seeded = new HashSet<>();
    private static Path seed;
    private static int generation;

    /**
     * Registers the stand-in in place of the drivers found on the class path, so that it answers
     * the URLs the real drivers would take; a web app's own drivers register after it. Each call
     * starts with fresh databases, seeded from the given SQL file.
     */
    public static synchronized void register(Path seedSql) throws SQLException {
        seed = seedSql.toAbsolutePath();
        generation++;
        for (Driver driver : Collections.list(DriverManager.getDrivers())) {
            DriverManager.deregisterDriver(driver);
        }
        DriverManager.registerDriver(INSTANCE);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        boolean oracle = url.startsWith(ORACLE);
        // jdbc:jtds:sqlserver://host:port/database;instance=... or jdbc:oracle:thin:@host:port:SID
        String name = oracle ? url.substring(url.lastIndexOf(':') + 1)
                : url.substring(MSSQL.length()).replaceFirst("^[^/]*/?([^;]*).*$", "$1");
        String h2Url;
        synchronized (DatabaseStandIn.class) {
            h2Url = String.format("jdbc:h2:mem:%s_%d;MODE=%s;DB_CLOSE_DELAY=-1", name, generation, oracle ? "Oracle" : "MSSQLServer");
            if (seeded.add(h2Url)) {
                Properties owner = new Properties();
                owner.setProperty("user", "STANDIN_OWNER");
                owner.setProperty("password", UUID.randomUUID().toString());
                try (Connection connection = H2.connect(h2Url, owner); Statement statement = connection.createStatement()) {
                    statement.execute(String.format("RUNSCRIPT FROM '%s'", seed));
                }
            }
        }
        return H2.connect(h2Url, info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(MSSQL) || url.startsWith(ORACLE));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
