/*
 * Stand-in for the outside versionvalidator library, which no registry serves: a parsed version,
 * compared number by number.
 */
package com.rennero.versionvalidator.models;

public class VersionInfo {

    private final int[] parts;

    public VersionInfo(int... parts) {
        this.parts = parts;
    }

    /**
     * True when this version is newer than the other; a missing part counts as 0.
     */
    public boolean isNewer(VersionInfo other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }
}
