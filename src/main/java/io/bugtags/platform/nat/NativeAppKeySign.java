/*
 * Hashes the app key's UTF-8 bytes with SHA-256 and writes each of the 32 digest bytes as two
 * lowercase hex digits, giving 64 characters. ReportServer computes the same value and answers 401
 * to any request whose sign header differs.
 */
package io.bugtags.platform.nat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The sign header: the lowercase hex SHA-256 of the app key.
 */
public class NativeAppKeySign {

    public static String encrypt(String appKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(appKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads bytes below 16 with a zero and prints a negative byte as its unsigned
                // value, so -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
