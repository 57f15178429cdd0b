/*
 * Maps the configured driver name to a JDBC driver and builds connection URLs for it. parse turns
 * the config's Database_Driver value into a constant. connectionString loads that driver's class
 * and then formats the URL. cleanup deregisters drivers and stops the jTDS timer thread.
 */
package com.rennero.upgrader.models;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.sourceforge.jtds.util.TimerThread;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

@AllArgsConstructor
public enum Database {
    MSSQL("net.sourceforge.jtds.jdbc.Driver") {
        @Override
        public String connectionString(String host, String port, String database, String instance) {
            registerDatabaseDriver(getDriver());
            return String.format("jdbc:jtds:sqlserver://%s:%s/%s;instance=%s", host, port, database, instance);
        }
    },
    ORACLE("oracle.jdbc.driver.OracleDriver") {
        @Override
        public String connectionString(String host, String port, String database, String instance) {
            registerDatabaseDriver(getDriver());
            // Ignores the database argument and puts the instance where the thin URL expects the
            // SID.
            return String.format("jdbc:oracle:thin:@%s:%s:%s", host, port, instance);
        }
    };

    @Getter
    private String driver;

    public abstract String connectionString(String host, String port, String database, String instance);

    public static Database parse(String databaseDriver) {
        // Case-insensitive, so "MSSQL" and "mssql" both map to MSSQL; a null value throws
        // NullPointerException.
        switch (databaseDriver.toLowerCase()) {
            case "mssql":
                return MSSQL;
            case "oracle":
                return ORACLE;
            default:
                throw new RuntimeException(String.format("%s : Not supporting database %s", LOG_TAG, databaseDriver));
        }
    }

    private static void registerDatabaseDriver(String driver) {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Exception while loading the driver ", e);
        }
    }

    public static void cleanup() {
        unRegisterDatabaseDrivers();
        cleanupJtdsTimer();
    }

    public static void unRegisterDatabaseDrivers() {
        //Deregisters every JDBC driver known to the DriverManager
        try {
            // DriverManager returns only drivers visible to this class's loader, so drivers loaded
            // elsewhere stay registered.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                    //nothing we can do
                }
            }
        } catch (Exception e) {
            //ignored
        }
    }

    private static void cleanupJtdsTimer() {
        try {
            // Exceptions are swallowed, so stopping the timer cannot fail cleanup.
            TimerThread.stopTimer();
        } catch (Exception e) {
            //ignored
        }
    }
}
