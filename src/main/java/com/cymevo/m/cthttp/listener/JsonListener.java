/*
 * Parses the response body as a JSON object. A null body, or text that is not an object (such as
 * an array), reaches the caller as error -2 through BaseListener.
 */
package com.cymevo.m.cthttp.listener;

import com.cymevo.m.cthttp.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把应答内容解析成JSONObject；内容不是JSON时以-2报错
 */
public class JsonListener extends BaseListener<JSONObject> {

    public static final int ERROR_PARSE = -2;

    public JsonListener(BaseListener.Listener<JSONObject> listener) {
        super(listener);
    }

    @Override
    protected JSONObject parse(BaseResponse response) throws JSONException {
        String body = response.getBody();
        // A null body is turned into a JSONException so it takes the same -2 path as unparsable
        // text.
        if (body == null) {
            throw new JSONException("empty response");
        }
        return new JSONObject(body);
    }

    @Override
    protected int parseErrorCode() {
        return ERROR_PARSE;
    }
}
