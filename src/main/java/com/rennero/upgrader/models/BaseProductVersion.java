/*
 * Compares dotted version strings by their first two parts as integers. isGreaterThan is true when
 * the major part is larger, or when it is equal and the minor part is larger. So "7.10" beats
 * "7.9" and "8" beats "7.9", but "7.2.5" against "7.2.1" gives false, because later parts are
 * ignored.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class BaseProductVersion {
    private String version;

    public boolean isGreaterThan(BaseProductVersion versionTwo) {
        return isMajorVersionGreaterThan(versionTwo)
                || (isMajorVersionEqualTo(versionTwo) && isMinorVersionGreaterThan(versionTwo));
    }

    private boolean isMajorVersionGreaterThan(BaseProductVersion version) {
        return getMajorVersion() > version.getMajorVersion();
    }

    private boolean isMinorVersionGreaterThan(BaseProductVersion version) {
        return getMinorVersion() > version.getMinorVersion();
    }

    private boolean isMajorVersionEqualTo(BaseProductVersion version) {
        return getMajorVersion() == version.getMajorVersion();
    }

    private int getMajorVersion() {
        return Integer.parseInt(version.split("\\.")[0]);
    }

    private int getMinorVersion() {
        // No dot means a minor of 0; a part that is not a number throws NumberFormatException.
        return version.contains(".") ? Integer.parseInt(version.split("\\.")[1]) : 0;
    }
}
