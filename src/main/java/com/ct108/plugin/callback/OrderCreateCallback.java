package com.ct108.plugin.callback;

import java.util.Hashtable;

/**
 * 渠道下单结果：0 成功（data 为渠道支付需要的字段与 order_no），-2 下单失败，-3 应答解析失败
 */
public interface OrderCreateCallback {
	void OnCreateResult(int result, String msg, Hashtable<String, String> data);
}
