// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelpay.PayReq (Maven Central has only the renamed
// opensdk): a pay request (command type 5, COMMAND_PAY_BY_WX) with the order's fields; extData comes back in
// the PayResp.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return 5;
    }
}
