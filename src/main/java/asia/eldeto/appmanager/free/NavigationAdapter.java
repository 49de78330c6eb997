/*
 * Maps a navigation item's resource id to a new fragment for that page: user apps, enabled system
 * apps, disabled system apps or APK files. A new instance is built on every call. Any id that is
 * not listed falls back to UserFragment, so the method never returns null.
 */
package asia.eldeto.appmanager.free;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import asia.eldeto.appmanager.core.SystemDisableFragment;
import asia.eldeto.appmanager.core.SystemEnableFragment;
import asia.eldeto.appmanager.core.UserFragment;

import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.BaseNavigationAdapter;

public class NavigationAdapter extends BaseNavigationAdapter {

    public NavigationAdapter(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public AbsHomeFragment<?> getFragment(int resId) {
        AbsHomeFragment<?> fragment = null;
        if (resId == R.id.fragment_user) {
            fragment = new UserFragment();
        } else if (resId == R.id.fragment_system_enable) {
            fragment = new SystemEnableFragment();
        } else if (resId == R.id.fragment_system_disable) {
            fragment = new SystemDisableFragment();
        } else if (resId == R.id.fragment_apk) {
            fragment = new ApkFragment();
        } else {
            // default
            fragment = new UserFragment();
        }
        return fragment;
    }
}
