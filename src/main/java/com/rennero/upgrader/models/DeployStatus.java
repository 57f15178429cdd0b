/*
 * Pairs an upgrade stage with an optional message and renders both as the JSON that a GET on the
 * upgrade endpoint returns.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.ToString;

import org.json.JSONObject;

/**
 * A product's upgrade stage, with an optional message such as the download progress.
 */
@AllArgsConstructor
@ToString
public class DeployStatus {

    public enum Status {
        INITIATING, DOWNLOADING, INSTALLING, SUCCESS, FAILED, TIMEOUT
    }

    private Status status;
    private String message;

    public DeployStatus(Status status) {
        this(status, null);
    }

    public String getAsJson() {
        // A null message is written as an empty string so the key is always present; org.json
        // would drop a key put with a null value.
        return new JSONObject().put("status", status).put("message", message == null ? "" : message).toString();
    }
}
