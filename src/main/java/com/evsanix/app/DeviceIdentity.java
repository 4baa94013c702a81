/*
 * Keeps a 32-hex-digit token and an 8-character id in app-private preferences. token() creates
 * both when the stored token is malformed, id() calls it before reading, and accept() replaces the
 * id with a validated value.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class DeviceIdentity {
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("evsanix_device", Context.MODE_PRIVATE);
  }

  public static synchronized String token(Context context) {
    SharedPreferences shared = prefs(context);
    String current = shared.getString("token", "");
    // Any value that is not exactly 32 lowercase hex digits is regenerated.
    if (!current.matches("[a-f0-9]{32}")) {
      current = UUID.randomUUID().toString().replace("-", "");
      // The id starts as the first 8 token characters in uppercase, so a token beginning 3fa85f64
      // gives the id 3FA85F64.
      if (!shared.edit().putString("token", current).putString("id",
          current.substring(0, 8).toUpperCase(Locale.ROOT)).commit()) {
        throw new IllegalStateException("Identificador não salvo");
      }
      // Token novo: descarta o estado de ativação anterior.
      context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit()
        .remove("activation_success").remove("activation_attempt").commit();
    }
    return current;
  }

  public static synchronized String id(Context context) {
    token(context);
    return prefs(context).getString("id", "");
  }

  public static synchronized void accept(Context context, String current) {
    // A null or invalid value is ignored, and the current id stays.
    if (current != null && current.matches("[A-Z0-9]{8}")) {
      prefs(context).edit().putString("id", current).commit();
    }
  }

  private DeviceIdentity() {}
}
