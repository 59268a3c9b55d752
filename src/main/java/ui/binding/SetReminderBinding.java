/*
 * Binds the activity_set_reminder layout, a ConstraintLayout root with nine required children
 * (TextViews, an ImageButton, an EditText, a RecyclerView and a Button). inflate creates the tree
 * and hands it to bind, which fetches each child in field order and returns a binding only when
 * every one is present. Otherwise it throws NullPointerException naming the missing id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.landavik.R;

import androidx.viewbinding.ViewBindings;

public final class SetReminderBinding {

    /**
     * Private; callers reach it only through getRoot.
     */
    private final ConstraintLayout rootView;

    /**
     * These fields are non-null once constructed, since bind calls the constructor only after
     * every lookup has succeeded.
     */
    public final TextView alarmTime;

    public final ImageButton backImageButton;
    public final EditText editEventNote;

    public final TextView noteText;
    public final RecyclerView recyclerView;

    public final Button saveButton;
    public final TextView textView;

    public final TextView textView2;

    public final TextView textView4;
    /**
     * Private, so instances come only from bind, which guarantees that every argument is non-null.
     */
    private SetReminderBinding(ConstraintLayout rootView, TextView alarmTime, ImageButton backImageButton, EditText editEventNote, TextView noteText, RecyclerView recyclerView, Button saveButton, TextView textView, TextView textView2, TextView textView4) {

        this.rootView = rootView;
        this.alarmTime = alarmTime;
        this.backImageButton = backImageButton;
        this.editEventNote = editEventNote;
        this.noteText = noteText;
        this.recyclerView = recyclerView;
        this.saveButton = saveButton;
        this.textView = textView;
        this.textView2 = textView2;
        this.textView4 = textView4;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
    /**
     * Detached inflation: null parent, attachToParent false.
     */
    public static SetReminderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SetReminderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached so bind sees the layout's root; attaching happens afterward,
        // and a null parent with attachToParent true makes addView throw NullPointerException.
        View view = inflater.inflate(R.layout.activity_set_reminder, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    public static SetReminderBinding bind(View rootView) {

        // id is updated before each lookup, so when a lookup fails the throw below reports that
        // view; for example, if every view through saveButton exists but textView is absent, the
        // message ends with the resource name for R.id.textView.
        int id = R.id.alarm_time;
        TextView alarmTime = ViewBindings.findChildViewById(rootView, R.id.alarm_time);
        if (alarmTime != null) {
            id = R.id.back_image_button;
            ImageButton backImageButton = ViewBindings.findChildViewById(rootView, R.id.back_image_button);
            if (backImageButton != null) {
                id = R.id.editEventNote;
                EditText editEventNote = ViewBindings.findChildViewById(rootView, R.id.editEventNote);
                if (editEventNote != null) {
                    id = R.id.noteText;
                    TextView noteText = ViewBindings.findChildViewById(rootView, R.id.noteText);
                    if (noteText != null) {
                        id = R.id.recyclerView;
                        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
                        if (recyclerView != null) {
                            id = R.id.saveButton;
                            Button saveButton = ViewBindings.findChildViewById(rootView, R.id.saveButton);
                            if (saveButton != null) {
                                id = R.id.textView;
                                TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
                                if (textView != null) {
                                    id = R.id.textView2;
                                    TextView textView2 = ViewBindings.findChildViewById(rootView, R.id.textView2);
                                    if (textView2 != null) {
                                        id = R.id.textView4;
                                        TextView textView4 = ViewBindings.findChildViewById(rootView, R.id.textView4);
                                        if (textView4 != null) {
                                            // The cast assumes the layout's top view is a
                                            // ConstraintLayout; any other type throws
                                            // ClassCastException here.
                                            return new SetReminderBinding((ConstraintLayout) rootView, alarmTime, backImageButton, editEventNote, noteText, recyclerView, saveButton, textView, textView2, textView4);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any null lookup falls through to here; getResourceName turns the numeric id into a
        // readable name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
