/*
 * A pending action that launches its stored intent for a result from an androidx fragment, so the
 * result comes back to that fragment; a null intent makes execute a no-op.
 */
package app.apiresult;

import android.content.Intent;

import androidx.fragment.app.Fragment;

final class FragmentStartAction extends PendingAction {

    private final Intent intent;

    private final Fragment fragment;

    private final int requestCode;

    FragmentStartAction(Intent intent, Fragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void execute() {
        if (this.intent != null) {
            this.fragment.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
