/*
 * A single constant that every utility class shares through static import.
 */
package com.rennero.upgrader.utils;

/**
 * Tag prefixed to the upgrader's log and error messages.
 */
public class TagUtils {
    public static final String LOG_TAG = "[WEBAPP-UPGRADER]";
}
