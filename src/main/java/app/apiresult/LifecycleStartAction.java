/*
 * A pending action that launches its stored intent for a result through a lifecycle fragment,
 * using the request code given at construction.
 */
package app.apiresult;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;

final class LifecycleStartAction extends PendingAction {

    private final Intent intent;

    private final LifecycleFragment fragment;

    private final int requestCode;

    LifecycleStartAction(Intent intent, LifecycleFragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        // With no intent, execution does nothing and launches no activity.
        if (this.intent != null) {
            this.fragment.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
