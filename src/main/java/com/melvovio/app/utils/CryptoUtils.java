package com.melvovio.app.utils;

import android.content.Context;

import java.security.MessageDigest;

public class CryptoUtils {

    /**
     * The database passphrase: a hex SHA-256 of the package name and both parts, so the same
     * file opens on every launch.
     */
    public static String deriveKey(Context context, String part1, String part2) {
        try {
            // Changing the package name, a part or the encoding changes the key, and the existing
            // database no longer opens with it.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + part1 + part2).getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps leading zeros and prints bytes unsigned. For example, 10 gives "0a"
                // and -1 gives "ff", so the key is always 64 characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
