package de.synetra.propwash.content.client;

import java.util.List;

/**
 * Fits a row of column headers into a width: shows as many entries as fit (at most
 * {@code maxShown}), narrowing the widest header to its next shorter variant until the row fits,
 * and reserves room for an overflow header when entries are left out.
 */
public final class HeaderLayout {

    /**
     * How many entries show, the variant chosen for each shown entry (0 = the first), whether an
     * overflow header follows, and the total width.
     */
    public record Result(int shown, int[] variants, boolean more, int width) {
        /**
         * This is valid only for entry < shown; variants holds exactly shown entries.
         */
        public int variant(int entry) {
            return variants[entry];
        }
    }

    private HeaderLayout() {
    }

    /**
     * @param space           the total width available
     * @param gap             the spacing added after each header
     * @param moreWidth       width of the overflow header
     * @param maxShown        at most this many entries show, whatever else fits
     * @param variantWidths   per entry, the width of each label variant
     */
    public static Result fit(int space, int gap, int moreWidth, int maxShown, List<int[]> variantWidths) {
        int entries = variantWidths.size();
        // Column counts are tried from most to fewest, so the first fit shows as many entries as
        // possible. A negative maxShown counts as 0.
        for (int columns = Math.min(entries, Math.max(0, maxShown)); columns > 0; columns--) {
            // The overflow header and its gap are reserved whenever any entry is left out.
            boolean hasMore = columns < entries;
            int[] variants = new int[columns];
            int total = total(variantWidths, variants, gap) + (hasMore ? moreWidth + gap : 0);
            while (total > space) {
                // Greedy step: narrow the entry whose current width is largest. The strict
                // comparison sends ties to the earliest entry.
                int narrow = -1;
                int freed = -1;
                for (int entry = 0; entry < columns; entry++) {
                    int[] widths = variantWidths.get(entry);
                    if (variants[entry] + 1 < widths.length
                            && widths[variants[entry] + 1] < widths[variants[entry]]
                            && widths[variants[entry]] > freed) {
                        freed = widths[variants[entry]];
                        narrow = entry;
                    }
                }
                // Nothing left can narrow, so this column count cannot fit; try one fewer.
                if (narrow < 0) {
                    break;
                }
                variants[narrow]++;
                total = total(variantWidths, variants, gap) + (hasMore ? moreWidth + gap : 0);
            }
            if (total <= space) {
                return new Result(columns, variants, hasMore, total);
            }
        }
        // With nothing shown, the overflow header alone is reported, even when it is wider than
        // space.
        boolean hasMore = entries > 0;
        return new Result(0, new int[0], hasMore, hasMore ? moreWidth + gap : 0);
    }

    private static int total(List<int[]> variantWidths, int[] variants, int gap) {
        int sum = 0;
        for (int entry = 0; entry < variants.length; entry++) {
            // The gap follows every header, including the last. Widths 30 and 20 with a gap of 4
            // total 58.
            sum += variantWidths.get(entry)[variants[entry]] + gap;
        }
        return sum;
    }
}
