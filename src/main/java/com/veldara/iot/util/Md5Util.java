/*
 * Hashes a string with MD5 and returns the digest as lowercase hexadecimal, or null if hashing
 * throws; main hashes the default uid, the default username and a sample rn joined with no
 * separator.
 */
package com.veldara.iot.util;

import java.security.MessageDigest;

public class Md5Util {
    public static final String DEFAULT_ALGORITHM = "MD5";

    public static String encrypt(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(DEFAULT_ALGORITHM);
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on different platforms.
            messageDigest.update(data.getBytes());
            byte[] encryptBytes = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte encryptByte : encryptBytes) {
                String encryptString = Integer.toHexString(0xff & encryptByte);
                // Pads single-digit bytes, for example 0x0a gives "a" and then "0a", so a
                // successful result is always 32 characters.
                while (encryptString.length() < 2) {
                    encryptString = "0" + encryptString;
                }
                stringBuilder.append(encryptString);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main(String[] args) {
        String uid = Config.DEFAULT_UID;
        String username = Config.DEFAULT_USERNAME;
        String rn = "1";
        String tcn1 = encrypt(uid + username + rn);
        System.out.println(String.format("tcn1 = %s", tcn1));
    }
}
