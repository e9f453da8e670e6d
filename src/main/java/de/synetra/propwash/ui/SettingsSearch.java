package de.synetra.propwash.ui;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ranked, transliterated search over settings, world rules, keybinds and tab names.
 *
 * <p>Pure logic: the caller feeds it {@link Entry}s, this module folds, scores
 * and ranks.
 *
 * <p>Folding maps every string onto lowercase alphanumerics with single spaces,
 * accents stripped, so queries and labels compare on the same folded form.
 */
public final class SettingsSearch {

    public static final int DEFAULT_LIMIT = 8;

    /**
     * What kind of entry a {@link Entry} describes.
     */
    public enum Kind {
        SETTING,
        WORLD_RULE,
        KEY,
        TAB
    }

    /**
     * One searchable item.
     *
     * @param id stable key for result rendering, not interpreted here
     * @param tabId section navigation target
     * @param tabTitle display name of the section, folded into the tab field
     * @param label the primary name. The match highlight indexes into it.
     * @param aliases further names
     * @param details longer texts such as tooltips, folded at a weak field weight
     */
    public record Entry(String id, Kind kind, String tabId, String tabTitle, String label,
            List<String> aliases, List<String> details, List<String> keywords) {

        public Entry {
            aliases = List.copyOf(aliases);
            details = List.copyOf(details);
            keywords = List.copyOf(keywords);
        }
    }

    /**
     * A ranked result.
     *
     * @param entry the matched item
     * @param score higher is better
     * @param matchStart first matched char of the phrase or first token in
     *     {@code entry.label()}, or {@code -1} when the label does not contain it
     * @param matchEnd exclusive end of that match, {@code -1} alongside
     */
    public record Hit(Entry entry, int score, int matchStart, int matchEnd) {}

    /**
     * A folded string with a per-folded-index map back to the origin string, so a
     * match inside the folded text can highlight the original label.
     *
     * @param origin {@code origin[foldedIndex]} is the source-string index whose
     *     character emitted that folded character
     */
    public record Folded(String text, int[] origin) {

        /** Source start for a match starting at {@code foldedIndex}. */
        public int originStart(int foldedIndex) {
            if (origin.length == 0) {
                return 0;
            }
            return origin[Math.max(0, Math.min(origin.length - 1, foldedIndex))];
        }

        /**
         * Exclusive source end for a match ending at {@code foldedExclusive}:
         * the origin position of the first folded character past the match.
         */
        public int originEnd(int foldedExclusive, int sourceLength) {
            if (foldedExclusive >= origin.length) {
                return origin.length == 0 ? sourceLength : origin[origin.length - 1] + 1;
            }
            return origin[Math.max(0, foldedExclusive)];
        }
    }

    /**
     * Synonym groups: a query token that equals or is a prefix of any member word
     * also matches entries carrying the other members, as a soft score.
     *
     * <p>{@link #NONE} is an empty table; other tables come from {@link #parse}.
     */
    public static final class Synonyms {

        public static final Synonyms NONE = new Synonyms(List.of());

        private final List<List<String>> groups;

        public Synonyms(List<List<String>> groups) {
            List<List<String>> clean = new ArrayList<>();
            for (List<String> group : groups) {
                LinkedHashSet<String> words = new LinkedHashSet<>();
                for (String word : group) {
                    String folded = fold(word).text();
                    if (!folded.isEmpty()) {
                        words.add(folded);
                    }
                }
                if (words.size() > 1) {
                    clean.add(List.copyOf(words));
                }
            }
            this.groups = List.copyOf(clean);
        }

        /**
         * Parses one group per line, words separated by {@code |}. Blank lines and
         * lines consisting of a single word are ignored.
         */
        public static Synonyms parse(String text) {
            List<List<String>> groups = new ArrayList<>();
            for (String line : text.split("\\R")) {
                String trimmed = line.strip();
                if (!trimmed.isEmpty()) {
                    List<String> words = new ArrayList<>();
                    for (String word : trimmed.split("\\|")) {
                        if (!word.isBlank()) {
                            words.add(word.strip());
                        }
                    }
                    groups.add(words);
                }
            }
            return new Synonyms(groups);
        }

        public List<List<String>> groups() {
            return groups;
        }

        /** The other folded words synonymous with {@code rawToken}, empty if none. */
        public Set<String> expand(String rawToken) {
            Set<String> out = new LinkedHashSet<>();
            String token = fold(rawToken).text();
            if (token.length() < MIN_SYNONYM_PREFIX) {
                return out;
            }
            for (List<String> group : groups) {
                boolean hit = false;
                for (String word : group) {
                    if (word.equals(token) || (word.startsWith(token) && token.length() >= MIN_SYNONYM_PREFIX)) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    for (String word : group) {
                        if (!word.equals(token)) {
                            out.add(word);
                        }
                    }
                }
            }
            return out;
        }
    }

    // Minimum token length for synonym expansion.
    private static final int MIN_SYNONYM_PREFIX = 3;

    /**
     * Minimum token length before the fuzzy subsequence fallback may fire.
     */
    private static final int MIN_FUZZY = 3;

    private SettingsSearch() {}

    /**
     * Folds to lowercase alphanumerics separated by single spaces, without
     * transliteration.
     */
    public static Folded fold(String raw) {
        return fold(raw, false);
    }

    /**
     * Folds to lowercase alphanumerics separated by single spaces.
     *
     * @param transliterate expand umlauts to {@code ae}/{@code oe}/{@code ue}
     *     instead of the bare vowel
     */
    public static Folded fold(String raw, boolean transliterate) {
        StringBuilder out = new StringBuilder(raw.length());
        List<Integer> origin = new ArrayList<>(raw.length());
        boolean space = true; // suppresses leading and doubled separators
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            String mapped = foldChar(c, transliterate);
            for (int k = 0; k < mapped.length(); k++) {
                char m = mapped.charAt(k);
                if (m == ' ') {
                    if (!space) {
                        out.append(' ');
                        origin.add(i);
                        space = true;
                    }
                } else {
                    out.append(m);
                    origin.add(i);
                    space = false;
                }
            }
        }
        int length = out.length();
        if (length > 0 && out.charAt(length - 1) == ' ') {
            out.setLength(length - 1);
            origin.removeLast();
        }
        int[] map = new int[origin.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = origin.get(i);
        }
        return new Folded(out.toString(), map);
    }

    private static String foldChar(char c, boolean transliterate) {
        if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
            return String.valueOf(c);
        }
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf((char) (c + 32));
        }
        // The degree sign separates tokens like any other punctuation.
        return switch (c) {
            case '\u00C4', '\u00E4' -> transliterate ? "ae" : "a";
            case '\u00D6', '\u00F6' -> transliterate ? "oe" : "o";
            case '\u00DC', '\u00FC' -> transliterate ? "ue" : "u";
            case '\u00DF', '\u1E9E' -> "ss";
            case '\u00B0' -> " ";
            default -> {
                if (Character.isLetterOrDigit(c)) {
                    // NFD splits accents off the base letter; the non-spacing
                    // marks are dropped and the rest is kept lowercased. A
                    // letter that leaves nothing folds to a space.
                    String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                    StringBuilder base = new StringBuilder();
                    for (int k = 0; k < decomposed.length(); k++) {
                        char d = decomposed.charAt(k);
                        if (Character.getType(d) != Character.NON_SPACING_MARK) {
                            base.append(Character.toLowerCase(d));
                        }
                    }
                    yield base.isEmpty() ? " " : base.toString().toLowerCase(Locale.ROOT);
                }
                yield " ";
            }
        };
    }

    /** The folded tokens of a query, duplicates removed, preserving typed order. */
    public static List<String> tokens(String query) {
        String folded = fold(query).text();
        if (folded.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>(List.of(folded.split(" ")));
        out.removeIf(String::isEmpty);
        return List.copyOf(out);
    }

    /**
     * Searches {@code entries} with {@code query}, ranked.
     *
     * <p>Every query token must match some field of an entry, so a multi-token query
     * narrows rather than broadens. Tokens match as a prefix of any word in a field
     * plus a weaker substring match for tokens of at least two characters. Synonym
     * matches are soft: they score lower than the direct match.
     *
     * @param query user input, folded internally
     * @param entries the candidate universe
     * @param synonyms expansion table, {@link Synonyms#NONE} disables it
     * @param limit maximum number of hits
     * @return hits sorted best first, ties broken by {@code label} length, then
     *     label, then id. Entries with the same tab, folded label and kind
     *     collapse to the best-ranked one.
     */
    public static List<Hit> search(String query, List<Entry> entries, Synonyms synonyms, int limit) {
        List<String> tokens = tokens(query);
        if (tokens.isEmpty() || limit <= 0) {
            return List.of();
        }
        String phrase = String.join(" ", tokens);
        Map<String, Set<String>> expansions = new HashMap<>();
        for (String token : tokens) {
            expansions.put(token, synonyms.expand(token));
        }

        List<Hit> hits = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Entry entry : entries) {
            Hit hit = score(entry, tokens, phrase, expansions);
            if (hit != null) {
                hits.add(hit);
            }
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed()
                .thenComparingInt(h -> h.entry().label().length())
                .thenComparing(h -> h.entry().label(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(h -> h.entry().id()));

        List<Hit> out = new ArrayList<>();
        for (Hit hit : hits) {
            // Entries with the same tab, folded label and kind show as one row.
            String key = hit.entry().tabId() + '\u0000' + fold(hit.entry().label()).text()
                    + '\u0000' + hit.entry().kind();
            if (seen.add(key)) {
                out.add(hit);
                if (out.size() >= limit) {
                    break;
                }
            }
        }
        return out;
    }

    private static Hit score(Entry entry, List<String> tokens, String phrase,
            Map<String, Set<String>> expansions) {
        Folded label = fold(entry.label());
        String labelText = label.text();
        String labelTranslit = fold(entry.label(), true).text();

        // Alias/keyword/detail folds include a transliterated variant.
        List<String> aliases = foldAll(entry.aliases());
        List<String> keywords = foldAll(entry.keywords());
        List<String> details = foldAll(entry.details());
        String tab = fold(entry.tabTitle()).text();

        int total = 0;
        for (String token : tokens) {
            int best = 0;
            best = Math.max(best, field(labelText, token, 100, 60));
            best = Math.max(best, field(labelTranslit, token, 100, 60));
            for (String alias : aliases) {
                best = Math.max(best, field(alias, token, 75, 45));
            }
            for (String keyword : keywords) {
                best = Math.max(best, field(keyword, token, 60, 35));
            }
            best = Math.max(best, field(tab, token, 30, 15));
            // Synonyms only raise the score, with lower weights than direct matches.
            for (String synonym : expansions.getOrDefault(token, Set.of())) {
                best = Math.max(best, field(labelText, synonym, 55, 0));
                for (String alias : aliases) {
                    best = Math.max(best, field(alias, synonym, 45, 0));
                }
                for (String keyword : keywords) {
                    best = Math.max(best, field(keyword, synonym, 40, 0));
                }
                best = Math.max(best, field(tab, synonym, 20, 0));
            }
            // Details are searchable, but only as a weak field.
            for (String detail : details) {
                best = Math.max(best, field(detail, token, 25, token.length() >= 3 ? 12 : 0));
            }
            // Fuzzy subsequence over label words only, as a last resort.
            if (best == 0 && token.length() >= MIN_FUZZY && subsequence(labelText, token)) {
                best = 8;
            }
            if (best == 0) {
                return null;
            }
            total += best;
        }
        if (labelText.equals(phrase) || aliases.contains(phrase)) {
            total += 1000;
        } else if (labelText.startsWith(phrase)) {
            total += 300;
        } else if (wordPrefix(labelText, phrase)) {
            total += 150;
        } else if (labelText.contains(phrase)) {
            total += 80;
        }
        // A tab whose label starts with the query ranks above controls that
        // merely contain the words.
        if (entry.kind() == Kind.TAB && labelText.startsWith(phrase)) {
            total += 120;
        }

        int start = -1;
        int end = -1;
        String first = tokens.getFirst();
        int at = wordPrefixIndex(labelText, phrase);
        int length = phrase.length();
        if (at < 0) {
            at = labelText.indexOf(phrase);
        }
        if (at < 0) {
            at = wordPrefixIndex(labelText, first);
            length = first.length();
        }
        if (at < 0) {
            at = labelText.indexOf(first);
            length = first.length();
        }
        if (at >= 0) {
            start = label.originStart(at);
            end = label.originEnd(at + length, entry.label().length());
        }
        return new Hit(entry, total, start, end);
    }

    private static List<String> foldAll(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        for (String s : raw) {
            String folded = fold(s).text();
            if (!folded.isEmpty()) {
                out.add(folded);
            }
            String translit = fold(s, true).text();
            if (!translit.equals(folded)) {
                out.add(translit);
            }
        }
        return out;
    }

    /**
     * Scores a token against one field: {@code prefixScore} when a word starts with
     * the token, plus ten when the field itself starts with it,
     * {@code containsScore} for a plain substring of at least two characters,
     * zero otherwise. A {@code containsScore} of zero disables the substring rule.
     */
    private static int field(String text, String token, int prefixScore, int containsScore) {
        if (text.isEmpty() || token.isEmpty()) {
            return 0;
        }
        if (wordPrefix(text, token)) {
            return text.startsWith(token) ? prefixScore + 10 : prefixScore;
        }
        if (containsScore > 0 && token.length() >= 2 && text.contains(token)) {
            return containsScore;
        }
        return 0;
    }

    static boolean wordPrefix(String text, String token) {
        return wordPrefixIndex(text, token) >= 0;
    }

    private static int wordPrefixIndex(String text, String token) {
        for (int from = 0; from <= text.length() - token.length(); ) {
            int at = text.indexOf(token, from);
            if (at < 0) {
                return -1;
            }
            if (at == 0 || text.charAt(at - 1) == ' ') {
                return at;
            }
            from = at + 1;
        }
        return -1;
    }

    /**
     * True when the folded token occurs as an order-preserving subsequence within
     * a single word of the folded text: first chars aligned, and the token at
     * least 60 % of the word length.
     */
    private static boolean subsequence(String text, String token) {
        for (String word : text.split(" ")) {
            if (word.isEmpty() || word.charAt(0) != token.charAt(0)
                    || token.length() * 5 < word.length() * 3) {
                continue;
            }
            int t = 0;
            for (int i = 0; i < word.length() && t < token.length(); i++) {
                if (word.charAt(i) == token.charAt(t)) {
                    t++;
                }
            }
            if (t == token.length()) {
                return true;
            }
        }
        return false;
    }
}
