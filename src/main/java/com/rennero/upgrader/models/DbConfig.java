/*
 * Holds one site's connection settings and answers the connection string and the login
 * credentials. The connection string comes from the Database value. The user name and password
 * come from the plain fields unless dsEnabled parses as true, in which case a Blowfish provider
 * built from the secured fields supplies them.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;

/**
 * Connection settings read from the base product's db_config.ini. With ds_enabled set to true the
 * secured, Blowfish-encrypted user name and password are used instead of the plain ones.
 */
@AllArgsConstructor
public class DbConfig {

    private Database database;
    private String host;
    private String port;
    private String databaseName;
    private String instance;
    private String userName;
    private String password;
    private String dsEnabled;
    private String securedUserName;
    private String securedPassword;

    public String connectionString() {
        return database.connectionString(host, port, databaseName, instance);
    }

    public String getUsername() {
        // Boolean.parseBoolean is true only for "true" in any case, so null, an empty value or
        // "yes" all fall back to the plain userName.
        return Boolean.parseBoolean(dsEnabled) ? securedCredentials().getUserName() : userName;
    }

    public String getPassword() {
        return Boolean.parseBoolean(dsEnabled) ? securedCredentials().getPassword() : password;
    }

    private DBCredentialsProvider securedCredentials() {
        // A new provider is built on every call, so getUsername and getPassword each build their
        // own.
        return new BlowfishDBCredentialProvider(securedUserName, securedPassword, "BLOWFISH_KEY_PLACEHOLDER");
    }
}
