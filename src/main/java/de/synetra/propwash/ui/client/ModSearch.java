package de.synetra.propwash.ui.client;

import java.util.Locale;

/**
 * Search intent that brings our own items along: a query that is a
 * prefix of the mod name, at least {@link #MIN_LENGTH} characters long.
 */
public final class ModSearch {

    public static final int MIN_LENGTH = 4;

    private ModSearch() {}

    /**
     * Does the query name our mod?
     *
     * @param text the typed text, case-insensitive
     */
    public static boolean wantsModItems(String text) {
        String typed = text.trim().toLowerCase(Locale.ROOT);
        // The whole trimmed query must be a prefix. "prop" and " PROPWASH" match; "pro" and "prop
        // wash" do not.
        return typed.length() >= MIN_LENGTH && "propwash".startsWith(typed);
    }
}
