/*
 * Builds and shows a bottom-sheet dialog listing distinct category names under a leading
 * all-categories row, filtered by an accent- and case-insensitive search and, when sortable,
 * ordered A–Z, by provider order or by recent use. The refresh runnable rebuilds the filtered list
 * from source, query and mode, and the adapter renders only from that list, so every tab click and
 * keystroke goes through refresh. The sort mode and a per-namespace recent list persist in the
 * profile preferences; choosing a category moves it to the front of the recent list, dismisses the
 * sheet and then calls the Selection callback.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Bottom sheet for searching, sorting and choosing a category. */
final class CategorySheet {
	/**
	 * Decomposes to NFD, strips combining marks and lowercases, so "Ação" and "ACAO" both fold to
	 * "acao".
	 */
	private static String fold(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
	interface Selection { void choose(String category); }

	static Dialog show(Activity a, List<String> values, String selected, boolean sortable,
			String namespace, Selection selection) {
		// One-element arrays hold the query and mode so the listeners and the refresh lambda can
		// change them.
		final String[] query = {""};
		SharedPreferences prefs = Profiles.preferences(a);
		String orderKey = "category_order_" + namespace, recentKey = "category_recent_" + namespace;
		// Duplicates are dropped while first-seen order is kept, and that order is what the
		// provider mode shows.
		final List<String> source = new ArrayList<>(new LinkedHashSet<>(values));
		final String[] mode = {prefs.getString(orderKey, "az")};
		final Dialog d = new Dialog(a, R.style.MisticSheetTheme);
		LinearLayout root = EvsanixUi.column(a);
		root.setTag("category_sheet");
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		GradientDrawable sheet = EvsanixUi.round(a, 0xff181c27, 0, false);
		float sheetRadius = EvsanixUi.dp(a, 22);
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the top corners are rounded.
		sheet.setCornerRadii(new float[] {sheetRadius, sheetRadius, sheetRadius, sheetRadius,
				0, 0, 0, 0});
		root.setBackground(sheet);

		View grabber = new View(a);
		grabber.setBackground(EvsanixUi.round(a, 0xff515561, 3, false));
		LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(EvsanixUi.dp(a, 32), EvsanixUi.dp(a, 4));
		gp.gravity = Gravity.CENTER_HORIZONTAL; gp.topMargin = EvsanixUi.dp(a, 7); gp.bottomMargin = EvsanixUi.dp(a, 15);
		root.addView(grabber, gp);

		LinearLayout header = EvsanixUi.row(a); header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(EvsanixUi.dp(a, 18), 0, EvsanixUi.dp(a, 18), 0);
		header.addView(EvsanixUi.text(a, "Categorias", 17, EvsanixUi.WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
		TextView close = EvsanixUi.text(a, "Fechar", 13, EvsanixUi.ACCENT, false); close.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		close.setContentDescription("Fechar categorias");
		close.setOnClickListener(v -> d.dismiss());
		header.addView(close, new LinearLayout.LayoutParams(EvsanixUi.dp(a, 62), EvsanixUi.dp(a, 36)));
		root.addView(header, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(a, 36)));
		LinearLayout sort = EvsanixUi.row(a);
		sort.setBackground(EvsanixUi.round(a, 0xff272b35, 6, false));
		List<TextView> options = new ArrayList<>();
		String[] modes = {"recent", "provider", "az"}, labels = {"Mais recentes", "Do provedor", "A–Z"};
		final List<String> filtered = new ArrayList<>();
		final ListView lv = new ListView(a);
		lv.setTag("category_rows");
		lv.setDivider(new ColorDrawable(0xff242833));
		lv.setDividerHeight(EvsanixUi.dp(a, 1));
		lv.setVerticalScrollBarEnabled(false);
		BaseAdapter adapter = new BaseAdapter() {
			// Position 0 is the all-categories row with a null value, so each filtered category
			// sits one position lower; getItem, getView and the click handler all subtract one.
			public int getCount() { return filtered.size() + 1; }
			public Object getItem(int p) { return p == 0 ? null : filtered.get(p - 1); }
			public long getItemId(int p) { return p; }
			public View getView(int p, View old, ViewGroup parent) {
				String value = p == 0 ? null : filtered.get(p - 1);
				// A null selected value marks the all-categories row as active.
				boolean active = Objects.equals(selected, value);
				LinearLayout row = EvsanixUi.row(a);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(EvsanixUi.dp(a, 18), 0, EvsanixUi.dp(a, 18), 0);
				// The lock icon appears for categories that ParentalControl.adult flags, checked
				// on an entry built from the category name.
				if (value != null && ParentalControl.adult(new PlaylistParser.Entry(value, "", ""))) {
					EvsanixUi.Icon adult = new EvsanixUi.Icon(a, "lock", 0xffa9b1c5);
					LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(EvsanixUi.dp(a, 11), EvsanixUi.dp(a, 14));
					ip.rightMargin = EvsanixUi.dp(a, 8); row.addView(adult, ip);
				}
				TextView tx = EvsanixUi.text(a, value == null ? "Todas as categorias" : value, 12,
						EvsanixUi.WHITE, active);
				tx.setMaxLines(2); tx.setEllipsize(TextUtils.TruncateAt.END);
				row.addView(tx, new LinearLayout.LayoutParams(0, -1, 1));
				tx.setGravity(Gravity.CENTER_VERTICAL);
				if (active) {
					TextView check = EvsanixUi.text(a, "✓", 19, 0xffc7b7f4, true);
					check.setContentDescription("Categoria selecionada");
					row.addView(check);
				}
				row.setLayoutParams(new AbsListView.LayoutParams(-1, EvsanixUi.dp(a, 46)));
				row.setSelected(active);
				return row;
			}
		};
		Runnable refresh = () -> {
			filtered.clear();
			// An empty query folds to an empty string, which every name contains, so all
			// categories show.
			for (String candidate : source) if (fold(candidate).contains(fold(query[0]))) filtered.add(candidate);
			if (mode[0].equals("az")) {
				// Primary strength ignores accent and case differences when ordering.
				Collator collator = Collator.getInstance(new Locale("pt", "BR"));
				collator.setStrength(Collator.PRIMARY); filtered.sort(collator);
			} else if (mode[0].equals("recent")) {
				// Recent order uses each name's index in the stored newline-separated list; names
				// not in it get Integer.MAX_VALUE and, because List.sort is stable, keep their
				// source order after the recent ones. The provider mode applies no sort at all.
				List<String> recent = new ArrayList<>(Arrays.asList(prefs.getString(recentKey, "").split("\\n")));
				filtered.sort(Comparator.comparingInt(value -> {
					int index = recent.indexOf(value); return index < 0 ? Integer.MAX_VALUE : index;
				}));
			}
			// options stays empty when the sheet is not sortable, so this loop then does nothing.
			for (int i = 0; i < options.size(); i++) {
				boolean active = mode[0].equals(modes[i]); options.get(i).setSelected(active);
				options.get(i).setBackground(EvsanixUi.round(a, active ? 0xff555761 : 0, 5, false));
			}
			adapter.notifyDataSetChanged();
		};
		if (sortable) {
			for (int i = 0; i < 3; i++) {
				String option = modes[i]; TextView tab = EvsanixUi.text(a, labels[i], 10, 0xffc3c3ce, false);
				tab.setGravity(Gravity.CENTER); tab.setTag("category_sort_" + option);
				tab.setOnClickListener(v -> {
					// The chosen mode is saved for this namespace and the list scrolls back to the
					// top after re-sorting.
					mode[0] = option; prefs.edit().putString(orderKey, option).apply(); refresh.run(); lv.setSelection(0);
				});
				sort.addView(tab, new LinearLayout.LayoutParams(0, -1, 1)); options.add(tab);
			}
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, EvsanixUi.dp(a, 29));
			sp.setMargins(EvsanixUi.dp(a, 15), EvsanixUi.dp(a, 10), EvsanixUi.dp(a, 15), EvsanixUi.dp(a, 9));
			root.addView(sort, sp);
		}

		FrameLayout searchWrap = new FrameLayout(a); searchWrap.setBackground(EvsanixUi.round(a, 0xff272b35, 6, false));
		EditText search = EvsanixUi.input(a, "Buscar categoria", InputType.TYPE_CLASS_TEXT);
		search.setTextSize(13); search.setPadding(EvsanixUi.dp(a, 28), 0, EvsanixUi.dp(a, 9), 0); search.setMinHeight(0);
		search.setBackgroundColor(0); search.setTag("category_search"); search.setContentDescription("Buscar categoria");
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, EvsanixUi.dp(a, 32));
		// Without the sort row the search box takes a 10 dp top margin in its place.
		sp.setMargins(EvsanixUi.dp(a, 15), sortable ? 0 : EvsanixUi.dp(a, 10), EvsanixUi.dp(a, 15), EvsanixUi.dp(a, 14));
		searchWrap.addView(search, new FrameLayout.LayoutParams(-1, -1));
		FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(EvsanixUi.dp(a, 14), EvsanixUi.dp(a, 14),
				Gravity.START | Gravity.CENTER_VERTICAL);
		icon.leftMargin = EvsanixUi.dp(a, 8);
		searchWrap.addView(new EvsanixUi.Icon(a, "search", 0xffa9acba), icon);
		root.addView(searchWrap, sp);
		root.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
		// The first refresh fills the list and highlights the tab of the saved mode.
		lv.setAdapter(adapter); refresh.run();
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { query[0] = s.toString(); refresh.run(); }
			public void afterTextChanged(Editable s) { }
		});
		lv.setOnItemClickListener((parent, view, position, id) -> {
			String value = position == 0 ? null : filtered.get(position - 1);
			if (value != null) {
				// Moves the chosen name to the front, drops the empty item that splitting an empty
				// string yields, and keeps at most 100 names; with B then A stored, choosing A
				// stores A then B. Choosing all categories leaves the list unchanged.
				List<String> recent = new ArrayList<>(Arrays.asList(prefs.getString(recentKey, "").split("\\n")));
				recent.remove(value); recent.remove(""); recent.add(0, value);
				prefs.edit().putString(recentKey, String.join("\n", recent.subList(0, Math.min(100, recent.size())))).apply();
			}
			d.dismiss(); selection.choose(value);
		});
		d.setContentView(root, new ViewGroup.LayoutParams(-1, -1)); d.show();
		Window w = d.getWindow();
		if (w != null) {
			w.setBackgroundDrawableResource(android.R.color.transparent);
			w.setGravity(Gravity.BOTTOM);
			// The window is transparent so the rounded sheet shows, pinned to the bottom and sized
			// to 80% of the screen height.
			w.setLayout(-1, Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.80f));
			w.setDimAmount(0.55f); w.setWindowAnimations(R.style.ReferenceSheetAnimation);
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		final float[] drag = {0};
		// Dragging the grabber moves the sheet down only, since upward movement clamps to 0; on
		// release, more than 64 dp of travel dismisses it, otherwise it animates back over 180 ms.
		grabber.setOnTouchListener((v, e) -> {
			if (e.getAction() == MotionEvent.ACTION_DOWN) { drag[0] = e.getRawY(); return true; }
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				root.setTranslationY(Math.max(0, e.getRawY() - drag[0])); return true;
			}
			if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
				if (root.getTranslationY() > EvsanixUi.dp(a, 64)) d.dismiss();
				else root.animate().translationY(0).setDuration(180).start();
				return true;
			}
			return false;
		});
		return d;
	}
}
