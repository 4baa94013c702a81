/*
 * Builds the app's dark, remote-friendly views in code: colour constants, dp conversion, rounded
 * backgrounds, text, rows, columns, buttons, inputs and a vector icon view. focusBackground wraps
 * a base drawable so that a focused view shows a thick accent outline and a pressed view shows the
 * primary fill. remoteTarget applies that wrapper to a view's current background, and button
 * relies on it. Icon paints each named glyph on a 24-unit grid, scaled to the view.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EvsanixUi {
    public static final int BG = Color.rgb(5, 6, 10);
    public static final int CARD = Color.rgb(21, 24, 39);
    public static final int INPUT = Color.rgb(31, 36, 52);
    /**
     * ACCENT and PRIMARY are separate constants that hold the same colour, so changing one leaves
     * the other as it is.
     */
    public static final int ACCENT = Color.rgb(144, 92, 255);
    public static final int PRIMARY = Color.rgb(144, 92, 255);
    public static final int WHITE = Color.rgb(249, 249, 252);
    public static final int MUTED = Color.rgb(176, 186, 206);
    public static final int BORDER = Color.rgb(51, 55, 72);

    private EvsanixUi() {}

    public static int dp(Context context, float value) {
        // Converts density-independent pixels to whole pixels, rounding to the nearest: 10 dp at
        // density 2.75 gives 27.5, which rounds to 28.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Picks the side rail width from the screen width in dp. Screens 600 dp or wider get 27%
     * capped at 240 and floored at 190. Narrower screens get 30% capped at 180 and floored at 96.
     */
    public static int railWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.density;
        // Example: 1080 px at density 2.75 is about 392.7 dp, so wanted is 117.8 and the result is
        // 324 px. A 960 dp tablet gets min(240, 259.2) = 240 dp. A 300 dp screen gets 90, which
        // the floor below raises to 96.
        float wanted = width >= 600 ? Math.min(240, width * .27f) : Math.min(180, width * .30f);
        return dp(context, Math.max(width >= 600 ? 190 : 96, wanted));
    }

    /**
     * radius is in dp. With stroke on, the border is a 1 dp line in BORDER.
     */
    public static GradientDrawable round(Context context, int color, int radius, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radius));
        if (stroke) shape.setStroke(dp(context, 1), BORDER);
        return shape;
    }

    /**
     * StateListDrawable uses the first state set that matches, so focus wins over press, and the
     * empty set must stay last as the fallback to base. Both highlights need state_enabled, so a
     * disabled view always shows base.
     */
    public static Drawable focusBackground(Context context, Drawable base, int radius) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = round(context, Color.rgb(67, 27, 105), radius, true);
        // Replaces the 1 dp BORDER stroke set by round with a 3 dp accent outline.
        focused.setStroke(dp(context, 3), ACCENT);
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                round(context, PRIMARY, radius, true));
        states.addState(new int[0], base);
        return states;
    }

    /**
     * Keeps the view's current background as the unfocused state, or a transparent shape when it
     * has none, so it must be called after any setBackground it should keep. Calling it twice
     * wraps the earlier wrapper again.
     */
    public static void remoteTarget(View view, int radius) {
        Drawable base = view.getBackground();
        if (base == null) base = round(view.getContext(), Color.TRANSPARENT, radius, false);
        view.setFocusable(true);
        view.setBackground(focusBackground(view.getContext(), base, radius));
    }

    public static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes below 12 sp are raised to at least 10 sp: 8 becomes 10, while 11 stays 11.
        view.setTextSize(sp < 12 ? Math.max(10, sp) : sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        // Turns off baseline alignment, so children of the row are not shifted to line up their
        // text baselines.
        layout.setBaselineAligned(false);
        return layout;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static TextView button(Context context, String label, boolean primary) {
        TextView view = text(context, label, 13, WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9));
        view.setMinHeight(dp(context, 44));
        // Primary buttons get a solid PRIMARY fill with no border, and others get a CARD fill with
        // the 1 dp border.
        view.setBackground(round(context, primary ? PRIMARY : CARD, 20, !primary));
        view.setClickable(true);
        // The white rounded mask keeps the low-alpha white ripple inside the rounded shape and is
        // not drawn itself.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x24FFFFFF), null,
                round(context, Color.WHITE, 20, false));
        view.setForeground(ripple);
        // Must come after setBackground above, because it wraps that background as the unfocused
        // state. The focus shapes use radius 18 while the base uses 20.
        remoteTarget(view, 18);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Makes accessibility services announce this TextView as a button.
                info.setClassName("android.widget.Button");
            }
        });
        return view;
    }

    public static EditText input(Context context, String hint, int type) {
        EditText view = new EditText(context);
        view.setTextColor(WHITE);
        view.setHintTextColor(MUTED);
        view.setTextSize(16);
        view.setSingleLine(true);
        view.setInputType(type);
        view.setHint(hint);
        // A tap or focus leaves the existing text unselected rather than highlighting all of it.
        view.setSelectAllOnFocus(false);
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        view.setMinHeight(dp(context, 54));
        // Wrapped in focusBackground directly, not through remoteTarget, so focusability stays at
        // the EditText default.
        view.setBackground(focusBackground(context, round(context, INPUT, 20, true), 20));
        return view;
    }

    /**
     * Draws one glyph chosen by name at construction. The colour can change later through tint,
     * but the glyph cannot.
     */
    public static class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        /**
         * Not final because tint replaces it. onDraw reapplies it on every pass.
         */
        private int color;

        /**
         * Marked not important for accessibility, so screen readers skip the icon.
         */
        public Icon(Context context, String name, int color) { super(context); this.name = name; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        /**
         * invalidate schedules a redraw so the new colour appears.
         */
        public void tint(int value) { color = value; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Uses the largest centred square. A 48 by 32 view gets size 32, shifted 8 px right,
            // and scaled 32/24, about 1.33, so every coordinate below is in 0 to 24 grid units.
            float size = Math.min(getWidth(), getHeight());
            // save and restore at the end keep this translate and scale from leaking into later
            // drawing on the same canvas.
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.scale(size / 24f, size / 24f);
            // The shared paint is reset on every draw because some cases switch to FILL or a fixed
            // colour, and that would otherwise carry into the next frame.
            paint.setColor(color);
            // The stroke width is in grid units, so it scales with the icon: 1.8 units is 2.4 px
            // in a 32 px square.
            paint.setStrokeWidth(1.8f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // name must not be null, because a switch on a null String throws
            // NullPointerException. Unknown names fall to the default glyph.
            switch (name) {
                case "search":
                    canvas.drawCircle(10, 10, 6.5f, paint);
                    canvas.drawLine(15, 15, 21, 21, paint);
                    break;
                case "home":
                    Path home = new Path();
                    home.moveTo(2, 11);
                    home.lineTo(12, 2);
                    home.lineTo(22, 11);
                    home.lineTo(19, 11);
                    home.lineTo(19, 22);
                    home.lineTo(14, 22);
                    home.lineTo(14, 15);
                    home.lineTo(10, 15);
                    home.lineTo(10, 22);
                    home.lineTo(5, 22);
                    home.lineTo(5, 11);
                    home.close();
                    canvas.drawPath(home, paint);
                    break;
                case "settings":
                    canvas.drawCircle(12, 12, 5, paint);
                    // Eight short spokes at 45 degree steps, from radius 8 to 10 around the
                    // centre.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        canvas.drawLine(12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8,
                                12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, paint);
                    }
                    break;
                case "back":
                    canvas.drawLine(11, 5, 4, 12, paint);
                    canvas.drawLine(4, 12, 11, 19, paint);
                    canvas.drawLine(4, 12, 21, 12, paint);
                    break;
                case "play":
                    // The play triangle is filled, not outlined.
                    paint.setStyle(Paint.Style.FILL);
                    Path play = new Path();
                    play.moveTo(8, 4);
                    play.lineTo(21, 12);
                    play.lineTo(8, 20);
                    play.close();
                    canvas.drawPath(play, paint);
                    break;
                case "logo":
                    canvas.drawCircle(12, 12, 11, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // The typeface, text size and alignment set here stay on the paint. Only this
                    // case draws text, and the size 19 is in grid units because of the scale.
                    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    paint.setTextSize(19);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("b", 12, 18, paint);
                    break;
                case "profile":
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 7, 4, paint);
                    // With useCenter set, the top half of the ellipse spanning y 13 to 25 is
                    // filled as a wedge, so the shoulders end at y 19, inside the grid.
                    canvas.drawArc(4, 13, 20, 25, 180, 180, true, paint);
                    break;
                case "lock":
                    // The top half of an outlined ellipse forms the shackle above the filled body.
                    canvas.drawArc(7, 2, 17, 14, 180, 180, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(4, 10, 20, 23, 3, 3, paint);
                    // This fixed dark colour ignores the tint and stays on the paint until the
                    // next draw resets it.
                    paint.setColor(0xFF34314D);
                    canvas.drawCircle(12, 16, 1.5f, paint);
                    break;
                case "eye":
                    canvas.drawOval(2, 6, 22, 18, paint);
                    canvas.drawCircle(12, 12, 3, paint);
                    break;
                case "sports":
                    canvas.drawCircle(12, 12, 9, paint);
                    Path star = new Path();
                    for (int i = 0; i < 5; i++) {
                        // Starting at minus pi/2 puts the first pentagon corner straight up. The
                        // step is 72 degrees.
                        double a = Math.PI * 2 * i / 5 - Math.PI / 2;
                        if (i == 0) star.moveTo(12 + (float) Math.cos(a) * 4, 12 + (float) Math.sin(a) * 4); else
                            star.lineTo(12 + (float) Math.cos(a) * 4, 12 + (float) Math.sin(a) * 4);
                    }
                    star.close();
                    canvas.drawPath(star, paint);
                    // Five spokes from the pentagon corners, at radius 4, out to radius 9 on the
                    // ring.
                    for (int i = 0; i < 5; i++) {
                        double a = Math.PI * 2 * i / 5 - Math.PI / 2;
                        canvas.drawLine(12 + (float) Math.cos(a) * 4, 12 + (float) Math.sin(a) * 4,
                                12 + (float) Math.cos(a) * 9, 12 + (float) Math.sin(a) * 9, paint);
                    }
                    break;
                case "library":
                    canvas.drawRoundRect(3, 7, 21, 22, 3, 3, paint);
                    canvas.drawLine(5, 4, 19, 4, paint);
                    canvas.drawLine(7, 1, 17, 1, paint);
                    break;
                case "server":
                    canvas.drawCircle(12, 12, 10, paint);
                    canvas.drawOval(7, 2, 17, 22, paint);
                    canvas.drawLine(2, 12, 22, 12, paint);
                    canvas.drawLine(4, 7, 20, 7, paint);
                    canvas.drawLine(4, 17, 20, 17, paint);
                    break;
                case "sliders":
                    // Draws three lines at y 5, 12 and 19.
                    for (int y = 5; y <= 19; y += 7) canvas.drawLine(2, y, 22, y, paint);
                    canvas.drawLine(16, 2, 16, 8, paint);
                    canvas.drawLine(8, 9, 8, 15, paint);
                    canvas.drawLine(15, 16, 15, 22, paint);
                    break;
                case "listcheck":
                    canvas.drawLine(3, 5, 17, 5, paint);
                    canvas.drawLine(3, 10, 15, 10, paint);
                    canvas.drawLine(3, 15, 11, 15, paint);
                    canvas.drawLine(14, 17, 17, 20, paint);
                    canvas.drawLine(17, 20, 23, 13, paint);
                    break;
                case "chevronBack":
                    canvas.drawLine(15, 5, 8, 12, paint);
                    canvas.drawLine(8, 12, 15, 19, paint);
                    break;
                case "shield":
                    Path shield = new Path();
                    shield.moveTo(12, 2);
                    shield.lineTo(21, 6);
                    shield.lineTo(20, 15);
                    // Each quadratic curve bends the lower sides in toward the point at the
                    // bottom, y 23.
                    shield.quadTo(18, 21, 12, 23);
                    shield.quadTo(6, 21, 4, 15);
                    shield.lineTo(3, 6);
                    shield.close();
                    canvas.drawPath(shield, paint);
                    canvas.drawLine(8, 12, 11, 15, paint);
                    canvas.drawLine(11, 15, 16, 9, paint);
                    break;
                case "heart":
                    Path heart = new Path();
                    heart.moveTo(12, 21);
                    heart.cubicTo(1, 13, 1, 7, 5, 4);
                    heart.cubicTo(8, 2, 11, 4, 12, 6);
                    heart.cubicTo(13, 4, 16, 2, 19, 4);
                    heart.cubicTo(23, 7, 23, 13, 12, 21);
                    canvas.drawPath(heart, paint);
                    break;
                case "anime":
                    Path sparkle = new Path();
                    sparkle.moveTo(10, 3);
                    sparkle.lineTo(12, 9);
                    sparkle.lineTo(18, 11);
                    sparkle.lineTo(12, 13);
                    sparkle.lineTo(10, 19);
                    sparkle.lineTo(8, 13);
                    sparkle.lineTo(2, 11);
                    sparkle.lineTo(8, 9);
                    sparkle.close();
                    canvas.drawPath(sparkle, paint);
                    canvas.drawLine(20, 2, 20, 8, paint);
                    canvas.drawLine(17, 5, 23, 5, paint);
                    break;
                case "court":
                    // Outline, centre line and centre circle, with a small box at each short end.
                    canvas.drawRoundRect(2, 4, 22, 20, 2, 2, paint);
                    canvas.drawLine(12, 4, 12, 20, paint);
                    canvas.drawCircle(12, 12, 4, paint);
                    canvas.drawRect(2, 9, 5, 15, paint);
                    canvas.drawRect(19, 9, 22, 15, paint);
                    break;
                case "rating":
                    Path rating = new Path();
                    for (int i = 0; i < 10; i++) {
                        // Ten points 36 degrees apart, starting at the top. Even indices sit at
                        // radius 11 and odd ones at radius 5, which gives a five-pointed star.
                        double angle = -Math.PI / 2 + i * Math.PI / 5;
                        float radius = i % 2 == 0 ? 11 : 5;
                        float x = 12 + (float) Math.cos(angle) * radius;
                        float y = 12 + (float) Math.sin(angle) * radius;
                        if (i == 0) rating.moveTo(x, y); else rating.lineTo(x, y);
                    }
                    rating.close();
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(rating, paint);
                    break;
                case "movie":
                    canvas.drawRect(3, 2, 21, 22, paint);
                    canvas.drawLine(7, 2, 7, 22, paint);
                    canvas.drawLine(17, 2, 17, 22, paint);
                    // Draws the side marks at y 6, 11, 16 and 21.
                    for (int y = 6; y < 22; y += 5) {
                        canvas.drawLine(3, y, 7, y, paint);
                        canvas.drawLine(17, y, 21, y, paint);
                    }
                    canvas.drawLine(7, 12, 17, 12, paint);
                    break;
                case "series":
                    canvas.drawRoundRect(3, 7, 21, 22, 2, 2, paint);
                    canvas.drawLine(5, 4, 19, 4, paint);
                    canvas.drawLine(7, 1, 17, 1, paint);
                    break;
                case "live":
                    canvas.drawRoundRect(2, 3, 22, 18, 1, 1, paint);
                    canvas.drawLine(7, 22, 17, 22, paint);
                    break;
                case "share":
                    canvas.drawLine(12, 15, 12, 2, paint);
                    canvas.drawLine(7, 7, 12, 2, paint);
                    canvas.drawLine(12, 2, 17, 7, paint);
                    canvas.drawLine(7, 11, 3, 11, paint);
                    canvas.drawLine(3, 11, 3, 22, paint);
                    canvas.drawLine(3, 22, 21, 22, paint);
                    canvas.drawLine(21, 22, 21, 11, paint);
                    canvas.drawLine(21, 11, 17, 11, paint);
                    break;
                case "chevron":
                    canvas.drawLine(9, 5, 16, 12, paint);
                    canvas.drawLine(16, 12, 9, 19, paint);
                    break;
                default:
                    // Fallback glyph for any name not listed: a rounded square with two lines.
                    canvas.drawRoundRect(3, 3, 21, 21, 4, 4, paint);
                    canvas.drawLine(7, 9, 17, 9, paint);
                    canvas.drawLine(7, 14, 17, 14, paint);
            }
            canvas.restore();
        }
    }
}
