/*
 * Chooses how SAM is asked for the target version. MINIMUM asks by product alone, while COMPATIBLE
 * also passes the base product and its version.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.services.SamService;

public enum UpgradeType {
    MINIMUM {
        @Override
        public SAMVersionInfo getSAMVersionInfo(SamService samService, Product product, BaseProduct baseProduct, String baseProductVersion) {
            return samService.getVersionFromSAM(product);
        }
    },
    COMPATIBLE {
        @Override
        public SAMVersionInfo getSAMVersionInfo(SamService samService, Product product, BaseProduct baseProduct, String baseProductVersion) {
            return samService.getVersionFromSAM(product, baseProduct, baseProductVersion);
        }
    };

    /**
     * MINIMUM ignores baseProduct and baseProductVersion, so only COMPATIBLE needs them to be set.
     */
    public abstract SAMVersionInfo getSAMVersionInfo(SamService samService, Product product, BaseProduct baseProduct, String baseProductVersion);
}
