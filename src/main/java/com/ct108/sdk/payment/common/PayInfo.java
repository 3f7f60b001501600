/*
 * Read-only view over the game's order map; each text getter returns the value's toString() or
 * null, and data itself may be null.
 */
package com.ct108.sdk.payment.common;

import com.ct108.sdk.payment.plugin.CreateOrderPlugin;

import java.util.Map;

/**
 * 游戏传入的订单信息（startPayment 的 orderInfo），界面和下单流程从这里读取
 */
public class PayInfo {

    private Map<String, Object> data;

    public PayInfo(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getPrice() {
        return getText("Product_Price");
    }

    public String getProductName() {
        return getText("Product_Name");
    }

    public String getPayTitle() {
        return getText("Pay_Title");
    }

    public String getPayContent() {
        return getText("Pay_Content");
    }

    /**
     * 订单中 "CreateOrderMode" 指定的下单方式；未指定或不是数字时按第三方支付下单
     */
    public int getCreateOrderMode() {
        // e.g. " 1 " trims to 1 (mall mode), while "abc" or a missing key gives 0; any other
        // integer is returned as it is.
        String mode = getText("CreateOrderMode");
        if (mode != null) {
            try {
                return Integer.parseInt(mode.trim());
            } catch (NumberFormatException e) {
                // 按默认方式下单
            }
        }
        return CreateOrderPlugin.CREATE_ORDER_MODE_BY_THIRDPAY;
    }

    // 缺少该字段时返回 null
    private String getText(String key) {
        if (data == null) {
            return null;
        }
        // Non-string values are converted, so an Integer 600 in Product_Price reads as "600".
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }
}
