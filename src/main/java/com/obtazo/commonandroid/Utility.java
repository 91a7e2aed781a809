package com.obtazo.commonandroid;

import android.content.Context;
import android.content.pm.PackageManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class Utility {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * The versionName of the running package, or an empty string when it has none.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A plain-text multipart part holding the given value.
     */
    public static RequestBody createPartFromString(String value) {
        return RequestBody.create(TEXT_PLAIN, value);
    }
}
