/*
 * Parses the payment SDK's result text into its resultStatus, memo and result fields; unknown keys
 * are ignored, and empty input leaves all three null.
 */
package com.ct108.sdk.pay.alipay;

import android.text.TextUtils;

/**
 * 支付宝返回的支付结果，格式为 resultStatus={..};memo={..};result={..}
 */
public class PayResult {

    private String resultStatus;
    private String memo;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        int start = 0;
        while (start < rawResult.length()) {
            int open = rawResult.indexOf("={", start);
            if (open < 0) {
                break;
            }
            // 值以 "};" 或最后一个 "}" 结束，值内可以含有 ";"
            int close = rawResult.indexOf("};", open);
            if (close < 0) {
                close = rawResult.lastIndexOf('}');
            }
            // A closing position before the value's start means the text is malformed, so parsing
            // stops with the fields set so far.
            if (close < open + 2) {
                break;
            }
            // Example: for resultStatus={1};memo={};result={ok}, the first pass takes key
            // resultStatus and value 1 and moves start past "};", memo gets an empty value, and
            // the last value, with no "};" after it, ends at the final "}".
            String key = rawResult.substring(start, open).trim();
            String value = rawResult.substring(open + 2, close);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("memo")) {
                memo = value;
            } else if (key.equals("result")) {
                result = value;
            }
            start = close + 2;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
