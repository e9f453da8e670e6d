package de.synetra.propwash.trick;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * The trick catalogue: which tricks exist, the family sections they sit under,
 * and the search used by the repertoire overview.
 *
 * <p>Pure domain data plus a small amount of string normalisation.
 */
public final class TrickCatalog {

    /** Longest search honoured; longer input is truncated before matching. */
    public static final int MAX_QUERY = 40;

    /** One rendered section — a family header and the rows beneath it. */
    public record Section(TrickFamily family, List<TrickType> tricks) {}

    private TrickCatalog() {}

    /**
     * Folds a string so search is forgiving: lower case, no marks, and only
     * {@code [a-z0-9]} separated by single spaces. Accents are removed from their
     * letters, so an accented name still matches its plain spelling.
     */
    public static String normalize(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Lower-casing with Locale.ROOT keeps the result the same under any default locale. NFD
        // then splits an accented letter into its base letter plus a combining mark, and the mark
        // is removed on the next line, so "Café" becomes "cafe".
        String plain = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                // A letter rather than a mark, so it is spelled out instead of stripped.
                .replace("ß", "ss");
        // Each run of other characters becomes a single space, and trim removes any space left at
        // either end. For example, "Power-Loop!" becomes "power loop".
        return plain.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * The searchable haystack for one trick: its localized name, its raw
     * identifier (with underscores as spaces), and its alias.
     *
     * <p>The text lookup is supplied by the caller.
     */
    public static String haystack(TrickType type, Function<String, String> text) {
        String name = text.apply(type.translationKey());
        String key = type.key().replace('_', ' ');
        String alias = text.apply(type.aliasKey());
        // Pad the ends with spaces around the normalized text.
        return " " + normalize(name + " " + key + " " + alias) + " ";
    }

    /**
     * Whether every whitespace-separated token of {@code query} appears in the
     * trick's haystack. An empty query matches everything.
     *
     * <p>{@link #MAX_QUERY} bounds the query however the catalogue is reached.
     */
    public static boolean matches(TrickType type, String query, Function<String, String> text) {
        // Truncate the RAW input before folding: bounding the normalized form would
        // already have run the work it is supposed to bound.
        String q = normalize(query.length() > MAX_QUERY ? query.substring(0, MAX_QUERY) : query);
        // normalize also returns "" for input that is only punctuation or spaces, so such a query
        // matches every trick.
        if (q.isEmpty()) {
            return true;
        }
        String hay = haystack(type, text);
        // A token may also match across word breaks, e.g. a name split into words
        // still matches when typed as one.
        String compact = hay.replace(" ", "");
        // normalize never leaves empty runs or edge spaces, so splitting on one space gives no
        // empty tokens.
        for (String token : q.split(" ")) {
            if (!hay.contains(token) && !compact.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filters the whole repertoire.
     *
     * @param query  search text
     * @param family only this group is shown, or {@code null} for all families
     */
    public static List<TrickType> filter(String query, @Nullable TrickFamily family, Function<String, String> text) {
        List<TrickType> out = new ArrayList<>();
        // Results keep REPERTOIRE order, and the family test runs before the more costly text
        // match.
        for (TrickType type : TrickType.REPERTOIRE) {
            if (family != null && type.family() != family) {
                continue;
            }
            if (matches(type, query, text)) {
                out.add(type);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** Groups a filtered list into its families, preserving both section and row order. */
    public static List<Section> sections(List<TrickType> visible) {
        List<Section> out = new ArrayList<>();
        // Sections follow TrickFamily declaration order, rows keep the order of visible, and a
        // family with no visible rows is left out.
        for (TrickFamily family : TrickFamily.values()) {
            List<TrickType> tricks = new ArrayList<>();
            for (TrickType type : visible) {
                if (type.family() == family) {
                    tricks.add(type);
                }
            }
            if (!tricks.isEmpty()) {
                out.add(new Section(family, Collections.unmodifiableList(tricks)));
            }
        }
        return Collections.unmodifiableList(out);
    }
}
