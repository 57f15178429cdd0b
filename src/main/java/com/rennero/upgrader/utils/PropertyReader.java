/*
 * Loads upgrader.properties from the classpath once, when the enum constant is first used, and
 * serves its values by name.
 */
package com.rennero.upgrader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;
import static java.lang.String.format;

/**
 * Settings read once from upgrader.properties on the web app's classpath.
 */
public enum PropertyReader {
    INSTANCE;

    private final Properties properties = new Properties();

    PropertyReader() {
        try (InputStream in = PropertyReader.class.getClassLoader().getResourceAsStream("upgrader.properties")) {
            // A missing resource gives a null stream, which load rejects with
            // NullPointerException. That case and a read error both become IllegalStateException,
            // which is thrown during enum initialization and so surfaces as
            // ExceptionInInitializerError on first use.
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException(format("%s : Unable to read upgrader.properties", LOG_TAG), e);
        }
    }

    public String getProperty(String name) {
        // An unknown name gives null.
        return properties.getProperty(name);
    }
}
