package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inspector.WindowInspector;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine (README): runs the app in Robolectric from its manifest as a phone
 * would. Robolectric creates the manifest's application; this creates its content providers, starts the launcher activity or
 * delivers links as VIEW intents to the activity the manifest resolves them to, follows the
 * activities and services the app starts or binds, answers permission requests, idles the loopers,
 * and after each step prints the screen on top (activity, views with ids and texts, toasts, dialogs);
 * at the end it saves a screenshot. Not a test: surefire runs it only when named (-Dtest=Start).
 *
 * <pre>
 *   -Dgo="step step ..."   (default: launch)
 *       launch              the launcher activity
 *       scheme://host?...   a link, as a browser hands it over (VIEW, BROWSABLE)
 *       click:ID            click the view with that id name (dialog buttons: button1 positive,
 *       longclick:ID        button2 negative); the windows on top are searched first
 *       click:ID*N          N clicks in quick succession
 *       item:N, longitem:N  tap / long-press row N (from 1) of the list on top
 *       type:ID=TEXT        enter TEXT into the text field with that id
 *       drag:ID:DX,DY       touch the view's centre, move by DX,DY, lift
 *       back                the Back key
 *       wait:MS             let MS milliseconds pass
 *       pref:KEY=VALUE      set a setting in the default SharedPreferences (true/false or text)
 *       net:off, net:on     the network goes away / comes back on Wi-Fi
 *       broadcast:ACTION    the system sends ACTION (MEDIA_BUTTON takes :KEYCODE, pressed and let go)
 *       close               finish every activity (the app's data and settings stay)
 *   -Dgrant=false           deny permission requests and the overlay permission (default: allow)
 *   -Dshot=FILE             the screenshot (default: target/screen.png)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.HostContext.class, Start.HostMediaPlayer.class})
public class Start {
    /** A media source's length when it is not MPEG audio that can be read here: 10 minutes. */
    private static final int DEFAULT_DURATION = 600000;
    /** MPEG audio bit rates (kbit/s) by bit rate index 1-14: MPEG-1 layers I, II, III; MPEG-2/2.5 layer I; layers II and III. */
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    /** The service starts that HostContext delivered; the other intents Robolectric lists as started are binds. */
    private final List<Intent> starts = new CopyOnWriteArrayList<>();
    private static Start running;
    private Application app;
    private ShadowApplication shadowApp;
    private Object lastPermissionRequest;
    private int toasts;
    private int startId;
    private String lastScreen;

    @Test
    public void run() throws Exception {
        // binds reach the manifest's services for real (Robolectric creates the service and calls onBind)
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        running = this;
        ShadowSettings.setCanDrawOverlays(!"false".equals(System.getProperty("grant")));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        System.out.println("application " + app.getClass().getName());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider.authority);
        }

        for (String step : System.getProperty("go", "launch").trim().split("\\s+")) {
            System.out.println("\n>> " + step);
            step(step);
            printScreen();
        }
        saveScreenshot(new File(System.getProperty("shot", "target/screen.png")));
    }

    private void step(String step) throws Exception {
        if (step.equals("launch")) {
            deliver(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName()));
        } else if (step.equals("back")) {
            Dialog dialog = topDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else if (top() != null) {
                top().get().onBackPressed();
            }
        } else if (step.equals("close")) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                c.get().finish();
            }
        } else if (step.startsWith("pref:")) {
            String[] setting = step.substring(5).split("=", 2);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
            if (setting[1].equals("true") || setting[1].equals("false")) {
                editor.putBoolean(setting[0], Boolean.parseBoolean(setting[1]));
            } else {
                editor.putString(setting[0], setting[1]);
            }
            editor.commit();
            return;
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(step.substring(5)));
            return;
        } else if (step.startsWith("net:")) {
            boolean on = step.equals("net:on");
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED) : null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        } else if (step.startsWith("broadcast:")) {
            String[] parts = step.substring(10).split(":");
            if (parts.length == 1) {
                app.sendBroadcast(new Intent(parts[0]));
            } else {
                int code = KeyEvent.keyCodeFromString(parts[1]);
                app.sendBroadcast(new Intent(parts[0]).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
                app.sendBroadcast(new Intent(parts[0]).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
            }
        } else if (step.startsWith("item:") || step.startsWith("longitem:")) {
            tapRow(Integer.parseInt(step.substring(step.indexOf(':') + 1)) - 1, step.startsWith("long"));
        } else if (step.startsWith("type:")) {
            String[] field = step.substring(5).split("=", 2);
            View view = findView(field[0]);
            if (view instanceof TextView) {
                ((TextView) view).setText(field[1]);
            } else {
                System.out.println("   no text field with id " + field[0] + " on the screen");
            }
        } else if (step.startsWith("drag:")) {
            String[] parts = step.substring(5).split(":");
            String[] by = parts[1].split(",");
            View view = findShown(parts[0]);
            if (view != null) {
                touch(view, Float.parseFloat(by[0]), Float.parseFloat(by[1]), 300);
            }
        } else if (step.startsWith("click:") || step.startsWith("longclick:")) {
            String[] name = step.substring(step.indexOf(':') + 1).split("\\*");
            View view = findShown(name[0]);
            if (view != null && step.startsWith("click:")) {
                for (int i = name.length > 1 ? Integer.parseInt(name[1]) : 1; i > 0; i--) {
                    view.performClick();
                }
            } else if (view != null) {
                view.performLongClick();
            }
        } else if (step.contains(":")) {
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(step)).addCategory(Intent.CATEGORY_BROWSABLE));
        } else {
            System.out.println("   unknown step");
        }
        settle(1500);
    }

    // ---- activities

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Starts (or, for singleTask/singleTop, brings back) the activity of the app that the intent
     * resolves to; intents for anything else are only reported.
     */
    private void deliver(Intent intent) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = null;
        if (intent.getComponent() != null) {
            try {
                info = pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // reported below
            }
        } else {
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                if (ri.activityInfo.packageName.equals(app.getPackageName())) {
                    info = ri.activityInfo;
                    break;
                }
            }
        }
        if (info == null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                System.out.println("   intent for outside the app: " + intent);
            }
            return;
        }
        intent.setComponent(new ComponentName(info.packageName, info.name));
        System.out.println("   -> " + info.name.substring(info.name.lastIndexOf('.') + 1) + " " + intent);

        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                existing = c;
            }
        }
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == top();
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if (existing != null && (singleTop || singleTask)) {
            // the ones above it go; it gets the intent between onPause and onResume, as on a phone
            for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
                stack.get(i).get().finish();
            }
            removeFinished();
            existing.pause().newIntent(intent).resume();
            return;
        }

        ActivityController<? extends Activity> previous = top();
        if (previous != null && !stopped.contains(previous)) {
            previous.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        printScreen();
        if (previous != null && !stopped.contains(previous) && !previous.get().isFinishing()) {
            previous.stop();
            stopped.add(previous);
        }
    }

    /**
     * Finished activities go; the one then on top comes back.
     */
    private boolean removeFinished() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) {
                continue;
            }
            changed = true;
            stack.remove(c);
            if (!stopped.remove(c)) {
                c.pause().stop();
            }
            IBinder window = c.get().getWindow().getDecorView().getWindowToken();
            c.destroy();
            // as on a phone, the windows it opened (popup windows on its window, dialogs) go with it
            for (IBinder token : new IBinder[] {window, c.get().getActivityToken()}) {
                if (token != null) {
                    WindowManagerGlobal.getInstance().closeAll(token, c.get().getClass().getName(), "Activity");
                }
            }
        }
        ActivityController<? extends Activity> top = top();
        if (top != null && stopped.remove(top)) {
            top.restart().resume().visible();
        }
        return changed;
    }

    // ---- what the app starts: activities, services, permission requests

    private boolean follow() throws Exception {
        boolean any = removeFinished();

        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            any = true;
            deliver(intent);
        }

        while ((intent = shadowApp.getNextStartedService()) != null) {
            any = true;
            ComponentName component = resolveService(intent);
            if (!starts.remove(intent) && component != null) {
                // a bind, which reached the service through Robolectric
                System.out.println("   bound " + component.getShortClassName());
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            any = true;
            stopService(intent);
        }

        ActivityController<? extends Activity> top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                any = true;
                answer(top.get(), request);
            }
        }
        return any;
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        boolean grant = !"false".equals(System.getProperty("grant"));
        System.out.println("   permission request " + Arrays.toString(request.requestedPermissions)
                + (grant ? ": allowed" : ": denied"));
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowApp.grantPermissions(request.requestedPermissions);
        } else {
            shadowApp.denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * A start, delivered as on a phone: in its turn on the main thread, so before a bind that the app
     * asks for after it; to the running instance, or to a new one that later binds share.
     */
    private void start(Intent intent) throws Exception {
        starts.add(intent);
        ComponentName component = resolveService(intent);
        if (component == null) {
            System.out.println("   service outside the app: " + intent);
            return;
        }
        Object record = records().get(component);
        if (record == null) {
            Object realBound = field(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
            Constructor<?> ctor = record(realBound).getDeclaredConstructor(ComponentName.class);
            ctor.setAccessible(true);
            record = ctor.newInstance(component);
            records().put(component, record);
        }
        Object started = record;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (field(started, "service") == null) {
                    method(started, "create");
                }
                System.out.println("   started " + component.getShortClassName());
                ((Service) field(started, "service")).onStartCommand(intent, 0, ++startId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * A stopped service that nothing binds goes, as on a phone.
     */
    private void stopService(Intent intent) throws Exception {
        ComponentName component = resolveService(intent);
        Object record = component == null ? null : records().get(component);
        if (record != null && ((Set<?>) field(record, "connections")).isEmpty()) {
            records().remove(component);
            System.out.println("   stopped " + component.getShortClassName());
            ((Service) field(record, "service")).onDestroy();
        }
    }

    /**
     * The app's services that run, each with its record (Robolectric's, for the real bound services).
     */
    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> records() throws Exception {
        Object realBound = field(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        return (Map<ComponentName, Object>) field(realBound, "records");
    }

    private static Class<?> record(Object realBound) throws ClassNotFoundException {
        return Class.forName(realBound.getClass().getName() + "$ServiceRecord", true,
                realBound.getClass().getClassLoader());
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri == null || !ri.serviceInfo.packageName.equals(app.getPackageName())) {
            return null;
        }
        return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object method(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    // ---- time

    /**
     * Lets time pass on the main looper in step with the clock, drawing a frame at each step and
     * following what the app starts,
     * for at least ms and as long as background tasks or the app's next steps keep coming (up to 30 s).
     */
    private void settle(long ms) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + ms;
        long limit = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < limit) {
            Thread.sleep(25);
            main.idleFor(Duration.ofMillis(25));
            for (View window : windows()) {
                drawFrame(window);
            }
            boolean busy = follow() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            if (busy) {
                end = Math.max(end, System.currentTimeMillis() + 300);
            } else if (System.currentTimeMillis() >= end) {
                break;
            }
        }
        main.idle();
    }

    // ---- the screen

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    private View findView(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            return null;
        }
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The view with that id name that a finger can reach; null, and said why, when there is none on
     * the screen or it is not shown (it or a parent hidden).
     */
    private View findShown(String name) {
        View view = findView(name);
        if (view == null || !view.isShown()) {
            System.out.println("   " + (view == null ? "no view with id " + name + " on the screen" : name + " not shown"));
            return null;
        }
        return view;
    }

    /**
     * The windows on the screen, the top-most first: the top activity's, its dialogs, popup windows
     * and the views the app adds to the window manager.
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View window : WindowInspector.getGlobalWindowViews()) {
            boolean below = false;
            for (ActivityController<? extends Activity> c : stack) {
                below |= c != top() && c.get().getWindow().peekDecorView() == window;
            }
            if (!below && window.getVisibility() == View.VISIBLE) {
                windows.add(0, window);
            }
        }
        return windows;
    }

    private boolean isDialog(View window) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().peekDecorView() == window) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finger on the middle of row N of the list on top (a ListView, a RecyclerView or the rows of
     * a ScrollView), scrolled to it: a tap, or held past the long-press time.
     */
    private void tapRow(int position, boolean longPress) {
        ViewGroup list = null;
        for (View window : windows()) {
            if ((list = findList(window)) != null) {
                break;
            }
        }
        if (list instanceof AbsListView) {
            ((AbsListView) list).setSelection(position);
        } else if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(position);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list instanceof RecyclerView ? ((RecyclerView) list).getLayoutManager().findViewByPosition(position)
                : list instanceof AbsListView ? list.getChildAt(position - ((AbsListView) list).getFirstVisiblePosition())
                : list != null ? list.getChildAt(position) : null;
        if (row == null) {
            System.out.println("   no row " + (position + 1) + " in a list on the screen");
        } else {
            touch(row, 0, 0, longPress ? ViewConfiguration.getLongPressTimeout() + 200 : 100);
        }
    }

    private static ViewGroup findList(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView || view instanceof RecyclerView) {
            return (ViewGroup) view;
        }
        if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof LinearLayout) {
            return (ViewGroup) ((ScrollView) view).getChildAt(0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Down at the view's centre, moves by (dx, dy) in small steps over ms, up; through the window
     * that holds the view.
     */
    private static void touch(View view, float dx, float dy, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * part, y + dy * part, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
        }
    }

    /**
     * Printed when it differs from the screen printed last.
     */
    private void printScreen() throws Exception {
        StringBuilder out = new StringBuilder();
        ActivityController<? extends Activity> top = top();
        View decor = top == null ? null : top.get().getWindow().getDecorView();
        out.append("== screen: ").append(top == null ? "(no activity)" : top.get().getClass().getName()).append('\n');
        if (decor != null) {
            printViews(decor, "   ", out);
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i) != decor) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows.get(i).getLayoutParams();
                out.append(isDialog(windows.get(i)) ? "== dialog" : "== window " + windows.get(i).getClass().getSimpleName()
                        + " at " + params.x + "," + params.y).append('\n');
                printViews(windows.get(i), "   ", out);
            }
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            CharSequence title = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            out.append("== notification").append(title != null ? ": " + title : "").append(text != null ? " / " + text : "")
                    .append('\n');
            if (posted.getNotification().contentView != null) {
                printViews(posted.getNotification().contentView.apply(app, null), "   ", out);
            }
        }
        for (ComponentName running : records().keySet()) {
            out.append("== service running: ").append(running.getShortClassName()).append('\n');
        }
        List<android.widget.Toast> shown = shadowApp.getShownToasts();
        if (shown.size() > toasts) {
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast())
                    .append(shown.size() - toasts > 1 ? " (and " + (shown.size() - toasts - 1) + " before it)" : "")
                    .append('\n');
            toasts = shown.size();
        }
        if (!out.toString().equals(lastScreen)) {
            System.out.print(out);
            lastScreen = out.toString();
        }
    }

    /**
     * Visible views with an id or a text, indented by depth.
     */
    private void printViews(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = null;
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                // an id made in code
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof WebView ? ((WebView) view).getUrl() : null;
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            out.append(indent).append(view.getClass().getSimpleName())
                    .append(id != null ? " #" + id : "")
                    .append(text != null && text.length() > 0 ? " \"" + text.toString().replace("\n", "\\n") + "\"" : "")
                    .append(view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "")
                    .append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), shown ? indent + "  " : indent, out);
            }
        }
    }

    private void saveScreenshot(File file) throws Exception {
        if (top() == null) {
            return;
        }
        View decor = top().get().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        endAnimations(decor);
        decor.draw(canvas);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window == decor) {
                continue;
            }
            if (window.getWidth() == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            boolean dialog = isDialog(window);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (dialog) {
                canvas.drawColor(Color.argb(128, 0, 0, 0));
            }
            canvas.save();
            canvas.translate(dialog ? (width - window.getWidth()) / 2f : params.x, dialog ? (height - window.getHeight()) / 2f : params.y);
            endAnimations(window);
            window.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nscreenshot " + file);
    }

    /**
     * A frame, as a phone draws one on the windows on the screen: each view animation that is drawn
     * runs from its first frame, and once its time has passed one without fill-after leaves its view.
     */
    private static void drawFrame(View view) {
        Animation animation = view.getAnimation();
        if (animation == null && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (animation != null && !animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation())
                && !animation.getFillAfter()) {
            view.clearAnimation();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            drawFrame(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * View animations come out at their end on this frame, as the printed tree shows the views.
     */
    private static void endAnimations(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // this frame's time is 0 or later: from there the animation has had all its time
            animation.setStartTime(-animation.computeDurationHint());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A media source's length in ms as a device reads it from the file: for MPEG audio, from the
     * first frame header's bit rate and the file's length; else DEFAULT_DURATION.
     */
    private static int duration(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            URLConnection connection = (path.startsWith("/") ? new File(path).toURI() : URI.create(path)).toURL().openConnection();
            byte[] head = new byte[16384];
            int read = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int n = 0; read < head.length && (n = in.read(head, read, head.length - read)) > 0; read += n) {
                    // the file's start
                }
            }
            // an ID3v2 tag before the first frame: 10 bytes and its size, 7 bits a byte
            int at = head[0] == 'I' && head[1] == 'D' && head[2] == '3'
                    ? 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f)) : 0;
            for (; at + 2 < read; at++) {
                int version = (head[at + 1] >> 3) & 3;  // 3: MPEG-1
                int layer = 4 - ((head[at + 1] >> 1) & 3);
                int index = (head[at + 2] >> 4) & 15;
                if ((head[at] & 0xff) == 0xff && (head[at + 1] & 0xe0) == 0xe0 && version != 1 && layer < 4
                        && index > 0 && index < 15) {
                    int kbps = BITRATES[version == 3 ? layer - 1 : layer == 1 ? 3 : 4][index - 1];
                    return (int) ((connection.getContentLengthLong() - at) * 8 / kbps);
                }
            }
        } catch (Exception e) {
            // not a file that can be read here
        }
        return DEFAULT_DURATION;
    }

    /** The app's Context as a phone's: its service starts go through start(). */
    @Implements(className = "android.app.ContextImpl")
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName component = super.startService(intent);
            try {
                if (running != null) {
                    running.start(intent);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return component;
        }
    }

    /**
     * The MediaPlayer as a device's, over Robolectric's stand-in: a length of 0 before it has a
     * source, and playback parameters that it keeps, whose speed is how fast the position moves.
     */
    @Implements(MediaPlayer.class)
    public static class HostMediaPlayer extends ShadowMediaPlayer {
        private float speed = 1f;

        @Implementation
        @Override
        protected int getDuration() {
            return getMediaInfo() == null ? 0 : super.getDuration();
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams().setSpeed(speed);
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // from here on the position moves at the new speed
            ReflectionHelpers.setField(this, "startOffset", getCurrentPositionRaw());
            ReflectionHelpers.setField(this, "startTime", SystemClock.uptimeMillis());
            speed = params.getSpeed();
        }

        @Override
        public int getCurrentPositionRaw() {
            int from = ReflectionHelpers.getField(this, "startOffset");
            return from + Math.round((super.getCurrentPositionRaw() - from) * speed);
        }
    }
}
