/*
 * Finds the server domain, preferring the value cached in AgentPrefs and otherwise reading the
 * "SERVER_DOMAIN" meta-data entry from the app's manifest.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.agent.AgentPrefs;

public class MetaDataUtils {

    public static final String META_SERVER_DOMAIN_KEY = "SERVER_DOMAIN";

    /**
     * An empty cached string also falls through to the manifest. Returns null when neither source
     * has a value.
     */
    public static String getServerDomain(Context context){
        String result = AgentPrefs.getCachedServerDomain(context);
        if(TextUtils.isEmpty(result)){
            result = readMetaData(context, META_SERVER_DOMAIN_KEY);
        }
        return result;
    }

    /**
     * read the meta-data (key-value) from the application's manifest (AndroidManifest.xml).
     * @param key the name of the value
     * @return the meta-data value, or null if not found.
     */
    public static String readMetaData(Context context, String key)
    {
        String result = null;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try
        {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null && ai.metaData != null)
            {
                Object value = ai.metaData.get(key);

                // Non-string meta-data, such as a number, comes back in its toString() form; for
                // example, 42 becomes "42".
                if (value != null)
                    result = value.toString();
            }
        }
        catch (NameNotFoundException e)
        {
            // A failed package lookup is logged and yields null, the same as a missing key.
            e.printStackTrace();
            Logger.logWarn("MetaUtils:Could not read the name" + key + "in the manifest file.");
        }

        return result;
    }
}
