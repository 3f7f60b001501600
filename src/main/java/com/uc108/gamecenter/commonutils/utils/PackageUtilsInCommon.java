/*
 * Reads facts about the running app's own package: resource ids by name, and the version name
 * through the shared application Context.
 */
package com.uc108.gamecenter.commonutils.utils;

import android.content.Context;

import com.uc108.gamecenter.commondata.CtGlobalDataCenter;

/**
 * 应用包信息工具
 */
public class PackageUtilsInCommon {

    /**
     * 按名字取应用资源的 id（type 如 "id"、"layout"、"style"），没有时为 0
     */
    public static int getIdByName(Context context, String type, String name) {
        // Looks in the context's own package; for example, type "layout" with name "main" resolves
        // to that package's layout named main.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 应用的版本名；取不到时为 ""
     */
    public static String getVersionName() {
        Context context = CtGlobalDataCenter.applicationContext;
        if (context == null) {
            return "";
        }
        // Any failure, including a package-manager lookup error, falls back to "".
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
