/*
 * Loads and shows one interstitial ad at a time through a shared instance. initWithContextUnitId
 * starts the Mobile Ads SDK and, when it reports completion, records the context and can load a
 * first ad. Until then loadAd and show do nothing and isLoaded reports false. Each load carries
 * the npa extra taken from AdsConsentHelper. After an ad is dismissed or fails to show, the stored
 * ad is cleared, so loadAd must be called again before the next show.
 */
package com.obtazo.commonandroid.MobileAds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialMobileAdsManager {

    private static InterstitialMobileAdsManager s_instance = new InterstitialMobileAdsManager(); // home-made singleton
    private boolean mInitialized;
    private InterstitialAd mInterstitialAd = null;
    private InterstitialMobileAdListener mMobileAdListener;
    private Context mContext;

    public InterstitialMobileAdsManager() {
        mInitialized = false;
    }

    public void initWithContext(Context context) {
        initWithContextUnitId(context, null);
    }

    public void initWithContextUnitId(final Context context, final String unitId) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The context is stored only here, so loadAd cannot run before this callback has
                // set both fields.
                mInitialized = true;
                mContext = context;
                if (unitId != null) {
                    loadAd(unitId);
                }
            }
        });
    }

    public void loadAd(String adUnitId) {
        if (!mInitialized) {
            return;
        }
        Bundle extras = new Bundle();
        // Reads npa at request time, so consent resolved before this call applies, while a later
        // change only affects later loads.
        extras.putString(AdsConsentHelper.npa_key, AdsConsentHelper.getInstance().getNPAValue());
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        InterstitialAd.load(mContext, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the ad makes isLoaded false and show a no-op until a new ad
                        // loads. The listener is notified once and then dropped.
                        mInterstitialAd = null;
                        if(mMobileAdListener != null) {
                            mMobileAdListener.onAdDismissedFullScreenContent();
                            mMobileAdListener = null;
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        mInterstitialAd = null;
                        if(mMobileAdListener != null) {
                            mMobileAdListener.onAdFailedToShowFullScreenContent(adError);
                            mMobileAdListener = null;
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The listener is kept here because a later dismissal or show failure
                        // still has to reach it.
                        if(mMobileAdListener != null) {
                            mMobileAdListener.onAdShowedFullScreenContent();
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("code", ""+loadAdError.getCode());
                // A failed load leaves no ad, so isLoaded reports false.
                mInterstitialAd = null;
            }
        });
    }

    public void show(Activity parentActivity, InterstitialMobileAdListener adListener) {
        if (!mInitialized) {
            return;
        }
        // With no loaded ad, the listener is not stored and no callback is ever made.
        if(mInterstitialAd != null) {
            mInterstitialAd.show(parentActivity);
            mMobileAdListener = adListener;
        }
    }

    public static InterstitialMobileAdsManager getInstance() {
        return s_instance;
    }

    public boolean isLoaded() {
        if (!mInitialized) {
            return false;
        }
        return mInterstitialAd != null;
    }
}
