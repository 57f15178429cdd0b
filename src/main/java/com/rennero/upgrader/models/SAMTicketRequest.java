/*
 * Collects the fields of a failure ticket, with a fixed open status and complaint code and an
 * issue time stamped when the object is built.
 */
package com.rennero.upgrader.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.ToString;

/**
 * The fields of a support ticket raised when an upgrade fails. The issue time is when the request
 * was made.
 */
@Getter
@ToString
public class SAMTicketRequest {

    private static final String SUPPORT_STATUS = "OPEN";
    private static final String COMPLAINT_CODE = "WEBAPP_UPGRADE";

    private BaseProduct baseProduct;
    private String customerId;
    private String productId;
    private String version;
    private String issueDateTime;
    /**
     * Field initializers run before the constructor body, and no constructor sets these two, so
     * every ticket carries OPEN and WEBAPP_UPGRADE.
     */
    private String supportStatus = SUPPORT_STATUS;
    private String complaintCode = COMPLAINT_CODE;

    public SAMTicketRequest(BaseProduct baseProduct, String customerId, String productId, String version) {
        this.baseProduct = baseProduct;
        this.customerId = customerId;
        this.productId = productId;
        this.version = version;
        // Uses the JVM's default time zone to the second, and the pattern holds no zone. For
        // example, five past two in the afternoon prints as "14:05:09" after the date.
        this.issueDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
