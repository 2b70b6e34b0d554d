/*
 * Holds shared command names, device and server connection defaults, and two random-number helpers
 * that draw from one static SecureRandom; main prints a sample from each helper.
 */
package com.veldara.iot.util;

import java.security.SecureRandom;

public class Config {
    public static final String QUERY_CMD = "query";
    public static final String LOGIN_CMD = "login";
    public static final String LOGOUT_CMD = "logout";
    public static final String PWM_CMD = "pwm";
    public static final String UART_CMD = "uart";
    public static final String GETUART_CMD = "getUart";
    public static final String MODBUS_CMD = "modbus";

    public static final String DEFAULT_UID = "MT76810C4303316D";
    public static final String DEFAULT_USERNAME = "admin";
    public static final String DEFAULT_PASSWORD = "admin";
    public static final String DEFAULT_DEVICE_IP = "10.0.0.12";
    public static final int DEFAULT_PORT = 3479;
    /**
     * Timeouts here are in milliseconds, so 10 * 1000 is ten seconds.
     */
    public static final int SOCKET_TIMEOUT = 10 * 1000;
    public static final String BROADCAST_IP = "255.255.255.255";
    public static final int BROADCAST_TIMEOUT = 3 * 1000;

    public static final String SERVER_IP = "203.0.113.10";
    public static final int SERVER_PORT = 80;
    public static final int HTTP_CLIENT_TIMEOUT = 10 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static int getRn() {
        // The bound is exclusive, so the result lies between 0 and 2147483646.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public static long getSeq() {
        int min = 0;
        long max = 9999999999L;
        // The range is 10000000000, and nextDouble is in [0, 1), so truncating the product gives
        // at most 9999999999, a value of up to ten decimal digits.
        long range = max - min + 1;
        long fraction = (long) (RANDOM.nextDouble() * range);
        long seq = fraction + min;
        return seq;
    }

    public static void main(String[] args) {
        long rn = getRn();
        System.out.println(String.format("rn = %s", rn));

        long seq = getSeq();
        System.out.println(String.format("seq = %s", seq));
    }
}
