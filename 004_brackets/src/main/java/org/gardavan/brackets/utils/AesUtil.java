package org.gardavan.brackets.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.gardavan.util.encrypt.AesSecurity;

/**
 * Transport coding of the password field between the web page and the server: AES (ECB, PKCS5 padding)
 * with the key below, Base64 text.
 */
public class AesUtil {

    public static final String KEY = "brackets.web.key";

    private static final AesSecurity AES = new AesSecurity(KEY);

    public static String deCode(String text) throws GeneralSecurityException {
        return new String(AES.decrypt(text), StandardCharsets.UTF_8);
    }

    public static String enCode(String text) throws GeneralSecurityException {
        return AES.encrypt(text.getBytes(StandardCharsets.UTF_8));
    }
}
