/*
 * Host stand-in for the start command and tests: Robolectric plays the Android host. It starts the
 * stand-in servers, launches the app from its launcher intent, runs the main looper, creates the
 * activities and services the app starts as Android would, delivers input (a tap on a visible
 * text, typed text, a key, back), and reads the screen back as visible texts and a PNG.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

public final class Host {
    /** Virtual time the main looper moves on per step, and the quiet time a settle waits for. */
    private static final long STEP_MS = 100, QUIET_MS = 1_000, LIMIT_MS = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The task's activities, bottom first; the last one is on screen. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<String> notes = new ArrayList<>();
    private int startId, toasts;

    /** The device is a phone, which declares picture-in-picture. */
    private Host() { shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true); }

    /** Starts the stand-in servers and the app as the launcher does, and waits until it settles. */
    public static Host launch() throws Exception {
        StandIns.start();
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        host.startActivity(launch);
        host.settle();
        return host;
    }

    /** The activity on screen, or null once the app has closed. */
    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** What the host did outside the app since the last call: toasts and intents for other apps. */
    public List<String> notes() {
        List<String> out = new ArrayList<>(notes);
        notes.clear();
        return out;
    }

    /**
     * Runs the main looper, STEP_MS of virtual time at a time, and hands started components on,
     * until no app thread has work, the screen has not changed for QUIET_MS and at least minMs has
     * passed, or LIMIT_MS of real time is over.
     */
    public void settle(long minMs) {
        long deadline = System.currentTimeMillis() + LIMIT_MS, passed = 0, quiet = 0;
        String last = "";
        while (System.currentTimeMillis() < deadline) {
            shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            passed += STEP_MS;
            pump();
            String now = stack.size() + "|" + services.keySet() + "|" + texts();
            quiet = busy() || !now.equals(last) ? 0 : quiet + STEP_MS;
            last = now;
            if (quiet >= QUIET_MS && passed >= minMs) break;
            sleep(10);
        }
        if (ShadowToast.shownToastCount() > toasts) notes.add("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    public void settle() { settle(0); }

    /** Taps the visible view showing text (or with that description) in the top window. */
    public void tap(String text) {
        View view = find(text);
        if (view == null) throw new IllegalStateException("no visible \"" + text + "\" on " + texts());
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable() && at.isEnabled()) { at.performClick(); break; }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /**
     * Types text into the focused field of the top window, or its first visible one; "hint=text"
     * types into the visible field showing that hint.
     */
    public void type(String text) {
        EditText field = null;
        int split = text.indexOf('=');
        for (View view : visible(top())) {
            if (!(view instanceof EditText)) continue;
            EditText edit = (EditText) view;
            if (split > 0 && String.valueOf(edit.getHint()).equals(text.substring(0, split))) {
                field = edit; text = text.substring(split + 1); break;
            }
            if (field == null || edit.isFocused()) field = edit;
        }
        if (field == null) throw new IllegalStateException("no visible text field on " + texts());
        field.requestFocus();
        field.getText().replace(Math.max(field.getSelectionStart(), 0), Math.max(field.getSelectionEnd(), 0), text);
        settle();
    }

    /** Presses and releases a key, sent to the focused window like a keyboard or remote does. */
    public void key(int code) {
        long now = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    public void back() { key(KeyEvent.KEYCODE_BACK); }

    /** The visible texts of the screen, bottom window first; an empty field shows its hint. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View window : windows())
            for (View view : visible(window)) {
                if (view instanceof TextView) {
                    TextView label = (TextView) view;
                    boolean hint = label.getText().length() == 0 && label.getHint() != null;
                    String text = (hint ? label.getHint() : label.getText()).toString().trim();
                    if (!text.isEmpty()) out.add(view instanceof EditText ? "[" + text + "]" : text);
                } else if (!(view instanceof ViewGroup) && view.isClickable() && view.getContentDescription() != null) {
                    out.add("(" + view.getContentDescription() + ")");
                }
            }
        return out;
    }

    /** Saves the screen as a PNG: each window drawn by Robolectric's native graphics, in order. */
    public void screenshot(File png) throws IOException {
        Point size = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the app's activities and services, as Android does when the task is removed. */
    public void close() {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** Hands on what the app asked Android for since the last step. */
    private void pump() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) startService(intent);
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(own(intent, false));
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) startActivity(intent);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> finishing = stack.get(i);
            if (!finishing.get().isFinishing()) continue;
            stack.remove(i);
            if (i == stack.size()) {
                finishing.pause();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
                finishing.stop();
            }
            finishing.destroy();
        }
    }

    private void startActivity(Intent intent) {
        String name = own(intent, true);
        if (name == null) { notes.add("outside the app: " + intent); return; }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().getClass().getName().equals(name)) continue;
                // Android ends the activities above it, then hands a single-top one the intent,
                // and recreates any other.
                while (stack.size() > i + 1) stack.get(stack.size() - 1).get().finish();
                pump();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).newIntent(intent);
                    return;
                }
                stack.get(i).get().finish();
                break;
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The activity put on top takes the window focus from the one below, as on a device.
        if (below != null) below.windowFocusChanged(false).pause();
        stack.add(Robolectric.buildActivity(load(name).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
        if (below != null) below.stop();
    }

    private void startService(Intent intent) {
        String name = own(intent, false);
        if (name == null) { notes.add("outside the app: " + intent); return; }
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The class of the app's own component that the intent names or resolves to, else null. */
    private String own(Intent intent, boolean activity) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo found = activity ? app.getPackageManager().resolveActivity(intent, 0)
                    : app.getPackageManager().resolveService(intent, 0);
            if (found == null) return null;
            component = activity ? new ComponentName(found.activityInfo.packageName, found.activityInfo.name)
                    : new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        }
        return component.getPackageName().equals(app.getPackageName()) ? component.getClassName() : null;
    }

    private static Class<?> load(String name) {
        try { return Class.forName(name); }
        catch (ClassNotFoundException missing) { throw new IllegalStateException(missing); }
    }

    /** The windows of the activity on screen, its own first, then its dialogs and popups. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity top = activity();
        if (top == null) return out;
        List<IBinder> tokens = new ArrayList<>();
        tokens.add(top.getWindow().getAttributes().token);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root == null || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            if (!tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) continue;
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            out.add(root);
            tokens.add(root.getWindowToken());
        }
        return out;
    }

    /** The topmost window the user can touch. */
    private View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("the app has closed");
        return windows.get(windows.size() - 1);
    }

    private View find(String text) {
        View loose = null;
        for (View view : visible(top())) {
            CharSequence shown = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
            if (shown == null) continue;
            String value = shown.toString().trim();
            if (value.equalsIgnoreCase(text)) return view;
            if (loose == null && value.toLowerCase().contains(text.toLowerCase())) loose = view;
        }
        return loose;
    }

    /** The shown views of a window in drawing order, leaving out those an opaque sibling covers. */
    private static List<View> visible(View window) {
        List<View> out = new ArrayList<>();
        collect(window, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f
                || !view.getGlobalVisibleRect(new Rect())) return;
        out.add(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        int first = 0;
        for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--)
            if (covers(group, group.getChildAt(i))) first = i;
        for (int i = first; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    /** A shown child with a solid background over all of its parent hides the children before it. */
    private static boolean covers(ViewGroup parent, View child) {
        Drawable background = child.getBackground();
        return child.getVisibility() == View.VISIBLE && child.getAlpha() == 1f && background != null
                && !(background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() < 255)
                && child.getLeft() <= 0 && child.getTop() <= 0
                && child.getRight() >= parent.getWidth() && child.getBottom() >= parent.getHeight();
    }

    /** Whether an app thread is still working: running app code, or a pool thread not idle. */
    private boolean busy() {
        String own = app.getPackageName() + ".";
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(own)) return true;
        }
        return false;
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }
}
