/*
 * Source of a database user name and password; BlowfishDBCredentialProvider decrypts both.
 */
package com.rennero.upgrader.models;

public interface DBCredentialsProvider {

    String getUserName();

    String getPassword();
}
