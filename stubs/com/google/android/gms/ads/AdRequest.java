/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads), which no registry here
 * serves. There is no ad server behind it: a request carries nothing and nothing is loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
