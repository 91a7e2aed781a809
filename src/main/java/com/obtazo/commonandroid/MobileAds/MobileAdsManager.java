/*
 * Wraps one AdMob interstitial behind a shared instance. initWithAppId must run first; until then
 * loadAd and show do nothing and isLoaded returns false. loadAd lazily builds the interstitial and
 * requests an ad, and each close triggers a new request, so the next ad starts loading right away.
 * isLoaded also applies a show-attempt counter raised by try2ShowAds, and ad events reach a single
 * registered listener.
 */
package com.obtazo.commonandroid.MobileAds;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MobileAdsManager
{
    private InterstitialAd mInterstitialAd = null;
    /**
     * Cleared after the first load, so reloads started on close never report onAdLoaded to the
     * listener.
     */
    private boolean mFirstAds = true;
    private static MobileAdsManager s_instance = new MobileAdsManager();
    private String mUnitId;
    private int mTry2ShowCount = 0;
    private MobileAdListener mMobileAdListener;
    private boolean mInitialized = false;

    public void initWithAppId(Context context, String appId, String unitId) {
        MobileAds.initialize(context, appId);
        mUnitId = unitId;
        mInitialized = true;
    }

    private AdListener mListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (mFirstAds) {
                mFirstAds = false;
                if(mMobileAdListener!=null)mMobileAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            if(mMobileAdListener!=null)mMobileAdListener.onAdFailedToLoad(i);
        }

        @Override
        public void onAdOpened() {
            if(mMobileAdListener!=null)mMobileAdListener.onAdOpened();
        }

        @Override
        public void onAdClicked() {

        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {
            if(mMobileAdListener!=null)mMobileAdListener.onAdClosed();
            // Requests the next ad right after a close, using the consent helper's request extras
            // rather than the npa bundle built in loadAd.
            if (mInterstitialAd!=null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, AdsConsentHelper.getInstance().getAdRequestExtra())
                        .build();

                mInterstitialAd.loadAd(adRequest);
            }
        }
    };
    public void loadAd(Context context) {
        if(!mInitialized) return;

        // Created once; later calls reuse it with the first call's context.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(mUnitId);
            mInterstitialAd.setAdListener(mListener);
        }

        Bundle extras = new Bundle();
        extras.putString("npa", AdsConsentHelper.getInstance().getNPAValue());
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

    public boolean isLoaded() {
        if(!mInitialized) return false;

        if(!canShowAds()) return false;

        if (mInterstitialAd != null) {
            return mInterstitialAd.isLoaded();
        } else
            return false;
    }

    public void show() {
        if(!mInitialized) return;

        // The counter gate is not checked here; it lives only in isLoaded.
        if (mInterstitialAd != null)
            mInterstitialAd.show();
    }

    // Ads are only allowed on every fifth show attempt.
    private boolean canShowAds() {
        if(!mInitialized) return false;

        // The count starts at 0, so isLoaded passes before any try2ShowAds call, fails after 1
        // through 4 calls and passes again at 5.
        return (mTry2ShowCount % 5) == 0;
    }

    static public MobileAdsManager getInstance() {
        return s_instance;
    }
    public void registerListener(MobileAdListener listener) {
        // Replaces any earlier listener; only one is held.
        mMobileAdListener = listener;
    }
    public void try2ShowAds() {
        if(!mInitialized) return;
        mTry2ShowCount++;
    }
    public void unRegisterLisnter() {
        mMobileAdListener = null;
    }
}
