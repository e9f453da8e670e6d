package de.synetra.propwash.content;

/**
 * The drone workbench's geometry, shared by its menu (where the slots live) and its screen
 * (where they are drawn).
 */
public final class WorkbenchLayout {

    /** The panel size. */
    public static final int WIDTH = 312;
    public static final int HEIGHT = 224;

    /** Player inventory origin. */
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 142;

    /** The blueprint: the rectangle the part diagram is drawn in, and its center. */
    public static final int BLUEPRINT_X0 = 7;
    public static final int BLUEPRINT_Y0 = 17;
    public static final int BLUEPRINT_X1 = 169;
    public static final int BLUEPRINT_Y1 = 128;
    public static final int CENTER_X = 88;
    public static final int CENTER_Y = 72;

    /** The preview window, to the right of the blueprint, and the slots and arrow below it. */
    public static final int PREVIEW_X0 = 176;
    /**
     * The preview's top edge is tied to the blueprint's, so the two windows always start on the
     * same row.
     */
    public static final int PREVIEW_Y0 = BLUEPRINT_Y0;
    public static final int PREVIEW_X1 = 305;
    public static final int PREVIEW_Y1 = 91;
    public static final int SALVAGE_X = 234;
    public static final int SALVAGE_Y = 100;
    public static final int RESULT_X = 202;
    public static final int RESULT_Y = 100;
    public static final int ARROW_X = 171;
    public static final int ARROW_Y = 100;

    /** Where the stat grid starts: just inside the preview window's left edge. */
    public static final int STATS_X0 = PREVIEW_X0 + 1;
    /**
     * The grid starts below the blueprint (row 129), not below the preview window.
     */
    public static final int STATS_Y0 = BLUEPRINT_Y1 + 1;
    /** Where the stat grid ends: just inside the preview window's right edge. */
    public static final int STATS_X1 = PREVIEW_X1 - 1;
    public static final int STATS_PAD = 4;
    /** Row pitch of the stat grid. */
    public static final int STATS_ROW = 10;
    /** Pixels between a stat's label and its value. */
    public static final int STATS_GAP = 4;
    /** The bottom edge of the issue column. */
    public static final int ISSUES_Y1 = 217;

    /** The bullet box in front of each issue, and the gap after it. */
    public static final int ISSUE_BULLET = 4;
    public static final int ISSUE_BULLET_GAP = 5;

    /** The width left for a stat label beside a value of the given width. */
    public static int statLabelWidth(int valueWidth) {
        // With STATS_X0 = 177 and STATS_X1 = 304, a value 20 wide leaves 304 - 4 - 20 - 4 - 181 =
        // 95 for the label.
        return STATS_X1 - STATS_PAD - valueWidth - STATS_GAP - (STATS_X0 + STATS_PAD);
    }

    /** The text width of an issue line, beside its bullet. */
    public static int issueTextWidth() {
        // With STATS_X0 = 177 and STATS_X1 = 304, this is 304 - 177 - 8 - 4 - 5 = 110.
        return STATS_X1 - STATS_X0 - 2 * STATS_PAD - ISSUE_BULLET - ISSUE_BULLET_GAP;
    }

    /** The part slots' positions inside the blueprint, indexed by slot. */
    private static final int[] PART_X = {
            80, 80,
            34, 126,
            34, 126,
            10, 150,
            10, 150,
            80, 80,
            52, 108,
            30
    };

    /**
     * PART_X and PART_Y are read with the same index, so both must keep the same length (15
     * slots).
     */
    private static final int[] PART_Y = {
            64, 42,
            30, 30,
            98, 98,
            30, 30,
            98, 98,
            20, 87,
            64, 64,
            64
    };

    private WorkbenchLayout() {
    }

    /**
     * There is no range check: a slot outside 0..14 throws ArrayIndexOutOfBoundsException.
     */
    public static int partX(int slot) {
        return PART_X[slot];
    }

    public static int partY(int slot) {
        return PART_Y[slot];
    }
}
