/*
 * Turns the first row of the version and customer-id query into a BaseProductInfo. The version is
 * passed through baseProduct.samVersionFormat and the customer id is used as read. An empty result
 * yields null, and BaseProductRepo turns that into an exception. An SQLException is logged at INFO
 * and rethrown wrapped.
 */
package com.rennero.upgrader.repo.rowmappers;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class BaseProductInfoRowMapper implements SingleRowMapper<BaseProductInfo> {

    private final Logger logger = Logger.getLogger(BaseProductInfoRowMapper.class.getName());
    private final BaseProduct baseProduct;

    public BaseProductInfoRowMapper(BaseProduct baseProduct) {
        this.baseProduct = baseProduct;
    }

    @Override
    public BaseProductInfo map(ResultSet rs) {
        try {
            if (!rs.next()) {
                return null;
            }
            // The result set must contain columns msm_rcver and msm_customerid; a missing column
            // raises SQLException and goes to the catch below.
            return new BaseProductInfo(baseProduct.samVersionFormat(rs.getString("msm_rcver")), rs.getString("msm_customerid"));
        } catch (SQLException e) {
            logger.log(Level.INFO, String.format("%s : Encountered an error while getting the base product info", LOG_TAG));
            throw new RuntimeException(String.format("%s : Encountered an error while getting the base product info", LOG_TAG), e);
        }
    }
}
