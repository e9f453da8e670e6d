package de.synetra.propwash.ui.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.client.TuneAccess;
import de.synetra.propwash.sim.FlightControllerConfig;
import de.synetra.propwash.ui.TuneDefaults;
import de.synetra.propwash.ui.TuneEdits;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TuneParam;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Working copy of the tuning from which every tab reads,
 * into which each change writes — and which each save takes back.
 *
 * <p>Two targets:
 * <ul>
 *   <li>{@link Scope#LIVE} — tuning access to a drone is available. Edits
 *       stream into it debounced; its provided defaults are merged in.</li>
 *   <li>{@link Scope#TEMPLATE} — everything else. The configurator
 *       edits the base tuning template stored in the UI config.</li>
 * </ul>
 *
 * <p>Defaults are computed by {@link TuneDefaults} from the build and the
 * current working copy. This class adds the lifecycle around it:
 * debounce, dirty tracking, revert.
 */
public final class TuneModel {

    /**
     * LIVE writes reach the drone through the debounce. TEMPLATE writes reach only the UI config,
     * on save().
     */
    public enum Scope { LIVE, TEMPLATE }

    /** Debounce for live edits, in ticks. */
    private static final int APPLY_INTERVAL_TICKS = 3;

    private final Scope target;
    private final DroneBuild build;
    private final Map<String, Float> original;
    private final Map<String, Float> provided;

    private Map<String, Float> working;
    private Map<String, Float> defaults;

    /** There are unsaved changes. */
    private boolean dirty;
    /** A live edit waits for the next debounced flush. */
    private boolean pendingApply;
    private boolean appliedAny;
    private boolean liveLost;

    /**
     * This starts at the interval, so the first edit flushes on the next tick.
     */
    private int ticksSinceApply = APPLY_INTERVAL_TICKS;
    private int revision;
    private @Nullable FlightControllerConfig config;
    /**
     * -1 never matches a revision, because revision starts at 0 and only grows.
     */
    private int configRevision = -1;

    private TuneModel(Scope target, DroneBuild build, Map<String, Float> original,
                      Map<String, Float> provided) {
        this.target = target;
        this.build = build;
        // This is a copy, so later changes to the caller's map do not shift the defaults.
        this.provided = Map.copyOf(provided);
        // Defaults from the original first so clean() can drop values equal
        // to them, then recomputed from the cleaned working copy
        this.defaults = TuneDefaults.merge(TuneDefaults.compute(build, original), this.provided);
        // original holds only deviations from the defaults. discard() returns to exactly this.
        this.original = TuneEdits.clean(original, defaults);
        this.working = new TreeMap<>(this.original);
        this.defaults = TuneDefaults.merge(TuneDefaults.compute(build, working), this.provided);
    }

    /**
     * Opens the tuning of the live drone if tuning access is available,
     * otherwise the base tuning template.
     */
    public static TuneModel open(DroneContext context) {
        TuneAccess access = TuneAccess.INSTANCE;
        if (access.available()) {
            // A live drone takes precedence; the stored template is ignored here.
            return new TuneModel(Scope.LIVE, context.build(),
                    access.current().values(), access.defaults().values());
        }
        return new TuneModel(Scope.TEMPLATE, context.build(), UiConfig.get().defaultTune, Map.of());
    }

    /** Template-scoped model over the given tuning, not tied to a live drone. */
    public static TuneModel detached(DroneBuild build, Map<String, Float> tune) {
        return new TuneModel(Scope.TEMPLATE, build, tune, Map.of());
    }

    public Scope target() {
        return target;
    }

    public boolean live() {
        return target == Scope.LIVE;
    }

    public DroneBuild build() {
        return build;
    }

    public Map<String, Float> working() {
        // Edits must go through update(). Changing this map directly skips dirty, revision and
        // apply tracking.
        return working;
    }

    /** Reference point for all "deviates from ..." displays. */
    public Map<String, Float> defaults() {
        return defaults;
    }

    /** Counts edits — cards compare against it for their cache. */
    public int revision() {
        return revision;
    }

    /** There is something to save or discard. */
    public boolean dirty() {
        return dirty;
    }

    /** The last live write was refused. */
    public boolean liveLost() {
        return liveLost;
    }

    /** Config of the current working copy — cached per revision. */
    public FlightControllerConfig config() {
        // The cache is keyed by revision. Only update() and discard() bump the revision.
        if (config == null || configRevision != revision) {
            config = TuneDefaults.config(build, working);
            configRevision = revision;
        }
        return config;
    }

    /** Effective value, falling back to the default. */
    public double value(String key) {
        return TuneEdits.value(working, defaults, key);
    }

    public double defaultValue(String key) {
        return TuneEdits.defaultValue(defaults, key);
    }

    /** Deviates from the default. */
    public boolean modified(String key) {
        return TuneEdits.isModified(working, defaults, key);
    }

    /** Manual PIDs in force. */
    public boolean manualPid() {
        return TuneEdits.manualPid(working, defaults);
    }

    /** Flag parameter as on/off. */
    public boolean flag(String key) {
        // Any value of 0.5 or above counts as on.
        return value(key) >= 0.5;
    }

    /** Choice index of an enum parameter. */
    public int choice(String key) {
        // rint rounds half to even: 1.5 gives 2, and 2.5 also gives 2.
        return (int) Math.rint(value(key));
    }

    public void set(String key, double value) {
        // Defaults are recomputed only for keys that feed into them.
        update(target -> TuneEdits.set(target, defaults, key, value), TuneDefaults.affectsDefaults(key));
    }

    public void step(String key, int steps) {
        update(target -> TuneEdits.step(target, defaults, key, steps), TuneDefaults.affectsDefaults(key));
    }

    public void reset(String key) {
        update(target -> TuneEdits.reset(target, defaults, key), TuneDefaults.affectsDefaults(key));
    }

    /** See {@link TuneEdits#resetPidToDerived}. */
    public void resetPidToDerived() {
        // false: the defaults are not recomputed after this edit.
        update(TuneEdits::resetPidToDerived, false);
    }

    /** Resets everything the predicate matches. */
    public void resetWhere(Predicate<String> keys) {
        update(target -> TuneEdits.resetWhere(target, keys), true);
    }

    /** Replaces the working copy with the given values, cleaned against the defaults. */
    public void replaceAll(Map<String, Float> values) {
        // Values are cleaned against the current defaults; the defaults are refreshed only
        // afterwards.
        update(target -> TuneEdits.clean(values, defaults), true);
    }

    /**
     * Applies one edit to the working copy. {@code refreshDefaults}
     * recomputes the defaults from the new working copy.
     */
    public void update(UnaryOperator<Map<String, Float>> edit, boolean refreshDefaults) {
        Map<String, Float> next = edit.apply(working);
        // A null result or an unchanged map leaves dirty, revision and pending apply untouched.
        if (next == null || next.equals(working)) {
            return;
        }
        // Edits with more than 256 entries are rejected whole, and the working copy stays as it
        // was.
        if (next.size() > 256) {
            Constants.LOG.warn("Tuning mit {} Einträgen verworfen", next.size());
            return;
        }
        // The result is copied, so an edit may return a shared or immutable map.
        working = new TreeMap<>(next);
        if (refreshDefaults) {
            defaults = TuneDefaults.merge(TuneDefaults.compute(build, working), provided);
        }
        dirty = true;
        // Template edits never wait for a flush.
        pendingApply = live();
        revision++;
    }

    /** Marks the model dirty without an edit. */
    public void markDirty() {
        // No revision bump and no pending apply; only save() and discard() notice this.
        dirty = true;
    }

    /** Flushes when due — live edits at most every {@link #APPLY_INTERVAL_TICKS} ticks. */
    public void tick() {
        ticksSinceApply++;
        // A flush needs both a pending edit and at least 3 ticks since the last one.
        if (pendingApply && ticksSinceApply >= APPLY_INTERVAL_TICKS) {
            flush();
        }
    }

    private void flush() {
        // The pending edit is cleared even in template scope, where nothing is written.
        pendingApply = false;
        ticksSinceApply = 0;
        if (!live()) {
            return;
        }
        boolean ok = applyNow(working);
        // appliedAny stays true once set. discard() uses it to decide whether the drone needs the
        // original back.
        appliedAny |= ok;
        // liveLost reflects only the most recent write.
        liveLost = !ok;
    }

    /**
     * Saves: live models flush pending edits to the drone, template models
     * write the template into the UI config.
     *
     * @return whether the content was saved ({@code false} means:
     *         {@link #liveLost} and the model remains dirty)
     */
    public boolean save() {
        if (live()) {
            // Nothing to send. A refused earlier write still forces another attempt.
            if (!dirty && !pendingApply && !liveLost) {
                return true; // Nothing pending
            }
            flush();
            // After a refused write the model stays dirty, so a later save() retries.
            dirty = liveLost;
            return !liveLost;
        }
        UiConfig config = UiConfig.get();
        // The template is stored in template-safe form, not as the raw working copy.
        config.defaultTune = templateSafe(working);
        UiConfig.CONFIG.save();
        dirty = false;
        return true;
    }

    /**
     * Reverts to the snapshot from opening time — live edits already
     * applied are reverted on the drone too.
     */
    public void discard() {
        pendingApply = false;
        // The original is written back only if some edit actually reached the drone.
        if (live() && appliedAny) {
            applyNow(original);
        }
        working = new TreeMap<>(original);
        defaults = TuneDefaults.merge(TuneDefaults.compute(build, working), provided);
        revision++;
        dirty = false;
    }

    /** Template-safe form of a tuning, see {@link TuneEdits#resetPidToDerived}. */
    public static TreeMap<String, Float> templateSafe(Map<String, Float> values) {
        return new TreeMap<>(TuneEdits.resetPidToDerived(values));
    }

    /**
     * Writes a tuning through immediately.
     *
     * @return whether the tuning was taken over
     */
    public static boolean applyNow(Map<String, Float> values) {
        // Only IllegalArgumentException is caught. It is reported as a refused write, like a false
        // return.
        try {
            return TuneAccess.INSTANCE.apply(new FlightTune(values));
        } catch (IllegalArgumentException e) {
            Constants.LOG.warn("Tuning konnte nicht übernommen werden: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Unknown keys throw instead of returning null.
     */
    public static TuneParam param(String key) {
        TuneParam p = TuneKeys.param(key);
        if (p == null) {
            throw new IllegalArgumentException("Unbekannter Tuning-Schlüssel: " + key);
        }
        return p;
    }
}
