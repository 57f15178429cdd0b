/*
 * Asks the running app for its version with an HTTP GET and returns the appVersion field of the
 * JSON body, or null for any status other than 200.
 */
package com.rennero.upgrader.services;

import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.Response;
import com.rennero.upgrader.models.UpgradingAppVersion;
import com.rennero.upgrader.utils.HttpUtils;

import org.json.JSONObject;

public class UpgradingAppGateway {
    public UpgradingAppVersion getProductVersion(Product product, String baseUrl) {
        Response response = HttpUtils.httpGet(product.versionUrl(baseUrl));

        if (response.getResponseCode() == 200) {
            // A 200 body without appVersion makes getString throw JSONException, and that
            // exception is not caught here.
            return new UpgradingAppVersion(new JSONObject(response.getResponseBody()).getString("appVersion"));
        }

        return null;
    }
}
