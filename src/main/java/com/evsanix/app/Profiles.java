/*
 * Manages viewer profiles stored as a JSON array in the private "evsanix" preferences, with the
 * active profile's id kept separately and a kids flag that limits playlist entries to names and
 * groups matching a child allow-list. Optional 4–8 digit PINs are stored as salted PBKDF2 hashes.
 * gate shows a blocking dialog that checks a PIN through verifyPin, which keeps a failure counter
 * and a 30-second lock per profile id in the same preferences. create and setPin build dialogs
 * that validate input and write the whole array back; create then hands off to choose, which gates
 * the active profile before opening ProfileActivity. Scoped wraps the same preferences so
 * favorites, searches and watch/progress keys are kept apart per profile, while every other key
 * stays shared.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Profiles {
    /**
     * Matched against the accent-stripped, lower-cased text built by childSafe, so the terms are
     * plain ASCII. Any hit here rejects the entry even when CHILD_ALLOW also matches, e.g.
     * "Cartoon XXX".
     */
    private static final Pattern CHILD_DENY = Pattern.compile("(adult|porno|xxx|erotic|sex|18\\s*\\+|\\+18|simpsons|family guy|south park|rick and morty|american dad)");
    /**
     * Unaccented forms such as "crianca" and "animac(?:ao|oes)" are needed because childSafe
     * removes diacritics first: "Animação" becomes "animacao" and matches. A kids profile sees
     * only entries that hit at least one of these terms.
     */
    private static final Pattern CHILD_ALLOW = Pattern.compile("(infanti[ls]|kids|crianca|desenho|animac(?:ao|oes)|cartoon|cartoonito|disney junior|disney channel|nickelodeon|nick jr|nick junior|baby|discovery kids|gloob|boomerang|tooncast|tv cultura|ratim bum|pbs kids|toy story|patrulha canina|peppa pig|galinha pintadinha|bob esponja|dora a aventureira|turma da monica|bluey|pocoyo|masha e o urso)");

    private Profiles() {}

    /**
     * Mode 0 is Context.MODE_PRIVATE. This unscoped file holds the profile list, the active id and
     * the PIN lock counters, while per-profile data goes through preferences().
     */
    static SharedPreferences raw(Context c) { return c.getSharedPreferences("evsanix", 0); }
    /**
     * When nothing is stored yet, the result is one non-kids profile with id "default" and no PIN.
     * Unparsable JSON yields an empty array instead of an exception, which makes current return an
     * empty object.
     */
    static JSONArray list(SharedPreferences p) { try { return new JSONArray(p.getString("profiles", "[{\"id\":\"default\",\"name\":\"Principal\",\"kids\":false}]")); } catch (Exception e) { return new JSONArray(); } }
    static String id(SharedPreferences p) { return p.getString("active_profile", "default"); }
    /**
     * Linear scan for the entry whose id equals the active id. With no match it returns an empty
     * JSONObject, which callers using optString and optBoolean read as no PIN, not kids and an
     * empty name.
     */
    static JSONObject current(SharedPreferences p) { JSONArray list = list(p); for (int i = 0; i < list.length(); i++) { JSONObject profile = list.optJSONObject(i); if (profile != null && id(p).equals(profile.optString("id"))) return profile; } return new JSONObject(); }
    static boolean kids(SharedPreferences p) { return current(p).optBoolean("kids"); }
    /**
     * Non-kids profiles accept everything. A kids profile tests name and group together, so a
     * child keyword in either field is enough, but a deny keyword in either field blocks the
     * entry.
     */
    static boolean allowed(SharedPreferences p, PlaylistParser.Entry e) { return !kids(p) || childSafe(e.name + " " + e.group); }
    /**
     * NFD splits accented letters into a base letter plus a combining mark, \p{M} removes the
     * marks, and Locale.ROOT keeps lower-casing independent of the device language.
     */
    static boolean childSafe(String value) { String q = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT); return !CHILD_DENY.matcher(q).find() && CHILD_ALLOW.matcher(q).find(); }

    /**
     * PBKDF2-HMAC-SHA1 with 20 000 iterations and a 256-bit output, encoded as Base64 without line
     * breaks so it can be compared byte for byte with the stored "pin" value. The same pin and
     * salt always give the same string, and any provider error becomes an IllegalStateException.
     */
    static String hash(String pin, String salt) { try { return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256)).getEncoded(), Base64.NO_WRAP); } catch (Exception e) { throw new IllegalStateException(e); } }

    /**
     * These keys belong to one profile. Every other key, including "profiles" and
     * "active_profile", is shared across profiles.
     */
    static boolean profileKey(String key) { return key.equals("favorites") || key.equals("searches") || key.startsWith("watch_") || key.startsWith("progress_"); }

    // Five wrong PINs in a row lock the profile for 30 seconds.
    static boolean verifyPin(Context c, JSONObject p, String pin) { if (p.optString("pin").isEmpty()) return true; SharedPreferences prefs = raw(c); String key = "pin_guard_" + p.optString("id"); long now = System.currentTimeMillis(), blockedUntil = prefs.getLong(key + "_until", 0); if (blockedUntil > now && blockedUntil - now <= 30_000) return false; if (pin == null || !pin.matches("[0-9]{4,8}") || !MessageDigest.isEqual(hash(pin, p.optString("salt")).getBytes(StandardCharsets.UTF_8), p.optString("pin").getBytes(StandardCharsets.UTF_8))) { int fails = prefs.getInt(key + "_fails", 0) + 1; prefs.edit().putInt(key + "_fails", fails >= 5 ? 0 : fails).putLong(key + "_until", fails >= 5 ? now + 30_000 : 0).commit(); return false; } prefs.edit().remove(key + "_fails").remove(key + "_until").commit(); return true; }

    /**
     * Without a stored PIN the action runs at once. Otherwise the positive button's listener is
     * replaced after show, so a wrong PIN keeps the non-cancelable dialog open, and "Sair"
     * finishes the activity. Each check goes through verifyPin: the fifth consecutive failure
     * resets the counter to 0 and stores a lock time 30 000 ms ahead. While that lock lasts,
     * attempts are refused without being counted, and a correct PIN clears both values.
     */
    static void gate(Activity c, JSONObject p, Runnable ok) { if (p.optString("pin").isEmpty()) { ok.run(); return; } EditText in = new EditText(c); in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); in.setHint("PIN de " + p.optString("name")); AlertDialog d = new AlertDialog.Builder(c).setTitle("Desbloquear perfil").setView(in).setCancelable(false).setPositiveButton("Entrar", null).setNegativeButton("Sair", (x, y) -> c.finish()).create(); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (verifyPin(c, p, in.getText().toString())) { d.dismiss(); ok.run(); } else in.setError("PIN incorreto ou tentativas bloqueadas por 30 segundos"); })); d.show(); }

    /**
     * Requires the active profile's PIN, if it has one, before replacing this activity with
     * ProfileActivity.
     */
    static void choose(Activity c, Runnable ok) { gate(c, current(raw(c)), () -> { c.startActivity(new Intent(c, ProfileActivity.class)); c.finish(); }); }

    /**
     * Refuses a sixth profile up front. On save, the name must be non-blank, the PIN must be empty
     * or 4–8 digits, and a kids profile must have a PIN. The new random UUID serves as both id and
     * salt, and the array is written with apply. The flow ends in choose, which gates the
     * still-active profile rather than the new one.
     */
    static void create(Activity c, Runnable refresh) { SharedPreferences p = raw(c); if (list(p).length() >= 5) { Toast.makeText(c, "Limite de 5 perfis", Toast.LENGTH_SHORT).show(); return; } LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); EditText name = new EditText(c), pin = new EditText(c); name.setHint("Nome do perfil"); pin.setHint("PIN de 4 a 8 números (obrigatório para Kids)"); pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); CheckBox k = new CheckBox(c); k.setText("Kids — somente categorias infantis"); l.addView(name); l.addView(pin); l.addView(k); AlertDialog d = new AlertDialog.Builder(c).setTitle("Novo perfil").setView(l).setPositiveButton("Salvar", null).setNegativeButton("Voltar", null).create(); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String code = pin.getText().toString(); if (name.getText().toString().trim().isEmpty() || (!code.isEmpty() && !code.matches("[0-9]{4,8}")) || (k.isChecked() && code.isEmpty())) { pin.setError("Preencha o nome e um PIN válido"); return; } try { JSONArray all = list(p); String pid = UUID.randomUUID().toString(); all.put(new JSONObject().put("id", pid).put("name", name.getText().toString().trim()).put("kids", k.isChecked()).put("salt", pid).put("pin", code.isEmpty() ? "" : hash(code, pid))); p.edit().putString("profiles", all.toString()).apply(); d.dismiss(); choose(c, refresh); } catch (Exception e) { throw new IllegalStateException(e); } })); d.show(); }

    /**
     * Only the active profile changes, and it gets a fresh random salt with every new PIN. A
     * profile that already has a PIN asks for it first.
     */
    static void setPin(Activity c) { SharedPreferences p = raw(c); EditText pin = new EditText(c), old = new EditText(c); pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setHint("PIN de 4 a 8 números"); old.setInputType(pin.getInputType()); old.setHint("PIN atual"); LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); if (!current(p).optString("pin").isEmpty()) l.addView(old); l.addView(pin); AlertDialog d = new AlertDialog.Builder(c).setTitle("Proteger entrada e saída do perfil").setView(l).setPositiveButton("Salvar", null).setNegativeButton("Voltar", null).create(); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String code = pin.getText().toString(); if (!code.matches("[0-9]{4,8}")) { pin.setError("Use 4 a 8 números"); return; } if (!verifyPin(c, current(p), old.getText().toString())) { old.setError("PIN incorreto ou tentativas bloqueadas por 30 segundos"); return; } try { JSONArray all = list(p); for (int i = 0; i < all.length(); i++) { JSONObject pr = all.getJSONObject(i); if (pr.optString("id").equals(id(p))) { String salt = UUID.randomUUID().toString(); pr.put("salt", salt).put("pin", hash(code, salt)); } } p.edit().putString("profiles", all.toString()).apply(); d.dismiss(); } catch (Exception e) { throw new IllegalStateException(e); } })); d.show(); }

    /**
     * The wrapper reads the active id once. If the active profile changes later, the returned
     * object keeps using the old one, so callers need a fresh wrapper after a switch.
     */
    static SharedPreferences preferences(Context c) { return new Scoped(raw(c)); }

    // Stores per-profile keys under a "profile_<id>_" prefix for every profile except the default one.
    static final class Scoped implements SharedPreferences {
        /**
         * profile is the active id captured at construction and is never updated.
         */
        final SharedPreferences preferences; final String profile;

        Scoped(SharedPreferences preferences) { this.preferences = preferences; profile = Profiles.id(preferences); }
        /**
         * Example: with profile "abc", "favorites" maps to "profile_abc_favorites", while "theme"
         * stays unchanged. For the default profile, "favorites" also stays unchanged.
         */
        String key(String key) { return profile.equals("default") || !Profiles.profileKey(key) ? key : "profile_" + profile + "_" + key; }
        /**
         * Inverts key(): this profile's prefixed keys are returned without the prefix, and keys of
         * other profiles are skipped. A non-default profile also skips the unprefixed profile
         * keys, since those belong to the default profile. Shared keys pass through, so
         * "profile_abc_searches" appears as "searches" only for abc.
         */
        @Override public Map<String, ?> getAll() { Map<String, Object> out = new HashMap<>(); for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) { String k = e.getKey(), prefix = "profile_" + profile + "_"; if (k.startsWith(prefix)) k = k.substring(prefix.length()); else if (k.startsWith("profile_") || (!profile.equals("default") && Profiles.profileKey(k))) continue; out.put(k, e.getValue()); } return out; }
        /**
         * Reads and contains translate the key the same way writes do, so callers use plain names.
         */
        @Override public boolean contains(String key) { return preferences.contains(key(key)); }
        @Override public boolean getBoolean(String key, boolean value) { return preferences.getBoolean(key(key), value); }
        @Override public float getFloat(String key, float value) { return preferences.getFloat(key(key), value); }
        @Override public int getInt(String key, int value) { return preferences.getInt(key(key), value); }
        @Override public long getLong(String key, long value) { return preferences.getLong(key(key), value); }
        @Override public String getString(String key, String value) { return preferences.getString(key(key), value); }
        @Override public Set<String> getStringSet(String key, Set<String> value) { return preferences.getStringSet(key(key), value); }
        /**
         * Listeners are registered on the underlying file and receive the stored key names,
         * including any profile prefix.
         */
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.registerOnSharedPreferenceChangeListener(listener); }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.unregisterOnSharedPreferenceChangeListener(listener); }
        /**
         * Writes are mapped through key() and buffered in one underlying editor until apply or
         * commit. clear never calls the underlying clear. It queues removal of only this profile's
         * keys as they exist at call time, which leaves shared settings and other profiles intact.
         */
        @Override public Editor edit() { return new Editor() { final Editor editor = preferences.edit(); public void apply() { editor.apply(); } public Editor clear() { for (String k : preferences.getAll().keySet()) if (profile.equals("default") ? Profiles.profileKey(k) : k.startsWith("profile_" + profile + "_")) editor.remove(k); return this; } public boolean commit() { return editor.commit(); } public Editor putBoolean(String k, boolean v) { editor.putBoolean(key(k), v); return this; } public Editor putFloat(String k, float v) { editor.putFloat(key(k), v); return this; } public Editor putInt(String k, int v) { editor.putInt(key(k), v); return this; } public Editor putLong(String k, long v) { editor.putLong(key(k), v); return this; } public Editor putString(String k, String v) { editor.putString(key(k), v); return this; } public Editor putStringSet(String k, Set<String> v) { editor.putStringSet(key(k), v); return this; } public Editor remove(String k) { editor.remove(key(k)); return this; } }; }
    }
}
