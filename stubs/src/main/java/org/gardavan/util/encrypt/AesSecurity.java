// Stand-in for the maker's util library: AES (ECB, PKCS5 padding) of bytes to Base64 text and back.
package org.gardavan.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesSecurity {

    public static final AesSecurity defaultInstantce = new AesSecurity(
            System.getProperty("aes.security.key", "gardavan.aes.key"));

    private final SecretKeySpec key;

    public AesSecurity(String key) {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    public byte[] decrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        try {
            return cipher.doFinal(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
