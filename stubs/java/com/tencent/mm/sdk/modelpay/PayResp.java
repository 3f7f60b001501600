// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (Maven Central has only the renamed
// opensdk): WeChat's answer to a PayReq (command type 5), carrying the request's extData back.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String extData;

    @Override
    public int getType() {
        return 5;
    }
}
