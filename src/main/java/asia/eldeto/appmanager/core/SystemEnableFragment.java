/*
 * Accepts an app only when its user flag is false and its enabled flag true.
 */
package asia.eldeto.appmanager.core;

import com.eldeto.core.frame.model.AppInfo;

/**
 * The enabled system apps.
 */
public class SystemEnableFragment extends BaseAppFragment {

    @Override
    protected boolean accept(AppInfo info) {
        return !info.user && info.enabled;
    }
}
