/*
 * Provides the fixed authority string required by the base APK fragment.
 */
package asia.eldeto.appmanager.free;

import asia.eldeto.appmanager.core.BaseApkFragment;

public class ApkFragment extends BaseApkFragment {
    @Override
    public String getAuthority() {
        return "asia.eldeto.appmanager.free";
    }
}
