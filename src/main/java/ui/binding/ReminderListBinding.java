/*
 * Binds the activity_reminder_list layout: inflate creates the tree and bind gathers the five
 * required children under the ConstraintLayout root into public final fields. Lookups run in a
 * fixed order, and the first one that fails ends binding with a NullPointerException naming that
 * view.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.landavik.R;

import androidx.viewbinding.ViewBindings;

public final class ReminderListBinding {

    private final ConstraintLayout rootView;

    public final ImageButton addButton;

    public final ImageButton backImageButton;
    public final RecyclerView notificationEventList;

    public final TextView textView;
    public final View view;
    private ReminderListBinding(ConstraintLayout rootView, ImageButton addButton, ImageButton backImageButton, RecyclerView notificationEventList, TextView textView, View view) {

        this.rootView = rootView;
        this.addButton = addButton;
        this.backImageButton = backImageButton;
        this.notificationEventList = notificationEventList;
        this.textView = textView;
        this.view = view;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
    /**
     * Inflates with no parent, so the returned root is detached.
     */
    public static ReminderListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ReminderListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand after inflation rather than passed through; with a
        // null parent and attachToParent true, addView throws NullPointerException.
        View view = inflater.inflate(R.layout.activity_reminder_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    public static ReminderListBinding bind(View rootView) {

        // id always holds the id of the lookup in progress, so on failure the exception names the
        // first missing view; for example, finding addButton but not back_image_button puts that
        // id's name in the message.
        int id = R.id.addButton;
        ImageButton addButton = ViewBindings.findChildViewById(rootView, R.id.addButton);
        if (addButton != null) {
            id = R.id.back_image_button;
            ImageButton backImageButton = ViewBindings.findChildViewById(rootView, R.id.back_image_button);
            if (backImageButton != null) {
                id = R.id.notification_event_list;
                RecyclerView notificationEventList = ViewBindings.findChildViewById(rootView, R.id.notification_event_list);
                if (notificationEventList != null) {
                    id = R.id.textView;
                    TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
                    if (textView != null) {
                        id = R.id.view;
                        View view = ViewBindings.findChildViewById(rootView, R.id.view);
                        if (view != null) {
                            // The cast requires the root to be a ConstraintLayout; otherwise
                            // ClassCastException is thrown even after every lookup succeeds.
                            return new ReminderListBinding((ConstraintLayout) rootView, addButton, backImageButton, notificationEventList, textView, view);
                        }
                    }
                }
            }
        }
        // Reached whenever any lookup returns null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
