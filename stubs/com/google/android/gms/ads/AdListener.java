/*
 * Stand-in for the ad service's AdListener (com.google.android.gms.ads), which no registry here
 * serves. There is no ad server, so no load ever ends and nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
