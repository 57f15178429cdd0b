/*
 * Sends issue tickets and upgrade-status reports to the SAM server, and asks it for version
 * information. The server's base URL is read from the sam_url property. A ticket is built as XML
 * by constructRequestXMLString and is sent either through the base product's CRM route or by a
 * direct HTTP POST. Upgrade status goes as JSON by a direct POST. Version lookups are HTTP GETs
 * whose JSON body is wrapped in SAMVersionInfo. Errors while reporting are logged, not rethrown,
 * but version lookups let their exceptions reach the caller.
 */
package com.rennero.upgrader.services;

import com.rennero.connectplus.encryption.Blowfish;
import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.LicenseInfo;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.Response;
import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.SAMVersionUpdateRequest;
import com.rennero.upgrader.models.UpgradeInfo;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.utils.HttpUtils;
import com.rennero.upgrader.utils.PropertyReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

public class SamService {

    private static final Logger logger = Logger.getLogger(SamService.class.getName());

    /**
     * Used both to send tickets through the CRM route and to read the license data that builds the
     * SAM identity.
     */
    private BaseProductRepo baseProductRepo;

    public SamService() {
        this.baseProductRepo = new BaseProductRepo();
    }

    public void reportToSAM(SAMTicketRequest samTicketRequest, String description) {
        // Any failure, including a null description failing at replace, is only logged, so the
        // caller never learns that the ticket was not raised.
        try {
            // &, < and > are escaped, so that the description stays text inside its XML element.
            description = description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            String xmlString = constructRequestXMLString(samTicketRequest, description);
            raiseTicketViaSupportedMedium(samTicketRequest, xmlString);
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("%s error while reporting issue to SAM", LOG_TAG), e);
        }
    }

    private void raiseTicketViaSupportedMedium(SAMTicketRequest samTicketRequest, String xmlString) {
        // The base product decides the route: with a support antenna the XML goes through the
        // repo's CRM post, otherwise straight to SAM's posting endpoint.
        if (samTicketRequest.getBaseProduct().isSupportAntennaAvailable()) {
            baseProductRepo.postToCRM(samTicketRequest.getBaseProduct(), xmlString);
        } else {
            postDirectlyToSAM(xmlString, "/sam_posting.php");
        }
    }

    private void postDirectlyToSAM(String data, String samPostPath) {
        // A new client is opened for each post and closed by try-with-resources when the block
        // ends.
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            HttpPost postRequest = new HttpPost(getSamUrl() + samPostPath);
            HttpEntity entity = new ByteArrayEntity(data.getBytes(StandardCharsets.UTF_8));
            postRequest.setEntity(entity);
            HttpResponse response = client.execute(postRequest);
            // The status code is not examined; whatever body comes back is read in full and only
            // logged.
            logger.log(Level.INFO, String.format("%s Response from SAM post : %s", Product.TFA,  EntityUtils.toString(response.getEntity())));
        } catch (IOException ex) {
            // Only IOException is handled here; runtime exceptions pass up to the callers, and
            // both callers catch Exception.
            logger.log(Level.SEVERE, String.format("%s : Encountered an error while posting to SAM - %s", LOG_TAG, ex.getMessage()), ex);
        }
    }

    /**
     * Values are concatenated as given, in this fixed element order. Only reportToSAM escapes the
     * description.
     */
    public static String constructRequestXMLString(SAMTicketRequest request, String description) {
        // Example: customer 42 and product 7 give a string that starts with
        // <POST_POS_ISSUE><customer_id>42</customer_id><product_id>7</product_id>, and the other
        // elements follow in order.
        return "<POST_POS_ISSUE>" +
                "<customer_id>" +
                request.getCustomerId()
                + "</customer_id><product_id>" +
                request.getProductId()
                + "</product_id>" +
                "<issue_datetime>" + request.getIssueDateTime() + "</issue_datetime>" +
                "<description>" + description + "</description>" +
                "<support_status>" + request.getSupportStatus() + "</support_status>" +
                "<complaint_code>" + request.getComplaintCode() + "</complaint_code>" +
                "<version>" + request.getVersion() + "</version>" +
                "</POST_POS_ISSUE>";
    }

    public void postUpgradeStatusToSAM(BaseProduct baseProduct, UpgradeInfo upgradeInfo) throws Exception {

        // When the base product turns status posting off, nothing is built, sent or logged.
        if (!baseProduct.isPostUpgradeStatusToSAM()) return;

        try {
            LicenseInfo licenseInfo = baseProductRepo.getLicenseInfo(baseProduct);

            // The stored base product code is Base64. It is decoded to bytes and then decrypted
            // with Blowfish under a fixed key.
            String prodCode = Blowfish.blowfishDecryption(Base64.getDecoder().decode(licenseInfo.getBaseProductCode()),
                    "BLOWFISH_KEY_PLACEHOLDER");

            String identity = licenseInfo.getLicenseNo() + prodCode;
            // The "-" pattern matches only hyphens. Example: license "AB-12" and code "X-9" give
            // the identity "AB12X9".
            identity = identity.replaceAll("-", "");
            // The identity is hashed as a 32-character lowercase hex MD5 string. The request
            // carries both the plain identity and this hash.
            String eIdentity = DigestUtils.md5Hex(identity);

            SAMVersionUpdateRequest req = new SAMVersionUpdateRequest(identity, eIdentity, upgradeInfo);

            String json = req.getAsJson();

            logger.log(Level.INFO, String.format("%s : Posting Upgrade Status to SAM - %s", LOG_TAG, json));

            postDirectlyToSAM(json, "/service/handle_json_request.php");

        } catch(Exception ex) {
            logger.log(Level.WARNING, String.format("%s : Encountered error while posting UpgradeStatus to SAM - %s", LOG_TAG, ex.getMessage()), ex);
        }

    }

    public SAMVersionInfo getVersionFromSAM(Product product) {
        String samUrl = getSamUrl();
        // The product code is put into the query string without URL encoding. The customer_id is a
        // fixed literal, and type=minimum asks for the minimum version.
        String url = String.format("%s%s?product_code=%s&customer_id=%s&type=minimum",
                samUrl,
                "/license_module/get_latest_version_url.php",
                product.getProductCode(),
                "9999");

        Response response = HttpUtils.httpGet(url);
        // A body that is not a JSON object makes the JSONObject constructor throw, and that
        // exception is not caught here.
        return new SAMVersionInfo(new JSONObject(response.getResponseBody()));
    }

    public SAMVersionInfo getVersionFromSAM(Product product, BaseProduct baseProduct, String baseProductVersion) {
        String samUrl = getSamUrl();
        // Unlike the minimum lookup, this query also sends the base product code and version, with
        // type=compatible.
        String params = String.format("product_code=%s&base_product_code=%s&base_version=%s&customer_id=%s&type=compatible",
                product.getProductCode(),
                baseProduct.getBaseProductCode(),
                baseProductVersion,
                "9999");
        logger.log(Level.INFO, String.format("requesting for compatible version with params [%s]...", params));
        String url = String.format("%s%s?%s",
                samUrl,
                "/license_module/get_latest_version_url.php",
                params);

        Response response = HttpUtils.httpGet(url);
        return new SAMVersionInfo(new JSONObject(response.getResponseBody()));
    }

    private String getSamUrl() {
        // The property is fetched on every call and is not cached in this class.
        return PropertyReader.INSTANCE.getProperty("sam_url");
    }


}
