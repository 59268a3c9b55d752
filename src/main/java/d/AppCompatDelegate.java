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

/**
 * Both create overloads return an e_2; the package-private constructor keeps subclasses inside
 * package d.
 */
public abstract class AppCompatDelegate {
    /**
     * Weak references, so this registry never keeps a delegate alive. Guarded by
     * activeDelegatesLock.
     */
    private static final o.b_2<WeakReference<AppCompatDelegate>> activeDelegates = new o.b_2<>();
    /**
     * One static lock for the whole process guards every change to activeDelegates.
     */
    private static final Object activeDelegatesLock = new Object();
    /**
     * Starts at -100, the same value getLocalNightMode returns by default.
     */
    private static int defaultNightMode = -100;

    AppCompatDelegate() {
    }

    /**
     * The delegate and any cleared entries are removed before adding, so each delegate is listed at
     * most once.
     */
    static void addActiveDelegate(AppCompatDelegate delegate) {
        synchronized (activeDelegatesLock) {
            removeDelegateFromActives(delegate);
            activeDelegates.add(new WeakReference<>(delegate));
        }
    }

    public static AppCompatDelegate create(Activity activity, AppCompatCallback callback) {
        return new e_2(activity, callback);
    }

    public static AppCompatDelegate create(Dialog dialog, AppCompatCallback callback) {
        return new e_2(dialog, callback);
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    /**
     * Also drops entries whose delegate has been collected.
     */
    static void removeActiveDelegate(AppCompatDelegate delegate) {
        synchronized (activeDelegatesLock) {
            removeDelegateFromActives(delegate);
        }
    }

    // Removes the given entry and every reference that has been cleared
    private static void removeDelegateFromActives(AppCompatDelegate delegate) {
        // addActiveDelegate and removeActiveDelegate already hold activeDelegatesLock; taking it
        // again here is allowed because Java monitors are reentrant.
        synchronized (activeDelegatesLock) {
            Iterator<WeakReference<AppCompatDelegate>> iterator = activeDelegates.iterator();
            while (iterator.hasNext()) {
                // get() gives null once the delegate has been garbage collected.
                AppCompatDelegate d = iterator.next().get();
                // Identity, not equals, decides which entry is this delegate.
                if (d == delegate || d == null) {
                    iterator.remove();
                }
            }
        }
    }

    public abstract boolean requestWindowFeature(int featureId);

    public abstract <T extends View> T findViewById(int id);

    public abstract a_2 getSupportActionBar();

    public abstract MenuInflater getMenuInflater();

    public abstract void addContentView(View view, ViewGroup.LayoutParams layoutParams);

    public abstract void invalidateOptionsMenu();

    public abstract void onConfigurationChanged(Configuration configuration);

    /**
     * Calls the deprecated attachBaseContext so subclasses that override it still run, then returns
     * the context unchanged.
     */
    public Context attachBaseContext2(Context context) {
        attachBaseContext(context);
        return context;
    }

    @Deprecated
    public void attachBaseContext(Context context) {
    }

    public abstract void onDestroy();

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onPostResume();

    public abstract void installViewFactory();

    public abstract void onPostCreate(Bundle savedInstanceState);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void setContentView(View view);

    public abstract void setContentView(View view, ViewGroup.LayoutParams layoutParams);

    public abstract void setTitle(CharSequence title);

    public abstract void setContentView(int layoutResId);

    /**
     * Does nothing here; the theme AppCompatDialog passes takes effect only where a subclass
     * overrides this.
     */
    public void setTheme(int themeResId) {}

    public int getLocalNightMode() {
        return -100;
    }
}
