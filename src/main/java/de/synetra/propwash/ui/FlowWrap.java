package de.synetra.propwash.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Word-wraps text against an injected width measure, with one width for the
 * first lines and another for the rest; words too long for a line are cut.
 */
public final class FlowWrap {
    private FlowWrap() {
    }

    /**
     * Greedy word wrap. Lines with an index below {@code firstLines} may be
     * {@code firstWidth} wide, later lines {@code restWidth}.
     */
    public static List<String> lines(String text, ToIntFunction<String> width, int firstWidth,
                                     int firstLines, int restWidth) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Trimming first avoids an empty leading token. Blank text still yields one empty token,
        // skipped below, giving an empty list.
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!line.isEmpty()) {
                // out.size() is the index of the line being built, which selects its width.
                if (width.applyAsInt(line + " " + word) <= limit(out.size(), firstWidth, firstLines, restWidth)) {
                    line.append(' ').append(word);
                    continue;
                }
                out.add(line.toString());
                line.setLength(0);
            }
            line.append(word);
            // Cut the longest fitting prefix off an overlong word until the rest fits.
            while (line.length() > 1 && width.applyAsInt(line.toString()) > limit(out.size(), firstWidth, firstLines, restWidth)) {
                int limit = limit(out.size(), firstWidth, firstLines, restWidth);
                // Starting one short of the whole and never going below 1 moves at least one
                // character per pass.
                int cut = line.length() - 1;
                while (cut > 1 && width.applyAsInt(line.substring(0, cut)) > limit) {
                    cut--;
                }
                out.add(line.substring(0, cut));
                line.delete(0, cut);
            }
        }
        if (!line.isEmpty()) {
            out.add(line.toString());
        }
        return out;
    }

    private static int limit(int index, int firstWidth, int firstLines, int restWidth) {
        return Math.max(1, index < firstLines ? firstWidth : restWidth);
    }

    /**
     * Number of text lines covering a block of {@code blockHeight} plus
     * {@code gap}, rounded up; 0 when there is no block.
     */
    public static int linesBeside(int blockHeight, int gap, int lineHeight) {
        return blockHeight <= 0 ? 0
                : (blockHeight + gap + lineHeight - 1) / lineHeight;
    }
}
