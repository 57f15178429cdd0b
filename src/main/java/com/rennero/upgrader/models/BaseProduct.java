/*
 * Describes each supported base product and how to find and query it. Each constant holds its
 * name, product code, relative path to its db_config.ini, feature flags and an optional version
 * parser. Each one also supplies its own way to read that config, to format and compare SAM
 * versions, and the SQL that returns the installed version and customer id. discover picks the
 * installed product by finding which config file exists under the deployment root and names that
 * product. The SAM helpers then pick this product's entry out of a SAMVersionInfo by product code.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.utils.IniUtils;
import com.rennero.versionvalidator.models.VersionInfo;
import com.rennero.versionvalidator.parser.DE6VersionParser;
import com.rennero.versionvalidator.parser.RPOS6VersionParser;
import com.rennero.versionvalidator.parser.RPOS7VersionParser;
import com.rennero.versionvalidator.parser.VersionParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

@AllArgsConstructor
@ToString
public enum BaseProduct {
    /**
     * RPOS7, RPOS6 and DE share one config path, so discover tells them apart only by PRODUCT_NAME
     * in the dbconfig section.
     */
    RPOS7("rpos7", "500-07.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
            true, true, new RPOS7VersionParser(), true) {
        @Override
        public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
            return getVersionFromSAM(samVersionInfo);
        }

        public String parseName(Path configFilePath) {
            return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
        }

        @Override
        public String samVersionFormat(String version) {
            // Prefixes the SAM number, so 12 becomes 7.0.0.RC12.
            return String.format("7.0.0.RC%s", version);
        }

        @Override
        public DbConfig discoverDbConfig() {
            Path configFilePath = dbConfigAbsolutePath();
            // Connection values come from the dbconfig section, and Database_Driver must be
            // present because Database.parse lowercases it.
            Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
                    "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
            Database database = Database.parse(values.get("Database_Driver"));
            return new DbConfig(database,
                    values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"), values.get("InstanceName"),
                    values.get("User_Name"), values.get("Password"),
                    IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_password")
            );
        }

        @Override
        public String queryToGetVersionAndCustomerId() {
            // Every product's query must return columns named msm_rcver and msm_customerid; DE and
            // HQ alias their own columns to these names.
            return "select msm_rcver, msm_customerid from med_shop_mast where msm_default = 1";
        }
    },
    RPOS6("rpos6", "500-06.5", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
            true, true, new RPOS6VersionParser(), true) {
        @Override
        public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
            return getVersionFromSAM(samVersionInfo);
        }

        @Override
        public String parseName(Path configFilePath) {
            return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
        }

        @Override
        public String samVersionFormat(String version) {
            // Splits the version into a major part and an optional minor part: "65.2" gives
            // "6.5_2", "65" gives "6.5", and three or more parts, as in "6.5.2", pass through
            // unchanged.
            String[] parts = version.split("\\.");
            if (parts.length > 2) {
                return version;
            }
            String major = parts[0];
            String minor = parts.length > 1 ? parts[1] : null;
            // Puts a dot between each pair of digits in the major part.
            return StringUtils.join(major.toCharArray(), '.')
                    + (minor == null ? "" : String.format("_%s", minor));
        }

        @Override
        public DbConfig discoverDbConfig() {
            Path configFilePath = dbConfigAbsolutePath();
            Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
                    "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
            Database database = Database.parse(values.get("Database_Driver"));
            return new DbConfig(database,
                    values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"), values.get("InstanceName"),
                    values.get("User_Name"), values.get("Password"),
                    IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_password")
            );
        }

        @Override
        public String queryToGetVersionAndCustomerId() {
            return "select msm_rcver,msm_customerid from med_shop_mast where msm_default = 1";
        }
    },
    DE("de", "200-06.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(),
            true, true, new DE6VersionParser(), true) {
        @Override
        public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
            return getVersionFromSAM(samVersionInfo);
        }

        @Override
        public String parseName(Path configFilePath) {
            return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
        }

        @Override
        public String samVersionFormat(String version) {
            return version;
        }

        @Override
        public DbConfig discoverDbConfig() {
            Path configFilePath = dbConfigAbsolutePath();
            Map<String, String> values = IniUtils.get(configFilePath, "dbconfig",
                    "IPAddress", "PortNo", "Database_Name", "InstanceName", "User_Name", "Password", "Database_Driver");
            Database database = Database.parse(values.get("Database_Driver"));
            return new DbConfig(database,
                    values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"), values.get("InstanceName"),
                    values.get("User_Name"), values.get("Password"),
                    IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
                    IniUtils.get(configFilePath, "dbconfig", "secured_password")
            );
        }

        @Override
        public String queryToGetVersionAndCustomerId() {
            // Joins each product config row with every shop row whose msm_shop_code is null, and
            // aliases the version column to msm_rcver.
            return "select msm_customerid,gpc_crnt_verid as msm_rcver from gft_product_config inner join med_shop_mast on (1=1) where msm_shop_code is null";
        }
    },
    /**
     * The only constant with isSupportAntennaAvailable, auto-upgrade and SAM status posting all
     * false and no version parser; its config sits under a different folder and is read as a
     * properties file.
     */
    HQ("hq", "300-03.0", Paths.get("..", "RenneRoHQ", "dev_help", "db_config.ini").toString(),
            false, false, null,false) {
        @Override
        public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
            // Drops the first eight characters of the compatible version. The result goes to
            // BaseProductVersion because HQ has no parser, so its first dot-separated part must be
            // an integer.
            return getVersionFromSAM(samVersionInfo).substring(8);
        }

        @Override
        public String parseName(Path configFilePath) {
            // The HQ config is read as plain properties, not by INI section.
            return IniUtils.getAsProperty(configFilePath, "PRODUCT_NAME");
        }

        @Override
        public String samVersionFormat(String version) {
            return version;
        }

        @Override
        public DbConfig discoverDbConfig() {
            Path configFilePath = dbConfigAbsolutePath();
            Map<String, String> values = IniUtils.readAsProperties(configFilePath,
                    "IPAddress", "PortNo", "Tns_Name", "User_Name", "Password", "Database_Driver");
            Database database = Database.parse(values.get("Database_Driver"));
            return new DbConfig(database,
                    values.get("IPAddress"), values.get("PortNo"), null, values.get("Tns_Name"),
                    values.get("User_Name"), values.get("Password"),
                    IniUtils.safeGetProperty(configFilePath, "ds_enabled"),
                    IniUtils.safeGetProperty(configFilePath, "secured_user_name"),
                    IniUtils.safeGetProperty(configFilePath, "secured_password")
            );
        }

        @Override
        public String queryToGetVersionAndCustomerId() {
            return "select customer_id as msm_customerid, product_version as msm_rcver from view_gst_customer_details";
        }
    };

    /**
     * discover compares this with PRODUCT_NAME from the config, ignoring case.
     */
    private String baseProductName;
    /**
     * getCurrentProductDetail compares this with SAM product codes, ignoring case.
     */
    @Getter
    private String baseProductCode;
    /**
     * Relative to the deployment root; see dbConfigAbsolutePath.
     */
    private String dbConfigPath;
    @Getter
    private boolean isSupportAntennaAvailable;
    @Getter
    private boolean isAutoUpgradeSupported;
    /**
     * Null only for HQ, which makes shouldUpdateBaseProduct fall back to BaseProductVersion.
     */
    @Getter
    private VersionParser versionParser;
    @Getter
    private boolean postUpgradeStatusToSAM;

    public abstract String parseName(Path configFilePath);

    /**
     * RPOS7 and RPOS6 reshape the version string here; DE and HQ return it unchanged.
     */
    public abstract String samVersionFormat(String version);

    public abstract DbConfig discoverDbConfig();

    public abstract String queryToGetVersionAndCustomerId();

    /**
     * Returns the compatible version from this product's SAM entry; getComparableVersionFromSAM
     * returns it unchanged for every constant except HQ.
     */
    public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
        return getCurrentProductDetail(samVersionInfo).getCompatibleVersion();
    }

    public abstract String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo);

    /**
     * Returns the minimum version of this product's SAM entry, not its compatible version.
     */
    public String getAppVersionFromSAM(SAMVersionInfo samVersionInfo) {
        return getCurrentProductDetail(samVersionInfo).getMinimumVersion();
    }

    public String getAppDownloadURL(SAMVersionInfo samVersionInfo) {
        return getCurrentProductDetail(samVersionInfo).getDownloadPath();
    }

    public String getFileHashValue(SAMVersionInfo samVersionInfo) {
        return getCurrentProductDetail(samVersionInfo).getFileHash();
    }

    /**
     * Picks the first SAM product detail whose code equals baseProductCode, ignoring case. It
     * throws when SAM lists none, so every SAM getter above fails the same way.
     */
    public SAMProductDetail getCurrentProductDetail(SAMVersionInfo samVersionInfo) {
        return samVersionInfo.getProductDetails().stream()
                .filter(item -> item.getProductCode().equalsIgnoreCase(getBaseProductCode()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("Could not find sam version info for BaseProduct %s - %s",
                        baseProductName, baseProductCode)));
    }

    /**
     * True when SAM offers a newer version than the installed one. The parser comes from the
     * BaseProductInfo's product, not from this constant. Without a parser, only the major and
     * minor numbers are compared: SAM "3.10" against installed "3.9" gives true, and equal
     * versions give false.
     */
    public boolean shouldUpdateBaseProduct(SAMVersionInfo samVersionInfo, BaseProductInfo baseProductInfo) {
        String versionFromSAM = getComparableVersionFromSAM(samVersionInfo);
        String versionFromProduct = baseProductInfo.getBaseProductVersion();
        VersionParser versionParser = baseProductInfo.getBaseProduct().getVersionParser();
        return versionParser == null
                ? new BaseProductVersion(versionFromSAM).isGreaterThan(new BaseProductVersion(versionFromProduct))
                : versionParser.parse(versionFromSAM).isNewer(versionParser.parse(versionFromProduct));
    }

    private static int getVersionAsInteger(String version) {
        return Integer.parseInt(version.replaceAll("\\.", ""));
    }

    /**
     * Joins the root and the relative path without normalising, so root /opt/tomcat gives
     * /opt/tomcat/../WebReporter/dev_help/db_config.ini.
     */
    public Path dbConfigAbsolutePath() {
        return Paths.get(deploymentRootPath().toString(), dbConfigPath);
    }

    /**
     * Prefers the catalina.base system property, then catalina.home, then the parent of user.dir,
     * and throws only when all three are unset.
     */
    private Path deploymentRootPath() {
        String catalinaBase = System.getProperty("catalina.base");
        String catalinaHome = System.getProperty("catalina.home");
        String userDir = System.getProperty("user.dir");
        if (catalinaBase != null) {
            return Paths.get(catalinaBase);
        } else if (catalinaHome != null) {
            return Paths.get(catalinaHome);
        } else if (userDir != null) {
            return Paths.get(userDir, "..");
        } else {
            throw new RuntimeException(String.format("%s : Unable to discover deployment root directory", LOG_TAG));
        }
    }

    /**
     * Returns the first constant in declaration order whose config file is not known to be missing
     * and whose PRODUCT_NAME matches its name, ignoring case. Files.notExists is false when
     * existence cannot be determined, so such a file is still read. Throws when no constant
     * matches.
     */
    public static BaseProduct discover() {
        Optional<BaseProduct> baseProductOptional = Arrays.stream(BaseProduct.values())
                .filter(baseProduct -> !Files.notExists(baseProduct.dbConfigAbsolutePath())
                        && baseProduct.baseProductName.equalsIgnoreCase(baseProduct.parseName(baseProduct.dbConfigAbsolutePath())))
                .findFirst();
        if (baseProductOptional.isPresent()) {
            return baseProductOptional.get();
        } else {
            throw new RuntimeException(String.format("%s : Unable to find the db config files from the pre configured locations" +
                    " - hence unable to discover product", LOG_TAG ));
        }
    }

    /**
     * Needs a version parser, which HQ does not have.
     */
    public VersionInfo parseVersion(String version) {
        return versionParser.parse(version);
    }
}
