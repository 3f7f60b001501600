/*
 * Holds one HTTP reply's status code, headers and body text in final fields for the listeners to
 * read.
 */
package com.cymevo.m.cthttp.response;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * http应答：状态码、应答头、应答内容
 */
public class BaseResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public BaseResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        // A null header map becomes an empty one, so getHeaders never returns null; the body may
        // still be null.
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
