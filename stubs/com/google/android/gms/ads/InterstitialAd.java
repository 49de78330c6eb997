/*
 * Stand-in for the ad service's InterstitialAd (com.google.android.gms.ads), which no registry here
 * serves. There is no ad server: loadAd loads nothing, so the ad never reports loaded and show has
 * nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** The unit id matters only to an ad server, and there is none. */
    public void setAdUnitId(String adUnitId) {
    }

    /** No load ever ends, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }

    /** No ad server: nothing is requested. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
