/*
 * Builds rounded, stroked backgrounds and two bottom-anchored dialog sheets that wrap caller
 * content in a scroll view, with a "Fechar" label that dismisses the dialog. Each sheet method
 * builds its view tree, shows the dialog, and only then adjusts the window, skipping that step
 * when the dialog has no window. sheet sizes its height from a share of the screen height, capped
 * at 520dp. referenceSheet measures the content first, so short content gets a short sheet.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MobileStyle {
	/**
	 * Three-stop diagonal gradient from top-left to bottom-right; the radius is in dp and is
	 * converted to pixels, as is the 1dp stroke.
	 */
	static GradientDrawable glass(Context context, int radius) {
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR,
				new int[] {0xFF24262F, 0xFF191B22, 0xFF292136}
		);
		drawable.setCornerRadius(EvsanixUi.dp(context, radius));
		drawable.setStroke(EvsanixUi.dp(context, 1f), 0xFF41424A);
		return drawable;
	}

	static GradientDrawable gradient(Context context, int radius) {
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR,
				new int[] {0xFF1B2031, 0xFF15182A, 0xFF0E121E}
		);
		drawable.setCornerRadius(EvsanixUi.dp(context, radius));
		drawable.setStroke(EvsanixUi.dp(context, 1f), 0xFF343849);
		return drawable;
	}

	/**
	 * Unlike the gradient builders, this uses one solid fill colour supplied by the caller, with
	 * the same 1dp stroke.
	 */
	static GradientDrawable neutral(Context context, int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(EvsanixUi.dp(context, radius));
		drawable.setStroke(EvsanixUi.dp(context, 1f), 0xFF292D39);
		return drawable;
	}

	/**
	 * The content becomes the scroll view's child, so it must not already have a parent, or
	 * addView throws IllegalStateException.
	 */
	static Dialog sheet(Activity activity, LinearLayout content, float maxHeightRatio) {
		Dialog dialog = new Dialog(activity, R.style.MisticSheetTheme);
		LinearLayout root = EvsanixUi.column(activity);
		root.setBackground(glass(activity, 22));

		View handle = new View(activity);
		handle.setBackground(EvsanixUi.round(activity, 0xFF626572, 2, false));
		LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
				EvsanixUi.dp(activity, 32f), EvsanixUi.dp(activity, 4f));
		handleParams.gravity = Gravity.CENTER_HORIZONTAL;
		handleParams.topMargin = EvsanixUi.dp(activity, 9f);
		handleParams.bottomMargin = EvsanixUi.dp(activity, 4f);
		root.addView(handle, handleParams);

		// A zero height with weight 1 gives the scroll view only the space left between the handle
		// and the 44dp close row, so the close row stays visible however long the content is.
		ScrollView scroll = new ScrollView(activity);
		scroll.setFillViewport(false);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		TextView close = EvsanixUi.text(activity, "Fechar", 12, EvsanixUi.MUTED, true);
		close.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		close.setPadding(EvsanixUi.dp(activity, 18f), 0, EvsanixUi.dp(activity, 18f), 0);
		close.setOnClickListener(v -> dialog.dismiss());
		root.addView(close, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, 44f)));

		dialog.setContentView(root,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		// Window layout, gravity and dim are set after show().
		dialog.show();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setGravity(Gravity.BOTTOM);
			// Height is the smaller of screenHeightDp times the ratio and 520dp. For example, 800
			// × 0.6 gives 480dp, which is used as is, while 800 × 0.9 gives 720dp, which is capped
			// to 520dp.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					Math.min(EvsanixUi.dp(activity,
									activity.getResources().getConfiguration().screenHeightDp
											* maxHeightRatio),
							EvsanixUi.dp(activity, 520f)));
			window.setWindowAnimations(R.style.ReferenceSheetAnimation);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			window.setDimAmount(0.55f);
		}
		return dialog;
	}

	static Dialog referenceSheet(Activity activity, LinearLayout content) {
		Dialog dialog = new Dialog(activity, R.style.MisticSheetTheme);
		LinearLayout root = EvsanixUi.column(activity);
		GradientDrawable bg = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xFF272A34, 0xFF18191D});
		bg.setCornerRadius(EvsanixUi.dp(activity, 25f));
		bg.setStroke(EvsanixUi.dp(activity, 1f), 0xFF41424A);
		root.setBackground(bg);

		// The width leaves 12dp on each side, and the height cap keeps 48dp clear of the full
		// display height.
		int widthPx = activity.getResources().getDisplayMetrics().widthPixels
				- EvsanixUi.dp(activity, 24f);
		int maxHeightPx = activity.getResources().getDisplayMetrics().heightPixels
				- EvsanixUi.dp(activity, 48f);
		// Measure the content up front so the sheet can wrap it, capped at the screen height
		content.measure(
				View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST)
		);
		// The 58dp covers space outside the measured content. For example, content of 400px at
		// density 2 gives 400 + 116 = 516px, used unless it exceeds maxHeightPx.
		int desiredHeightPx = content.getMeasuredHeight()
				+ EvsanixUi.dp(activity, 58f);
		int heightPx = Math.min(maxHeightPx, desiredHeightPx);

		// Content taller than the cap scrolls inside the weighted scroll view, while the 50dp
		// close row keeps its height.
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		TextView close = EvsanixUi.text(activity, "Fechar", 12, 0xFFCEBBFA, true);
		close.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		close.setPadding(EvsanixUi.dp(activity, 18f), 0, EvsanixUi.dp(activity, 18f), EvsanixUi.dp(activity, 4f));
		close.setOnClickListener(v -> dialog.dismiss());
		root.addView(close, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, 50f)));
		dialog.setContentView(root, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setDimAmount(0.55f);
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.ReferenceSheetAnimation);
			window.setLayout(widthPx, heightPx);
			WindowManager.LayoutParams attrs = window.getAttributes();
			// With bottom gravity, y lifts the sheet 12dp above the bottom edge, matching the side
			// inset.
			attrs.y = EvsanixUi.dp(activity, 12f);
			window.setAttributes(attrs);
		}
		return dialog;
	}
}
