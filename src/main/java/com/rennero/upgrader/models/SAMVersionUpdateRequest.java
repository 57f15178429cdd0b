/*
 * Serializes one UpgradeInfo together with the two identity strings into the JSON posted to SAM.
 * product_code is taken from the upgraded Product, not from the base product.
 */
package com.rennero.upgrader.models;

import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;

import org.json.JSONObject;

/**
 * The upgrade status posted to SAM, identified by the licence identity and its MD5.
 */
@AllArgsConstructor
public class SAMVersionUpdateRequest {

    private String identity;
    private String eIdentity;
    private UpgradeInfo upgradeInfo;

    public String getAsJson() {
        // org.json drops a key whose value is null, so a null fromVersion or remarks leaves that
        // key out; a null upgradeInfo or runDateTime throws NullPointerException.
        return new JSONObject()
                .put("identity", identity)
                .put("e_identity", eIdentity)
                .put("product_code", upgradeInfo.getProduct().getProductCode())
                .put("from_version", upgradeInfo.getFromVersion())
                .put("to_version", upgradeInfo.getToVersion())
                .put("run_datetime", upgradeInfo.getRunDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("patch_status", upgradeInfo.getPatchStatus())
                .put("remarks", upgradeInfo.getRemarks())
                .toString();
    }
}
