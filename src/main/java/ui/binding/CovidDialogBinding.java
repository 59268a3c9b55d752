/*
 * View binding for the covid_custom_dailog layout: inflate builds the view tree and bind looks up
 * each required child by id, wrapping them and the root in an immutable holder. bind throws
 * NullPointerException naming the first absent child, so callers get either a complete binding or
 * an exception.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.landavik.R;

import androidx.viewbinding.ViewBindings;

public final class CovidDialogBinding {
        private final ConstraintLayout rootView;
        public final ConstraintLayout cpLayout;
        public final CardView cpCardview;
        public final ProgressBar cpProgressBar;
        public final TextView cpTitle;
        public final ConstraintLayout cpView;
        private CovidDialogBinding(ConstraintLayout rootView, ConstraintLayout cpLayout, CardView cpCardview, ProgressBar cpProgressBar, TextView cpTitle, ConstraintLayout cpView) {
            this.rootView = rootView;
            this.cpLayout = cpLayout;
            this.cpCardview = cpCardview;
            this.cpProgressBar = cpProgressBar;
            this.cpTitle = cpTitle;
            this.cpView = cpView;
        }

        public ConstraintLayout getRoot() {
            return rootView;
        }

        /**
         * Standalone inflation with no parent, so the returned root is not attached anywhere.
         */
        public static CovidDialogBinding inflate(LayoutInflater inflater) {
            return inflate(inflater, null, false);
        }

        public static CovidDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
                boolean attachToParent) {
            // Inflates without attaching so bind works on the layout's own root; when
            // attachToParent is true the parent must be non-null, or addView throws
            // NullPointerException.
            View root = inflater.inflate(R.layout.covid_custom_dailog, parent, false);
            if (attachToParent) {
                parent.addView(root);
            }
            return bind(root);
        }

        public static CovidDialogBinding bind(View rootView) {
            int id;
            // Labeled block: each lookup first stores its id, so breaking out leaves id set to the
            // view that was not found; for example, a missing cp_pbar leaves id equal to
            // R.id.cp_pbar.
            missingId: {
                // The root itself serves as cpLayout; a root that is not a ConstraintLayout fails
                // here with ClassCastException before any lookup.
                ConstraintLayout cpLayout = (ConstraintLayout) rootView;
                id = R.id.cp_cardview;
                CardView cpCardview = ViewBindings.findChildViewById(rootView, R.id.cp_cardview);
                if (cpCardview != null) {
                    id = R.id.cp_pbar;
                    ProgressBar cpProgressBar = ViewBindings.findChildViewById(rootView, R.id.cp_pbar);
                    if (cpProgressBar != null) {
                        id = R.id.cp_title;
                        TextView cpTitle = ViewBindings.findChildViewById(rootView, R.id.cp_title);
                        if (cpTitle != null) {
                            id = R.id.cp_view;
                            ConstraintLayout cpView = ViewBindings.findChildViewById(rootView, R.id.cp_view);
                            if (cpView != null) {
                                return new CovidDialogBinding((ConstraintLayout) rootView, cpLayout, cpCardview,
                                        cpProgressBar, cpTitle, cpView);
                            }
                            break missingId;
                        }
                        break missingId;
                    }
                    break missingId;
                }
                break missingId;
            }
            // Reached only through a break, which means some lookup returned null.
            String missingId =
                    rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
}
