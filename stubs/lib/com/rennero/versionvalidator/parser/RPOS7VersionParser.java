/*
 * Stand-in for the outside versionvalidator library, which no registry serves: RPOS7 versions
 * such as 7.0.0.RC5.
 */
package com.rennero.versionvalidator.parser;

public class RPOS7VersionParser extends VersionParser {

    public RPOS7VersionParser() {
        super("(\\d+)\\.(\\d+)\\.(\\d+)\\.RC(\\d+)");
    }
}
