/*
 * Reports whether the calling process or this app holds a permission: any result other than
 * PERMISSION_DENIED counts as granted, and each check is logged at debug level.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Handles the checking the permission
 *
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permissionString) {
        boolean result = (context.checkCallingOrSelfPermission(permissionString)!= PackageManager.PERMISSION_DENIED);
        Logger.logDebug("permission " + permissionString + ":" + result);
        return result;
    }
}
