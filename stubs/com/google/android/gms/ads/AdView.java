/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which no registry
 * here serves. There is no ad server: the view stays an empty frame, loadAd loads nothing and
 * nothing is shown as an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /** Size and unit id matter only to an ad server, and there is none. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad server: nothing is requested and the view stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Nothing was loaded, so there is nothing to release. */
    public void destroy() {
    }
}
