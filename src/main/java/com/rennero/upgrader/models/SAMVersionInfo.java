/*
 * Turns SAM's version look-up JSON into a list of product details, one per element of
 * product_details, kept in array order.
 */
package com.rennero.upgrader.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAM's answer to a version look-up: one entry per base product code.
 */
@Getter
@ToString
public class SAMVersionInfo {

    private List<SAMProductDetail> productDetails = new ArrayList<>();

    public SAMVersionInfo(JSONObject json) {
        // A missing product_details key throws JSONException; an empty array leaves the list
        // empty.
        JSONArray details = json.getJSONArray("product_details");
        for (int i = 0; i < details.length(); i++) {
            productDetails.add(new SAMProductDetail(details.getJSONObject(i)));
        }
    }
}
