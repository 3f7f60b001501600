/*
 * Sends a prebuilt text body, by default as form-encoded, while the response is still handled as
 * JSON.
 */
package com.ct108.sdk.payment;

import com.cymevo.m.cthttp.listener.JsonListener;
import com.cymevo.m.cthttp.request.JsonRequest;

import java.nio.charset.StandardCharsets;

/**
 * 请求内容为已编码的文本（如 a=1&b=2）的请求，应答仍为JSON
 */
public class UrlEncodingRequest<T> extends JsonRequest<T> {

    private String requestData;
    private String contentType = "application/x-www-form-urlencoded";

    public UrlEncodingRequest(String url, JsonListener listener) {
        super(url, listener);
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public void setContentType(String contentType) {
        // Replaces the form default for requests whose text is in another format.
        this.contentType = contentType;
    }

    @Override
    public byte[] getBody() {
        // The body is the stored text in UTF-8, or null when no text was set; example: "a=1&b=2"
        // becomes 7 bytes.
        return requestData == null ? null : requestData.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return contentType;
    }
}
