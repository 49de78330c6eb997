/*
 * Supplies the app-specific parts of the base backup service: the intent that leads back to
 * HomeActivity, HomeActivity's starting flag, a back stack for that intent and a fixed delay
 * value. A null context makes getResultIntent return null before any intent is built.
 */
package asia.eldeto.appmanager.free;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import asia.eldeto.appmanager.core.BaseBackUpService;

public class BackUpService extends BaseBackUpService {

    @Override
    public Intent getResultIntent(Context context) {
        if (context == null) {
            return null;
        }
        return new Intent(context, HomeActivity.class);
    }

    @Override
    public boolean isHomeActivityStarting() {
        return HomeActivity.starting;
    }


    @Override
    public TaskStackBuilder createTaskStackBuilder(Context context, Intent resultIntent) {
        TaskStackBuilder stackBuilder = null;
        // The builder is skipped only when both arguments are null. Otherwise HomeActivity's
        // declared parent stack goes first and the result intent last, so back navigation from the
        // result follows those parents.
        if (resultIntent == null && context == null) {
            stackBuilder = null;
        } else {
            stackBuilder =
                    TaskStackBuilder.create(context);
            stackBuilder.addParentStack(HomeActivity.class);
            stackBuilder.addNextIntent(resultIntent);
        }
        return stackBuilder;
    }

    @Override
    public int isFinishedKillDelay() {
        return 120000;
    }
}
