/*
 * Helpers for the pay dialogs that look up view ids and styles by resource name through
 * PackageUtilsInCommon.getIdByName.
 */
package com.ct108.sdk.payment.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;

/**
 * 支付界面的公共方法
 */
public class PayUtility {

    private PayUtility() {
    }

    /**
     * 把 text 显示到 layout 中名为 idName 的 TextView 上；layout 中没有该控件时不做处理
     */
    public static void setPayUIInfo(Activity activity, LinearLayout layout, String idName, String text) {
        View view = layout.findViewById(PackageUtilsInCommon.getIdByName(activity, "id", idName));
        // findViewById gives null for an unknown id, and instanceof is false for null, so a
        // missing view or a view that is not a TextView is ignored.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * 以 layout 为内容创建支付对话框（Ct108DialogTheme 样式，点击外部不关闭），由调用方 show()
     */
    public static Dialog createAlertDialog(Activity activity, LinearLayout layout) {
        int themeId = PackageUtilsInCommon.getIdByName(activity, "style", "Ct108DialogTheme");
        Dialog dialog = new Dialog(activity, themeId);
        dialog.setContentView(layout);
        // Taps outside keep the dialog open, so it closes only through the caller's own code or
        // the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
