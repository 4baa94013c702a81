package com.evsanix.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Named content collections and how entries are matched to them. */
public final class ContentCollection {
	private static final Pattern MARKS = Pattern.compile("\\p{M}+");
	private static final Pattern HBO =
			Pattern.compile("\\bhbo\\b");
	private static final Pattern FIGHT =
			Pattern.compile("\\b(ufc|mma|lutas?|fight|combate|wwe|boxe|boxing)\\b");
	/**
	 * Unlike SPORTS this has no word boundaries, so "futebolbr" still counts as football.
	 */
	private static final Pattern FOOTBALL =
			Pattern.compile("futebol|football|soccer|jogos do dia|jogos rota|premiere|champions|"
					+ "libertadores|brasileirao|copa do mundo|liga dos campeoes");
	/**
	 * Word boundaries mean "espn 2" matches but "espnbrasil" does not.
	 */
	private static final Pattern SPORTS =
			Pattern.compile("\\b(premiere|sportv|espn|bandsports|band sports|tnt sports|"
					+ "tntsports|dazn|cazetv|caze tv|futebol|football|soccer|conmebol)\\b");

	public static final String[] KEYS =
			{"football", "netflix", "globoplay", "novelas", "disney", "hbo"};

	private ContentCollection() {
	}

	/**
	 * Unknown keys fall back to the generic label "Coleção".
	 */
	public static String title(String key) {
		switch (key) {
			case "football":
				return "Futebol";
			case "netflix":
				return "Netflix";
			case "globoplay":
				return "Globoplay";
			case "novelas":
				return "Novelas";
			case "disney":
				return "Disney";
			case "hbo":
				return "HBO+";
			default:
				return "Coleção";
		}
	}

	/**
	 * Strips accents and lowercases, so group names match regardless of case and diacritics.
	 */
	private static String normalize(String value) {
		return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
				.replaceAll("")
				.toLowerCase(Locale.ROOT);
	}

	public static boolean category(String key, String value) {
		String normalized = normalize(value);
		switch (key) {
			case "football":
				return FOOTBALL.matcher(normalized).find();
			case "netflix":
				return normalized.contains("netflix");
			case "globoplay":
				return normalized.contains("globoplay") || normalized.contains("globo play");
			case "novelas":
				return normalized.contains("novela");
			case "disney":
				return normalized.contains("disney");
			case "hbo":
				return HBO.matcher(normalized).find() || normalized.contains("hbo+")
						|| normalized.contains("hbo max");
			default:
				return false;
		}
	}

	/** Football keeps only LIVE entries; other collections exclude that kind. */
	public static boolean matches(String key, PlaylistParser.Entry entry) {
		// A null key applies no filter. Search and anime keys are delegated before the
		// content-kind check, so those keys include LIVE entries as well.
		if (key == null) { return true; }
		if (key.startsWith("search-")) { return SearchFacet.matches(key, entry); }
		if (key.equals("anime")) { return AnimeFilter.matches(entry); }
		int type = ContentKind.of(entry);
		if (key.equals("football")) {
			if (type != ContentKind.LIVE) { return false; }
			String name = normalize(entry.name);
			/* Exclude combat sports first, then accept a football category or a
			   sports name in the title. */
			if (FIGHT.matcher(name).find()) { return false; }
			if (category(key, entry.group)) { return true; }
			return SPORTS.matcher(name).find();
		}
		// Unknown keys never match, because category returns false for them.
		return type != ContentKind.LIVE && category(key, entry.group);
	}
}
