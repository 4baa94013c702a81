/*
 * Builds and immediately shows a keypad dialog that collects a four-digit PIN, with an optional
 * switch to a typed-password field. Key taps edit the shared `digits` buffer and redraw the dot
 * row through `update`. When the fourth digit lands, the `Submit` callback receives the digits
 * together with this pad, so the handler can then call `error`, `reset` or `close`. The legacy
 * path sends whatever was typed to the same callback. Cancelling runs the `cancelled` action.
 * Every dismissal, whether by cancel or by `close`, clears the entered text and then runs the
 * action set by `onDismiss`.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Four-digit parental PIN keypad dialog, with an optional fallback to the stored parental password. */

final class PinPad {
    /**
     * Receives either the four keypad digits or the typed legacy password, plus the pad itself, so
     * one handler can answer both paths.
     */
    interface Submit { void accept(String pin, PinPad pad); }
    final Dialog dialog;
    private final TextView title;
    private final TextView message;
    private final TextView dots;
    private final Submit submit;
    /**
     * Keypad buffer holding 0 to 4 characters. It is emptied by `reset`, `error`, `close` and the
     * dismiss listener, so a reopened or retried entry never starts with stale digits.
     */
    private final StringBuilder digits = new StringBuilder();
    /**
     * Stays null until the legacy link is tapped, which is why the dismiss listener checks it
     * before clearing.
     */
    private EditText legacyField;
    /**
     * No-op by default so dismissal is harmless before `onDismiss` is called. It runs after the
     * buffer and field are cleared.
     */
    private Runnable dismissed = () -> {};

    /**
     * The constructor builds, shows and sizes the dialog in one go. Callers reach it through
     * `show`.
     */
    private PinPad(Activity activity, String heading, String instruction, boolean allowLegacy,
                   Submit submit, Runnable cancelled) {
        this.submit = submit;
        dialog = new Dialog(activity, R.style.MisticSheetTheme);
        LinearLayout content = EvsanixUi.column(activity);
        content.setTag("parental_pin_pad");
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(EvsanixUi.dp(activity, 20), EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 20), EvsanixUi.dp(activity, 14));
        content.setBackground(MobileStyle.glass(activity, 25));
        FrameLayout orb = new FrameLayout(activity);
        GradientDrawable orbBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-13360790, -15387582});
        orbBackground.setCornerRadius(EvsanixUi.dp(activity, 13));
        orb.setBackground(orbBackground);
        orb.addView(new EvsanixUi.Icon(activity, "lock", EvsanixUi.WHITE), new FrameLayout.LayoutParams(EvsanixUi.dp(activity, 22), EvsanixUi.dp(activity, 22), Gravity.CENTER));
        content.addView(orb, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 46), EvsanixUi.dp(activity, 46)));
        title = EvsanixUi.text(activity, heading, 16, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = EvsanixUi.dp(activity, 15);
        content.addView(title, titleParams);
        message = EvsanixUi.text(activity, instruction, 11, -4802621, false);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = EvsanixUi.dp(activity, 8);
        content.addView(message, messageParams);
        dots = EvsanixUi.text(activity, "○  ○  ○  ○", 22, -5663263, false);
        dots.setTag("pin_dots");
        dots.setGravity(Gravity.CENTER);
        content.addView(dots, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, 44)));
        LinearLayout keys = EvsanixUi.column(activity);
        // The empty string in the last row makes a blank cell with the same weight as a key. It
        // gets no background, listener or focus, so it only keeps "0" in the middle column.
        String[][] rows = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"","0","⌫"}};
        for (String[] row : rows) {
            LinearLayout line = EvsanixUi.row(activity);
            for (String key : row) {
                TextView button = EvsanixUi.text(activity, key, 19, -3684398, true);
                button.setGravity(Gravity.CENTER);
                // Tags give each cell a stable lookup id such as "pin_key_7" or "pin_backspace".
                // The blank cell ends up tagged "pin_key_".
                button.setTag(key.equals("⌫") ? "pin_backspace" : "pin_key_" + key);
                if (!key.isEmpty()) {
                    GradientDrawable normal = EvsanixUi.round(activity, -13947852, 15, false);
                    normal.setStroke(EvsanixUi.dp(activity, 1), -12237232);
                    StateListDrawable state = new StateListDrawable();
                    GradientDrawable selected = EvsanixUi.round(activity, -7912458, 15, false);
                    selected.setStroke(EvsanixUi.dp(activity, 2), -3759105);
                    state.addState(new int[]{android.R.attr.state_selected}, selected);
                    state.addState(new int[]{android.R.attr.state_pressed}, selected);
                    state.addState(new int[]{android.R.attr.state_focused}, selected);
                    // The empty state set goes last because StateListDrawable uses the first
                    // matching entry, so it acts only as the fallback.
                    state.addState(new int[]{}, normal);
                    // Key "1" starts selected so a highlighted key is visible before any tap or
                    // focus move.
                    button.setBackground(state); button.setSelected(key.equals("1")); button.setFocusable(true); button.setClickable(true);
                    button.setContentDescription(key.equals("⌫") ? "Apagar último dígito" : key);
                    // Returning false leaves the event to the normal click handling. This listener
                    // only adds the press-scale animation.
                    button.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).start(); else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) view.animate().scaleX(1).scaleY(1).setDuration(120).start(); return false; });
                    // Clears the selection on every cell of every row, then marks this key, so
                    // exactly one key stays highlighted. Backspace on an empty buffer just
                    // redraws. Digits past the fourth are ignored. Submit fires only on the append
                    // that reaches length 4, e.g. "4821", and the buffer stays full until `reset`,
                    // `error` or `close` empties it.
                    button.setOnClickListener(v -> { for (int i = 0; i < keys.getChildCount(); i++) { ViewGroup r = (ViewGroup) keys.getChildAt(i); for (int j = 0; j < r.getChildCount(); j++) r.getChildAt(j).setSelected(false); } button.setSelected(true); if (key.equals("⌫")) { if (digits.length() > 0) digits.deleteCharAt(digits.length() - 1); update(); } else if (digits.length() < 4) { digits.append(key); update(); if (digits.length() == 4) submit.accept(digits.toString(), this); } });
                }
                // Zero width with weight 1 splits each row into three equal cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, EvsanixUi.dp(activity, 52), 1);
                params.setMargins(EvsanixUi.dp(activity, 5), EvsanixUi.dp(activity, 4), EvsanixUi.dp(activity, 5), EvsanixUi.dp(activity, 4));
                line.addView(button, params);
            }
            keys.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        content.addView(keys, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 232), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (allowLegacy) {
            TextView legacy = EvsanixUi.text(activity, "Usar senha já cadastrada", 11, -3558657, false);
            legacy.setPadding(0, EvsanixUi.dp(activity, 13), 0, EvsanixUi.dp(activity, 8));
            content.addView(legacy);
            // Hides the keypad, the dots and the link itself, so this swap can happen only once
            // per dialog. It then appends the password field and the confirm button. The button
            // submits the field text as is, with no length check, so an empty string can reach the
            // callback.
            legacy.setOnClickListener(v -> {
                keys.setVisibility(View.GONE); dots.setVisibility(View.GONE); legacy.setVisibility(View.GONE);
                EditText input = EvsanixUi.input(activity, "Senha parental", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); legacyField = input; input.setTag("legacy_parental_password"); content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, 48)));
                TextView confirm = EvsanixUi.button(activity, "Entrar", true); content.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                confirm.setOnClickListener(n -> submit.accept(input.getText().toString(), this));
            });
        }
        TextView cancel = EvsanixUi.text(activity, "Cancelar", 11, -3361281, false); cancel.setGravity(Gravity.CENTER); cancel.setPadding(0, EvsanixUi.dp(activity, 12), 0, 0);
        cancel.setTag("pin_cancel");
        cancel.setOnClickListener(v -> dialog.cancel()); content.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, 36)));
        // `dialog.cancel` (the cancel link or back) runs `cancelled` and then also dismisses, so
        // the dismiss listener runs on every close path.
        dialog.setOnCancelListener(d -> cancelled.run()); dialog.setOnDismissListener(d -> { digits.setLength(0); if (legacyField != null) legacyField.setText(""); dismissed.run(); });
        // The dialog is shown before its window is styled below. If `getWindow` returns null, the
        // styling is skipped and the dialog keeps its theme defaults.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(content); dialog.setContentView(scroll); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width is the screen width minus 24dp, capped at 420dp. For example, a 360dp-wide
            // screen gives 336dp, and a 600dp screen gives 420dp.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 420)), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The soft keyboard starts hidden because the keypad needs none, and resize mode keeps
            // the legacy field visible once the keyboard opens.
            window.setGravity(Gravity.CENTER); window.setDimAmount(0.65f); window.setWindowAnimations(R.style.MisticDialogAnimation); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Sets the empty-state dots and the spoken text "0 de 4 dígitos preenchidos".
        update();
    }
    static PinPad show(Activity activity, String title, String instruction, boolean allowLegacy,
                       Submit submit, Runnable cancelled) {
        return new PinPad(activity, title, instruction, allowLegacy, submit, cancelled);
    }
    /**
     * Starts a new entry with a new heading and instruction, and restores the normal message
     * colour that `error` replaced.
     */
    void reset(String heading, String instruction) { digits.setLength(0); title.setText(heading); message.setText(instruction); message.setTextColor(-4802621); update(); }
    /**
     * Empties the buffer so the user re-enters all four digits. The title is kept and only the
     * message changes text and colour.
     */
    void error(String instruction) { digits.setLength(0); message.setText(instruction); message.setTextColor(-1068353); update(); }
    /**
     * Fills positions below the buffer length and puts a gap only between the four positions. For
     * example, two digits give "●  ●  ○  ○".
     */
    private void update() { StringBuilder text = new StringBuilder(); for (int position = 0; position < 4; position++) { text.append(position < digits.length() ? "●" : "○").append(position == 3 ? "" : "  "); } dots.setText(text.toString()); dots.setContentDescription(digits.length() + " de 4 dígitos preenchidos"); }
    /**
     * Replaces any earlier action, since only one is kept.
     */
    void onDismiss(Runnable action) { dismissed = action; }
    /**
     * The dismiss listener then clears the buffer again and runs the `dismissed` action.
     */
    void close() { digits.setLength(0); dialog.dismiss(); }
}
