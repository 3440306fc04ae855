/*
 * Stand-in for the channel framework's log helper (the framework can't be had here): prints the line.
 */
package com.ijunhai.sdk.common.util;

public class Log {
    public static void d(String msg) {
        System.out.println("[channel] " + msg);
    }
}
