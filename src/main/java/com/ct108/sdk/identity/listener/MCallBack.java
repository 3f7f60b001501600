package com.ct108.sdk.identity.listener;

import java.util.HashMap;

/**
 * 通用结果回调：result 为 0 表示成功，其余为失败；msg 为提示信息，data 为附带数据
 */
public interface MCallBack {

    void onCompleted(int result, String msg, HashMap<String, Object> data);
}
