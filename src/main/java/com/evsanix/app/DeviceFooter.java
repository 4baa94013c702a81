/*
 * Text view that shows the uppercased device key and refreshes it whenever the "id" key changes in
 * the device preferences while the view is attached.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/** Shows the device key. */
public final class DeviceFooter extends TextView {
    private SharedPreferences store;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (prefs, key) -> { if ("id".equals(key)) refresh(); };

    public DeviceFooter(Context context) {
        super(context);
        setTextSize(8);
        setTextColor(0xFF777885);
        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        setGravity(Gravity.CENTER); setBackgroundColor(0);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        refresh();
    }

    void refresh() {
        // Any failure reading the id shows the fallback text instead of crashing the view.
        try { setText("Device Key: " + DeviceIdentity.id(getContext()).toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { setText("Device Key: INDISPONÍVEL"); }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        store = getContext().getApplicationContext().getSharedPreferences("evsanix_device", Context.MODE_PRIVATE);
        store.registerOnSharedPreferenceChangeListener(listener);
        // Refreshes again on attach to pick up changes made while detached, when no listener was
        // registered.
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        // Unregistering here pairs with the registration on attach, and clearing store makes
        // repeated detaches harmless.
        if (store != null) { store.unregisterOnSharedPreferenceChangeListener(listener); store = null; }
        super.onDetachedFromWindow();
    }
}
