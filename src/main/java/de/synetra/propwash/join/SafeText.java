package de.synetra.propwash.join;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Sanitizing for addon-supplied strings, which are treated as untrusted input
 * before they are shown or used as links.
 */
public final class SafeText {
    /** Maximum accepted length of a URL. */
    public static final int MAX_URL = 256;

    private SafeText() {
    }

    /**
     * Strips everything that could fake UI or disguise text: color codes,
     * control characters, bidi overrides/isolates, zero-width characters and
     * formatting characters. Newlines and tabs become spaces.
     */
    public static String clean(String raw, int max) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        // max limits kept code points, not input length; dropped characters do not count.
        // Collapsing and stripping at the end can make the result shorter than max.
        for (int i = 0; i < raw.length() && count < max; ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // A section sign starts a formatting code: drop it together with the code point after
            // it. A trailing lone section sign is just dropped.
            if (cp == '\u00A7') {
                if (i < raw.length()) {
                    i += Character.charCount(raw.codePointAt(i));
                }
                continue;
            }
            if (cp == '\n' || cp == '\r' || cp == '\t') {
                out.append(' ');
                count++;
                continue;
            }
            if (allowed(cp)) {
                // Other whitespace, such as an em space, becomes a plain space.
                out.appendCodePoint(Character.isWhitespace(cp) ? ' ' : cp);
                count++;
            }
        }
        // Example: "a\n\n  b " becomes "a b".
        return out.toString().replaceAll(" {2,}", " ").strip();
    }

    private static boolean allowed(int cp) {
        // C0 controls, DEL and C1 controls.
        if (cp < 0x20 || cp == 0x7F || (cp >= 0x80 && cp < 0xA0)) {
            return false;
        }
        // Bidi embeddings and overrides (202A to 202E), isolates (2066 to 2069), and the
        // left-to-right and right-to-left marks.
        if ((cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069)
                || cp == 0x200E || cp == 0x200F) {
            return false;
        }
        int type = Character.getType(cp);
        // FORMAT also covers zero-width characters such as the zero-width joiner.
        return type != Character.FORMAT && type != Character.PRIVATE_USE
                && type != Character.UNASSIGNED && type != Character.SURROGATE;
    }

    /**
     * Accepts a homepage URL only for strict ASCII http(s) with a dotted host
     * and without userinfo.
     *
     * @return the url, or "" when missing or invalid
     */
    public static String url(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.strip();
        // The length limit applies after stripping.
        if (value.isEmpty() || value.length() > MAX_URL) {
            return "";
        }
        // Ascii-only input: no cleverly encoded control or confusable masking.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Any space, control or non-ASCII character rejects the URL, so Unicode hosts fail.
            // '%' escapes still pass.
            if (c <= 0x20 || c >= 0x7F || c == '"' || c == '<' || c == '>'
                    || c == '\\' || c == '`') {
                return "";
            }
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return "";
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) {
                return "";
            }
            if (uri.getRawUserInfo() != null || uri.getHost() == null || uri.getHost().isBlank()
                    || !uri.getHost().contains(".")) {
                return "";
            }
            // Returns the stripped input unchanged, including the scheme's original case.
            return value;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /** Short display form of an already validated url: host plus path. */
    public static String shortUrl(String url) {
        String shown = url;
        int scheme = shown.indexOf("://");
        if (scheme >= 0) {
            shown = shown.substring(scheme + 3);
        }
        if (shown.startsWith("www.")) {
            shown = shown.substring(4);
        }
        while (shown.endsWith("/")) {
            shown = shown.substring(0, shown.length() - 1);
        }
        return shown;
    }

    /**
     * Validates an addon namespace:
     * lowercase letters, digits, underscore, dash, dot; 1–64 characters.
     *
     * @return the namespace, or "" when invalid
     */
    public static String namespace(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > 64) {
            return "";
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // No colon is allowed, so a namespace can never contain the id separator.
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_' && c != '-' && c != '.') {
                return "";
            }
        }
        return raw;
    }
}
