/*
 * Holds what is needed to send one request whose reply goes to a JsonListener: url, method,
 * priority, headers and an optional JSON body that is serialized on demand.
 */
package com.cymevo.m.cthttp.request;

import com.cymevo.m.cthttp.listener.JsonListener;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应答为JSON的请求；请求内容（如有）以JSON发送
 */
public class JsonRequest<T> {

    private final String url;
    private final JsonListener listener;
    /**
     * Keeps insertion order; adding the same name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String requestMethod = "GET";
    private int priority = 0;
    private JSONObject requestData;

    public JsonRequest(String url, JsonListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * 数值越大越先执行
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getUrl() {
        return url;
    }

    public JsonListener getListener() {
        return listener;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public int getPriority() {
        return priority;
    }

    public Map<String, String> getRequestHeaders() {
        // Returns the live map, so changes made by the caller alter this request's headers.
        return headers;
    }

    /**
     * 请求内容，没有时为null
     */
    public byte[] getBody() {
        // Serialized anew on each call from the current requestData, so a later setRequestData is
        // picked up. For example {"a":1} becomes the 7 UTF-8 bytes of that text.
        return requestData == null ? null : requestData.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getContentType() {
        return "application/json; charset=utf-8";
    }
}
