package de.synetra.propwash.osd.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.osd.FlightStats;
import de.synetra.propwash.osd.OsdColors;
import de.synetra.propwash.osd.OsdCondition;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.OsdElement;
import de.synetra.propwash.osd.OsdFormat;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.OsdInterference;
import de.synetra.propwash.osd.OsdProjection;
import de.synetra.propwash.osd.OsdStatsLayout;
import de.synetra.propwash.osd.OsdWarnings;
import de.synetra.propwash.osd.OsdWarnings.Warning;
import de.synetra.propwash.sim.BatteryState;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.trick.TrickType;
import de.synetra.propwash.ui.SpeedUnit;
import de.synetra.propwash.ui.client.UiConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the configurable OSD elements onto the grid and records each drawn element's on-screen
 * bounds, which the layout editor uses through {@link #wasDrawn}, {@link #bounds} and
 * {@link #movableAt}.
 */
public final class OsdRenderer {

    /**
     * Plain RGB without alpha. The element opacity is added through OsdColors.withAlpha.
     */
    public static final int AMBER = 0xFFB43C;
    public static final int GREEN = 0x55FF6A;
    /** How long the split delta stays on screen after a gate. */
    public static final double SPLIT_VISIBLE_SECONDS = 4.0;
    /** How long the ARMED line shows after arming; DISARMED stays while disarmed. */
    public static final double ARMED_VISIBLE_SECONDS = 2.0;
    /** Field of view and uptilt of the synthetic camera used when there is no view. */
    public static final float PREVIEW_FOV = 90f;
    public static final float PREVIEW_UPTILT = 25f;

    private static final float COMPASS_RANGE_DEG = 60f;
    /**
     * Eight directions 45 degrees apart, indexed by the wrapped angle divided by 45, so the order
     * must run clockwise from north.
     */
    private static final String[] COMPASS_KEYS = prefixed("propwash.osd.compass.",
            "n", "ne", "e", "se", "s", "sw", "w", "nw");
    /** How strongly video noise raises element opacity. */
    private static final float NOISE_OPACITY_LIFT = 1.4f;

    private static String[] prefixed(String prefix, String... keys) {
        String[] out = new String[keys.length];
        for (int i = 0; i < keys.length; i++) out[i] = prefix + keys[i];
        return out;
    }

    private static String[] enumKeys(String lead, Enum<?>[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = lead + values[i].name().toLowerCase(Locale.ROOT);
        return out;
    }

    /**
     * The order must match the indices in stats() and stat(). The last two rows are read only when
     * statCount() is 12.
     */
    private static final String[] STAT_KEYS = prefixed("propwash.osd.stats.",
            "flight_time", "max_speed", "max_altitude", "max_distance", "min_cell",
            "max_current", "used_mah", "max_g", "crashes", "condition",
            // only with tricks enabled
            "trick_score", "best_combo");
    /**
     * Indexed by ordinal, which lines up because the array is built from values().
     */
    private static final String[] VIDEO_KEYS = enumKeys("propwash.osd.video.", VideoSystem.values());
    private static final String[] MODE_KEYS = enumKeys("propwash.osd.mode.", StabMode.values());
    /** Mode labels used while 3D mode is on. */
    private static final String[] MODE_3D_KEYS = enumKeys("propwash.osd.mode_3d.", StabMode.values());
    /** Offset that keeps the signed 3D throttle keys apart from the plain percent keys. */
    private static final long THROTTLE_3D_KEY = 1000L;
    private static final String LABEL_HOME = "propwash.osd.label.home";
    private static final String LABEL_LQ = "propwash.osd.label.lq";
    private static final String LABEL_VIDEO = "propwash.osd.label.video";
    private static final String LABEL_RSSI = "propwash.osd.label.rssi";
    private static final String LABEL_GATE = "propwash.osd.label.gate";
    private static final String LABEL_PITCH = "propwash.osd.label.pitch";
    private static final String LABEL_ROLL = "propwash.osd.label.roll";
    private static final String LABEL_XYZ = "propwash.osd.label.xyz";
    private static final String LABEL_ON = "propwash.osd.label.on";
    private static final String LABEL_LAP = "propwash.osd.label.lap";
    private static final String LABEL_LAST = "propwash.osd.label.last";
    private static final String LABEL_BEST = "propwash.osd.label.best";
    private static final String LABEL_THROTTLE = "propwash.osd.label.throttle";
    private static final String LABEL_FLY = "propwash.osd.label.fly";
    private static final String LABEL_REC = "propwash.osd.label.rec";
    private static final String LABEL_FLASHBACK = "propwash.osd.label.flashback";
    /** Size of the mark shown when flashback is over its limit and thinning. */
    private static final int THIN_MARK = 5;
    /**
     * Added to the percent while thinning. The percent never exceeds 999, so key %
     * FLASHBACK_THINNING_KEY recovers it.
     */
    private static final long FLASHBACK_THINNING_KEY = 0x10_000_000_000L;
    private static final String LABEL_SAVING = "propwash.osd.label.saving";
    private static final String LABEL_LEDS_OFF = "propwash.osd.label.leds_off";
    private static final String LABEL_SAT = "propwash.osd.label.sat";
    private static final String LABEL_VTX = "propwash.osd.label.vtx";
    private static final String LABEL_VTX_AUTO = "propwash.osd.label.vtx_auto";
    private static final String LABEL_RELAY = "propwash.osd.label.relay";
    /** High bit marking a save-progress key, so it can't collide with a real duration key (small). */
    private static final long SAVING_KEY = 0x10_000_000_000L;
    /** Size of the REC dot. */
    private static final int REC_MARK = 5;
    private static final int REC_GAP = 3;
    /** Blink period and on-fraction of the REC dot. */
    private static final double REC_BLINK_PERIOD = 1.0;
    private static final double REC_BLINK_ON = 0.6;
    private static final String LABEL_TIME = "propwash.osd.label.time";

    private static final LongFunction<String> HEADING_TEXT = OsdRenderer::headingText;
    private static final LongFunction<String> AMPS_TEXT = key -> OsdFormat.fixed(key, 1) + "A";
    private static final LongFunction<String> WATTS_TEXT = key -> OsdFormat.fixed(key, 0) + "W";
    private static final LongFunction<String> MAH_TEXT = key -> OsdFormat.fixed(key, 0) + "mAh";
    private static final LongFunction<String> PACK_VOLTS_TEXT = key -> OsdFormat.fixed(key, 1) + "V";
    private static final LongFunction<String> CELL_VOLTS_TEXT = key -> OsdFormat.fixed(key, 2) + "V";
    private static final LongFunction<String> G_TEXT = key -> OsdFormat.fixed(key, 1) + "G";

    /** Stat rows with tricks enabled. */
    private static final int STAT_COUNT = 12;
    /** Stat rows with tricks disabled. */
    private static final int STAT_BASE_COUNT = 10;

    /** How long a trick popup stays visible (a lost combo shorter), and its fade-out time. */
    public static final double TRICK_VISIBLE_SECONDS = 2.5;
    public static final double TRICK_LOST_SECONDS = 1.8;
    public static final double TRICK_FADE_SECONDS = 0.5;
    private static final String LABEL_TRICK_COMBO = "propwash.osd.trick.combo";
    private static final String LABEL_TRICK_LOST = "propwash.osd.trick.lost";
    /** Longest trick chain text; older names beyond it are dropped behind {@link #CHAIN_MORE}. */
    static final int TRICK_NAME_BUDGET = 28;
    static final String CHAIN_SEPARATOR = " + ";
    static final String CHAIN_MORE = ".. ";
    private static final String[] TRICK_KEYS = enumKeys("propwash.osd.trick.type.", TrickType.values());

    /** Elements still shown beside the stats block, moved clear of it. */
    private static final OsdElement[] STATS_COMPANIONS = {
            OsdElement.ARMED_STATUS, OsdElement.WARNINGS, OsdElement.CRAFT_NAME
    };

    private final OsdProjection projection = new OsdProjection();
    private final OsdProjection.Horizon horizon = new OsdProjection.Horizon();
    private final Vector2f point = new Vector2f();
    private final Vector3f azimuth = new Vector3f();
    private final Quaternionf synthetic = new Quaternionf();
    private final List<Warning> warnings = new ArrayList<>();
    /**
     * The constructor puts one array per element in the map, so get() never returns null. The
     * arrays are reused every frame.
     */
    private final EnumMap<OsdElement, float[]> bounds = new EnumMap<>(OsdElement.class);
    private final EnumSet<OsdElement> drawn = EnumSet.noneOf(OsdElement.class);
    /** Stick-dot pixels from the last {@link #sticks} draw. */
    private final int[] shownSticks = new int[4];
    /** Scratch buffer for batched rectangles, four ints each. */
    private final int[] rectBuffer = new int[96];

    /** Per-element memo of the last label text and the key it was built from. */
    private final long[] textKeys = new long[OsdElement.values().length];
    /**
     * A null entry marks an empty memo. refreshCaches nulls all entries.
     */
    private final @Nullable String[] texts = new String[OsdElement.values().length];
    /** Translated strings, cleared when the language changes (see refreshCaches). */
    private final Map<String, String> translations = new HashMap<>();
    /** Reused formatters. */
    private final LongFunction<String> speedText = this::speedText;
    private final LongFunction<String> vtxPowerText = this::vtxPowerText;

    /** The summary's values, memoized by key like every other value the renderer draws. */
    private final long[] statKeys = new long[STAT_COUNT];
    /** Places the stats companions clear of the stats block. */
    private final OsdStatsLayout statsLayout = new OsdStatsLayout();
    /** Companion slots for this frame: own copies, never the config's, with only the row moved. */
    private final EnumMap<OsdElement, OsdConfig.Slot> statsSlots = new EnumMap<>(OsdElement.class);
    /** Companions that got a placement this frame — the gate for drawing one at all. */
    private final EnumSet<OsdElement> statsPlaced = EnumSet.noneOf(OsdElement.class);
    /** Per-companion scale ceilings this frame, honored for exactly their own element. */
    private final EnumMap<OsdElement, Float> statsScaleCap = new EnumMap<>(OsdElement.class);
    /** The stats block is shown this frame. */
    private boolean statsMode;
    private final @Nullable String[] statsText = new String[STAT_COUNT];

    private @Nullable Language language;
    private SpeedUnit unit = SpeedUnit.KMH;

    /** Memo behind the upper-cased craft name, keyed by the source string's identity. */
    private @Nullable String craftNameSource;
    private String craftNameText = "";
    /** Same memo for the position line. */
    private @Nullable String coordinatesText;
    /** Memos behind the VTX and relay texts; the relay key combines hop count and hop qualities. */
    private @Nullable String vtxText;
    private String vtxSource = "";
    private @Nullable String relayText;
    private long relayKey = Long.MIN_VALUE;
    private long coordinateX, coordinateY, coordinateZ;
    /** Memos behind the home marker distance and the battery percent texts. */
    private @Nullable String homeMarkerText;
    private long homeMarkerKey;
    private @Nullable String batteryPercentText;
    private long batteryPercentKey;
    /** Memo behind the warning's resolved string — its dynamic part is the rescue phase tag. */
    private @Nullable Warning warningShown;
    private @Nullable String warningPhase;
    private String warningText = "";

    private final OsdDraw draw = new OsdDraw();

    // Per-frame state, set by render().
    private GuiGraphicsExtractor graphics;
    private Font font;
    private OsdData data;
    private OsdConfig config;
    private OsdGrid grid;
    /** The text scale passed to render, before per-element overrides. */
    private float baseScale;
    private float scale;
    private float alpha;
    private int color;
    private boolean editor;
    private boolean hasView;
    private long frame;

    /** GUI pixels per unit, so snapped text lands on real pixels. */
    private double pixelScale;
    /** The element the editor focuses; the stats block shows in the editor only while focused. */
    private @Nullable OsdElement editorFocus;
    private double viewX, viewY, viewZ;

    /**
     * Filling the map here lets record() and bounds() index it without null checks.
     */
    public OsdRenderer() {
        for (OsdElement element : OsdElement.values()) bounds.put(element, new float[4]);
    }

    public record View(Quaternionfc rotation, float fovDeg, double x, double y, double z, float fisheyeDeg,
            float fisheyeBend) {}

    public void setEditorFocus(@Nullable OsdElement focus) {
        this.editorFocus = focus;
    }

    public void setPixelScale(double pixelsPerUnit) {
        this.pixelScale = pixelsPerUnit;
    }

    /**
     * @param view       the camera, or null when there is none; a synthetic camera is used then
     * @param editor     preview mode: every configured element is drawn, detached from the sim
     * @param textScale  the scale the configured {@link OsdConfig#scale} implies; element scales
     *                   are ratios of it
     */
    public void render(GuiGraphicsExtractor graphics, Font font, OsdData data, OsdConfig config,
                       OsdGrid grid, float textScale, @Nullable View view, boolean editor) {
        this.graphics = graphics;
        this.font = font;
        this.data = data;
        this.config = config;
        this.grid = grid;
        this.baseScale = textScale;
        this.scale = textScale;
        this.alpha = config.opacityFraction();
        this.color = OsdColors.withAlpha(config.primaryRgb(), alpha);
        this.editor = editor;
        this.drawn.clear();
        // Runs before any text is built, so memos made under an old language or speed unit are
        // dropped first.
        refreshCaches();
        draw.begin(graphics, font, config.outline, config.background, pixelScale);
        // Runs before the element loop because visible() reads hasView, which this sets for
        // ARTIFICIAL_HORIZON.
        setupView(view);
        OsdWarnings.collect(data, warnings);
        // statsMode must be settled before the loop. prepare reads statsScaleCap only when it is
        // set, and layoutStats fills statsPlaced and statsScaleCap for this frame.
        statsMode = !editor && data.showStats && data.stats.hasData();
        if (statsMode) layoutStats();
        // Advanced once per render. The noise is sampled at frame / 3, so each element's jitter
        // holds for three frames before it changes.
        frame += 1;
        // Breakup never applies in the editor, so layout positions there stay steady.
        boolean breakup = !editor && config.analogBreakup;
        float jitter = breakup ? OsdInterference.jitterAmplitude(data.videoSystem, data.videoSignal) : 0f;
        float shift = breakup ? OsdInterference.sharedShift(data.videoSystem, data.videoShift, Math.round(grid.width())) : 0f;
        for (OsdElement element : OsdElement.values()) {
            OsdConfig.Slot slot = config.slot(element);
            // Disabled or hidden elements record no bounds, so wasDrawn stays false for them this
            // frame.
            if (!slot.enabled || !visible(element)) continue;
            if (statsMode && element != OsdElement.POST_FLIGHT_STATS) {
                // Companions draw only at the slot the stats layout gave them.
                if (!statsPlaced.contains(element)) continue;
                // This copy keeps the configured column; only its row differs from the config
                // slot.
                slot = statsSlots.get(element);
            }
            prepare(element);
            if (jitter > 0f || shift != 0f) {
                // Each element gets its own horizontal jitter on top of the shared shift.
                float drift = shift + (float) (OsdInterference.noise(element.ordinal() + 97,
                        frame / 3) * 2 - 1) * jitter;
                // The translation is pushed per element and popped in finally, so one element's
                // drift never carries into the next element, even if drawing throws.
                graphics.pose().pushMatrix();
                try {
                    graphics.pose().translate(drift, 0f);
                    drawElement(element, slot);
                } finally {
                    graphics.pose().popMatrix();
                }
            } else {
                drawElement(element, slot);
            }
        }
        draw.end();
        // Cleared after the frame so the renderer keeps no graphics context between renders.
        this.graphics = null;
    }

    private void prepare(OsdElement element) {
        // Alpha, color and scale are recomputed for every element, so a cap or fade from the
        // previous element never carries over.
        alpha = config.elementAlpha(element);
        if (!editor && data.videoNoise > 0) {
            // Noise raises opacity toward 1. For example, alpha 0.5 with noise 0.25 gives 0.5 +
            // 0.5 * 0.35 = 0.675. Any noise at or above 1 / 1.4 makes the element fully opaque.
            alpha += (1f - alpha) * (float) Math.min(1.0, data.videoNoise * NOISE_OPACITY_LIFT);
        }
        color = OsdColors.withAlpha(config.elementRgb(element), alpha);
        scale = scaleOf(element);
        // The stats block is capped so each of its rows fits one grid row.
        if (element == OsdElement.POST_FLIGHT_STATS) scale = Math.min(scale, rowFitScale());
        // Companions the stats layout had to squeeze are capped too.
        if (statsMode) {
            Float cap = statsScaleCap.get(element);
            if (cap != null) scale = Math.min(scale, cap);
        }
    }

    /** The element's scale relative to the global one; snapped to whole pixels outside the editor. */
    private float scaleOf(OsdElement element) {
        float override = config.elementScale(element);
        // An element at the global scale gets baseScale exactly and unsnapped, so it matches the
        // scale the caller passed in.
        if (override == config.scale) return baseScale;
        // Example: baseScale 2, global scale 1.0 and element scale 1.5 give 3.0, which is then
        // snapped to whole pixels.
        float scaled = baseScale * override / config.scale;
        return editor ? scaled : OsdGrid.snapToPixels(scaled, pixelScale);
    }

    /** Rows a text line occupies at {@code textScale}. */
    private float rowsOf(float textScale) {
        // A text line is 11 units tall. At scale 2 on a 22-pixel row this is exactly 1 row.
        return 11f * textScale / grid.cellHeight();
    }

    /**
     * Moves the stats companions' rows clear of the stats block, capping the scale of those the
     * layout had to shrink. Columns stay as configured.
     */
    private void layoutStats() {
        statsPlaced.clear();
        statsScaleCap.clear();
        OsdConfig.Slot stats = config.slot(OsdElement.POST_FLIGHT_STATS);
        int lines = statLines();
        int top = OsdStatsLayout.blockTop(stats.row, lines);
        float rowFit = rowFitScale();
        int companions = STATS_COMPANIONS.length;
        int[] saved = new int[companions];
        float[] desired = new float[companions];
        for (int i = 0; i < companions; i++) {
            OsdConfig.Slot slot = config.slot(STATS_COMPANIONS[i]);
            // -1 tells the layout that this companion is disabled and needs no row.
            saved[i] = slot.enabled ? slot.row : -1;
            desired[i] = rowsOf(scaleOf(STATS_COMPANIONS[i]));
        }
        boolean[] shrunk = new boolean[companions];
        // A disabled stats block reserves zero lines, so the companions only need to keep clear of
        // each other. The saved, desired and shrunk arrays follow the order of STATS_COMPANIONS.
        int[] rows = statsLayout.arrange(top, stats.enabled ? lines : 0, saved, desired, shrunk);
        for (int i = 0; i < companions; i++) {
            // -1 means the layout found no row. The companion is then left out of statsPlaced and
            // is not drawn this frame.
            if (rows[i] == -1) continue;
            OsdElement element = STATS_COMPANIONS[i];
            // Slots are reused across frames and never taken from the config, so moving a row
            // never changes the saved layout.
            OsdConfig.Slot placed = statsSlots.computeIfAbsent(element, key -> new OsdConfig.Slot());
            placed.enabled = true;
            placed.col = config.slot(element).col;
            placed.row = rows[i];
            statsPlaced.add(element);
            // Only companions the layout had to shrink get a cap, and the cap is the scale at
            // which one text line fits one row.
            if (shrunk[i]) statsScaleCap.put(element, rowFit);
        }
    }

    /** Stat rows this frame — tricks add two. */
    private int statCount() {
        return data.stats.tricksOn ? STAT_COUNT : STAT_BASE_COUNT;
    }

    /** The summary's whole height in rows, title included. */
    private int statLines() {
        return statCount() + 1;
    }

    /** The scale at which a stats row fits one grid row. */
    private float rowFitScale() {
        // Inverse of rowsOf: with a cell height of 22 this is 2, and rowsOf(2) is 1.
        return grid.cellHeight() / 11f;
    }

    /** Whether the element recorded any bounds this frame. */
    public boolean wasDrawn(OsdElement element) {
        return drawn.contains(element);
    }

    /**
     * The element's on-screen bounds as {@code {minX, minY, maxX, maxY}}.
     *
     * <p>Returned live, not copied: bounds are written as the element draws, so they stay valid
     * until the next {@link #render}. Garbage unless {@link #wasDrawn} is true.
     */
    public float[] bounds(OsdElement element) {
        return bounds.get(element);
    }

    /**
     * The topmost movable drawn element whose bounds contain the point, else null. Scans from the
     * last element backward, so the one drawn last wins.
     */
    public @Nullable OsdElement movableAt(double guiX, double guiY) {
        OsdElement[] all = OsdElement.values();
        // The edges count as inside, so a point exactly on a border still hits.
        for (int i = all.length - 1; i >= 0; i--) {
            OsdElement element = all[i];
            if (!element.movable() || !drawn.contains(element)) continue;
            float[] b = bounds.get(element);
            if (guiX < b[0] || guiX > b[2] || guiY < b[1] || guiY > b[3]) continue;
            return element;
        }
        return null;
    }

    private void setupView(@Nullable View view) {
        float cx = grid.centerX();
        float cy = grid.centerY();
        if (view != null) {
            // Fisheye or rectilinear mapping — see OsdProjection.setupFisheye.
            if (view.fisheyeDeg() > 0f) {
                projection.setupFisheye(view.rotation(), view.fisheyeDeg(),
                        view.fisheyeBend(), cx, cy, grid.width());
            } else {
                projection.setup(view.rotation(), view.fovDeg(), cx, cy, grid.height());
            }
            viewX = view.x();
            viewY = view.y();
            viewZ = view.z();
            // An invalid projection leaves hasView false, which hides the artificial horizon and
            // skips the home marker.
            hasView = projection.valid();
        } else {
            // No camera: a synthetic one from the craft's heading, pitch and roll, tilted up by
            // PREVIEW_UPTILT.
            double heading = Double.isFinite(data.compassDeg) ? data.compassDeg : 0;
            double pitch = Double.isFinite(data.pitchDeg) ? data.pitchDeg : 0;
            double roll = Double.isFinite(data.rollDeg) ? data.rollDeg : 0;
            // Non-finite angles were replaced by 0 above, so the synthetic rotation is always
            // built from finite values.
            OsdProjection.cameraRotation(heading - 180, pitch - PREVIEW_UPTILT, roll, synthetic);
            projection.setup(synthetic, PREVIEW_FOV, cx, cy, grid.height());
            viewX = data.x;
            viewY = data.y;
            viewZ = data.z;
            // The synthetic camera always counts as valid.
            hasView = true;
        }
    }

    private boolean visible(OsdElement element) {
        OsdData d = data;
        // The editor shows every element except the stats block, which appears only while it has
        // the editor's focus.
        if (editor) return element != OsdElement.POST_FLIGHT_STATS || editorFocus == element;
        // While the stats block is up, only it and its companions show.
        if (d.showStats && d.stats.hasData()) {
            return element == OsdElement.POST_FLIGHT_STATS || element == OsdElement.WARNINGS
                    || element == OsdElement.ARMED_STATUS || element == OsdElement.CRAFT_NAME;
        }
        // Without video, the instruments tied to the picture are hidden.
        if (d.videoLost) {
            switch (element) {
                case CROSSHAIR, ARTIFICIAL_HORIZON, HORIZON_SIDEBARS, HOME_MARKER -> {
                    return false;
                }
                default -> {
                }
            }
        }
        return switch (element) {
            case POST_FLIGHT_STATS -> false;
            case HOME_MARKER, HOME_DIRECTION, HOME_DISTANCE -> d.hasHome && d.hasPosition;
            case GATE, LAP, LAP_TIME, LAST_LAP, BEST_LAP -> d.racing;
            // A delta of exactly zero is hidden, as is any delta older than SPLIT_VISIBLE_SECONDS.
            case SPLIT_DELTA -> d.racing && d.splitDeltaNanos != 0 && d.splitAgeSeconds < SPLIT_VISIBLE_SECONDS;
            case VIDEO_SIGNAL, VIDEO_SYSTEM -> d.videoSystem != null;
            case CRAFT_NAME -> !d.craftName.isEmpty();
            case COORDINATES -> d.hasPosition;
            // DISARMED shows as long as the craft is disarmed. ARMED shows only for the first
            // ARMED_VISIBLE_SECONDS after arming.
            case ARMED_STATUS -> !d.armed || d.armedSeconds < ARMED_VISIBLE_SECONDS;
            case ARTIFICIAL_HORIZON -> hasView;
            case RECORDING -> d.recording != 0;
            case FLASHBACK_BUDGET -> Double.isFinite(d.flashbackFill);
            case LEDS_OFF -> d.ledsOff;
            case GPS_SATS -> d.gpsKnown;
            case VTX_CHANNEL -> !d.vtxChannel.isEmpty();
            case VTX_POWER -> d.vtxPowerMw > 0;
            case RELAY -> d.relayHops > 0;
            // Popup 0 means no popup. Popup 3 is the lost-combo kind and uses the shorter window.
            case TRICKS -> d.tricksOn && d.trickType != null && d.trickPopup != 0
                    && d.trickAgeSeconds < (d.trickPopup == 3 ? TRICK_LOST_SECONDS : TRICK_VISIBLE_SECONDS);
            default -> true;
        };
    }

    private void drawElement(OsdElement element, OsdConfig.Slot slot) {
        final OsdData d = data;
        final SpeedUnit unit = this.unit;
        switch (element) {
            case POST_FLIGHT_STATS -> stats(slot);
            case HOME_MARKER -> homeMarker();
            case HOME_DIRECTION -> homeArrow(slot);
            case HOME_DISTANCE -> keyed(element, slot, LABEL_HOME,
                    OsdFormat.distanceKey(d.homeDistance(), unit), OsdFormat::distanceText, color);
            case GATE -> keyed(element, slot, LABEL_GATE, gateKey(d), OsdRenderer::gateText, color);
            // A negative lap is shown as 0.
            case LAP -> keyed(element, slot, LABEL_LAP, Math.max(0, d.lap), Long::toString, color);
            case LAP_TIME -> keyed(element, slot, LABEL_TIME,
                    OsdFormat.lapKey(d.racing ? d.currentLapNanos : -1), OsdFormat::lapText, color);
            case LAST_LAP -> keyed(element, slot, LABEL_LAST,
                    OsdFormat.lapKey(d.lastLapNanos), OsdFormat::lapText, color);
            case BEST_LAP -> keyed(element, slot, LABEL_BEST,
                    OsdFormat.lapKey(d.bestLapNanos), OsdFormat::lapText, color);
            // A zero or negative delta is drawn in the good color, a positive one in the critical
            // color.
            case SPLIT_DELTA -> keyed(element, slot, null,
                    OsdFormat.deltaKey(d.splitDeltaNanos), OsdFormat::deltaText,
                    d.splitDeltaNanos <= 0 ? good() : critical());
            case VIDEO_SIGNAL -> keyed(element, slot, LABEL_VIDEO,
                    OsdFormat.percent(d.videoSignal), Long::toString, qualityColor(d.videoSignal));
            case VIDEO_SYSTEM -> text(element, slot, videoSystemText(d), color);
            case CRAFT_NAME -> text(element, slot, craftName(d), color);
            case COORDINATES -> coordinates(slot);
            case ARMED_STATUS -> armedStatus(slot);
            case ARTIFICIAL_HORIZON -> artificialHorizon();
            case RECORDING -> recording(slot);
            case FLASHBACK_BUDGET -> flashbackBudget(slot);
            case LEDS_OFF -> text(element, slot, tr(LABEL_LEDS_OFF), color);
            // Without a GPS fix the satellite count is drawn in the caution color.
            case GPS_SATS -> keyed(element, slot, LABEL_SAT,
                    Math.max(0, d.gpsSatellites), Long::toString, d.gpsFix ? color : caution());
            case VTX_CHANNEL -> text(element, slot, vtxText(d), color);
            // The mW value is doubled and the low bit carries the auto flag, so 200 mW on auto
            // gives key 401 and vtxPowerText halves it back to 200.
            case VTX_POWER -> keyed(element, slot, null,
                    d.vtxPowerMw * 2L + (d.vtxPowerAuto ? 1 : 0),
                    vtxPowerText, d.vtxThrottled ? caution() : color);
            case RELAY -> text(element, slot, relayText(d),
                    qualityColor(weakestRelayHop(d)));
            case TRICKS -> tricks(slot);
            case CROSSHAIR -> crosshair();
            case HORIZON_SIDEBARS -> sidebars();
            case COMPASS_BAR -> compassBar(slot);
            case HEADING -> keyed(element, slot, null,
                    OsdFormat.headingKey(d.compassDeg), HEADING_TEXT, color);
            case LINK_QUALITY -> keyed(element, slot, LABEL_LQ,
                    OsdFormat.percent(d.linkStrength), Long::toString, qualityColor(d.linkStrength));
            case RSSI_DBM -> keyed(element, slot, LABEL_RSSI,
                    OsdFormat.rssiDbm(d.linkStrength, d.rssiDbm), Long::toString,
                    qualityColor(d.linkStrength));
            case SPEED -> keyed(element, slot, null,
                    OsdFormat.quantize(OsdFormat.speed(d.speed, unit), 0), speedText, color);
            case PITCH_ANGLE -> keyed(element, slot, LABEL_PITCH,
                    OsdFormat.angleKey(d.pitchDeg), OsdFormat::signedAngleText, color);
            case ROLL_ANGLE -> keyed(element, slot, LABEL_ROLL,
                    OsdFormat.angleKey(d.rollDeg), OsdFormat::signedAngleText, color);
            case BATTERY_BAR -> batteryBar(slot);
            case CURRENT -> keyed(element, slot, null,
                    OsdFormat.quantize(d.currentA, 1), AMPS_TEXT, color);
            case POWER -> keyed(element, slot, null,
                    OsdFormat.quantize(d.powerW, 0), WATTS_TEXT, color);
            case MAH_DRAWN -> keyed(element, slot, null,
                    OsdFormat.quantize(d.mAhUsed, 0), MAH_TEXT, color);
            case BATTERY_VOLTAGE -> voltage(element, slot,
                    OsdFormat.quantize(d.packVoltage, 1), PACK_VOLTS_TEXT);
            case CELL_VOLTAGE -> voltage(element, slot,
                    OsdFormat.quantize(d.cellVoltage, 2), CELL_VOLTS_TEXT);
            case WARNINGS -> warning(slot);
            case STICK_OVERLAY -> sticks(slot);
            case CLOCK -> keyed(element, slot, null,
                    OsdFormat.clockKey(d.clockHour, d.clockMinute), OsdFormat::clockText, color);
            case ON_TIME -> keyed(element, slot, LABEL_ON,
                    OsdFormat.durationKey(d.onSeconds), OsdFormat::durationText, color);
            case ALTITUDE -> keyed(element, slot, null,
                    OsdFormat.altitudeKey(d.altitude, unit), OsdFormat::altitudeText, color);
            case VARIO -> keyed(element, slot, null,
                    OsdFormat.varioKey(d.verticalSpeed, unit), OsdFormat::varioText, color);
            case G_FORCE -> keyed(element, slot, null,
                    OsdFormat.quantize(d.gLoad, 1), G_TEXT, color);
            case FLIGHT_MODE -> text(element, slot, modeText(d),
                    d.rescueActive ? caution() : color);
            case THROTTLE -> {
                if (d.mode3d) {
                    // The offset keeps 3D keys apart from plain percent keys in the shared memo
                    // slot. For example, +50% in 3D gives key 1050, while plain 50% gives key 50,
                    // so switching modes rebuilds the text.
                    keyed(element, slot, LABEL_THROTTLE,
                            THROTTLE_3D_KEY + OsdFormat.signedPercent(d.throttle),
                            key -> OsdFormat.signedPercentText(key - THROTTLE_3D_KEY), color);
                } else {
                    keyed(element, slot, LABEL_THROTTLE,
                            OsdFormat.percent(d.throttle), Long::toString, color);
                }
            }
            case FLIGHT_TIME -> keyed(element, slot, LABEL_FLY,
                    OsdFormat.durationKey(d.flightSeconds), OsdFormat::durationText, color);
            default -> {
            }
        }
    }

    private void refreshCaches() {
        Language current = Language.getInstance();
        SpeedUnit currentUnit = UiConfig.speedUnit();
        // The Language instance is compared by identity. A new instance or a different speed unit
        // clears every memo built from translations or units.
        if (current == language && currentUnit == unit) return;
        language = current;
        unit = currentUnit;
        translations.clear();
        Arrays.fill(texts, null);
        // A null source fails the identity check in craftName, so the name is rebuilt.
        craftNameSource = null;
        coordinatesText = null;
        // Setting vtxText to null forces a rebuild even when vtxSource still equals the channel.
        vtxText = null;
        relayText = null;
        Arrays.fill(statsText, null);
        homeMarkerText = null;
        batteryPercentText = null;
        // A null warningShown forces warning() to resolve its text again.
        warningShown = null;
    }

    private String vtxText(OsdData d) {
        String channel = d.vtxChannel;
        // The channel is compared with equals, so an equal but new channel string does not rebuild
        // the text.
        if (!(channel.equals(vtxSource)) || vtxText == null) {
            vtxSource = channel;
            vtxText = tr(LABEL_VTX) + " " + channel;
        }
        return vtxText;
    }

    /** The auto flag rides the key's low bit. */
    private String vtxPowerText(long key) {
        String power = (key / 2) + "MW";
        return (key & 1) != 0 ? tr(LABEL_VTX_AUTO) + " " + power : power;
    }

    private String relayText(OsdData d) {
        // Hops are clamped to 0..4, and the loop reads relayHopQuality[0..hops], so the array
        // needs at least hops + 1 entries.
        int hops = Math.clamp(d.relayHops, 0, 4);
        long key = hops;
        // Each percent becomes one base-101 digit after the hop count. With 1 hop and percents 80
        // and 50, the key is (1 * 101 + 80) * 101 + 50 = 18331.
        for (int i = 0; i <= hops; i++) key = key * 101 + OsdFormat.percent(d.relayHopQuality[i]);
        if (key != relayKey || relayText == null) {
            StringBuilder sb = new StringBuilder(tr(LABEL_RELAY)).append(hops);
            for (int i = 0; i <= hops; i++) sb.append(' ').append(OsdFormat.percent(d.relayHopQuality[i]));
            relayKey = key;
            relayText = sb.toString();
        }
        return relayText;
    }

    /** The weakest hop colors the relay element. */
    private static double weakestRelayHop(OsdData d) {
        // Starting at 1 means a quality above 1 never raises the result.
        double weakest = 1;
        for (int i = 0, hops = Math.clamp(d.relayHops, 0, 4); i <= hops; i++) {
            weakest = Math.min(weakest, d.relayHopQuality[i]);
        }
        return weakest;
    }

    private String tr(String key) {
        // Each key is looked up once through I18n and kept until refreshCaches clears the map on a
        // language change.
        return translations.computeIfAbsent(key, I18n::get);
    }

    /**
     * The element's label for the current value of {@code key}. {@code labelKey} null means the
     * {@code formatter} output IS the whole label (values that carry their own unit); otherwise the
     * label is {@code tr(labelKey) + " " + formatter(key)}. Rebuilt only when the key changes.
     */
    private String cachedText(OsdElement element, @Nullable String labelKey, long key,
                              LongFunction<String> formatter) {
        int i = element.ordinal();
        String cached = texts[i];
        // A null entry always rebuilds, so the zero default of textKeys cannot be mistaken for a
        // real key.
        if (cached != null && textKeys[i] == key) return cached;
        String value = formatter.apply(key);
        String built = labelKey == null ? value : tr(labelKey) + " " + value;
        texts[i] = built;
        textKeys[i] = key;
        return built;
    }

    private void keyed(OsdElement element, OsdConfig.Slot slot, @Nullable String labelKey, long key,
                       LongFunction<String> formatter, int textColor) {
        text(element, slot, cachedText(element, labelKey, key, formatter), textColor);
    }

    /** During a voltage alert the value blinks; the hidden phase still records its bounds. */
    private void voltage(OsdElement element, OsdConfig.Slot slot, long key,
                         LongFunction<String> formatter) {
        // Only the hidden phase of the blink takes this path. The editor always draws the value.
        if (!editor && data.voltageAlert != 0 && !OsdWarnings.blinkOn(data.blinkSeconds)) {
            String hidden = cachedText(element, null, key, formatter);
            float width = draw.width(hidden, scale);
            float raw = grid.anchorX(slot.col, element.align());
            float hiddenX = switch (element.align()) {
                case LEFT -> raw;
                case CENTER -> raw - width * 0.5f;
                case RIGHT -> raw - width;
            };
            float y = textTop(slot.row);
            // The box is recorded without drawing, so the element's bounds stay in place while the
            // value blinks off.
            record(element, hiddenX - scale, y - scale, hiddenX + width, y + 9f * scale);
            return;
        }
        keyed(element, slot, null, key, formatter, voltageColor());
    }

    private int voltageColor() {
        int alert = data.voltageAlert;
        BatteryState state = data.batteryState;
        // An alert level of 2 or a critical or empty battery gives the critical color. Level 1 or
        // a low battery gives caution.
        if (alert == 2 || state == BatteryState.CRITICAL || state == BatteryState.EMPTY) return critical();
        if (alert == 1 || state == BatteryState.LOW) return caution();
        return color;
    }

    private static String headingText(long key) {
        return OsdFormat.headingText(key) + "°";
    }

    private String speedText(long key) {
        return OsdFormat.fixed(key, 0) + OsdFormat.speedUnit(unit);
    }

    private static long gateKey(OsdData d) {
        // The next gate goes in the high 32 bits and the count in the low 32 bits. For example,
        // gate 2 of 5 gives (2 << 32) | 5. Because nextGate is non-negative here, a real key never
        // equals the Long.MIN_VALUE marker.
        return d.gateCount <= 0 || d.nextGate < 0
                ? Long.MIN_VALUE : ((long) d.nextGate << 32) | (d.gateCount & 0xFFFFFFFFL);
    }

    /** "next/count", with the next gate shown 1-based. */
    static String gateText(long key) {
        // The key (2 << 32) | 5 reads "3/5", because the next gate is shown 1-based.
        return key == Long.MIN_VALUE ? "-/-" : (key >>> 32) + 1 + "/" + (key & 0xFFFFFFFFL);
    }

    private String craftName(OsdData d) {
        // The editor shows a placeholder name when none is set.
        if (d.craftName.isEmpty() && editor) return "PROPWASH";
        // The craft name is compared by reference. An equal string in a new object just
        // upper-cases again.
        if (d.craftName != craftNameSource) {
            craftNameSource = d.craftName;
            craftNameText = d.craftName.toUpperCase(Locale.ROOT);
        }
        return craftNameText;
    }

    private String videoSystemText(OsdData d) {
        return d.videoSystem == null ? "--" : tr(VIDEO_KEYS[d.videoSystem.ordinal()]);
    }

    private String modeText(OsdData d) {
        // Precedence is rescue, then turtle, then the assist label, then position hold, then
        // altitude hold, and only then the stab mode.
        if (d.rescueActive) return tr("propwash.osd.mode.rescue");
        if (d.turtle) return tr("propwash.osd.mode.turtle");
        if (d.assistLabel != null) return d.assistLabel.toUpperCase(Locale.ROOT);
        if (d.holdMode == HoldMode.POSHOLD) return tr("propwash.osd.mode.poshold");
        if (d.holdMode == HoldMode.ALTHOLD) return tr("propwash.osd.mode.althold");
        // A null mode is labeled as ACRO.
        StabMode mode = d.mode == null ? StabMode.ACRO : d.mode;
        return d.mode3d ? tr(MODE_3D_KEYS[mode.ordinal()]) : tr(MODE_KEYS[mode.ordinal()]);
    }

    private void coordinates(OsdConfig.Slot slot) {
        // Rebuilt only when a rounded coordinate changes.
        long x = Math.round(data.x), y = Math.round(data.y), z = Math.round(data.z);
        if (coordinatesText == null || x != coordinateX || y != coordinateY || z != coordinateZ) {
            coordinateX = x;
            coordinateY = y;
            coordinateZ = z;
            coordinatesText = tr(LABEL_XYZ) + " " + x + " " + y + " " + z;
        }
        text(OsdElement.COORDINATES, slot, coordinatesText, color);
    }

    /**
     * The alert color at the current element opacity, or the element's own color when
     * {@link OsdConfig#coloredAlerts} is off.
     */
    private int alert(int rgb) {
        // With coloredAlerts off, every alert color falls back to the element's own color.
        return config.coloredAlerts ? OsdColors.withAlpha(rgb, alpha) : color;
    }

    private int critical() {
        return alert(config.warningRgb());
    }

    private int caution() {
        return alert(AMBER);
    }

    private int good() {
        return alert(GREEN);
    }

    private int qualityColor(double quality) {
        // NaN fails both comparisons and keeps the element color.
        if (quality < 0.35) return critical();
        if (quality < 0.6) return caution();
        return color;
    }

    private int batteryColor() {
        BatteryState state = data.batteryState;
        if (state == BatteryState.CRITICAL || state == BatteryState.EMPTY) return critical();
        if (state == BatteryState.LOW) return caution();
        return color;
    }

    /** Top y of a text cell's glyphs, centered in the row band. */
    private float textTop(int row) {
        // Glyphs are 7 units tall, so this centers them on the row.
        return grid.rowCenterY(row) - 7f * scale * 0.5f;
    }

    /** Text at the slot, aligned by the element's alignment. */
    private void text(OsdElement element, OsdConfig.Slot slot, String line, int textColor) {
        textAt(element, line, grid.anchorX(slot.col, element.align()), slot.row, element.align(), textColor);
    }

    /** Draws text aligned at an explicit anchor and records its bounds. */
    private void textAt(OsdElement element, String line, float anchorX, int row, OsdElement.Align align, int textColor) {
        float width = draw.width(line, scale);
        float x = switch (align) {
            case LEFT -> anchorX;
            case CENTER -> anchorX - width * 0.5f;
            case RIGHT -> anchorX - width;
        };
        // The position is snapped after alignment, so centered and right-aligned text also lands
        // on whole pixels.
        x = snap(x);
        float y = snap(textTop(row));
        textBox(x, y, width);
        draw.text(line, x, y, scale, textColor);
        // The bounds reach one scaled unit left of and above the text, and 9 units below its top.
        record(element, x - scale, y - scale, x + width, y + 9f * scale);
    }

    /** The optional background box ({@link OsdConfig#background}) behind a text cell. */
    private void textBox(float x, float y, float width) {
        if (!draw.hasBackground()) return;
        // The box pads the text by 2 units on each side and 1.5 units above and below.
        float padX = 2f * scale, padY = 1.5f * scale;
        draw.box(x - padX, y - padY, x + width + padX - scale, y + 8f * scale + padY, color);
    }

    /** Round to the nearest whole GUI pixel when a pixel scale is known. */
    private float snap(float value) {
        // A zero, negative or NaN pixel scale leaves the value unsnapped. Zero is the value before
        // setPixelScale is called.
        if (!(pixelScale > 0)) return value;
        // Example: with 2 pixels per unit, 10.3 becomes round(20.6) / 2 = 10.5.
        return (float) (Math.round(value * pixelScale) / pixelScale);
    }

    /** Sets the element's bounds on its first draw this frame, otherwise grows them. */
    private void record(OsdElement element, float x0, float y0, float x1, float y1) {
        float[] b = bounds.get(element);
        // drawn.add is true only on the first record of the frame, so stale bounds from the
        // previous frame are overwritten rather than grown.
        if (drawn.add(element)) {
            b[0] = x0;
            b[1] = y0;
            b[2] = x1;
            b[3] = y1;
        } else {
            b[0] = Math.min(b[0], x0);
            b[1] = Math.min(b[1], y0);
            b[2] = Math.max(b[2], x1);
            b[3] = Math.max(b[3], y1);
        }
    }

    /**
     * The recording state: a blinking dot and the recording time, a pause mark while paused, or
     * the save progress without a mark while saving.
     */
    private void recording(OsdConfig.Slot slot) {
        OsdData d = data;
        // Recording states: 2 is paused, 3 is saving, and any other non-zero value is recording.
        boolean saving = d.recording == 3;
        boolean paused = d.recording == 2;
        // Saving and recording share one memo slot, and SAVING_KEY keeps their keys apart, so
        // switching state rebuilds the text.
        String label = saving
                ? cachedText(OsdElement.RECORDING, LABEL_SAVING,
                        SAVING_KEY + Math.clamp(d.recordingPercent, 0, 100), OsdRenderer::savingText)
                : cachedText(OsdElement.RECORDING, LABEL_REC, OsdFormat.durationKey(d.recordingSeconds),
                        OsdFormat::recordingText);
        float timeWidth = draw.width(label, scale);
        // The 8-unit mark area exists only while recording or paused. Saving shows text alone.
        float mark = saving ? 0f : 8f * scale;
        float width = mark + timeWidth;
        float raw = grid.anchorX(slot.col, OsdElement.RECORDING.align());
        float x = switch (OsdElement.RECORDING.align()) {
            case LEFT -> raw;
            case CENTER -> raw - width * 0.5f;
            case RIGHT -> raw - width;
        };
        x = snap(x);
        float y = snap(textTop(slot.row));
        textBox(x, y, width);
        if (!saving) {
            float markY = snap(y + 1f * scale);
            draw.push(x, markY, 0f, scale);
            if (paused) {
                // Two pause bars.
                draw.rects(caution(), 0, 0, 2, 5, 3, 0, 5, 5);
            } else if (editor || recBlinkOn(d.recordingSeconds)) {
                // Two overlapping rects draw the rounded REC dot. The editor keeps it lit.
                draw.rects(recColor(), 1, 0, 4, 5, 0, 1, 5, 4);
            }
            draw.pop();
        }
        float textX = x + mark;
        // Paused text uses the caution color, saving text the element color, and recording text
        // the warning color.
        draw.text(label, textX, y, scale, paused ? caution() : saving ? color : recColor());
        record(OsdElement.RECORDING, x - scale, y - scale, x + width, y + 9f * scale);
    }

    /**
     * Flashback fill in percent. Over the limit it blinks in the critical color, unless thinning,
     * which shows a steady mark next to the value instead.
     */
    private void flashbackBudget(OsdConfig.Slot slot) {
        OsdData d = data;
        double fill = Math.max(0, d.flashbackFill);
        // Fill is a fraction, so over the limit means above 1.0. Negative fill counts as 0.
        boolean over = fill > 1;
        boolean thinning = over && d.flashbackLimit;
        // While thinning, the percent stops at 100. Otherwise it caps at 999. For example, a fill
        // of 1.3 shows 100 when thinning and 130 otherwise.
        long percent = Math.round(Math.min(thinning ? 1.0 : 9.99, fill) * 100);
        // From 75% fill the caution color applies. Over the limit without thinning, the critical
        // color applies.
        int textColor = over && !thinning ? critical() : fill >= 0.75 ? caution() : color;
        String label = cachedText(OsdElement.FLASHBACK_BUDGET, LABEL_FLASHBACK,
                percent + (thinning ? FLASHBACK_THINNING_KEY : 0L), key -> key % FLASHBACK_THINNING_KEY + "%");
        float textWidth = draw.width(label, scale);
        float mark = thinning ? 8f * scale : 0f;
        float width = textWidth + mark;
        float raw = grid.anchorX(slot.col, OsdElement.FLASHBACK_BUDGET.align());
        float x = switch (OsdElement.FLASHBACK_BUDGET.align()) {
            case LEFT -> raw;
            case CENTER -> raw - width * 0.5f;
            case RIGHT -> raw - width;
        };
        x = snap(x);
        float y = snap(textTop(slot.row));
        textBox(x, y, width);
        // Only the over-limit, non-thinning case blinks. The bounds below are recorded in both
        // phases.
        boolean shown = editor || !over || thinning || OsdWarnings.blinkOn(d.blinkSeconds);
        if (shown) {
            draw.text(label, x, y, scale, textColor);
        }
        if (thinning) {
            float markX = snap(x + textWidth + 3f * scale);
            float markY = snap(y + 1f * scale);
            draw.push(markX, markY, 0f, scale);
            draw.rects(textColor, 0, 0, 5, 1, 1, 2, 4, 3, 2, 4, 3, 5);
            draw.pop();
        }
        record(OsdElement.FLASHBACK_BUDGET, x - scale, y - scale, x + width, y + 9f * scale);
    }

    /** The trick popup, fading out over its last {@link #TRICK_FADE_SECONDS}. */
    private void tricks(OsdConfig.Slot slot) {
        OsdData d = data;
        if (d.trickType == null) return;
        // The lost-combo popup uses the shorter window.
        double visible = d.trickPopup == 3 ? TRICK_LOST_SECONDS : TRICK_VISIBLE_SECONDS;
        double age = editor ? 0 : d.trickAgeSeconds;
        // Fade runs from 1 to 0 over the last TRICK_FADE_SECONDS. For example, a 2.5 s window at
        // age 2.2 gives (2.5 - 2.2) / 0.5 = 0.6. The editor uses age 0 and shows the popup fully
        // opaque.
        float fade = (float) Math.clamp((visible - age) / TRICK_FADE_SECONDS, 0.0, 1.0);
        float savedAlpha = alpha;
        int savedColor = color;
        // alpha is changed before the text color is picked, because good() and caution() read
        // alpha, so alert colors fade as well.
        alpha = savedAlpha * fade;
        color = OsdColors.withAlpha(config.elementRgb(OsdElement.TRICKS), alpha);
        try {
            int textColor = switch (d.trickPopup) {
                case 2 -> good();
                case 3 -> caution();
                default -> color;
            };
            long key = trickKey(d);
            text(OsdElement.TRICKS, slot, cachedText(OsdElement.TRICKS, null, key, this::trickText), textColor);
        } finally {
            alpha = savedAlpha;
            color = savedColor;
        }
    }

    /**
     * Packs the popup kind (2 bits), combo (10 bits), points (24 bits) and up to three 7-bit trick
     * codes (from bit 36) into one key.
     */
    private static long trickKey(OsdData d) {
        // Example: kind 2, combo 3 and 150 points give 2 | 3 << 2 | 150 << 12 = 614414, with no
        // trick codes.
        long kind = d.trickPopup & 3L;
        long combo = Math.clamp(d.trickCombo, 0, 0x3FF);
        long points = Math.clamp(d.trickPoints, 0, 0xFFFFFF);
        long key = kind | combo << 2 | points << 12;
        // Up to three names come from trickTypes. Without a list, a single trickType is used.
        // trickTypes needs at least count entries.
        int count = d.trickTypeCount > 0 ? Math.min(d.trickTypeCount, 3) : d.trickType == null ? 0 : 1;
        for (int i = 0; i < count; i++) {
            TrickType type = d.trickTypeCount > 0 ? d.trickTypes[i] : d.trickType;
            // A code is the ordinal plus 1, so 0 can mean "no trick". Ordinals from 126 up share
            // code 127.
            long code = type == null ? 0L : Math.min(type.ordinal() + 1, 127);
            key |= code << (36 + 7 * i);
        }
        return key;
    }

    private String trickText(long key) {
        // The same bit layout as trickKey: kind in bits 0..1, combo in 2..11 and points in 12..35.
        int kind = (int) (key & 3);
        long combo = key >>> 2 & 0x3FF;
        long points = key >>> 12 & 0xFFFFFF;
        return switch (kind) {
            case 2 -> tr(LABEL_TRICK_COMBO) + " X" + combo + " +" + points;
            case 3 -> tr(LABEL_TRICK_LOST);
            default -> trickNames(key) + " +" + points + (combo >= 2 ? "  X" + combo : "");
        };
    }

    private String trickNames(long key) {
        List<String> names = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            int code = (int) ((key >>> (36 + 7 * i)) & 0x7F);
            if (code == 0) break;
            // A code past the key table falls back to the last trick name.
            names.add(tr(TRICK_KEYS[Math.min(code - 1, TRICK_KEYS.length - 1)]));
        }
        return chainText(names);
    }

    /** Joins the newest names that fit {@link #TRICK_NAME_BUDGET}, marking dropped older ones. */
    static String chainText(List<String> names) {
        if (names.isEmpty()) return "";
        // The newest name is always kept, and older ones are added while the total fits 28. For
        // example, names of length 11, 4 and 9 give 9 + 3 + 4 = 16, then 16 + 3 + 11 = 30, which
        // does not fit. The text then starts with CHAIN_MORE and holds the last two names.
        int first = names.size() - 1;
        int length = names.get(first).length();
        while (first > 0
                && length + CHAIN_SEPARATOR.length() + names.get(first - 1).length() <= TRICK_NAME_BUDGET) {
            first--;
            length += CHAIN_SEPARATOR.length() + names.get(first).length();
        }
        String text = String.join(CHAIN_SEPARATOR, names.subList(first, names.size()));
        return first > 0 ? CHAIN_MORE + text : text;
    }

    /** The recording dot's color: the warning color at the element's opacity. */
    private int recColor() {
        return OsdColors.withAlpha(config.warningRgb(), alpha);
    }

    /** Whether the REC dot is lit; non-finite seconds keep it on. */
    static boolean recBlinkOn(double seconds) {
        // Lit for the first 0.6 s of every second. For example, 2.3 s is lit and 2.7 s is dark.
        return !Double.isFinite(seconds) || seconds % REC_BLINK_PERIOD < REC_BLINK_ON;
    }

    private static String savingText(long key) {
        return (key - SAVING_KEY) + "%";
    }

    /** The fixed crosshair at the grid center. */
    private void crosshair() {
        float cx = grid.centerX();
        float cy = grid.centerY();
        draw.push(cx, cy, 0f, scale);
        draw.rects(color, -7, 0, -2, 1, 3, 0, 8, 1, 0, 0, 1, 1, 0, -4, 1, -2);
        draw.pop();
        // The bounds cover the crosshair rects drawn above at the current scale.
        record(OsdElement.CROSSHAIR, cx - 8f * scale, cy - 5f * scale, cx + 9f * scale, cy + 2f * scale);
    }

    /**
     * The horizon bar and the optional pitch ladder, rotated with the projected horizon and
     * scissored to a box around the grid center.
     */
    private void artificialHorizon() {
        if (!projection.horizon(horizon)) return;
        float cx = grid.centerX();
        float cy = grid.centerY();
        float halfBoxW = grid.cellWidth() * 8f, halfBoxH = grid.cellHeight() * 5f;
        int x0 = (int) Math.floor(cx - halfBoxW), y0 = (int) Math.floor(cy - halfBoxH);
        int x1 = (int) Math.ceil(cx + halfBoxW), y1 = (int) Math.ceil(cy + halfBoxH);
        // The bounds equal the scissor box, so the element's bounds match its clip region even
        // when the horizon leaves it.
        record(OsdElement.ARTIFICIAL_HORIZON, x0, y0, x1, y1);
        graphics.enableScissor(x0, y0, x1, y1);
        try {
            // Half width is in local units before scaling, and is at least 8.
            int half = Math.max(8, Math.round(grid.cellWidth() * 4.5f / scale));
            int gap = 5;
            // Zero rung is always the bar: it IS the horizon.
            ladderLine(horizon.x, horizon.y, horizon.angle, half, gap, 0);
            if (config.pitchLadder && projection.horizonAzimuth(horizon, azimuth)) {
                // The rungs sit at -3 to +3 steps. With a 10-degree step these are ±10, ±20 and
                // ±30 degrees.
                int step = Math.round(config.ladderStepDeg);
                int rungHalf = Math.max(gap + 4, Math.round(half * 0.55f));
                for (int i = -3; i <= 3; i++) {
                    int elevation = i * step;
                    // Elevations of 90 degrees or more are skipped. With a 30-degree step this
                    // drops the ±90 rungs.
                    if (i == 0 || Math.abs(elevation) >= 90) continue;
                    // Each rung is projected at its own elevation.
                    if (projection.projectElevation(azimuth, elevation, point)) {
                        ladderLine(point.x, point.y, horizon.angle, rungHalf, gap, elevation);
                    }
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /** Zero is the horizon bar; positive rungs are solid, negative ones dashed, each with end ticks
     *  pointing toward the horizon and the elevation as digits. */
    private void ladderLine(float cx, float cy, float angle, int half, int gap, int elevation) {
        draw.push(cx, cy, angle, scale);
        if (elevation == 0) {
            draw.rects(color, -half, 0, -gap, 1, gap + 1, 0, half + 1, 1,
                    -half, 1, -half + 1, 3, half, 1, half + 1, 3);
        } else {
            // Positive rungs get ticks below the line, negative rungs above it.
            int tickY0 = elevation > 0 ? 1 : -2, tickY1 = elevation > 0 ? 3 : 0;
            if (elevation > 0) {
                draw.rects(color, -half, 0, -gap, 1, gap + 1, 0, half + 1, 1,
                        -half, tickY0, -half + 1, tickY1, half, tickY0, half + 1, tickY1);
            } else {
                // Example: half 20 and gap 5 give dashes of (20 - 5 - 2) / 2 = 6 units, and never
                // less than 1.
                int dash = Math.max(1, (half - gap - 2) / 2);
                draw.rects(color, -half, 0, -half + dash, 1, -gap - dash, 0, -gap, 1,
                        gap + 1, 0, gap + 1 + dash, 1, half + 1 - dash, 0, half + 1, 1,
                        -half, tickY0, -half + 1, tickY1, half, tickY0, half + 1, tickY1);
            }
            String magnitude = Integer.toString(Math.abs(elevation));
            // The number is drawn without a sign, at 0.7 of the element scale, past the right end
            // of the rung.
            draw.text(magnitude, half + 4, -2.45f, 0.7f, color);
        }
        draw.pop();
    }

    /** Tick columns on both sides of the center, one tick per grid row step. */
    private void sidebars() {
        float cx = grid.centerX();
        float cy = grid.centerY();
        // The offset and row step are in local units, so dividing by scale keeps the columns at
        // fixed grid positions.
        int offset = Math.round(grid.cellWidth() * 7f / scale);
        // The row step is at least 3 units so ticks never touch at small cell heights.
        int rowStep = Math.max(3, Math.round(grid.cellHeight() / scale));
        draw.push(cx, cy, 0f, scale);
        int[] rects = rectBuffer;
        int n = 0;
        // 7 rows on 2 sides make 14 rects, or 56 ints, which fits the 96-int rectBuffer.
        for (int i = -3; i <= 3; i++) {
            int y = i * rowStep;
            // The center tick is longer.
            int length = i == 0 ? 5 : 3;
            rects[n++] = -offset - length;
            rects[n++] = y;
            rects[n++] = -offset;
            rects[n++] = y + 1;
            rects[n++] = offset + 1;
            rects[n++] = y;
            rects[n++] = offset + 1 + length;
            rects[n++] = y + 1;
        }
        draw.rects(color, rects, n / 4);
        draw.pop();
        record(OsdElement.HORIZON_SIDEBARS, cx - (offset + 6) * scale,
                cy - (3 * rowStep + 1) * scale, cx + (offset + 7) * scale, cy + (3 * rowStep + 2) * scale);
    }

    /**
     * A marker at the projected home position with the distance below it; when home is behind the
     * camera or outside the margin, an arrow at the screen edge points toward it instead.
     */
    private void homeMarker() {
        if (!hasView) return;
        double dx = data.homeX - viewX;
        // Home is targeted half a unit above homeY.
        double dy = data.homeY + 0.5 - viewY;
        double dz = data.homeZ - viewZ;
        // Keep a margin from the grid edges.
        float margin = grid.cellHeight() * 1.5f;
        float left = grid.left() + margin, right = grid.left() + grid.width() - margin;
        float top = grid.top() + margin, bottom = grid.top() + grid.height() - margin;
        long distanceKey = OsdFormat.distanceKey(data.homeDistance(), unit);
        // The distance text is rebuilt only when the unit-quantized key changes.
        if (homeMarkerText == null || distanceKey != homeMarkerKey) {
            homeMarkerKey = distanceKey;
            homeMarkerText = OsdFormat.distanceText(distanceKey);
        }
        String distance = homeMarkerText;
        float smallScale = scale * 0.75f;
        boolean front = projection.project(dx, dy, dz, point);
        float px, py;
        // Home counts as visible only when it projects in front of the camera and inside the
        // margin box. Otherwise the edge arrow is used.
        if (!(front && point.x >= left && point.x <= right && point.y >= top && point.y <= bottom)) {
            // Arrow on an ellipse inside the margin, pointing toward home.
            float angle = projection.screenAngle(dx, dy, dz);
            float rx = (right - left) * 0.5f, ry = (bottom - top) * 0.5f;
            px = grid.centerX() + (float) Math.cos(angle) * rx;
            py = grid.centerY() + (float) Math.sin(angle) * ry;
            // arrowShape points up, so a quarter turn is added to align it with the screen angle,
            // where angle 0 points right.
            draw.push(px, py, angle + (float) (Math.PI / 2), scale);
            arrowShape();
            draw.pop();
        } else {
            px = point.x;
            py = point.y;
            draw.push(px, py, 0f, scale);
            draw.rects(color, 0, -6, 1, -5, -1, -5, 2, -4, -2, -4, 3, -3, -3, -3, 4, -2, -2, -2, -1, 2, 2, -2, 3, 2, -2,
                    1, 3, 2);
            draw.pop();
        }
        float w = draw.width(distance, smallScale);
        draw.text(distance, px - w * 0.5f, py + 4f * scale, smallScale, color);
        // The width is at least 5 units either side, so a short distance text still covers the
        // marker.
        record(OsdElement.HOME_MARKER, px - Math.max(5f * scale, w * 0.5f), py - 7f * scale,
                px + Math.max(5f * scale, w * 0.5f), py + 4f * scale + 8f * smallScale);
    }

    /** An arrow pointing up in its own frame. */
    private void arrowShape() {
        draw.rects(color, 0, -4, 1, 4, -1, -3, 2, -2, -2, -2, 3, -1, -3, -1, 4, 0);
    }

    /** The arrow turned by the home bearing relative to the craft. */
    private void homeArrow(OsdConfig.Slot slot) {
        double relative = data.homeRelativeBearing();
        // A non-finite bearing draws the arrow straight up.
        if (!Double.isFinite(relative)) relative = 0;
        float cx = grid.anchorX(slot.col, OsdElement.Align.CENTER);
        float cy = grid.rowCenterY(slot.row);
        draw.push(cx, cy, (float) Math.toRadians(relative), scale);
        arrowShape();
        draw.pop();
        record(OsdElement.HOME_DIRECTION, cx - 5f * scale, cy - 5f * scale, cx + 5f * scale, cy + 5f * scale);
    }

    /**
     * The heading tape: direction labels every 45 degrees, ticks every 15 degrees in between, and a
     * center mark.
     */
    private void compassBar(OsdConfig.Slot slot) {
        float cx = grid.anchorX(slot.col, OsdElement.Align.CENTER);
        float cy = grid.rowCenterY(slot.row) + scale;
        float halfWidth = grid.cellWidth() * 6.5f;
        double heading = data.compassDeg;
        record(OsdElement.COMPASS_BAR, cx - halfWidth, cy - 8f * scale, cx + halfWidth, cy + 3f * scale);
        draw.push(cx, cy, 0f, scale);
        // Local units per degree, so ±60 degrees spans the whole half width after scaling.
        float unitsPerDeg = halfWidth / scale / COMPASS_RANGE_DEG;
        if (Double.isFinite(heading)) {
            // First 15-degree multiple inside the range. For example, heading 100 gives ceil(40 /
            // 15) * 15 = 45, and heading 10 gives -45.
            int first = (int) Math.ceil((heading - COMPASS_RANGE_DEG) / 15.0) * 15;
            int ticks = 0;
            // The tick count is capped at the buffer's 24 rects. The ±60-degree range at 15-degree
            // steps covers at most nine positions.
            for (int a = first; a <= heading + COMPASS_RANGE_DEG && ticks < rectBuffer.length / 4; a += 15) {
                int x = Math.round((float) ((a - heading) * unitsPerDeg));
                // floorMod wraps negative angles, so -45 becomes 315 and takes the label at index
                // 7.
                int wrapped = Math.floorMod(a, 360);
                if (wrapped % 45 == 0) {
                    String name = tr(COMPASS_KEYS[wrapped / 45]);
                    // Cardinals larger than intercardinals.
                    float labelScale = wrapped % 90 == 0 ? 1f : 0.7f;
                    float w = draw.width(name, labelScale);
                    draw.text(name, x - w * 0.5f + 0.5f, -7f * labelScale, labelScale, color);
                } else {
                    int base = ticks * 4;
                    rectBuffer[base] = x;
                    rectBuffer[base + 1] = -3;
                    rectBuffer[base + 2] = x + 1;
                    rectBuffer[base + 3] = 0;
                    ticks++;
                }
            }
            draw.rects(color, rectBuffer, ticks);
        }
        // The center mark.
        draw.rects(color, 0, 1, 1, 3, -1, 2, 2, 3);
        draw.pop();
    }

    private void batteryBar(OsdConfig.Slot slot) {
        float x = grid.anchorX(slot.col, OsdElement.Align.LEFT);
        float y = grid.rowCenterY(slot.row) - 3.5f * scale;
        double charge = data.chargeFraction;
        // The bar has 10 segments.
        int segments = OsdFormat.batteryBarSegments(charge, 10);
        // Below 15% charge the bar is critical and below 30% caution. Otherwise the battery state
        // decides. A NaN charge fails both thresholds.
        int barColor = charge < 0.15 ? critical() : charge < 0.30 ? caution() : batteryColor();
        // A non-finite charge is keyed as Long.MIN_VALUE and shows "--".
        long percentKey = Double.isFinite(charge) ? OsdFormat.percent(charge) : Long.MIN_VALUE;
        if (batteryPercentText == null || percentKey != batteryPercentKey) {
            batteryPercentKey = percentKey;
            batteryPercentText = percentKey == Long.MIN_VALUE ? "--" : percentKey + "%";
        }
        String percent = batteryPercentText;
        float shellX = x, shellY = y, shellWidth = 35f;
        float textX = shellX + (shellWidth + 5f) * scale;
        float textWidth = draw.width(percent, scale);
        draw.box(shellX - 2f * scale, shellY - 2f * scale, textX + textWidth + scale,
                y + 9f * scale, color);
        draw.push(x, y, 0f, scale);
        draw.frame(0, 0, (int) shellWidth, 7, color);
        for (int i = 0; i < segments; i++) {
            // Segments are 2 units wide on a 3-unit pitch, starting at x = 2. The tenth ends at
            // 31, inside the 35-unit shell.
            draw.fill(2 + i * 3, 2, 2 + i * 3 + 2, 5, barColor);
        }
        // The battery terminal.
        draw.rects(color, (int) shellWidth, 2, (int) shellWidth + 2, 5);
        draw.pop();
        draw.text(percent, textX, textTop(slot.row), scale, barColor);
        record(OsdElement.BATTERY_BAR, shellX - scale, shellY - scale,
                textX + textWidth, y + 8f * scale);
    }

    /**
     * Two stick boxes with a dot each, placed from the input through the configured
     * {@link StickMode}.
     */
    private void sticks(OsdConfig.Slot slot) {
        float x = grid.anchorX(slot.col, OsdElement.Align.CENTER);
        float y = grid.rowCenterY(slot.row);
        OsdData d = data;
        draw.push(x, y, 0f, scale);
        draw.frame(-19, -8, -3, 8, color);
        draw.frame(3, -8, 19, 8, color);
        int[] dots = stickDots(d, InputConfig.get().stickMode());
        // The drawn dots are kept so shownSticks() can report exactly what the overlay showed.
        System.arraycopy(dots, 0, shownSticks, 0, dots.length);
        int leftX = dots[0], leftY = dots[1], rightX = dots[2], rightY = dots[3];
        draw.rects(color,
                leftX - 1, leftY - 1, leftX + 1, leftY + 1,
                rightX - 1, rightY - 1, rightX + 1, rightY + 1);
        draw.pop();
        record(OsdElement.STICK_OVERLAY, x - 20f * scale, y - 9f * scale, x + 20f * scale, y + 9f * scale);
    }

    /**
     * Dot pixels for the state's sticks under {@code mode}: {@code {leftX, leftY, rightX, rightY}}.
     * Throttle is mapped from 0..1 to -1..1.
     */
    static int[] stickDots(OsdData d, StickMode mode) {
        // Inputs are clamped first. Throttle 0..1 becomes -1..1, so 0.25 becomes -0.5.
        StickMode.Sticks sticks = StickMode.orDefault(mode).place(
                Math.clamp(d.stickRoll, -1f, 1f), Math.clamp(d.stickPitch, -1f, 1f),
                Math.clamp(d.stickYaw, -1f, 1f),
                Math.clamp(d.stickThrottle, 0f, 1f) * 2f - 1f);
        // Box centers sit at x = ±11 and dots move ±6 units, so a dot stays inside its -19..-3 or
        // 3..19 frame. Y is negated because screen y grows downward.
        return new int[] {
                -11 + Math.round(sticks.leftX() * 6f),
                Math.round(-sticks.leftY() * 6f),
                11 + Math.round(sticks.rightX() * 6f),
                Math.round(-sticks.rightY() * 6f)
        };
    }

    /** What the overlay showed at the last draw: {@code {leftX, leftY, rightX, rightY}}. */
    int[] shownSticks() {
        // A copy is returned so callers cannot alter the recorded values.
        return shownSticks.clone();
    }

    private void armedStatus(OsdConfig.Slot slot) {
        boolean armed = data.armed;
        text(OsdElement.ARMED_STATUS, slot, armed
                ? tr("propwash.osd.status.armed")
                : tr("propwash.osd.status.disarmed"), armed ? good() : color);
    }

    private void warning(OsdConfig.Slot slot) {
        // A negative index means no warning is visible in this blink phase.
        int index = OsdWarnings.visibleIndex(warnings, data.blinkSeconds);
        Warning warning;
        // The editor shows BATTERY_LOW as a sample so the slot can be placed.
        if (index >= 0) warning = warnings.get(index);
        else if (editor) warning = Warning.BATTERY_LOW;
        else return;
        String phase = warning == Warning.RESCUE ? data.rescuePhase : "";
        // The phase string is compared by reference. A new but equal string just resolves the text
        // again.
        if (warning != warningShown || phase != warningPhase) {
            warningShown = warning;
            warningPhase = phase;
            warningText = phase.isEmpty() ? tr(warning.translationKey())
                    : tr(warning.translationKey()) + " " + phase.toUpperCase(Locale.ROOT);
        }
        String warningText = this.warningText;
        int warningColor = switch (warning.severity()) {
            case CRITICAL -> critical();
            case WARNING -> caution();
            case INFO -> color;
        };
        // Layout editing shows the warning steady.
        if (editor || !warning.blinks() || OsdWarnings.blinkOn(data.blinkSeconds)) {
            text(OsdElement.WARNINGS, slot, warningText, warningColor);
            return;
        }
        // The hidden phase still records its bounds.
        float width = draw.width(warningText, scale);
        float x = grid.anchorX(slot.col, OsdElement.Align.CENTER) - width * 0.5f;
        float y = textTop(slot.row);
        record(OsdElement.WARNINGS, x, y, x + width, y + 9f * scale);
    }

    /**
     * Post-flight summary: a title row, then one row per stat with the label left-aligned and the
     * value right-aligned.
     */
    private void stats(OsdConfig.Slot slot) {
        FlightStats s = data.stats;
        SpeedUnit unit = this.unit;
        float anchor = grid.anchorX(slot.col, OsdElement.Align.CENTER);
        float halfWidth = grid.cellWidth() * 7f;
        // The editor draws the block at its slot row; in flight the block is kept inside the grid.
        int top = editor ? slot.row : OsdStatsLayout.blockTop(slot.row, statLines());
        textAt(OsdElement.POST_FLIGHT_STATS, tr("propwash.osd.stats.title"), anchor, top, OsdElement.Align.CENTER, color);
        // Every stat is keyed before the row loop, so memos stay current even for rows that are
        // dropped.
        stat(0, OsdFormat.durationKey(s.flightSeconds));
        stat(1, OsdFormat.quantize(OsdFormat.speed(s.maxSpeed, unit), 0));
        stat(2, OsdFormat.altitudeKey(s.maxAltitude, unit));
        stat(3, OsdFormat.distanceKey(s.maxDistance, unit));
        stat(4, OsdFormat.quantize(s.minCellVoltage, 2));
        stat(5, OsdFormat.quantize(s.maxCurrent, 1));
        stat(6, OsdFormat.quantize(s.mAhUsed, 0));
        stat(7, OsdFormat.quantize(s.maxG, 1));
        stat(8, s.crashes);
        stat(9, OsdCondition.key(data.wear));
        int count = statCount();
        if (count > STAT_BASE_COUNT) {
            stat(10, Math.max(0, s.trickScore));
            // Best combo packs the multiplier into the high 32 bits and the points into the low 32
            // bits. -1 means no combo.
            stat(11, s.bestCombo <= 0 ? -1L
                    : ((long) s.bestCombo << 32) | (Math.max(0, s.bestComboPoints) & 0xFFFFFFFFL));
        }
        for (int i = 0; i < count; i++) {
            int row = top + 1 + i;
            // Rows past the grid are dropped.
            if (row >= 16) break;
            textAt(OsdElement.POST_FLIGHT_STATS, tr(STAT_KEYS[i]), anchor - halfWidth, row, OsdElement.Align.LEFT, color);
            textAt(OsdElement.POST_FLIGHT_STATS, statsText[i], anchor + halfWidth, row, OsdElement.Align.RIGHT, color);
        }
    }

    /** Values are format-quantized keys (see OsdFormat), so a changed string pays once per change. */
    private void stat(int index, long key) {
        // Rebuilt only when this index's key changes. refreshCaches clears the text on a language
        // or unit change.
        if (statsText[index] != null && statKeys[index] == key) return;
        statKeys[index] = key;
        // Index 11 decodes the packed best combo: (4 << 32) | 1200 reads "X4 · 1200".
        statsText[index] = switch (index) {
            case 0 -> OsdFormat.durationText(key);
            case 1 -> speedText(key);
            case 2 -> OsdFormat.altitudeText(key);
            case 3 -> OsdFormat.distanceText(key);
            case 4 -> CELL_VOLTS_TEXT.apply(key);
            case 5 -> AMPS_TEXT.apply(key);
            case 6 -> MAH_TEXT.apply(key);
            case 7 -> G_TEXT.apply(key);
            case 8, 10 -> Long.toString(key);
            // Best combo: its multiplier and its points.
            case 11 -> key < 0 ? "-" : "X" + (key >>> 32) + " \u00b7 " + (key & 0xFFFFFFFFL);
            default -> conditionText(key);
        };
    }

    /** The most worn part and its percentage, or OK. */
    private String conditionText(long key) {
        // -1 is the key for no worn part.
        if (key == -1) return tr("propwash.osd.stats.condition.ok");
        return tr(OsdCondition.part(key).translationKey()) + " "
                + OsdCondition.percent(key) + "%";
    }
}
