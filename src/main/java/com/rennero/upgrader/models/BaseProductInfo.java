/*
 * Pairs a base product with its installed version and customer id. The two-argument constructor
 * leaves the product null, and the copying constructor attaches one. Both comparison methods use
 * that product, so it must be set before they are called.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class BaseProductInfo {

    private BaseProduct baseProduct;
    private String baseProductVersion;
    private String customerId;

    public BaseProductInfo(String baseProductVersion, String customerId) {
        this.baseProductVersion = baseProductVersion;
        this.customerId = customerId;
    }

    public BaseProductInfo(BaseProduct baseProduct, BaseProductInfo baseProductInfo) {
        this(baseProductInfo.baseProductVersion, baseProductInfo.customerId);
        this.baseProduct = baseProduct;
    }

    public boolean isNotCompatible(SAMVersionInfo samVersionInfo) {
        // True when the SAM version is newer than baseProductVersion.
        return baseProduct.shouldUpdateBaseProduct(samVersionInfo, this);
    }

    public String getVersionInSAM(SAMVersionInfo samVersionInfo) {
        return baseProduct.getVersionFromSAM(samVersionInfo);
    }
}
