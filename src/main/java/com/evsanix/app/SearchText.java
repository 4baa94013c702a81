package com.evsanix.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Folding key shared by search and by the catalog's name and group indexes. */
final class SearchText {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private SearchText() {}

    /**
     * Decomposes, strips combining marks and lowercases, as CategorySheet.fold and
     * ContentCollection.normalize do, so "Ação" and "ACAO" give the same key "acao". Null gives "".
     */
    static String key(String value) {
        if (value == null) return "";
        return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("")
                .toLowerCase(Locale.ROOT);
    }
}
