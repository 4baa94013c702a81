/*
 * Gates the app on a server-issued licence snapshot. accept stores the snapshot along with the
 * elapsed-realtime clock, wall clock and boot count at the moment of receipt. serverTime advances
 * serverNow by the time elapsed since then, and canUse compares that with leaseUntil, the blocked
 * flag and a device_banned preference. Activities register through start and leave through stop; a
 * shared one-second tick and each accepted snapshot call render, which either lays a full-screen
 * block panel over android.R.id.content or removes it and, on the trial's last day, adds a banner.
 * All per-activity state is kept in weak-keyed maps and sets that stop clears.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class LicenseGate {
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Callbacks given to start, run each time a new block panel is built for that activity; the
     * key set is also the list the tick re-renders.
     */
    private static final Map<Activity, Runnable> revocations = new WeakHashMap<>();
    /**
     * At most one deferred action per activity, since a later whenAllowed call replaces it; accept
     * runs it once the licence becomes usable.
     */
    private static final Map<Activity, Runnable> pending = new WeakHashMap<>();
    /**
     * Last render key per activity, so render rebuilds the panel only when the reason for the
     * block changes.
     */
    private static final Map<Activity, String> panelStates = new WeakHashMap<>();
    /**
     * Activities showing the last-day trial modal; while an activity is here, render keeps the
     * modal up and back closes it instead of finishing.
     */
    private static final Set<Activity> warningModals = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Activities where the block panel is held back so a login or setup screen can be used.
     */
    private static final Set<Activity> setup = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The attached block panel per activity; its presence is what handleKey and handleBack test.
     */
    private static final Map<Activity, View> overlays = new WeakHashMap<>();
    private static final Map<Activity, View> warnings = new WeakHashMap<>();

    private static SharedPreferences store(Context c) { return c.getApplicationContext().getSharedPreferences("mistic_license", 0); }

    /**
     * Snapshots without serverNow or leaseUntil are ignored, since serverTime and canUse need
     * both.
     */
    public static void accept(Context c, JSONObject state) {
        if (state == null || !state.has("serverNow") || !state.has("leaseUntil")) return;
        // Elapsed realtime and boot count let serverTime detect a reboot since receipt; BOOT_COUNT
        // falls back to -1 where the setting is absent.
        store(c).edit()
            .putString("snapshot", state.toString())
            .putLong("receivedElapsed", SystemClock.elapsedRealtime())
            .putLong("receivedWall", System.currentTimeMillis())
            .putInt("boot", Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1))
            .apply();
        // View work and pending actions run on the main looper; the key sets are copied because
        // render and the actions can change the maps during the loops.
        ui.post(() -> {
            for (Activity activity : new ArrayList<>(revocations.keySet())) render(activity);
            for (Activity activity : new ArrayList<>(pending.keySet())) {
                if (canUse(activity)) {
                    Runnable action = pending.remove(activity);
                    // The activity may have finished since the action was queued, in which case
                    // the action is dropped.
                    if (action != null && !activity.isFinishing() && !activity.isDestroyed()) action.run();
                }
            }
        });
    }

    /**
     * Returns an empty object both when nothing is stored and when the stored text fails to parse,
     * so callers fall back to their opt defaults.
     */
    static JSONObject state(Context c) {
        try { return new JSONObject(store(c).getString("snapshot", "{}")); }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Estimates server time as serverNow plus elapsed realtime since receipt: serverNow 1,000,000
     * received at elapsed 5,000, read at elapsed 65,000, gives 1,060,000.
     */
    static long serverTime(Context c) {
        SharedPreferences preferences = store(c);
        long received = preferences.getLong("receivedElapsed", -1);
        long elapsed = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        // Long.MAX_VALUE marks the estimate unusable: no receipt, elapsed clock behind the
        // receipt, a different boot count, or a wall clock over a minute earlier than at receipt.
        // It is never below leaseUntil, so canUse then fails.
        if (received < 0 || elapsed < received || preferences.getInt("boot", -1) != boot
            || System.currentTimeMillis() < preferences.getLong("receivedWall", 0) - 60_000) return Long.MAX_VALUE;
        return state(c).optLong("serverNow", 0) + elapsed - received;
    }

    public static boolean canUse(Context c) {
        JSONObject state = state(c);
        // blocked defaults to true and leaseUntil to 0, so without a snapshot access is denied.
        return !state.optBoolean("blocked", true)
            && serverTime(c) < state.optLong("leaseUntil", 0)
            && !c.getSharedPreferences("evsanix", 0).getBoolean("device_banned", false);
    }

    /**
     * When not allowed, the action waits while the panel shows and DeviceSync polls so a fresh
     * snapshot can reach accept.
     */
    public static void whenAllowed(Activity activity, Runnable action) {
        if (canUse(activity)) action.run();
        else {
            pending.put(activity, action);
            show(activity);
            DeviceSync.poll(activity);
        }
    }

    /**
     * Removing the tick before posting it keeps a single one-second chain shared by all registered
     * activities.
     */
    public static void start(Activity activity, Runnable revoked) {
        revocations.put(activity, revoked);
        render(activity);
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 1_000);
    }

    public static void stop(Activity activity) {
        revocations.remove(activity); pending.remove(activity); setup.remove(activity);
        warningModals.remove(activity); panelStates.remove(activity);
        remove(overlays.remove(activity)); remove(warnings.remove(activity));
        if (revocations.isEmpty()) ui.removeCallbacks(tick);
    }

    /**
     * Marks setup so render leaves the activity unblocked until show or a usable licence clears
     * the mark.
     */
    public static void allowSetup(Activity activity) { warningModals.remove(activity); setup.add(activity); remove(overlays.remove(activity)); }

    /**
     * While a panel is shown every key is consumed, so none reach the screen beneath; Back and
     * Escape act on release.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        View overlay = overlays.get(activity);
        if (overlay == null) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP) handleBack(activity);
            return true;
        }
        // Focus moves through the panel's clickable text views in layout order; with none focused,
        // the first is used.
        List<View> buttons = new ArrayList<>();
        clickable(overlay, buttons);
        if (buttons.isEmpty()) return true;
        int index = buttons.indexOf(overlay.findFocus());
        if (index < 0) index = 0;
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT
            || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Up/left step back and down/right forward, clamped: with four buttons and focus
                // on the last, down keeps index 3.
                int direction = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                buttons.get(Math.max(0, Math.min(buttons.size() - 1, index + direction))).requestFocus();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
            || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            View view = buttons.get(index);
            if (event.getAction() == KeyEvent.ACTION_DOWN) view.setPressed(true);
            if (event.getAction() == KeyEvent.ACTION_UP) { view.setPressed(false); view.performClick(); }
        }
        return true;
    }

    /**
     * Collects clickable TextViews depth-first; the clickable screen frame is not a TextView and
     * is skipped.
     */
    private static void clickable(View view, List<View> out) {
        if (view.isClickable() && view instanceof TextView) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickable(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Returns false without a panel so the activity handles back itself; a trial modal is only
     * dismissed, a block panel finishes the activity.
     */
    public static boolean handleBack(Activity activity) {
        if (!overlays.containsKey(activity)) return false;
        if (warningModals.remove(activity)) remove(overlays.remove(activity));
        else activity.finish();
        return true;
    }

    public static void show(Activity activity) { setup.remove(activity); render(activity); }

    private static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Reconciles the overlays with the licence state; called from start, show, accept and each
     * tick.
     */
    private static void render(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        boolean ready = canUse(activity);
        JSONObject state = state(activity);
        long server = serverTime(activity);
        if (ready) {
            // The trial warning modal owns the whole screen until the user continues.
            if (!warningModals.contains(activity) || !"trial".equals(state.optString("state"))) {
                warningModals.remove(activity);
                remove(overlays.remove(activity)); setup.remove(activity);
                // The banner appears once a trial has a day or less left: trialEndsAt one hour
                // past the estimated server time gives 3,600,000 <= 86,400,000.
                if ("trial".equals(state.optString("state"))
                    && state.optLong("trialEndsAt", 0) - server <= 86_400_000L
                    && !warnings.containsKey(activity)) {
                    TextView banner = EvsanixUi.text(activity,
                        "Resta apenas 1 dia de teste gratuito \u00b7 Ativar", 12, EvsanixUi.WHITE, true);
                    banner.setTag("license_last_day");
                    banner.setPadding(EvsanixUi.dp(activity, 15), EvsanixUi.dp(activity, 12),
                        EvsanixUi.dp(activity, 15), EvsanixUi.dp(activity, 12));
                    banner.setGravity(Gravity.CENTER);
                    banner.setBackground(EvsanixUi.round(activity, 0xFF57357D, 12, true));
                    // Tapping the banner opens the panel in modal form, which Continue or back
                    // dismisses.
                    banner.setOnClickListener(v -> {
                        setup.remove(activity); warningModals.add(activity);
                        renderPanel(activity, content, state, true);
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
                    params.setMargins(EvsanixUi.dp(activity, 16), EvsanixUi.dp(activity, 10),
                        EvsanixUi.dp(activity, 16), 0);
                    content.addView(banner, params);
                    warnings.put(activity, banner);
                }
            }
            return;
        }
        remove(warnings.remove(activity));
        if (setup.contains(activity)) return;
        warningModals.remove(activity);
        // The key joins state name, whether the clock is unusable and blocked, e.g.
        // "trial:false:true"; a changed key removes the old panel so its text matches the new
        // reason.
        String render = state.optString("state", "unknown") + ":"
            + (serverTime(activity) == Long.MAX_VALUE) + ":" + state.optBoolean("blocked");
        if (overlays.containsKey(activity) && !render.equals(panelStates.get(activity))) remove(overlays.remove(activity));
        panelStates.put(activity, render);
        Runnable revoked = revocations.get(activity);
        if (!overlays.containsKey(activity)) {
            // The revocation callback runs only when a panel is newly built, not on every tick,
            // since a panel with an unchanged key stays in place.
            if (revoked != null) revoked.run();
            renderPanel(activity, content, state, false);
        }
    }

    private static void renderPanel(Activity activity, FrameLayout content, JSONObject state, boolean modal) {
        remove(overlays.remove(activity));
        // checking is false only with a usable clock and a visible reason: blocked, a lease still
        // running (so the ban flag denies) or a passed expiresAt. Otherwise, e.g. a lapsed lease
        // with no expiresAt, the panel asks to connect and refresh.
        boolean checking = !(state.has("serverNow") && serverTime(activity) != Long.MAX_VALUE
            && (state.optBoolean("blocked") || serverTime(activity) < state.optLong("leaseUntil", 0)
            || (!state.isNull("expiresAt") && state.optLong("expiresAt", 0) <= serverTime(activity))));
        FrameLayout screen = new FrameLayout(activity); screen.setTag("license_block_screen");
        screen.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF221739, 0xFF090E1C, 0xFF14243D}));
        // The clickable frame takes touches so views beneath cannot be used.
        screen.setClickable(true); screen.setFocusableInTouchMode(true);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
        screen.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout wrapper = EvsanixUi.column(activity); wrapper.setGravity(Gravity.CENTER);
        wrapper.setPadding(EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24));
        scroll.addView(wrapper);
        LinearLayout card = EvsanixUi.column(activity); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 25), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 25));
        card.setBackground(EvsanixUi.round(activity, 0xFF1C2034, 24, true));
        // Width is 620dp or the screen width less the wrapper's 48dp of side padding, whichever is
        // smaller: 1080px at density 3 gives min(1860, 936) = 936px.
        wrapper.addView(card, new LinearLayout.LayoutParams(Math.min(EvsanixUi.dp(activity, 620),
            activity.getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(activity, 48)), -2));
        ImageView brand = new ImageView(activity); brand.setImageDrawable(new com.evsanix.app.BrandDrawable(activity, true));
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(brand, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 180), EvsanixUi.dp(activity, 65)));
        // Title order: modal, then checking, then, unless state is disabled or only the ban flag
        // applies, expired activation (activatedAt set) or ended trial; otherwise the disabled
        // message.
        TextView title = EvsanixUi.text(activity, modal ? "Resta apenas 1 dia de teste gratuito." : checking ? "Conecte para verificar seu acesso." : !"disabled".equals(state.optString("state")) && (state.optBoolean("blocked") || !activity.getSharedPreferences("evsanix", 0).getBoolean("device_banned", false)) ? state.optLong("activatedAt", 0) > 0 ? "Sua ativa\u00e7\u00e3o venceu." : "Seu teste gratuito acabou." : "Este acesso est\u00e1 desativado.", 24, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = EvsanixUi.dp(activity, 20); tp.bottomMargin = EvsanixUi.dp(activity, 15); card.addView(title, tp);
        TextView body = EvsanixUi.text(activity, checking ? "Conecte o aparelho \u00e0 internet e atualize a ativa\u00e7\u00e3o para continuar." : "Entre em contato com seu fornecedor para ativar o MisticPlay. Informe o MAC abaixo.", 14, EvsanixUi.MUTED, false);
        body.setGravity(Gravity.CENTER); card.addView(body);
        TextView mac = EvsanixUi.text(activity, DeviceIdentity.id(activity), 23, EvsanixUi.WHITE, true);
        mac.setGravity(Gravity.CENTER); mac.setTag("license_mac"); mac.setPadding(0, EvsanixUi.dp(activity, 22), 0, EvsanixUi.dp(activity, 22)); card.addView(mac);
        TextView refresh = EvsanixUi.button(activity, "Atualizar ativa\u00e7\u00e3o", true); refresh.setTag("license_refresh");
        refresh.setOnClickListener(v -> { DeviceSync.poll(activity); body.setText("Consultando sua ativa\u00e7\u00e3o. Confira tamb\u00e9m a conex\u00e3o com a internet."); });
        card.addView(refresh, new LinearLayout.LayoutParams(-1, -2));
        TextView partner = EvsanixUi.button(activity, "Entrar com c\u00f3digo parceiro", false); partner.setTag("license_partner_login");
        partner.setOnClickListener(v -> {
            // Setup is marked first so render does not rebuild the panel over the login screen.
            remove(overlays.remove(activity)); setup.add(activity);
            if (activity instanceof MainActivity) ((MainActivity) activity).showLicenseLogin();
            else {
                activity.startActivity(new Intent(activity, MainActivity.class)
                    .putExtra("license_login", true));
                activity.finish();
            }
        });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = EvsanixUi.dp(activity, 10); card.addView(partner, pp);
        if (modal) {
            TextView proceed = EvsanixUi.button(activity, "Continuar meu teste", false);
            proceed.setOnClickListener(v -> { warningModals.remove(activity); remove(overlays.remove(activity)); });
            card.addView(proceed, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView close = EvsanixUi.button(activity, "Sair", false); close.setOnClickListener(v -> activity.finish());
        card.addView(close, new LinearLayout.LayoutParams(-1, -2));
        content.addView(screen, new FrameLayout.LayoutParams(-1, -1)); overlays.put(activity, screen);
        List<View> buttons = new ArrayList<>(); clickable(screen, buttons);
        // Focusable in touch mode lets requestFocus succeed without a D-pad, matching handleKey's
        // default of the first button.
        for (View button : buttons) button.setFocusableInTouchMode(true);
        refresh.requestFocus();
    }

    /**
     * Re-renders registered activities each second to catch a lease expiring or a trial reaching
     * its last day between snapshots; it stops rescheduling once none remain.
     */
    private static final Runnable tick = new Runnable() { public void run() {
        for (Activity activity : new ArrayList<>(revocations.keySet())) render(activity);
        if (!revocations.isEmpty()) ui.postDelayed(this, 1_000);
    }};
}
