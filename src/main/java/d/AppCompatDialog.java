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
 * AppCompatDelegate.create, with itself as both host and callback.
 */
public class AppCompatDialog extends Dialog implements AppCompatCallback {
    private AppCompatDelegate delegate;
    private final h0.e_2.a_2 keyDispatcher = new h0.e_2.a_2() {
        @Override
        public boolean f(KeyEvent event) {
            return AppCompatDialog.this.superDispatchKeyEvent(event);
        }
    };

    public AppCompatDialog(Context context, int themeResId) {
        // The resolved theme goes to both the Dialog and the delegate. The delegate's onCreate(null)
        // runs here, so the delegate is set up before onCreate.
        super(context, getThemeResId(context, themeResId));
        AppCompatDelegate winDelegate = getDelegate();
        // getThemeResId runs again with the same arguments, so the delegate gets the same id the
        // Dialog got.
        winDelegate.setTheme(getThemeResId(context, themeResId));
        // Together with onCreate below, the delegate's onCreate runs twice: here with null, later
        // with the saved state.
        winDelegate.onCreate(null);
    }

    // A theme id of 0 is replaced by the resource id held in attribute c.a_2.y of the context's theme
    private static int getThemeResId(Context context, int themeResId) {
        if (themeResId == 0) {
            TypedValue themedValue = new TypedValue();
            // true follows attribute references through to the final resource.
            context.getTheme().resolveAttribute(c.a_2.y, themedValue, true);
            // When the attribute is not found, resourceId stays 0.
            themeResId = themedValue.resourceId;
        }
        return themeResId;
    }

    public AppCompatDelegate getDelegate() {
        // Created on first use, so every override below shares one delegate.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    boolean superDispatchKeyEvent(KeyEvent event) {
        // super skips this class's dispatchKeyEvent, which keyDispatcher relies on to avoid a
        // loop.
        return super.dispatchKeyEvent(event);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The delegate's onDestroy runs only after the dialog has been dismissed.
        getDelegate().onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // keyDispatcher.f calls superDispatchKeyEvent, and that calls super.dispatchKeyEvent,
        // so the event does not loop back into this override.
        return h0.e_2.e(keyDispatcher, getWindow().getDecorView(), this, event);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Views come from the delegate, which holds the content set through setContentView.
        return getDelegate().findViewById(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order around super.onCreate: the delegate's installViewFactory runs before it and its
        // onCreate after it.
        getDelegate().installViewFactory();
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The delegate stops after the Dialog itself.
        getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content never reaches Dialog.setContentView; the delegate owns it, as with
        // addContentView.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both the Dialog's title and the delegate's copy are updated.
        super.setTitle(title);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is resolved to text because the delegate's setTitle takes a CharSequence.
        getDelegate().setTitle(getContext().getString(titleId));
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
