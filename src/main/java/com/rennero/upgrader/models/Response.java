/*
 * Holds an HTTP status code and its body as a read-only pair that toString can print.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class Response {
    private int responseCode;
    private String responseBody;
}
