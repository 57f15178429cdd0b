/*
 * Detects the operating system from the os.name property; any name that lacks "linux", ignoring
 * case, counts as Windows.
 */
package com.rennero.upgrader.utils;

public class PlatformUtils {

    public static boolean windowsPlatform(){
        return !linuxPlatform();
    }

    public static boolean linuxPlatform(){
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }
}
