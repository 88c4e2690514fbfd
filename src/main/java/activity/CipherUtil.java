/*
 * Wraps DsConverter's AES routines with one fixed key and IV so that strings can round-trip
 * through Base64 text. encrypt turns text into ciphertext and then into single-line Base64, and
 * decrypt reverses both steps. Either method returns null when an exception is thrown.
 */
package activity;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.ui.DsConverter;

public class CipherUtil {
    /**
     * 传给 DsConverter 加解密方法的参数（ASCII 字节）
     */
    private static final byte[] key = "PLACEHOLDER_32_BYTE_SECRET_VALUE".getBytes();
    private static final byte[] iv = "PLACEHOLDER_16_B".getBytes();

    /**
     * 解密
     */
    public static String decrypt(String encrypted) {
        // Null and empty input are returned unchanged, without calling the cipher.
        if (encrypted == null || encrypted.isEmpty())
            return encrypted;

        try {
            byte[] ciphertext = Base64.decode(encrypted, Base64.DEFAULT);

            byte[] plaintext = DsConverter.aesDecrypt(iv, key, ciphertext);

            return (plaintext == null ? null : new String(plaintext, StandardCharsets.UTF_8));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 加密
     */
    public static String encrypt(String decrypted) {
        try {
            if (decrypted == null)
                decrypted = "";

            byte[] ciphertext = DsConverter.aesEncrypt(iv, key, decrypted.getBytes());

            // Base64.DEFAULT wraps long output with line breaks, so these are stripped to keep the
            // result one token that can sit inside a JSON string.
            return new String(Base64.encode(ciphertext, Base64.DEFAULT)).replace("\n", "").replace("\r", "").trim();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
