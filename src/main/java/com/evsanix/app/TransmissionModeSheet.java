/*
 * Builds the dialog that lists the three live transmission modes as cards and reads or writes the
 * choice under the "stream_mode" preference. current() validates the stored value against NAMES,
 * falling back to the first. show() builds one card per name, highlighting the current one;
 * tapping a card saves that name, dismisses the dialog and reports the name to the callback. The
 * dialog is created from the finished layout only after the cards exist, so the click listeners
 * reach it through a one-element array.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** Seletor de modo de transmissão no estilo cards com ícones. */
final class TransmissionModeSheet {
    /**
     * These strings must equal TransmissionPolicy's STABLE, FAST and ECONOMY, since the stored
     * name is compared against those constants; the order also indexes DETAILS and the icon array.
     */
    static final String[] NAMES = {"Estabilidade", "Antispoiler", "Econômico"};
    static final String[] DETAILS = {
        "Prioriza não travar. Recomendado para a maioria dos canais.",
        "Cola na transmissão ao vivo. Você não fica sabendo do gol pelo Twitter antes de ver.",
        "Reduz consumo de dados sem perder o ao vivo. Ideal para 4G/5G no celular."
    };

    static String current(SharedPreferences preferences) {
        // A missing key, or a stored value not in NAMES, yields the first name.
        String value = preferences.getString("stream_mode", NAMES[0]);
        for (String mode : NAMES) if (mode.equals(value)) return value;
        return NAMES[0];
    }

    /**
     * changed may be null; the dialog is returned to the caller.
     */
    static Dialog show(Activity activity, SharedPreferences preferences, Consumer<String> changed) {
        LinearLayout layout = EvsanixUi.column(activity);
        layout.setPadding(EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 18), EvsanixUi.dp(activity, 8));
        layout.addView(EvsanixUi.text(activity, "Modo de transmissão ao vivo", 16, 0xFFB7C3D9, true));
        TextView subtitle = EvsanixUi.text(activity,
            "Escolha como o player se comporta nos canais ao vivo. Estabilidade é o padrão recomendado.", 12,
            0xFFB2BCD0, false);
        subtitle.setLineSpacing(EvsanixUi.dp(activity, 2), 1f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = EvsanixUi.dp(activity, 10);
        subtitleParams.bottomMargin = EvsanixUi.dp(activity, 16);
        layout.addView(subtitle, subtitleParams);

        // A lambda can't capture a variable assigned later, so the array is filled after the loop
        // and read when a card is clicked.
        Dialog[] dialog = new Dialog[1];
        for (int index = 0; index < NAMES.length; index++) {
            String name = NAMES[index];
            // Decided once while building, so the highlight reflects the preference as it was when
            // the sheet opened.
            boolean active = current(preferences).equals(name);
            LinearLayout card = EvsanixUi.row(activity);
            card.setGravity(Gravity.TOP);
            card.setPadding(EvsanixUi.dp(activity, 14), EvsanixUi.dp(activity, 15),
                EvsanixUi.dp(activity, 14), EvsanixUi.dp(activity, 15));
            // The active card gets a lighter fill and a 1.5 dp purple stroke; the others get a 1
            // dp grey stroke.
            GradientDrawable border = EvsanixUi.round(activity, active ? 0xFF1B1E31 : 0xFF10131D, 20, false);
            border.setStroke(EvsanixUi.dp(activity, active ? 1.5f : 1), active ? 0xFFA88AF8 : 0xFF22252E);
            card.setBackground(border);
            // Accessibility reads the mode name from the card, since Radio is excluded from
            // accessibility.
            card.setContentDescription(name);
            card.setFocusable(true);

            // Icons follow the same index order as NAMES.
            TextView icon = EvsanixUi.text(activity, new String[]{"🛡️", "🚀", "📱"}[index], 19, EvsanixUi.WHITE, false);
            icon.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 27), EvsanixUi.dp(activity, 30));
            iconParams.rightMargin = EvsanixUi.dp(activity, 7);
            card.addView(icon, iconParams);
            LinearLayout body = EvsanixUi.column(activity);
            LinearLayout title = EvsanixUi.row(activity);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.addView(EvsanixUi.text(activity, name, 14, EvsanixUi.WHITE, true));
            // The badge sits on the first card, the same name current() falls back to.
            if (index == 0) {
                TextView badge = EvsanixUi.text(activity, "Padrão", 9, 0xFFD8CCFF, true);
                badge.setPadding(EvsanixUi.dp(activity, 7), EvsanixUi.dp(activity, 3), EvsanixUi.dp(activity, 7), EvsanixUi.dp(activity, 3));
                GradientDrawable fill = EvsanixUi.round(activity, 0xFF383154, 5, false);
                fill.setStroke(EvsanixUi.dp(activity, 1), 0xFF7764AD);
                badge.setBackground(fill);
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.leftMargin = EvsanixUi.dp(activity, 6);
                title.addView(badge, badgeParams);
            }
            body.addView(title);
            TextView description = EvsanixUi.text(activity, DETAILS[index], 11, 0xFFB9BAC4, false);
            description.setLineSpacing(EvsanixUi.dp(activity, 2), 1f);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionParams.topMargin = EvsanixUi.dp(activity, 5);
            body.addView(description, descriptionParams);
            // Zero width with weight 1 lets the text take the space left between icon and radio.
            card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Indicador de seleção do card.
            Radio radio = new Radio(activity, active);
            LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 22), EvsanixUi.dp(activity, 22));
            radioParams.leftMargin = EvsanixUi.dp(activity, 6);
            card.addView(radio, radioParams);
            card.setOnClickListener(view -> {
                // apply() writes to disk asynchronously but updates the in-memory value at once,
                // so a following current() already sees the new name.
                preferences.edit().putString("stream_mode", name).apply();
                dialog[0].dismiss();
                if (changed != null) changed.accept(name);
            });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = EvsanixUi.dp(activity, 10);
            layout.addView(card, cardParams);
        }
        dialog[0] = MobileStyle.referenceSheet(activity, layout);
        return dialog[0];
    }

    /**
     * Ring drawn as the card's selection indicator; its state is fixed at construction.
     */
    static final class Radio extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean selected;
        Radio(Context context, boolean selected) {
            super(context); this.selected = selected;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Using the smaller side keeps the circle inside non-square bounds, e.g. a 66 px
            // square gives radius 26.4 px before the 2 dp inset.
            float size = Math.min(getWidth(), getHeight());
            float radius = size * .4f;
            paint.setColor(selected ? 0xFFAB8AFF : 0xFF575A63);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(EvsanixUi.dp(getContext(), selected ? 4f : 1.3f));
            canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius - EvsanixUi.dp(getContext(), 2f), paint);
        }
    }
}
