package com.rennero.upgrader.utils;

public class CommonUtils {
    public static int parseVersion(String version) {
        return Integer.parseInt(version.replaceAll("\\.", ""));
    }
}
