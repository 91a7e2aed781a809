package com.obtazo.commonandroid;

import android.content.Context;
import android.net.Uri;

/**
 * Data shared by the common screens: the application context, the translator key, and the store
 * pages of the products the advertisement cards point to.
 */
public class SharedData {
    // Same form as the app's own share link: the product's id, the source app as referrer.
    private static final String GOOGLE_STORE_URL_FORMAT =
            "https://play.google.com/store/apps/details?id=%s&referrer=utm_source=%s&utm_campaign=%s";
    private static final String NERO_STREAM_STICK_URL_FORMAT =
            "https://www.obtazo.com/streamstick/?utm_source=%s&utm_campaign=NSS";

    private static SharedData mInstance;

    private Context mContext;
    private String mMsTranslatorSubscriptionKey;

    public static synchronized SharedData getInstance() {
        if (mInstance == null) {
            mInstance = new SharedData();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void uninit() {
        mContext = null;
        mMsTranslatorSubscriptionKey = null;
    }

    public void setMsTranslatorSubscriptionKey(String key) {
        mMsTranslatorSubscriptionKey = key;
    }

    private static String getGoogleStoreUrl(String packageName, String sourceApp, String campaign) {
        return String.format(GOOGLE_STORE_URL_FORMAT, packageName, sourceApp, campaign);
    }

    public static String getGoogleStoreUrlReceiver(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.receiver", sourceApp, "Receiver");
    }

    public static String getGoogleStoreUrlNsp(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.nsp", sourceApp, "NSP");
    }

    public static String getGoogleStoreUrlFormatAirburn(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.airburn", sourceApp, "AirBurn");
    }

    public static String getGoogleStoreUrlFormatBiu(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.biu", sourceApp, "BIU");
    }

    public static String getGoogleStoreUrlFormatDrivespan(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.drivespan", sourceApp, "DriveSpan");
    }

    public static String getGoogleStoreUrlWifitransfer(String sourceApp) {
        return getGoogleStoreUrl("com.obtazo.wifitransfer", sourceApp, "WiFiTransfer");
    }

    /**
     * The package name a store page URL is for (its id parameter), or null when it names none.
     */
    public static String getPackageNameForGoogleStore(String storeUrl) {
        return Uri.parse(storeUrl).getQueryParameter("id");
    }

    public static String getNeroStreamStickUrl(String sourceApp) {
        return String.format(NERO_STREAM_STICK_URL_FORMAT, sourceApp);
    }
}
