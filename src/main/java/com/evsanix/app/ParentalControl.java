/*
 * Decides whether a playlist entry may open by applying three checks in order: the profile filter,
 * an adult-content check, and short-lived in-memory unlock grants. gate() runs these checks and,
 * when they block an entry, opens a PIN pad. A correct PIN passes verify() and stores a
 * five-minute grant keyed by access code, profile id and entry URL. The PIN is kept as a salted
 * hash in private preferences; until one is set, "0000" is accepted. Settings toggles need the
 * current PIN only when they switch protection off.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/** Local, salted PIN gate for categories and items marked as adult/sensitive. */
final class ParentalControl {
    /**
     * Matches "18+" or "+18" with optional spaces, or whole words such as adulto, adults, xxx,
     * porno or eroticas, ignoring case.
     */
    private static final Pattern ADULT = Pattern.compile(
        "18\\s*\\+|\\+\\s*18|\\b(adultos?|adults?|xxx|porno|pornografia|pornographic|erotic[oa]s?)\\b",
        Pattern.CASE_INSENSITIVE);
    /**
     * Maps a grant key to an elapsedRealtime deadline, so changes to the wall clock do not
     * lengthen or shorten an unlock. Grants last until they expire, until clear() runs, or until
     * the process ends.
     */
    private static final Map<String, Long> grants = new HashMap<>();
    /**
     * Weak keys let a destroyed activity drop out of the set without an explicit remove.
     */
    private static final Set<Activity> prompting =
        Collections.newSetFromMap(new WeakHashMap<>());

    static boolean adult(PlaylistParser.Entry entry) {
        if (entry == null) return false;
        // NFD splits accented letters into a base letter and a combining mark, and removing \p{M}
        // drops the marks. "Eróticos" therefore becomes "Eroticos" and matches.
        String text = Normalizer.normalize(entry.name + " " + entry.group,
            Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return ADULT.matcher(text).find();
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("evsanix_parental", Context.MODE_PRIVATE);
    }
    private static String key(Context context, PlaylistParser.Entry entry) {
        SharedPreferences p = Profiles.preferences(context);
        // A missing access code contributes an empty string. Including the profile id and access
        // code keeps a grant from unlocking the same URL under another profile or account.
        return p.getString("access_code", "") + ":" + Profiles.id(p) + ":" + entry.url;
    }
    static void clear() { grants.clear(); }

    static boolean allowed(Context context, PlaylistParser.Entry entry) {
        // The profile filter is checked first, so neither a PIN grant nor disabling parental
        // control can show an entry the profile excludes.
        if (!Profiles.allowed(Profiles.preferences(context), entry)) return false;
        SharedPreferences p = storage(context);
        // An explicit 18+ marker protects an entry even when detect_adult is off; that switch only
        // controls the broader word list.
        boolean protectedEntry = (entry != null && Pattern.compile("18\\s*\\+|\\+\\s*18")
            .matcher(entry.name + " " + entry.group).find())
            || (p.getBoolean("detect_adult", true) && adult(entry));
        // Both switches default to true, so a fresh install protects matching entries. An entry
        // passes if control is off, the entry is unprotected, or its grant has not yet expired.
        return !p.getBoolean("enabled", true) || !protectedEntry
            || grants.getOrDefault(key(context, entry), 0L) > SystemClock.elapsedRealtime();
    }

    static boolean verify(Context context, String candidate) {
        SharedPreferences p = storage(context);
        // While blocked, every candidate is rejected, including the correct one. The failure
        // counter is left untouched until the block ends.
        if (System.currentTimeMillis() < p.getLong("blocked", 0L)) return false;
        // Candidates longer than 128 characters always fail. With a stored hash, the salted hash
        // of the candidate is compared with MessageDigest.isEqual, which takes time independent of
        // where the bytes differ.
        boolean ok = candidate != null && candidate.length() <= 128 && (p.contains("hash")
            ? MessageDigest.isEqual(
                Profiles.hash(candidate, p.getString("salt", "")).getBytes(StandardCharsets.UTF_8),
                p.getString("hash", "").getBytes(StandardCharsets.UTF_8))
            : "0000".equals(candidate));
        // Trace: the fourth wrong PIN stores 4. The fifth makes tries 5, which resets failures to
        // 0 and sets blocked to now + 30000 ms. Any correct PIN stores 0 and clears the block.
        int tries = ok ? 0 : p.getInt("failures", 0) + 1;
        storage(context).edit().putInt("failures", tries < 5 ? tries : 0)
            .putLong("blocked", tries >= 5 ? System.currentTimeMillis() + 30_000L : 0L).apply();
        return ok;
    }

    /**
     * The current PIN goes through verify(), so a wrong one counts as a failure. The new PIN must
     * be 4 to 128 characters and equal confirm.
     */
    static boolean change(Context context, String current, String next, String confirm) {
        if (!verify(context, current) || next == null || next.length() < 4 || next.length() > 128
                || !next.equals(confirm)) return false;
        // Each change draws a fresh random salt. numeric_pin records whether the new PIN is
        // exactly four digits, which legacy() reads later.
        String salt = UUID.randomUUID().toString();
        storage(context).edit().putString("salt", salt).putString("hash", Profiles.hash(next, salt))
            .putBoolean("numeric_pin", next.matches("[0-9]{4}"))
            .apply();
        // Dropping all grants stops unlocks made with the old PIN from lasting after the change.
        clear();
        return true;
    }

    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable allowed) {
        gate(activity, entry, allowed, () -> {});
    }

    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable allowed,
            Runnable wrongProfile) {
        // When the profile filter rejects the entry, only wrongProfile runs and no PIN pad
        // appears.
        if (!Profiles.allowed(Profiles.preferences(activity), entry)) {
            wrongProfile.run(); return;
        }
        if (allowed(activity, entry)) { allowed.run(); return; }
        // Stops a second pad from stacking on the same activity; the onDismiss hook below removes
        // the activity again.
        if (prompting.contains(activity)) return;
        prompting.add(activity);
        PinPad pad = PinPad.show(activity, "Digite seu PIN",
            "Este conteúdo é protegido pelo controle parental.", legacy(activity), (pin, sheet) -> {
                if (verify(activity, pin)) {
                    // 5 * 60 * 1000 = 300000 ms, so this entry stays unlocked for five minutes of
                    // device uptime.
                    grants.put(key(activity, entry), SystemClock.elapsedRealtime() + 5L * 60L * 1000L);
                    sheet.close(); allowed.run();
                } else sheet.error("PIN incorreto ou tentativas bloqueadas por 30 segundos");
            }, wrongProfile);
        pad.onDismiss(() -> prompting.remove(activity));
    }
    /**
     * True only when a hash exists and the stored PIN was not exactly four digits, as recorded by
     * change().
     */
    private static boolean legacy(Context context) {
        SharedPreferences p = storage(context);
        return p.contains("hash") && !p.getBoolean("numeric_pin", false);
    }

    private interface Verified { void run(String pin); }
    /**
     * Asks for the current PIN and hands the verified PIN to the action, so the action can pass it
     * on to change().
     */
    private static void authorize(Activity activity, Verified action) {
        PinPad.show(activity, "Digite seu PIN atual",
            "Confirme para alterar a proteção. PIN inicial: 0000.", legacy(activity), (pin, sheet) -> {
                if (verify(activity, pin)) { sheet.close(); action.run(pin); }
                else sheet.error("PIN incorreto ou tentativas bloqueadas por 30 segundos");
            }, () -> {});
    }
    private static void changePin(Activity activity) {
        // The first entry is held in first[0]. A second entry that matches commits the PIN; a
        // mismatch clears it and restarts. Dismissing the pad or the wrong-profile callback also
        // clears it.
        authorize(activity, current -> {
            final String[] first = new String[1];
            PinPad pad = PinPad.show(activity, "Crie um PIN de 4 dígitos",
                "Esse PIN protege as categorias adultas/sensíveis.", false, (pin, sheet) -> {
                    if (first[0] == null) {
                        first[0] = pin;
                        sheet.reset("Confirme seu PIN", "Digite novamente os quatro dígitos.");
                        return;
                    }
                    if (!first[0].equals(pin)) {
                        first[0] = null;
                        sheet.reset("Crie um PIN de 4 dígitos", "Os PINs não conferem. Tente novamente.");
                        return;
                    }
                    // change() verifies the current PIN a second time, so this step can still
                    // fail, for example when a block began in the meantime.
                    boolean changed = change(activity, current, pin, pin);
                    first[0] = null;
                    sheet.close();
                    Toast.makeText(activity, changed ? "PIN atualizado." :
                        "Não foi possível alterar. Confirme seu PIN atual.",
                        changed ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                }, () -> first[0] = null);
            pad.onDismiss(() -> first[0] = null);
        });
    }

    static void settings(Activity activity) {
        SharedPreferences p = storage(activity);
        LinearLayout sheet = EvsanixUi.column(activity);
        sheet.setPadding(EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 16), EvsanixUi.dp(activity, 18), 0);
        LinearLayout top = EvsanixUi.row(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(MobileStyle.gradient(activity, 10));
        badge.addView(new EvsanixUi.Icon(activity, "shield", EvsanixUi.WHITE),
            new FrameLayout.LayoutParams(EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 18), Gravity.CENTER));
        top.addView(badge, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 32), EvsanixUi.dp(activity, 32)));
        TextView title = EvsanixUi.text(activity, "Controle parental", 15, EvsanixUi.WHITE, true);
        title.setPadding(EvsanixUi.dp(activity, 10), 0, 0, 0);
        top.addView(title); sheet.addView(top);
        TextView copy = EvsanixUi.text(activity, "Protege categorias adultas/sensíveis com um PIN. Sem PIN, esse conteúdo fica oculto.",
            11, EvsanixUi.MUTED, false);
        copy.setPadding(0, EvsanixUi.dp(activity, 12), 0, EvsanixUi.dp(activity, 16));
        sheet.addView(copy);
        Switch enabled = toggle(activity, sheet, "Controle parental ativo",
            "Bloqueia o conteúdo sensível até inserir o PIN.", p.getBoolean("enabled", true), "parental_enabled");
        Switch adult = toggle(activity, sheet, "Detectar categorias adultas",
            "Bloqueia automaticamente categorias com +18/XXX/adulto.", p.getBoolean("detect_adult", true),
            "parental_detect");
        // The switch is first reset to the stored value and only shows the new state once apply
        // runs. Turning protection on applies at once; turning it off waits for a correct PIN.
        enabled.setOnClickListener(v -> {
            boolean current = p.getBoolean("enabled", true), next = !current; enabled.setChecked(current);
            Runnable apply = () -> { p.edit().putBoolean("enabled", next).apply(); clear(); enabled.setChecked(next); };
            if (next) apply.run(); else authorize(activity, pin -> apply.run());
        });
        adult.setOnClickListener(v -> {
            boolean current = p.getBoolean("detect_adult", true), next = !current; adult.setChecked(current);
            Runnable apply = () -> { p.edit().putBoolean("detect_adult", next).apply(); clear(); adult.setChecked(next); };
            if (next) apply.run(); else authorize(activity, pin -> apply.run());
        });
        LinearLayout actions = EvsanixUi.row(activity);
        TextView change = EvsanixUi.text(activity, "\u2059  Alterar PIN", 11, EvsanixUi.WHITE, true);
        change.setTag("parental_change_pin"); change.setGravity(Gravity.CENTER);
        change.setBackground(MobileStyle.neutral(activity, 0xFF1D1E27, 22));
        change.setOnClickListener(v -> changePin(activity));
        actions.addView(change, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 135), EvsanixUi.dp(activity, 42)));
        TextView disable = EvsanixUi.text(activity, "\u2659  Desativar", 11, 0xFFC8B2FF, false);
        disable.setGravity(Gravity.CENTER);
        // Asks for the PIN even when control is already off, then stores enabled = false and drops
        // all grants.
        disable.setOnClickListener(v -> authorize(activity, pin -> {
            p.edit().putBoolean("enabled", false).apply(); clear(); enabled.setChecked(false);
        }));
        actions.addView(disable, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 112), EvsanixUi.dp(activity, 42)));
        LinearLayout.LayoutParams actionGap = new LinearLayout.LayoutParams(-1, -2);
        actionGap.topMargin = EvsanixUi.dp(activity, 12);
        actionGap.bottomMargin = EvsanixUi.dp(activity, 8);
        sheet.addView(actions, actionGap);
        MobileStyle.referenceSheet(activity, sheet);
    }
    /**
     * Builds a title and description row with a switch that fills the remaining width. The tag
     * lets the switch be found later by view tag, and the switch is returned so the caller can
     * attach its click handling.
     */
    private static Switch toggle(Activity activity, LinearLayout parent, String title, String copy,
            boolean checked, String idName) {
        LinearLayout row = EvsanixUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, EvsanixUi.dp(activity, 10), 0, EvsanixUi.dp(activity, 6));
        LinearLayout texts = EvsanixUi.column(activity);
        texts.addView(EvsanixUi.text(activity, title, 12, EvsanixUi.WHITE, false));
        TextView description = EvsanixUi.text(activity, copy, 10, EvsanixUi.MUTED, false);
        description.setPadding(0, EvsanixUi.dp(activity, 5), EvsanixUi.dp(activity, 12), 0);
        texts.addView(description);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        Switch control = new ReferenceSwitch(activity);
        control.setTag(idName);
        control.setContentDescription(title);
        control.setChecked(checked); control.setThumbTintList(ColorStateList.valueOf(0xFF0E0E16));
        control.setTrackTintList(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
            new int[]{EvsanixUi.ACCENT, 0xFF555561}));
        LinearLayout.LayoutParams switchSize = new LinearLayout.LayoutParams(
            EvsanixUi.dp(activity, 46), EvsanixUi.dp(activity, 30));
        row.addView(control, switchSize); parent.addView(row);
        return control;
    }

    private static final class ReferenceSwitch extends Switch {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ReferenceSwitch(Context context) {
            super(context);
            // Removing the thumb and track drawables and the on/off text leaves only what onDraw
            // paints.
            setThumbDrawable(null); setTrackDrawable(null);
            setTextOn(""); setTextOff(""); setShowText(false);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // The track is at most 26dp tall and is centred vertically. In a 30dp-tall view the
            // track is 26dp, the thumb radius is 13 - 3 = 10dp, and the thumb centre sits 13dp in
            // from the left edge, or from the right edge when checked.
            float track = Math.min(height,
                EvsanixUi.dp(getContext(), 26));
            float y = (height - track) / 2f;
            paint.setColor(isChecked() ? EvsanixUi.ACCENT : 0xFF50515D);
            canvas.drawRoundRect(0, y, width, y + track, track / 2f, track / 2f, paint);
            paint.setColor(0xFF0C0C14);
            float radius = track / 2f - EvsanixUi.dp(getContext(), 3);
            float x = isChecked() ? width - track / 2f : track / 2f;
            canvas.drawCircle(x, y + track / 2f, radius, paint);
        }
    }
}
