/*
 * A pending action that, when executed, launches its stored intent from the given activity for a
 * result under a fixed request code; a null intent makes execution do nothing.
 */
package app.apiresult;

import android.app.Activity;
import android.content.Intent;

final class ActivityStartAction extends PendingAction {

    private final Intent intent;

    private final Activity activity;

    private final int requestCode;

    ActivityStartAction(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        if (this.intent != null) {
            this.activity.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
