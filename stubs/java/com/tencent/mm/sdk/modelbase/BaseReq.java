// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (Maven Central has only the renamed
// opensdk): a request sent to WeChat, told apart by its command type.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
