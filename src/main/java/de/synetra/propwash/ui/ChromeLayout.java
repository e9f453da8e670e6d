package de.synetra.propwash.ui;

/**
 * Pure layout arithmetic for the screen chrome: the header rows (brand,
 * profile name, badges, radio, search) and the footer (status text and
 * buttons), plus the sidebar's width and rows.
 */
public final class ChromeLayout {
    /** Height of the first header row. */
    public static final int HEADER_ROW = 24;
    /** Height added by each further header row. */
    public static final int HEADER_SECOND_ROW = 14;
    /** Minimum footer height. */
    public static final int FOOTER_MIN = 24;
    /** Line pitch of the status text. */
    public static final int LINE = 10;
    /** Height of one text line's glyphs; also used as the edge padding. */
    public static final int GLYPH = 8;
    /** Inset of the footer contents from its edges. */
    public static final int FOOTER_MARGIN = 3;
    /** Minimum status width before the footer buttons move to their own row. */
    public static final int STATUS_MIN = 110;
    /** Sidebar width floor. */
    public static final int SIDEBAR_MIN = 78;
    /** Sidebar width ceiling for the proportional width. */
    public static final int SIDEBAR_MAX = 116;
    /** Horizontal room added around the widest sidebar title. */
    public static final int SIDEBAR_PADDING = 14;
    /** Smallest sidebar row height when rows no longer fit evenly. */
    public static final int SIDEBAR_SCROLL_ROW = 11;
    /** Smallest width given to the radio text. */
    public static final int RADIO_MIN = 40;
    /** Gap between badges and neighbouring header items. */
    public static final int BADGE_GAP = 6;
    /** Largest share of the width, in percent, the profile name may take. */
    private static final int NAME_SHARE_PERCENT = 40;
    /** Largest share of the width, in percent, the radio may ask for. */
    private static final int RADIO_SHARE_PERCENT = 40;

    private ChromeLayout() {
    }

    /** Header height: one row if everything fits on it, otherwise two. */
    public static int headerHeight(int width, int brandRight, int nameWidth,
                                   int badgeWidth, int radioWidth, int searchWidth) {
        // Takes radioWidth uncapped, whereas headerRows passes it through radioWanted first.
        return headerFitsOneRow(width, brandRight, nameWidth, badgeWidth, radioWidth, searchWidth)
                ? HEADER_ROW
                : HEADER_ROW + HEADER_SECOND_ROW;
    }

    /**
     * Number of header rows: one if the capped radio fits on the single row,
     * two if the radio fits beside the profile on the first row (whole or
     * without being cut), otherwise three.
     */
    public static int headerRows(int width, int brandRight, int nameWidth, int badgeWidth,
                                 int radioWidth, int searchWidth) {
        if (headerFitsOneRow(width, brandRight, nameWidth, badgeWidth, radioWanted(width, radioWidth), searchWidth)) {
            return 1;
        }
        int beside = radioSpace(width, brandRight, nameWidth, badgeWidth, searchWidth, true);
        // The radio fits beside the profile if it fits whole. It also fits if the room is at least
        // RADIO_MIN and TextFit does not report CUT for it.
        boolean fits = radioWidth <= beside
                || beside >= RADIO_MIN && TextFit.mode(radioWidth, beside) != TextFit.Mode.CUT;
        return fits ? 2 : 3;
    }

    /** Header height for a given number of rows (at least one). */
    public static int headerHeight(int rows) {
        // Rows below one count as one. Three rows give 24 + 2 * 14 = 52.
        return HEADER_ROW + (Math.max(1, rows) - 1) * HEADER_SECOND_ROW;
    }

    /** Width available to the radio when it has a header row of its own. */
    public static int radioRowRoom(int width) {
        // Glyph padding at both edges plus one badge gap: width 200 leaves 178.
        return Math.max(RADIO_MIN, width - GLYPH - BADGE_GAP - GLYPH);
    }

    /** Whether all header items fit into one row at the given width. */
    public static boolean headerFitsOneRow(int width, int brandRight, int nameWidth,
                                           int badgeWidth, int radioWidth, int searchWidth) {
        // The name is capped at 40% of the width, so width 400 allows at most 160.
        int name = Math.min(nameWidth, Math.max(0, width * NAME_SHARE_PERCENT / 100));
        // This sum equals radioSpace's single-row sum plus the radio. One row fits exactly when
        // the radio is no wider than radioSpace(..., false).
        int needed = brandRight + 10 + name + BADGE_GAP + badgeWidth + 14 + BADGE_GAP
                + radioWidth + 18 + searchWidth + GLYPH;
        return needed <= width;
    }

    /** Combined width of the state badge and, if present, the lock badge. */
    public static int badgesWidth(int stateBadge, int lockBadge) {
        return lockBadge > 0
                ? stateBadge + BADGE_GAP + lockBadge
                : stateBadge;
    }

    /** Radio width capped to its share of the header, but never below the radio minimum. */
    public static int radioWanted(int width, int radioWidth) {
        // Never more than radioWidth itself, and the share never drops below RADIO_MIN. Width 300
        // caps at 120; width 80 still allows 40.
        return Math.min(radioWidth, Math.max(RADIO_MIN, width * RADIO_SHARE_PERCENT / 100));
    }

    /** {@link #radioSpace}, but never below the radio minimum. */
    public static int radioRoom(int width, int brandRight, int nameWidth, int badgeWidth,
                                int searchWidth, boolean twoRows) {
        return Math.max(RADIO_MIN, radioSpace(width, brandRight, nameWidth, badgeWidth,
                searchWidth, twoRows));
    }

    /**
     * Width left for the radio after the other header items; may be negative.
     * With {@code twoRows} the brand and search are not on the radio's row.
     */
    public static int radioSpace(int width, int brandRight, int nameWidth, int badgeWidth,
                                 int searchWidth, boolean twoRows) {
        int name = Math.min(nameWidth, Math.max(0, width * NAME_SHARE_PERCENT / 100));
        // On its own row the radio loses the brand and search but keeps glyph padding at both
        // edges.
        int fixed = twoRows
                ? GLYPH + name + BADGE_GAP + badgeWidth + 14 + BADGE_GAP + GLYPH
                : brandRight + 10 + name + BADGE_GAP + badgeWidth + 14 + BADGE_GAP + 18 + searchWidth + GLYPH;
        return width - fixed;
    }

    /** Height of a status block of {@code lines} lines, 0 for none. */
    public static int statusBlockHeight(int lines) {
        // The last line adds only glyph height, not a full pitch: 3 lines give 2 * 10 + 8 = 28.
        return lines <= 0 ? 0 : (lines - 1) * LINE + GLYPH;
    }

    /** Footer height with status and buttons side by side. */
    public static int footerHeight(int statusLines) {
        // One line needs 8 + 6 = 14 and is raised to 24; three lines give 34.
        return Math.max(FOOTER_MIN, statusBlockHeight(statusLines) + FOOTER_MARGIN * 2);
    }

    /** Width available to the status text beside the buttons, never below the minimum. */
    public static int statusLimit(int windowWidth, int saveWidth, int sideWidth, int padding, int gap) {
        // Keep the subtracted terms in step with footerStacked.
        return Math.max(RADIO_MIN, windowWidth - padding - saveWidth - gap - sideWidth - 16);
    }

    /** Whether the status text would be too narrow beside the buttons, so they get their own row. */
    public static boolean footerStacked(int windowWidth, int saveWidth, int sideWidth, int padding, int gap) {
        return windowWidth - padding - saveWidth - gap - sideWidth - 16 < STATUS_MIN;
    }

    /** Width available to the status text in a stacked footer. */
    public static int stackedStatusLimit(int windowWidth) {
        return Math.max(RADIO_MIN, windowWidth - 16);
    }

    public static int stackedFooterHeight(int statusLines, int controlHeight) {
        // Three margins: above the status, between status and buttons, and below the buttons. No
        // status still reserves one line: 20-high buttons give 8 + 20 + 9 = 37.
        return statusBlockHeight(Math.max(1, statusLines)) + controlHeight + FOOTER_MARGIN * 3;
    }

    /** Top of the buttons in a stacked footer, inset from the footer's bottom. */
    public static int stackedButtonTop(int footerTop, int footerHeight, int controlHeight) {
        return footerTop + footerHeight - FOOTER_MARGIN - controlHeight;
    }

    public static int stackedStatusTop(int footerTop, int footerHeight, int controlHeight, int lines) {
        int lowest = stackedButtonTop(footerTop, footerHeight, controlHeight) - FOOTER_MARGIN - statusBlockHeight(lines);
        // One margin below the top, moved up only if that would leave less than a margin above the
        // buttons.
        return Math.min(footerTop + FOOTER_MARGIN, lowest);
    }

    /**
     * Top of the status block: centered in the footer, but moved up if that
     * would leave less than the margin below it.
     */
    public static int statusTop(int footerTop, int footerHeight, int lines) {
        int block = statusBlockHeight(lines);
        // A block taller than the footer gives a negative offset, so the top lies above footerTop.
        int centered = footerTop + (footerHeight - block) / 2;
        int lowest = footerTop + footerHeight - FOOTER_MARGIN - block;
        return Math.min(centered, lowest);
    }

    /**
     * Sidebar width: a fifth of the window between {@link #SIDEBAR_MIN} and
     * {@link #SIDEBAR_MAX}, widened for the widest title up to 30% of the window.
     */
    public static int sidebarWidth(int windowWidth, int widestTitle) {
        int classic = Math.max(SIDEBAR_MIN, Math.min(SIDEBAR_MAX, windowWidth / 5));
        int needed = widestTitle + SIDEBAR_PADDING;
        int limit = Math.max(SIDEBAR_MIN, windowWidth * 3 / 10);
        // Never narrower than classic, and title widening stops at 30%. Window 500 and title 120
        // give 134.
        return Math.max(classic, Math.min(needed, limit));
    }

    /**
     * Sidebar row height: the preferred height, shrunk so all tabs fit evenly
     * as long as rows stay at least {@code minimum}; otherwise {@code minimum},
     * but not below {@link #SIDEBAR_SCROLL_ROW}.
     */
    public static int sidebarRow(int available, int tabs, int preferred, int minimum) {
        if (tabs <= 0) {
            return preferred;
        }
        int even = available / tabs;
        if (even >= minimum) {
            // With 100 px, 5 tabs, preferred 16 and minimum 12, the result is 16. With 10 tabs the
            // even 10 is too small, so 12 is used and the rows exceed the height.
            return Math.min(preferred, even);
        }
        return Math.max(minimum, SIDEBAR_SCROLL_ROW);
    }

    /** How many sidebar rows fit, at least one. */
    public static int sidebarVisibleRows(int available, int row) {
        // The divisor is floored at 1, so a zero row height does not divide by zero.
        return Math.max(1, available / Math.max(1, row));
    }

    /**
     * First visible sidebar row: the given first row, clamped, and moved only
     * as far as needed to bring the active tab into view.
     */
    public static int sidebarFirstRow(int first, int active, int tabs, int visible) {
        int maxFirst = Math.max(0, tabs - visible);
        int clamped = Math.max(0, Math.min(maxFirst, first));
        if (active >= 0 && active < tabs) {
            if (active < clamped) {
                return active;
            }
            if (active >= clamped + visible) {
                // Scrolls just far enough that active becomes the last visible row: 10 tabs, 4
                // visible and active 6 give first 3.
                return Math.min(maxFirst, active - visible + 1);
            }
        }
        return clamped;
    }
}
