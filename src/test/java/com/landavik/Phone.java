package com.landavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landavik.activities.EnterPinActivity;
import com.landavik.activities.IntroductionActivity;
import com.landavik.activities.LaunchLonerActivity;
import com.landavik.activities.MonitoringActivity;
import com.landavik.activities.SplashScreen;
import com.landavik.activities.StartupActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.prefs.PreferenceStore;
import stubs.server.StandInServer;

/**
 * The phone a job test runs on (a JUnit rule): Robolectric's application, pointed at a {@link StandInServer}
 * that accepts the activation code 123456, with the host's part that Robolectric leaves out. Android's
 * activity stack (started screens are created on top, a finished screen hands its result back and the one
 * below resumes, single-top and clear-task launches), the app's own services created on bindService,
 * Retrofit's callbacks on the main thread, the raw sounds' lengths for MediaPlayer, GPS on, the app's
 * permissions granted and Bluetooth LE on; the app's System.exit ends its process's state, not the test JVM.
 * Every screen a test opened is destroyed after it.
 */
public final class Phone extends ExternalResource {
    /**
     * The StandInServer is started with this code, and signIn() types it.
     */
    public static final String ACTIVATION_CODE = "123456";
    /** Longest wait for what the app does on its own threads (requests, the splash screen). */
    private static final long WAIT_MS = 15000;

    public StandInServer server;
    public Application app;
    /**
     * Bottom first. The last entry is the screen on top.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Screens started but not yet opened, oldest first.
     */
    private final List<Started> started = new ArrayList<>();
    /**
     * Keyed by identity, so each recorded start runs exactly once, even if two starts carry equal
     * contents.
     */
    private final Set<Intent> servicesRun = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Intent> stoppedServices = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int lastStartId;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        /**
         * A stopped screen gets restart() before it resumes again.
         */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A screen the app started, with the screen that started it for a result, if one did. */
    private record Started(Intent intent, Activity caller, int requestCode) {}

    /** The app's static fields as a new process holds them (a Context left out), taken once per Robolectric sandbox. */
    private static Map<Field, Object> freshStatics;
    /** What the app's static collections held then: the same collection object is put back with that content. */
    private static final Map<Object, Object> freshContents = new IdentityHashMap<>();

    @Override
    protected void before() throws Exception {
        // Taken once per sandbox. By the second test, the statics have already been changed by app
        // code.
        if (freshStatics == null) freshStatics = appStatics();
        trapTheAppsExit();
        // Must run before any app code loads retrofit2.Platform, whose platform is fixed when that
        // class initialises.
        retrofitCallsBackOnTheMainThread();
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(ACTIVATION_CODE);
        // Both the API and the check-in service go to the StandInServer.
        PreferenceStore.putString(app, "base_url", server.baseUrl());
        PreferenceStore.putString(app, "checkin_service_url", server.baseUrl());
        // The path is relative, so tests run from the module directory. If the folder is missing,
        // listFiles gives null.
        for (File sound : new File("src/main/res/raw").listFiles()) {
            // Drops the last extension: "beep.wav" becomes the resource name "beep".
            String name = sound.getName().replaceFirst("\\.[^.]*$", "");
            int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
            AudioFileFormat format = AudioSystem.getAudioFileFormat(sound);
            // Frames divided by frames per second. 88200 frames at 44100 per second give 2000 ms.
            long ms = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 0);
            // A looping sound plays on until it is stopped. Robolectric restarts a looping MediaPlayer twice at each
            // end, so its events double every loop and a sound left on for a minute stalls the clock: here each end
            // starts it over once.
            info.events.clear();
            info.scheduleEventAtOffset(info.duration, (player, shadow) -> {
                if (player.isLooping()) {
                    // back to the start: the time played so far is taken off, and the next end is scheduled once
                    shadow.setCurrentPosition(0);
                    shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                } else {
                    // A sound that does not loop stops at its end and calls its completion
                    // listener.
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                }
            });
            // Keyed by the android.resource URI, so only players given that URI form get these
            // lengths.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), info);
        }
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Grants exactly what the manifest requests. A permission missing from it stays denied.
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * On a phone Retrofit finds Android by its VM's name and calls back on the main thread; under the JVM it
     * calls back on OkHttp's threads. Its platform is read once, when the class loads.
     */
    private static void retrofitCallsBackOnTheMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // true initialises the class now, while the VM name still reads Dalvik.
            Class.forName("retrofit2.Platform", true, Phone.class.getClassLoader());
        } finally {
            // Put back at once, so nothing else in the JVM reads the changed name.
            System.setProperty("java.vm.name", vm);
        }
    }

    @Override
    protected void after() {
        // Dialogs are dismissed before the screens that show them are destroyed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        // Top down, as a task is torn down.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).controller.close();
        }
        stack.clear();
        services.forEach(ServiceController::destroy);
        server.stop();
        // false: Context fields are cleared too, because the next test gets its own Application.
        restoreStatics(false);
    }

    /** Puts the app's static fields back as a new process has them; a restarted process keeps its Application's context. */
    @SuppressWarnings("unchecked")
    private static void restoreStatics(boolean keepContexts) {
        freshStatics.forEach((field, value) -> {
            try {
                // The snapshot holds null for every Context field. With keepContexts, a field now
                // holding a Context keeps it.
                if (!keepContexts || !(field.get(null) instanceof Context)) field.set(null, value);
                // The field points back to the same collection object, and then its content is
                // restored, so code holding that object sees the reset.
                if (value instanceof Map<?, ?> map) {
                    map.clear();
                    ((Map<Object, Object>) map).putAll((Map<?, ?>) freshContents.get(map));
                } else if (value instanceof Collection<?> collection) {
                    collection.clear();
                    ((Collection<Object>) collection).addAll((Collection<?>) freshContents.get(collection));
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Set when the app ends its process (System.exit) to restart itself; the next idle() gives it a new one. */
    private static volatile boolean processExited;

    /** The app's System.exit ends the calling thread and the process's state, not the test JVM. */
    private static void trapTheAppsExit() {
        // Installed once per JVM. If another security manager is already set, it is left in place
        // and the app's exit is not trapped.
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so only exit behaves differently.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Only an exit with app code on the stack is stopped. Phone sits under
                // com.landavik too, so its own frames, nested classes included, are excluded.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(
                        frame -> frame.getClassName().startsWith("com.landavik.") && !frame.getClassName().startsWith(Phone.class.getName())))) {
                    processExited = true;
                    // The throw unwinds the app's thread. idle() then sees the flag and resets the
                    // statics on the test's thread.
                    throw new SecurityException("The app's process exits");
                }
            }
        });
    }

    /** Each test is a new install: what one test left in the app's static fields goes, as with a new process. */
    private static Map<Field, Object> appStatics() throws IOException {
        Map<Field, Object> statics = new HashMap<>();
        List<Class<?>> classes = new ArrayList<>();
        // The stubs' static fields are reset as well.
        for (Path root : List.of(Path.of("src/main/java"), Path.of("stubs/src/main/java"))) {
            try (Stream<Path> sources = Files.walk(root)) {
                for (Path source : (Iterable<Path>) sources.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    // Turns a source path into a class name: com/landavik/App.java gives
                    // com.landavik.App. Only '/' is replaced as a separator.
                    String name = root.relativize(source).toString().replace(".java", "").replace('/', '.');
                    try {
                        // true initialises the class, so its static fields hold their initial
                        // values when read below.
                        classes.add(Class.forName(name, true, Phone.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // a package left out of the build (README)
                    }
                }
            }
        }
        // An index loop, because classes grows while it runs. Nested classes of nested classes are
        // visited too.
        for (int i = 0; i < classes.size(); i++) {
            classes.addAll(Arrays.asList(classes.get(i).getDeclaredClasses()));
            for (Field field : classes.get(i).getDeclaredFields()) {
                // Finals are skipped: they cannot be set back, and their content is not restored
                // either.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                try {
                    Object value = field.get(null);
                    statics.put(field, value instanceof Context ? null : value);
                    // The content is copied and keyed by the object itself, since a restore
                    // refills that same object.
                    if (value instanceof Map<?, ?> map) freshContents.put(map, new HashMap<>(map));
                    if (value instanceof Collection<?> collection) freshContents.put(collection, new ArrayList<>(collection));
                } catch (IllegalAccessException | LinkageError e) {
                    throw new AssertionError(e);
                }
            }
        }
        return statics;
    }

    // ---- the user's way in ----

    /** Taps the launcher icon: the splash screen, then the screen it hands on to. */
    public Activity launch() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen.class));
        return next(Activity.class);
    }

    /** A new user signs in with the activation code: front screen, introduction closed, code entered; the startup screen shows. */
    public StartupActivity signIn() {
        LaunchLonerActivity front = (LaunchLonerActivity) launch();
        // The introduction opens over the front screen, and closing it returns there.
        next(IntroductionActivity.class).findViewById(R.id.tutorialCloseBtnId).performClick();
        // Lets the introduction finish and the front screen resume before its button is tapped.
        idle();
        front.findViewById(R.id.btn_login).performClick();
        EnterPinActivity pin = next(EnterPinActivity.class);
        enterCode(pin, ACTIVATION_CODE);
        return next(StartupActivity.class);
    }

    /** On the startup screen the user starts monitoring: the monitoring screen shows the server's timer, an hour. */
    public MonitoringActivity startMonitoring(StartupActivity startup) {
        startup.findViewById(R.id.btnTabStartMonitoring).performClick();
        MonitoringActivity monitoring = next(MonitoringActivity.class);
        TextView timer = monitoring.findViewById(R.id.txtTimer);
        // The timer shows once the server's answer arrives on another thread, so a single idle is
        // not enough.
        await("the server's timer", () -> timer.getText().toString().equals("01:00:00"));
        return monitoring;
    }

    /** Types the phone number and the code on the sign-in screen and taps Sign in. */
    public void enterCode(EnterPinActivity pin, String code) {
        ((EditText) pin.findViewById(R.id.edMobileId)).setText("+4712345678");
        ((EditText) pin.findViewById(R.id.edPassword)).setText(code);
        pin.findViewById(R.id.btnSignIn).performClick();
    }

    /** Another phone activates the same code: the server then refuses this phone's token. */
    public void anotherPhoneActivatesTheCode() throws IOException {
        // Registers straight with the StandInServer, not through the app.
        HttpURLConnection otherPhone = (HttpURLConnection) new URL(server.baseUrl() + "/1/register").openConnection();
        otherPhone.setRequestMethod("POST");
        otherPhone.setDoOutput(true);
        otherPhone.getOutputStream().write(("{\"activation_code\": \"" + ACTIVATION_CODE + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, otherPhone.getResponseCode());
    }

    public String deviceId() {
        // null until the app has stored a device id.
        return PreferenceStore.getString(app, "device_id", null);
    }

    // ---- the host: the activity stack ----

    /** Delivers an intent as the system does: a new screen on top, or the running one for single-top and clear-top. */
    public <T extends Activity> T open(Intent intent) {
        // A request code of -1 means no caller, so no result is handed back.
        return open(new Started(intent, null, -1));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Started start) {
        Intent intent = start.intent();
        Class<? extends Activity> type = screenClass(intent);
        // Clear-task empties the whole stack. Clear-top applies only when a screen of that type is
        // present, and closes those above it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.close();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(s -> s.activity().getClass() == type)) {
            while (top().activity().getClass() != type) stack.remove(stack.size() - 1).controller.close();
        }
        Screen top = top();
        if (top != null && top.activity().getClass() == type
                && (singleTop(type) || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            // Pause, new intent, resume: the order a resumed screen goes through for onNewIntent.
            top.controller.pause().newIntent(intent).resume();
            idle();
            return (T) top.activity();
        }
        // The old top pauses before the new screen is created and stops only after that screen has
        // resumed.
        if (top != null) top.controller.pause();
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), start.caller(), start.requestCode());
        stack.add(screen);
        screen.controller.setup();
        if (top != null) {
            top.controller.stop();
            top.stopped = true;
        }
        idle();
        return (T) screen.activity();
    }

    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            // The intent must name its component. An implicit intent fails here.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean singleTop(Class<? extends Activity> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest counts as standard launch mode.
            return false;
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The screen the user sees. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T screen() {
        return top() == null ? null : (T) top().activity();
    }

    /** Runs what is due on the main thread, then lets the system act on started and finished screens, until nothing changes. */
    public void idle() {
        boolean changed = true;
        while (changed) {
            // An exit happens on an app thread. The statics are reset here, keeping the
            // Application's context.
            if (processExited) {
                processExited = false;
                restoreStatics(true);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Non-short-circuit |, so both steps run on every pass.
            changed = takeStarted() | closeFinished();
        }
    }

    /** Robolectric only records the screens the app starts (newest first): keep them, each with its caller. */
    private boolean takeStarted() {
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // Starts are credited to the screen on top at the time of draining.
        Activity caller = top() == null ? null : top().activity();
        if (caller != null) {
            // Drained first, so each start below can be matched to its request code.
            for (ShadowActivity.IntentForResult each; (each = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
                forResult.add(each);
            }
        }
        List<Started> found = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult each : forResult) {
                if (each.intent == intent) requestCode = each.requestCode;
            }
            // Inserted at the front: Robolectric gives newest first, but started keeps oldest
            // first.
            found.add(0, new Started(intent, caller, requestCode));
        }
        started.addAll(found);
        return !found.isEmpty();
    }

    /** A finished screen goes: its result goes to the screen that started it for one, and the one below resumes. */
    private boolean closeFinished() {
        boolean changed = false;
        // Top down, so removing index i leaves the lower indices still to visit in place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity().isFinishing() && !screen.activity().isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // A result goes back only to a caller that asked for one (request code 0 or more) and
            // is not destroyed.
            if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
                ShadowActivity result = shadowOf(screen.activity());
                shadowOf(screen.caller).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
            }
            Screen below = top();
            // The screen below resumes only when the closed screen was the top, and only if it is
            // not finishing itself.
            if (wasTop && below != null && !below.activity().isFinishing()) {
                if (below.stopped) below.controller.restart();
                below.stopped = false;
                below.controller.resume();
            }
            // Closed last, so the screen below is already active when this one is destroyed.
            screen.controller.close();
            changed = true;
        }
        return changed;
    }

    /**
     * Waits (the app's requests and the splash screen run on their own threads) for the app to start a screen
     * of this type, and opens it. Screens of other types started meanwhile are kept for a later call.
     */
    public <T extends Activity> T next(Class<T> type) {
        Started[] found = new Started[1];
        await("a started " + type.getSimpleName(), () -> {
            for (Started each : started) {
                // Implicit intents are skipped and left for started(). isAssignableFrom lets
                // Activity.class match any screen.
                if (each.intent().getComponent() != null && type.isAssignableFrom(screenClass(each.intent()))) {
                    found[0] = each;
                    return true;
                }
            }
            return false;
        });
        started.remove(found[0]);
        return open(found[0]);
    }

    /** The intents of screens the app started that no test opened (the system's settings screens, a call). */
    public List<Intent> started() {
        // Idles first, so starts still pending on the main thread are included.
        idle();
        List<Intent> intents = new ArrayList<>();
        started.forEach(each -> intents.add(each.intent()));
        return intents;
    }

    // ---- the system ----

    /** The user presses Home: the screen on top stops, and the system ranks the app's process as cached (in the background) from then on. */
    public void home() {
        top().controller.pause().stop();
        top().stopped = true;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        // Nothing here sets it back, so the process stays cached for the rest of the test.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        idle();
    }

    /** The user turns the phone: the screen on top takes the new orientation itself (its manifest says so) or is rebuilt. */
    public void rotate() {
        Configuration config = new Configuration(top().activity().getResources().getConfiguration());
        // Swaps landscape and portrait. Any other orientation becomes landscape.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        top().controller.configurationChange(config);
        idle();
    }

    // ---- the host: started services ----

    /**
     * Robolectric only records the services the app starts and stops (startService, startForegroundService,
     * stopService): creates each of this type started since the last call, if not running, and hands it its
     * intent; destroys each stopped one and one that stopped itself. One type at a time, so a test can run
     * one side of the Wear stand-in only.
     */
    public void runStartedServices(Class<? extends Service> type) {
        idle();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // getAllStartedServices keeps every start ever made. servicesRun lets each one run
            // once across calls.
            if (!isOf(type, intent) || !servicesRun.add(intent)) continue;
            // A running service of the same type gets the new intent, so only its first start
            // creates it.
            ServiceController<? extends Service> service = runningService(intent);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.add(service);
            }
            // startId grows across all calls, and the flags are 0.
            service.withIntent(intent).startCommand(0, ++lastStartId);
            // destroy() returns the controller, so a self-stopped service is destroyed and dropped
            // in one step.
            if (shadowOf(service.get()).isStoppedBySelf()) services.remove(service.destroy());
            idle();
        }
        // Drained into stoppedServices, so stops of other types wait for their own call.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stoppedServices.add(intent);
        // Iterates over a copy, because matching entries are removed inside the loop.
        for (Intent intent : new ArrayList<>(stoppedServices)) {
            if (!isOf(type, intent)) continue;
            stoppedServices.remove(intent);
            ServiceController<? extends Service> service = runningService(intent);
            if (service != null) services.remove(service.destroy());
        }
        idle();
    }

    private static boolean isOf(Class<? extends Service> type, Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
    }

    private ServiceController<? extends Service> runningService(Intent intent) {
        return services.stream().filter(s -> s.get().getClass().getName().equals(intent.getComponent().getClassName()))
                .findFirst().orElse(null);
    }

    // ---- time ----

    /** Idles the main thread and waits in short real steps until the condition holds; fails after a while. */
    public void await(String what, BooleanSupplier condition) {
        // Wall-clock time, since the app's own threads run in real time while the main looper's
        // clock moves only on advance().
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Waited in vain for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the phone's clock on (Handler, CountDownTimer and alarm-driven timers run), a second at a time. */
    public void advance(Duration time) {
        // Steps of at most 1000 ms: 2500 ms idles for 1000, 1000, then 500. Screens and starts due
        // after each step are handled before the clock moves on.
        for (long ms = time.toMillis(); ms > 0; ms -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 1000)));
            idle();
        }
    }

    /** The user's finger goes down on (or up from) a view. */
    public void touch(View view, int action) {
        // Down time and event time are both now. The touch lands at (0, 0).
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
        idle();
    }

    /** The dialog on top, if one shows. */
    public Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, even if an older one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on top. */
    public void tapInDialog(int buttonId) {
        Dialog dialog = dialog();
        if (dialog == null) fail("No dialog shows");
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    public static void assertScreen(Class<? extends Activity> expected, Activity actual) {
        // Classes are compared exactly, so a subclass of expected fails.
        assertEquals(expected, actual == null ? null : actual.getClass());
    }
}
