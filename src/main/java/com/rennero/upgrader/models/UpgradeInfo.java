/*
 * Holds the result of one upgrade run for the SAM report: the product, the from and to versions,
 * when it ran, the outcome and remarks.
 */
package com.rennero.upgrader.models;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of one upgrade run, reported to SAM: S for success, F for failure.
 */
@AllArgsConstructor
@Getter
@ToString
public class UpgradeInfo {

    /**
     * The constant names are sent as they are, so the tests expect "patch_status":"S"; renaming S
     * or F changes what SAM receives.
     */
    public enum PatchStatus {
        S, F
    }

    private Product product;
    private String fromVersion;
    private String toVersion;
    private ZonedDateTime runDateTime;
    private PatchStatus patchStatus;
    private String remarks;
}
