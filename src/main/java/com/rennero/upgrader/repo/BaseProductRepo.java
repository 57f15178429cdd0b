/*
 * Reads the base product's version, customer id, license number, product code and peer-group port
 * from its database, and queues a CRM posting record there. Each method goes through the inherited
 * executeQuery overloads, so each call opens its own connection. Every read method throws
 * RuntimeException when its query returns no row, so callers get a value or an exception.
 */
package com.rennero.upgrader.repo;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.LicenseInfo;
import com.rennero.upgrader.repo.rowmappers.BaseProductInfoRowMapper;

import java.sql.SQLException;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class BaseProductRepo extends BaseRepo {

    public BaseProductInfo getBaseProductInfo(BaseProduct baseProduct) {
        String query = baseProduct.queryToGetVersionAndCustomerId();

        // The mapper returns null for an empty result set rather than throwing, which is why the
        // null check follows.
        BaseProductInfo baseProductInfo = executeQuery(baseProduct, query, new BaseProductInfoRowMapper(baseProduct));
        if (baseProductInfo == null) {
            throw new RuntimeException("Zero records returned for base product information, unable to proceed");
        }
        // The returned object is built from baseProduct together with the mapped row, not the
        // mapper's result as is.
        return new BaseProductInfo(baseProduct, baseProductInfo);
    }

    public LicenseInfo getLicenseInfo(BaseProduct baseProduct) {
        // The query has no WHERE clause and only the first row is read; any further rows are
        // ignored.
        String query = "SELECT msm_rad_lic_no AS lic_no, MSM_BASE_PRDCODE AS prod_code FROM med_shop_mast";
        return executeQuery(baseProduct, query, rs -> {
            try {
                if (!rs.next()) {
                    throw new RuntimeException("No rows available in med_shop_mast to retrieve license info");
                }
                return new LicenseInfo(rs.getString("lic_no"), rs.getString("prod_code"));
            } catch (SQLException ex) {
                throw new RuntimeException(String.format("%s : Encountered error while fetching license info - %s", LOG_TAG, ex.getMessage()), ex);
            }
        });
    }

    public void postToCRM(BaseProduct baseProduct, String xmlData) {
        // Escape single quotes so the data cannot break out of the SQL string literal
        String escapedData = xmlData == null ? null : xmlData.replace("'", "''");
        // The record is always stored with purpose POST_TFA_ISSUE and status 'P', and its
        // timestamp comes from the database's GETDATE() rather than the JVM clock.
        String query = "insert into POST_TO_CRM(PTC_PURPOSE,PTC_META_DATA, PTC_STATUS, PTC_DATETIME) values " +
                "('POST_TFA_ISSUE', " +
                (escapedData == null ? "NULL" : "'" + escapedData + "'") + ", " +
                "'P', GETDATE())";
        // The affected-row count from executeUpdate is discarded.
        executeQuery(baseProduct, query);
    }

    public String getWRPort(BaseProduct baseProduct) {
        String prop = "WR_PEER_GROUP_PORT";
        String query = String.format("SELECT PROP_VALUE FROM project_properties WHERE PROP_NAME = '%s'", prop);
        return executeQuery(baseProduct, query, rs -> {
            try {
                if (!rs.next()) {
                    throw new RuntimeException(String.format("No Row exists for PROP_NAME '%s'", prop));
                }
                // The raw string is returned unvalidated; AutoUpgrader splices it straight into a
                // URL as the port.
                return rs.getString("PROP_VALUE");
            } catch (SQLException ex) {
                throw new RuntimeException(String.format("%s : Encountered error while fetching WR Port by Property %s - %s", LOG_TAG, prop, ex.getMessage()), ex);
            }
        });
    }
}
