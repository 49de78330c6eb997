/*
 * Accepts an app only when its user flag and enabled flag are both false.
 */
package asia.eldeto.appmanager.core;

import com.eldeto.core.frame.model.AppInfo;

/**
 * The disabled system apps.
 */
public class SystemDisableFragment extends BaseAppFragment {

    @Override
    protected boolean accept(AppInfo info) {
        return !info.user && !info.enabled;
    }
}
