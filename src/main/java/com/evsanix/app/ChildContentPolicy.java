/*
 * Decides whether a category name may be shown in child mode by folding it (NFD, marks removed,
 * lowercase) and testing it against a deny pattern and an allow pattern.
 */
package com.evsanix.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class ChildContentPolicy {
	private static final Pattern CHILD_DENY = Pattern.compile(
			"(adult|porno|xxx|erotic|sex|18\\s*\\+|\\+18|simpsons|family guy|south park|"
					+ "rick and morty|american dad)");
	private static final Pattern CHILD_ALLOW = Pattern.compile(
			"(infanti[ls]|kids|crianca|desenho|animac(?:ao|oes)|cartoon|cartoonito|"
					+ "disney junior|disney channel|nickelodeon|nick jr|nick junior|baby|"
					+ "discovery kids|gloob|boomerang|tooncast|tv cultura|ratim bum|pbs kids|"
					+ "toy story|patrulha canina|peppa pig|galinha pintadinha|bob esponja|"
					+ "dora a aventureira|turma da monica|bluey|pocoyo|masha e o urso)");
	private static final Pattern DIACRITICS =
			Pattern.compile("\\p{M}");

	private ChildContentPolicy() {
	}

	static boolean allows(String category) {
		String name = DIACRITICS.matcher(Normalizer.normalize(category,
				Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
		// Deny wins: "Kids +18" is rejected although it contains "kids", and a name matching
		// neither pattern, such as "Filmes", is rejected too.
		return !CHILD_DENY.matcher(name).find() && CHILD_ALLOW.matcher(name).find();
	}
}
