/*
 * Stand-in for the outside connectplus encryption library, which no registry serves: Blowfish
 * decryption done with javax.crypto, the key's bytes as the key.
 */
package com.rennero.connectplus.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {

    public static String blowfishDecryption(byte[] encrypted, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
