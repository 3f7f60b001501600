/*
 * Places an order in the mobile-mall mode. When createOrderInfo has a Way_Op of
 * way_wap_changtangcardall or way_wap_gamecardall, the order goes to PaymentManager's mobile-pay
 * endpoint and the method returns early. Otherwise it goes to the mobile-mall endpoint. Both
 * response objects receive this plugin so they can report the result back.
 */
package com.ct108.sdk.payment.plugin;

import com.ct108.sdk.payment.MobileMallResponse;
import com.ct108.sdk.payment.MobilePayResponse;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.bean.MobileMallOrderInfo;
import com.ct108.sdk.payment.bean.MobilePayOrderInfo;
import com.ct108.sdk.payment.common.PayMethod;

import java.util.Map;

/**
 * 下单方式为移动商城
 */
public class TcyMobileMallCreateOrderPlugin extends CreateOrderPlugin {

    @Override
    public void createPluginOrder(PayMethod payMethod, Map<String, Object> createOrderInfo) {

        MobileMallOrderInfo orderInfo = new MobileMallOrderInfo(createOrderInfo);

        if (createOrderInfo.containsKey("Way_Op")) {
            // toString throws NullPointerException if the key is present with a null value.
            String wayOp = createOrderInfo.get("Way_Op").toString();
            if ("way_wap_changtangcardall".contentEquals(wayOp) || "way_wap_gamecardall".contentEquals(wayOp)) {
                // 下单方式为TcyMobilePay
                MobilePayOrderInfo mobilePayOrderInfo = new MobilePayOrderInfo(createOrderInfo);
                PaymentManager.getInstance().createMobilePayOrder(mobilePayOrderInfo, new MobilePayResponse(this));
                return;
            }
        }

        PaymentManager.getInstance().createMobileMallOrder(orderInfo, new MobileMallResponse(this, createOrderInfo));
    }
}
