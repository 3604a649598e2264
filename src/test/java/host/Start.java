package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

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
 *       longclick:ID        button2 negative); a dialog on top is searched first
 *       back                the Back key
 *       wait:MS             let MS milliseconds pass
 *       pref:KEY=VALUE      set a setting in the default SharedPreferences (true/false or text)
 *       close               finish every activity (the app's data and settings stay)
 *   -Dgrant=false           deny permission requests and the overlay permission (default: allow)
 *   -Dshot=FILE             the screenshot (default: target/screen.png)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private Application app;
    private ShadowApplication shadowApp;
    private Object lastPermissionRequest;
    private int toasts;
    private int boundConnections;
    private int startId;
    private String lastScreen;

    @Test
    public void run() throws Exception {
        // binds reach the manifest's services for real (Robolectric creates the service and calls onBind)
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowSettings.setCanDrawOverlays(!"false".equals(System.getProperty("grant")));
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
        } else if (step.startsWith("click:") || step.startsWith("longclick:")) {
            String name = step.substring(step.indexOf(':') + 1);
            View view = findView(name);
            if (view == null) {
                System.out.println("   no view with id " + name + " on the screen");
            } else if (step.startsWith("click:")) {
                view.performClick();
            } else {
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
            c.destroy();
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

        List<Intent> services = new ArrayList<>();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            services.add(intent);
        }
        if (!services.isEmpty()) {
            any = true;
            startServices(services);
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
     * Robolectric lists bound intents among the started ones; as many as there are new bindings are
     * left out (they went to the service through the bind). A start reaches the instance a bind
     * created, or a new one that later binds share.
     */
    @SuppressWarnings("unchecked")
    private void startServices(List<Intent> intents) throws Exception {
        Object shadowInstrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Object realBound = field(shadowInstrumentation, "realBoundServices");
        Map<ComponentName, Object> records = (Map<ComponentName, Object>) field(realBound, "records");
        int bound = ((List<?>) method(shadowInstrumentation, "getBoundServiceConnections")).size();
        int binds = bound - boundConnections;
        boundConnections = bound;

        for (int i = intents.size() - 1; i >= 0 && binds > 0; i--) {
            ComponentName component = resolveService(intents.get(i));
            Object record = component == null ? null : records.get(component);
            if (record != null && ((Map<Intent.FilterComparison, ?>) field(record, "binders"))
                    .containsKey(new Intent.FilterComparison(intents.get(i)))) {
                System.out.println("   bound " + component.getShortClassName());
                intents.remove(i);
                binds--;
            }
        }

        for (Intent intent : intents) {
            ComponentName component = resolveService(intent);
            if (component == null) {
                System.out.println("   service outside the app: " + intent);
                continue;
            }
            Object record = records.get(component);
            if (record == null) {
                Constructor<?> ctor = record(realBound).getDeclaredConstructor(ComponentName.class);
                ctor.setAccessible(true);
                record = ctor.newInstance(component);
                records.put(component, record);
                Method create = record.getClass().getDeclaredMethod("create");
                create.setAccessible(true);
                create.invoke(record);
            }
            System.out.println("   started " + component.getShortClassName());
            ((Service) field(record, "service")).onStartCommand(intent, 0, ++startId);
        }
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
     * Lets time pass on the main looper in step with the clock, following what the app starts,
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
        Dialog dialog = topDialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null && top() != null) {
            view = top().get().getWindow().getDecorView().findViewById(id);
        }
        return view;
    }

    /**
     * Printed when it differs from the screen printed last.
     */
    private void printScreen() {
        StringBuilder out = new StringBuilder();
        ActivityController<? extends Activity> top = top();
        out.append("== screen: ").append(top == null ? "(no activity)" : top.get().getClass().getName()).append('\n');
        if (top != null) {
            printViews(top.get().getWindow().getDecorView(), "   ", out);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.append("== dialog\n");
                printViews(d.getWindow().getDecorView(), "   ", out);
            }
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
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) {
                continue;
            }
            View dialogDecor = d.getWindow().getDecorView();
            if (dialogDecor.getWidth() == 0) {
                dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            }
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nscreenshot " + file);
    }
}
