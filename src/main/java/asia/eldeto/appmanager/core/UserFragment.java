package asia.eldeto.appmanager.core;

import com.eldeto.core.frame.model.AppInfo;

/**
 * The user apps; its floating button uninstalls the checked ones.
 */
public class UserFragment extends BaseAppFragment {

    @Override
    protected boolean accept(AppInfo info) {
        return info.user;
    }

    @Override
    protected boolean isUserPage() {
        return true;
    }
}
