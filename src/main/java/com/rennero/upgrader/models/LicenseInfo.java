/*
 * Carries a licence number and the base product code it belongs to, as a read-only pair.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class LicenseInfo {
    private String licenseNo;
    private String baseProductCode;
}
