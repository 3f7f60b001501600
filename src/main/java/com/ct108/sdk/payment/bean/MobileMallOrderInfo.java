/*
 * Collects the fields of a mobile-mall order from the game's order map, falling back to SDK
 * settings for the game id and code, and to fixed defaults for currency, exchange type and count.
 * Every value is read once in the constructor and exposed through getters. A new instance is
 * needed for each order, which also gives each order its own nonce.
 */
package com.ct108.sdk.payment.bean;

import com.ct108.sdk.CT108SDKManager;
import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;
import com.uc108.gamecenter.commonutils.utils.StringUtils;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * 移动商城下单的字段，取自游戏订单（startPayment 的 orderInfo）；
 * 订单未给出的游戏 id/代码取自 SDK 配置，版本取自应用，随机串每单新生成
 */
public class MobileMallOrderInfo {

    /** 订单未给出 Currency_Type 时按人民币 */
    public static final int CURRENCY_TYPE_RMB = 1;

    /**
     * These fields hold the raw map values, whatever their type, so the getters return Object.
     */
    private Object gameId;
    private Object gameCode;
    private String gameVersionNo;
    private String nonceStr;
    private Object currencyType;
    private Object currencyValue;
    private Object exchangeType;
    private Object propsID;
    private Object propsValue;

    public MobileMallOrderInfo(Map<String, Object> order) {
        JSONObject settings = CT108SDKManager.getInstance().getSettings();
        // The order's value wins; settings are read only when Game_Id is missing or null, and if
        // settings are absent too the field stays null.
        gameId = valueOf(order, "Game_Id", settings == null ? null : settings.opt("gameId"));
        gameCode = valueOf(order, "Game_Code", settings == null ? null : settings.opt("gameCode"));
        gameVersionNo = PackageUtilsInCommon.getVersionName();
        // A random UUID plus the current millis, hashed with StringUtils.MD5, so two orders built
        // in the same instant still get different nonces.
        nonceStr = StringUtils.MD5(UUID.randomUUID().toString() + System.currentTimeMillis());
        currencyType = valueOf(order, "Currency_Type", CURRENCY_TYPE_RMB);
        currencyValue = valueOf(order, "Product_Price", null);
        // 与第三方支付下单相同，未给出兑换方式时为 1
        exchangeType = valueOf(order, "Exchange_Id", 1);
        propsID = valueOf(order, "Product_Id", null);
        propsValue = valueOf(order, "Product_Count", 1);
    }

    /**
     * A key that is present with a null value counts as missing: e.g. Product_Count absent or null
     * gives 1, while a 0 is kept as 0.
     */
    private static Object valueOf(Map<String, Object> order, String key, Object defaultValue) {
        Object value = order == null ? null : order.get(key);
        return value == null ? defaultValue : value;
    }

    public Object getGameId() {
        return gameId;
    }

    public Object getGameCode() {
        return gameCode;
    }

    public String getGameVersionNo() {
        return gameVersionNo;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public Object getCurrencyType() {
        return currencyType;
    }

    public Object getCurrencyValue() {
        return currencyValue;
    }

    public Object getExchangeType() {
        return exchangeType;
    }

    public Object getPropsID() {
        return propsID;
    }

    public Object getPropsValue() {
        return propsValue;
    }
}
