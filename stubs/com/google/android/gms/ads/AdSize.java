/*
 * Stand-in for the ad service's AdSize (com.google.android.gms.ads), which no registry here serves.
 * Only the size the app asks for exists; nothing is ever loaded at any size.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
