/*
 * Reads one element of SAM's product_details array into read-only fields.
 */
package com.rennero.upgrader.models;

import lombok.Getter;
import lombok.ToString;

import org.json.JSONObject;

/**
 * For one base product code: the base version needed, the minimum app version, the release URL
 * and its MD5.
 */
@Getter
@ToString
public class SAMProductDetail {

    private String productCode;
    private String compatibleVersion;
    private String minimumVersion;
    private String downloadPath;
    private String fileHash;

    /**
     * product_code, minimum_version and download_path are required, so a missing one throws
     * JSONException; compatible_version and file_hash may be absent and then stay null.
     */
    public SAMProductDetail(JSONObject json) {
        this.productCode = json.getString("product_code");
        this.compatibleVersion = json.optString("compatible_version", null);
        this.minimumVersion = json.getString("minimum_version");
        this.downloadPath = json.getString("download_path");
        this.fileHash = json.optString("file_hash", null);
    }
}
