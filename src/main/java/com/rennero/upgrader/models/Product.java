/*
 * Lists the deployable apps and maps a request's product name to one of them, ignoring case. Each
 * constant also carries the product code sent to SAM, its artifact file name and whether automatic
 * upgrade applies.
 */
package com.rennero.upgrader.models;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

/**
 * The web apps this upgrader deploys. The name is the request parameter, the working folder and
 * the first argument of the deploy script.
 */
@AllArgsConstructor
@Getter
public enum Product {
    TFA("tfa", "710-01.0", "tfa.tar.gz", true);

    private String name;
    private String productCode;
    private String artifactName;
    private Boolean autoUpgradeCompatible;

    public static Product fromName(String name) {
        // An unknown or null name throws IllegalArgumentException rather than returning null,
        // since equalsIgnoreCase(null) is false.
        return Stream.of(values())
                .filter(product -> product.name.equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("%s : Unknown product %s", LOG_TAG, name)));
    }

    /**
     * The deployed app answers {"appVersion": "..."} here.
     */
    public String versionUrl(String baseUrl) {
        return String.format("%s/%s/version", baseUrl, name);
    }
}
