/*
 * Holds the version the running app reports and decides whether it already meets SAM's minimum.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.utils.CommonUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The version the deployed app reports about itself.
 */
@AllArgsConstructor
@Getter
@ToString
public class UpgradingAppVersion {

    private String appVersion;

    public boolean isLatest(String minimumVersion) {
        // Equal versions count as latest. The tests expect 2.10 to reach 2.9.1 and 2.1.10 not to
        // reach 2.2.0, so the result rests on parseVersion comparing parts as numbers.
        return CommonUtils.parseVersion(appVersion) >= CommonUtils.parseVersion(minimumVersion);
    }
}
