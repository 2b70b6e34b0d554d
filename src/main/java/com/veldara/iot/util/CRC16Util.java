/*
 * Computes a 16-bit CRC, starting from 0xFFFF, over byte values passed as ints; main prints the
 * result for a sample frame.
 */
package com.veldara.iot.util;

public class CRC16Util {
    public static int checkSum(int[] buffer) {
        int crc = 0xFFFF;
        for (int i = 0; i < buffer.length; i++) {
            // Only the low eight bits of each element enter the register, and an empty array
            // returns 0xFFFF unchanged.
            crc ^= (buffer[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) != 0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    public static void main(String[] args) {
        int[] buffer = new int[] { 0x05, 0x03, 0xF0, 0x4C, 0x00, 0x02 };
        int crcResult = checkSum(buffer);
        System.out.println(String.format("crcResult = %s", crcResult));
    }
}
