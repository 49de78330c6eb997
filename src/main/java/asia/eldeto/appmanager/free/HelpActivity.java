/*
 * Replaces one help entry's text: flag 4 gets the help_other_message string with the backup output
 * path from GlobalState formatted into it. Every other flag falls through to the base class text
 * unchanged.
 */
package asia.eldeto.appmanager.free;

import asia.eldeto.appmanager.core.BaseHelpActivity;
import asia.eldeto.appmanager.core.GlobalState;

public class HelpActivity extends BaseHelpActivity {

    @Override
    public String getHelpChildString(int flag) {
        String message;
        switch (flag) {
            case 4:
                // "other" help entry shows the backup output path
                message = getString(R.string.help_other_message, GlobalState.getBackUpOutPath(
                        getApplicationContext()));
                break;
            default:
                message = super.getHelpChildString(flag);
                break;
        }
        return message;
    }
}
