package asia.eldeto.appmanager.free;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    /**
     * Only one interstitial is kept at a time. It is cleared after it is shown or when its load
     * throws or fails, so a later createInterstitialAd call can load a new one.
     */
    private static InterstitialAd mNowInterstitialAd = null;

    /**
     * A fresh request with no extra targeting; every banner and interstitial load builds its own.
     */
    public static AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    /**
     * Adds a smart-banner AdView to addPanel and starts loading it. Returns null if either
     * argument is null or the activity is finishing, so callers must null-check the result.
     */
    public static AdView createAdView(Activity activity, ViewGroup addPanel){
        AdView adView = null;
        if (activity != null && addPanel != null && !activity.isFinishing()) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            AdRequest adRequest = createAdRequest();
            adView.loadAd(adRequest);
            addPanel.addView(adView);
        }
        return adView;
    }

    /** Called when leaving the activity */
    public static void onAdPause(AdView adView) {
        if (adView != null) {
            adView.pause();
        }
    }

    /** Called when returning to the activity */
    public static void onAdResume(AdView adView) {
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed */
    public static void onAdDestroy(ViewGroup adPanel, AdView adView) {
        if(adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        if(adPanel != null)
            removeAdView(null, adPanel);

    }

    /**
     * Walks the view tree depth-first and detaches every AdView from its direct parent. A view
     * without a parent is never removed. Children are walked from the last, so a removal shifts
     * none that is still to come.
     */
    public static void removeAdView(ViewGroup parent, View view)
    {
        if(view == null)
            return;
        if(view instanceof AdView && parent != null)
        {
            parent.removeView(view);
        }
        if(view instanceof ViewGroup)
        {
            final ViewGroup vg = (ViewGroup)view;
            final int count = vg.getChildCount();
            for(int i = count - 1; i >= 0; --i)
                removeAdView(vg, vg.getChildAt(i));
        }
    }

    public static void createInterstitialAd(Activity activity) {
        // Does nothing while an interstitial is still held, so repeated calls never stack up
        // loads.
        if (activity != null && !activity.isFinishing() && mNowInterstitialAd == null) {
            mNowInterstitialAd = new InterstitialAd(activity);
            mNowInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mNowInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mNowInterstitialAd = null;
                }
            });

            AdRequest adRequest = createAdRequest();
            try {
                mNowInterstitialAd.loadAd(adRequest);
            } catch (Exception e) {
                // Dropping the instance lets the next createInterstitialAd call retry.
                mNowInterstitialAd = null;
            }
        }

    }

    /**
     * An ad that has not loaded yet is kept, so a later call can still show it.
     */
    public static void openInterstitial() {
        if (mNowInterstitialAd != null) {
            if (mNowInterstitialAd.isLoaded()) {
                mNowInterstitialAd.show();
                mNowInterstitialAd = null;
            }
        }
    }
}
