package d;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog that hands content, title, key and lifecycle calls to an AppCompatDelegate from
 * AppCompatDelegate.h, with itself as both host and callback.
 */
public class AppCompatDialog extends Dialog implements AppCompatCallback {
    private AppCompatDelegate c_4;
    private final h0.e_2.a_2 d_5 = new h0.e_2.a_2() {
        @Override
        public boolean f(KeyEvent event) {
            return AppCompatDialog.this.c(event);
        }
    };

    public AppCompatDialog(Context context, int themeResId) {
        // The resolved theme goes to both the Dialog and the delegate. q(null) runs here, so the
        // delegate is set up before onCreate.
        super(context, b(context, themeResId));
        AppCompatDelegate winDelegate = a();
        winDelegate.D(b(context, themeResId));
        winDelegate.q(null);
    }

    // A theme id of 0 is replaced by the resource id held in attribute c.a_2.y of the context's theme
    private static int b(Context context, int themeResId) {
        if (themeResId == 0) {
            TypedValue themedValue = new TypedValue();
            context.getTheme().resolveAttribute(c.a_2.y, themedValue, true);
            // When the attribute is not found, resourceId stays 0.
            themeResId = themedValue.resourceId;
        }
        return themeResId;
    }

    public AppCompatDelegate a() {
        // Created on first use, so every override below shares one delegate.
        if (c_4 == null) {
            c_4 = AppCompatDelegate.h(this, this);
        }
        return c_4;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        a().d(view, layoutParams);
    }

    boolean c(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean d(int featureId) {
        return a().z(featureId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The delegate's r runs only after the dialog has been dismissed.
        a().r();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // d_5.f calls c, and c calls super.dispatchKeyEvent, so the event does not loop back into
        // this override.
        return h0.e_2.e(d_5, getWindow().getDecorView(), this, event);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return a().i(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        a().o();
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Order around super.onCreate: n runs before it and q after it.
        a().n();
        super.onCreate(instance);
        a().q(instance);
    }

    @Override
    protected void onStop() {
        super.onStop();
        a().w();
    }

    @Override
    public void setContentView(int layoutResID) {
        a().A(layoutResID);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        a().E(title);
    }

    @Override
    public void setContentView(View view) {
        a().B(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        a().C(view, layoutParams);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is resolved to text because E takes a CharSequence.
        a().E(getContext().getString(titleId));
    }

    @Override
    public h.b_2 g(h.b_2.a_2 callback) {
        // No action mode is ever started; k and m ignore the mode they receive.
        return null;
    }

    @Override
    public void k(h.b_2 mode) {

    }

    @Override
    public void m(h.b_2 mode) {

    }
}
