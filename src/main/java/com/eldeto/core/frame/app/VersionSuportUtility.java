package com.eldeto.core.frame.app;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class VersionSuportUtility {

    /**
     * Html.fromHtml with the legacy mode from Nougat on, where the one-argument form is deprecated.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }
}
