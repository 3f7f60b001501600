/*
 * Mutable holder for the typed-in card fields; any of them may be null.
 */
package com.ct108.sdk.payment.common;

/**
 * 一卡通充值时用户输入的卡信息，以及验证码图片对应的 key
 */
public class PayCardInfo {

    public String cardNumber;
    public String cardPwd;
    public String verifyCode;
    public String verifyCodeKey;
}
