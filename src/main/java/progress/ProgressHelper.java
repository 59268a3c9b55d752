package progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Window;

import ui.binding.CovidDialogBinding;

/**
 * Full-screen "please wait" dialog with a spinner and a message (layout covid_custom_dailog).
 * The dialog of the last show() stays in {@code dialog} so callers can dismiss it; before the
 * first show() getDialog() gives one that was never shown, which dismisses as a no-op.
 */
public class ProgressHelper {
    private final Context context;
    /**
     * Replaced on every show(), so it always refers to the last dialog built.
     */
    public Dialog dialog;

    public ProgressHelper(Context context) {
        this.context = context;
    }

    public Dialog getDialog() {
        if (dialog == null) dialog = new Dialog(context);
        return dialog;
    }

    /**
     * The dialog is built on the context passed here, not the constructor's.
     */
    public void show(Context context, String message) {
        CovidDialogBinding binding = CovidDialogBinding.inflate(LayoutInflater.from(context));
        binding.cpTitle.setText(message);
        dialog = new Dialog(context);
        // Must come before setContentView. Window features can only be requested before content is
        // added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(binding.getRoot());
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
