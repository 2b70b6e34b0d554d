package com.veldara.iot.util;

public class HexUtil {
    /**
     * Turns each pair of hex digits, upper or lower case, into one byte: "05f0" gives 0x05, 0xF0.
     */
    public static byte[] hexToByteArray(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
