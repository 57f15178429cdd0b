/*
 * Stand-in for the outside versionvalidator library, which no registry serves: reads a version
 * text of one base product's form. Each form is a pattern whose groups are the version's numbers.
 */
package com.rennero.versionvalidator.parser;

import com.rennero.versionvalidator.models.VersionInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VersionParser {

    private final Pattern pattern;

    protected VersionParser(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * Throws IllegalArgumentException for text that is not of this parser's form.
     */
    public VersionInfo parse(String version) {
        Matcher matcher = pattern.matcher(version == null ? "" : version.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format("Malformed version %s", version));
        }
        int[] parts = new int[matcher.groupCount()];
        for (int i = 0; i < parts.length; i++) {
            String group = matcher.group(i + 1);
            parts[i] = group == null ? 0 : Integer.parseInt(group);
        }
        return new VersionInfo(parts);
    }
}
