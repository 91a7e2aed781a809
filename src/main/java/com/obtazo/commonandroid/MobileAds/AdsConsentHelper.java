/*
 * Tracks the user's ad-personalization consent as an npa value on one shared instance; "1"
 * requests non-personalized ads and "0" personalized ones. updateConsent asks the consent library
 * for the user's status. In the EEA or an unknown location, an unknown status opens a consent
 * form, and other statuses set npa directly. Every outcome, failures included, runs the runnable
 * from setOnFinishRunnable once and then clears it, so that runnable must be registered before the
 * update completes. Ad code reads the result through getNPAValue or getAdRequestExtra.
 */
package com.obtazo.commonandroid.MobileAds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class AdsConsentHelper {
    private final static String PUBLISHER_ID = "pub-0000000000000000";
    private static final String TAG = "ConsentHelper";
    /**
     * Public so ad request code elsewhere can put the same key into its own extras.
     */
    public final static String npa_key = "npa";
    private static AdsConsentHelper s_instance = new AdsConsentHelper(); // home-made singleton
    private ConsentForm form;
    /**
     * Starts as "1", so ads stay non-personalized until consent is known and also after a failed
     * update.
     */
    private String npa_value = "1";
    private Runnable onFinishRunnable;

    private AdsConsentHelper() {
    }

    public void updateConsent(final Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {PUBLISHER_ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    // An unknown status hands the callback to the form listener, which runs it
                    // when the form closes or fails.
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm(context);
                    } else {
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            npa_value = "0";
                        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            npa_value = "1";
                        }
                        // fire callback
                        if (onFinishRunnable != null) {
                            onFinishRunnable.run();
                            // Clearing after running keeps a later consent event from firing the
                            // same runnable twice.
                            onFinishRunnable = null;
                        }
                    }
                } else {
                    // Outside the EEA, personalized ads are used without a form, so npa becomes
                    // "0".
                    npa_value = "0";
                    // fire callback
                    if (onFinishRunnable != null) {
                        onFinishRunnable.run();
                        onFinishRunnable = null;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e(TAG, "Error: " + errorDescription);

                // fire callback
                if (onFinishRunnable != null) {
                    // On failure npa keeps its previous value, but the callback still runs so
                    // waiting code can continue.
                    onFinishRunnable.run();
                    onFinishRunnable = null;
                }
            }
        });
    }

    public Bundle getAdRequestExtra() {
        Bundle extras = new Bundle();
        extras.putString(npa_key, npa_value);
        return extras;
    }

    private void showConsentForm(final Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.vendor.example/privacy.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Both the personalized and the non-personalized choice are offered, and the form is shown
        // only once loading completes, from onConsentFormLoaded.
        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        form.show();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Statuses other than the two handled here, such as UNKNOWN, leave npa
                        // unchanged.
                        switch (consentStatus) {
                            case PERSONALIZED:
                                npa_value = "0";
                                break;
                            case NON_PERSONALIZED:
                                npa_value = "1";
                                break;
                        }
                        // fire callback
                        if (onFinishRunnable != null) {
                            onFinishRunnable.run();
                            onFinishRunnable = null;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e(TAG, errorDescription);
                        // fire callback
                        if (onFinishRunnable != null) {
                            onFinishRunnable.run();
                            onFinishRunnable = null;
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    public static AdsConsentHelper getInstance() {
        return s_instance;
    }

    public String getNPAValue() {
        return npa_value;
    }

    /**
     * Replaces any runnable still pending, so only the most recently set one is run.
     */
    public void setOnFinishRunnable(Runnable onFinishRunnable) {
        this.onFinishRunnable = onFinishRunnable;
    }
}
