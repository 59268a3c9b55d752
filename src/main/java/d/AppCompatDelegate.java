package d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppCompatDelegate {
    /**
     * Weak references, so this registry never keeps a delegate alive. Guarded by e_4.
     */
    private static final o.b_2<WeakReference<AppCompatDelegate>> d_5 = new o.b_2<>();
    private static final Object e_4 = new Object();
    /**
     * Starts at -100, the same value k returns by default.
     */
    private static int c_4 = -100;

    AppCompatDelegate() {
    }

    /**
     * The item and any cleared entries are removed before adding, so each delegate is listed at
     * most once.
     */
    static void c(AppCompatDelegate item) {
        synchronized (e_4) {
            y(item);
            d_5.add(new WeakReference<>(item));
        }
    }

    public static AppCompatDelegate g(Activity obj, AppCompatCallback actionModeCallback) {
        return new e_2(obj, actionModeCallback);
    }

    public static AppCompatDelegate h(Dialog dialog, AppCompatCallback actionModeCallback) {
        return new e_2(dialog, actionModeCallback);
    }

    public static int j() {
        return c_4;
    }

    static void x(AppCompatDelegate dele) {
        synchronized (e_4) {
            y(dele);
        }
    }

    // Removes the given entry and every reference that has been cleared
    private static void y(AppCompatDelegate relatedDelg) {
        // c and x already hold e_4; taking it again here is allowed because Java monitors are
        // reentrant.
        synchronized (e_4) {
            Iterator<WeakReference<AppCompatDelegate>> iterator = d_5.iterator();
            while (iterator.hasNext()) {
                AppCompatDelegate d = iterator.next().get();
                if (d == relatedDelg || d == null) {
                    iterator.remove();
                }
            }
        }
    }

    public abstract boolean z(int featureId);

    public abstract <T extends View> T i(int featureId);

    public abstract a_2 m();

    public abstract MenuInflater l();

    public abstract void d(View paramView, ViewGroup.LayoutParams paramLayoutParams);

    public abstract void o();

    public abstract void p(Configuration paramConfiguration);

    /**
     * Calls the deprecated e so subclasses that override it still run, then returns the context
     * unchanged.
     */
    public Context f(Context context) {
        e(context);
        return context;
    }

    @Deprecated
    public void e(Context context) {
    }

    public abstract void r();

    public abstract void q(Bundle bundle);

    public abstract void t();

    public abstract void n();

    public abstract void s(Bundle bundle);

    public abstract void u(Bundle bundle);

    public abstract void v();

    public abstract void w();

    public abstract void B(View paramView);

    public abstract void C(View paramView, ViewGroup.LayoutParams paramLayoutParams);

    public abstract void E(CharSequence paramCharSequence);

    public abstract void A(int layoutResId);

    public void D(int themeResId) {}

    public int k() {
        return -100;
    }
}
