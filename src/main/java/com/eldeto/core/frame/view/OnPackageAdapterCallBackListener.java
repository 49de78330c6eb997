package com.eldeto.core.frame.view;

import android.widget.CheckBox;

/**
 * Told by PackageAdapter and ApkAdapter when the check area of a row is tapped.
 */
public interface OnPackageAdapterCallBackListener {

    void onClickCheckBox(int position, CheckBox checkBox);
}
