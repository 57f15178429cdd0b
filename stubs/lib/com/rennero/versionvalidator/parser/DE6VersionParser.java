/*
 * Stand-in for the outside versionvalidator library, which no registry serves: DE versions, dotted
 * numbers such as 6.0.12.
 */
package com.rennero.versionvalidator.parser;

public class DE6VersionParser extends VersionParser {

    public DE6VersionParser() {
        super("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?");
    }
}
