/*
 * Gives repositories JDBC helpers. Each call looks up DbConfig from the base product, opens a
 * DriverManager connection, runs one plain Statement and closes everything through
 * try-with-resources before returning. There is no pooling, and each statement runs in the JDBC
 * default auto-commit mode. SQLExceptions are wrapped in RuntimeException messages prefixed with
 * LOG_TAG.
 */
package com.rennero.upgrader.repo;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.DbConfig;
import com.rennero.upgrader.repo.rowmappers.SingleRowMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;
import java.util.logging.Logger;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class BaseRepo {

    private static Logger logger = Logger.getLogger(BaseRepo.class.getName());

    // Low Level Methods

    private <T> T withConnection(BaseProduct baseProduct, Function<Connection, T> handler) {
        // Config is looked up afresh on every call. RuntimeExceptions from the handler pass
        // through unwrapped. An SQLException thrown while opening or while closing the connection
        // both get the connection-error message below.
        DbConfig dbConfig = baseProduct.discoverDbConfig();
        try (Connection connection = DriverManager.getConnection(
                dbConfig.connectionString(),
                dbConfig.getUsername(),
                dbConfig.getPassword())) {
            return handler.apply(connection);
        } catch (SQLException ex) {
            String errorMsg = "%s : Unable to get the database connection for base product : %s";
            throw new RuntimeException(String.format(errorMsg, LOG_TAG, baseProduct.name()), ex);
        }
    }

    protected <T> T executeQuery(BaseProduct baseProduct, String query, SingleRowMapper<T> mapper) {
        return withConnection(baseProduct, connection -> {
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(query)) {
                // The mapper gets the ResultSet positioned before its first row and must read
                // everything it needs before returning, because the set is closed right after.
                return mapper.map(resultSet);
            } catch (SQLException ex) {
                String errorMsg = "%s : Encountered an error in getting the result set";
                throw new RuntimeException(String.format(errorMsg, LOG_TAG), ex);
            }
        });
    }

    /**
     * Used for INSERT, UPDATE or DELETE; returns the affected-row count from executeUpdate.
     */
    protected int executeQuery(BaseProduct baseProduct, String query) {
        return withConnection(baseProduct, connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(query);
            } catch (SQLException ex) {
                String errorMsg = "%s : Encountered an error in executing the query";
                throw new RuntimeException(String.format(errorMsg, LOG_TAG), ex);
            }
        });
    }
}
