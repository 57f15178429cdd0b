/*
 * Supplies database credentials stored Base64-encoded and Blowfish-encrypted, and decrypts them
 * with the given key on every getter call rather than once.
 */
package com.rennero.upgrader.models;

import com.rennero.connectplus.encryption.Blowfish;

import java.util.Base64;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BlowfishDBCredentialProvider implements DBCredentialsProvider {

    private final String userName;
    private final String password;
    private final String decryptionKey;

    @Override
    public String getUserName() {
        return blowFishDecryption(userName);
    }

    @Override
    public String getPassword() {
        return blowFishDecryption(password);
    }

    /**
     * Any decoding or decryption failure, including invalid Base64, becomes a RuntimeException
     * whose text includes the cause's message.
     */
    private String blowFishDecryption(String encryptedData) {
        try {
            return Blowfish.blowfishDecryption(Base64.getDecoder().decode(encryptedData), decryptionKey);
        } catch (Exception ex) {
            throw new RuntimeException(String.format("Unable to get datasource with the given db config. Error message: %s",
                    ex.getMessage()));
        }
    }
}
