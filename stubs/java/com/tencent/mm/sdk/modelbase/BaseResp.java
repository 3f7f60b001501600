// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (Maven Central has only the renamed
// opensdk): WeChat's answer, with its error code (0 ok, -1 error, -2 cancelled by the user) and text.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    public abstract int getType();
}
