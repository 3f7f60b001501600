/*
 * Builds the mobile-pay proxy order fields from the order map after a pay method has added Way_Op,
 * Way_Version_No and partner_app_id. Every value is read once in the constructor, and order must
 * not be null because each field reads it directly.
 */
package com.ct108.sdk.payment.bean;

import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;

import java.util.Map;

/**
 * 手机充值代理下单的字段，取自游戏订单和支付方式加入的字段（Way_Op、Way_Version_No、partner_app_id），
 * 键名与第三方支付下单相同
 */
public class MobilePayOrderInfo {

    private String wayOp;
    private String appClientId;
    private String gameVersionNo;
    /**
     * These Object fields keep the raw map value, so a missing key leaves them null.
     */
    private Object clientChannelId;
    private Object price;
    private Object userId;
    private String extArgs;
    private Object partnerAppId;
    private Object wayVertion;

    public MobilePayOrderInfo(Map<String, Object> order) {
        wayOp = textOf(order.get("Way_Op"), null);
        appClientId = textOf(order.get("Client_Id"), null);
        gameVersionNo = PackageUtilsInCommon.getVersionName();
        clientChannelId = order.get("Channel_Id");
        price = order.get("Product_Price");
        userId = order.get("Role_Id");
        // 支付渠道需要的参数（JSON 文本），没有时为空对象
        extArgs = textOf(order.get("ext_args"), "{}");
        partnerAppId = order.get("partner_app_id");
        wayVertion = order.get("Way_Version_No");
    }

    /**
     * A missing or null value gives defaultValue; anything else goes through toString(), so an
     * Integer 12 becomes "12".
     */
    private static String textOf(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public String getWayOp() {
        return wayOp;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public String getGameVersionNo() {
        return gameVersionNo;
    }

    public Object getClientChannelId() {
        return clientChannelId;
    }

    public Object getPrice() {
        return price;
    }

    public Object getUserId() {
        return userId;
    }

    public String getExtArgs() {
        return extArgs;
    }

    public Object getPartnerAppId() {
        return partnerAppId;
    }

    public Object getWayVertion() {
        return wayVertion;
    }
}
