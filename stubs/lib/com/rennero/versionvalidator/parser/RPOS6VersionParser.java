/*
 * Stand-in for the outside versionvalidator library, which no registry serves: RPOS6 versions
 * such as 6.5_2 and 6.5.
 */
package com.rennero.versionvalidator.parser;

public class RPOS6VersionParser extends VersionParser {

    public RPOS6VersionParser() {
        super("(\\d+)\\.(\\d+)(?:_(\\d+))?");
    }
}
