package de.synetra.propwash.creative;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartInfo;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Working state of a creative edit on top of an installed build. Pure: nothing is applied to
 * the drone or the item here.
 */
public final class CreativeDraft {
    private final DroneBuild installed;
    private final CreativeSpec original;

    private CreativeSpec spec;
    private int revision;

    private @Nullable DroneBuild cachedBuild;
    /**
     * -1 together with the null cache makes the first build() compute.
     */
    private int cachedRevision = -1;

    private CreativeLimits.@Nullable Note lastNote;

    public CreativeDraft(DroneBuild installed) {
        this.installed = installed;
        this.original = installed.creative();
        this.spec = installed.creative();
    }

    public DroneBuild installed() {
        return this.installed;
    }

    public CreativeSpec spec() {
        return this.spec;
    }

    public CreativeSpec original() {
        return this.original;
    }

    /** Bumps on every real change. */
    public int revision() {
        return this.revision;
    }

    /** Whether the spec differs from the original one. */
    public boolean dirty() {
        return !this.spec.equals(this.original);
    }

    /** The installed build with the current spec applied, cached per revision. */
    public DroneBuild build() {
        // The revision is bumped only by replace on a real change, so an unchanged spec reuses the
        // cached build.
        if (this.cachedBuild == null || this.cachedRevision != this.revision) {
            this.cachedBuild = this.installed.withCreative(this.spec);
            this.cachedRevision = this.revision;
        }
        return this.cachedBuild;
    }

    /** Effective value (overridden, or derived from the part stats). */
    public double value(CreativeParam param) {
        return CreativeFlight.value(build(), param);
    }

    /**
     * The auto-derived value of a parameter: the override on this param is dropped, every other
     * override in the spec stays in force.
     */
    public double base(CreativeParam param) {
        // Other overrides stay in the build, so a derived value that depends on them reflects the
        // current edit.
        return CreativeFlight.baseValue(
                build().withCreative(this.spec.without(param)), param);
    }

    public boolean overridden(CreativeParam param) {
        return this.spec.has(param);
    }

    /** The clamp note the last edit produced; cleared by the next change. */
    public Optional<CreativeLimits.Note> lastNote() {
        return Optional.ofNullable(this.lastNote);
    }

    /** Sets a parameter, clamped to its range. Equal to the derived value stores an absence. */
    public Optional<CreativeLimits.Note> set(CreativeParam param, double requested) {
        // NaN and infinities are ignored: the spec, the revision and lastNote all stay as they
        // are.
        if (!Double.isFinite(requested)) {
            return Optional.empty();
        }
        double clamped = param.clamp(requested);
        // A note is made only when clamping moved the value by more than the param's tolerance.
        CreativeLimits.Note note = Math.abs(clamped - requested) > CreativeLimits.tolerance(param)
                ? new CreativeLimits.Note(CreativeLimits.Type.CLAMPED, param.key(),
                        param, requested, clamped)
                : null;
        // A value within tolerance of the derived one removes the override, so requesting the
        // derived value leaves no entry.
        double auto = base(param);
        CreativeSpec next = Math.abs(clamped - auto) <= CreativeLimits.tolerance(param)
                ? this.spec.without(param)
                : this.spec.with(param, clamped);
        // replace clears lastNote, so the new note is stored after it.
        replace(next);
        this.lastNote = note;
        return Optional.ofNullable(note);
    }

    /** Moves the value by {@code direction} steps (negative goes down). */
    public Optional<CreativeLimits.Note> step(CreativeParam param, int direction) {
        // Steps from the effective value, so a param without an override starts from its derived
        // value; landing on it removes the override.
        return set(param, this.value(param) + direction * param.step());
    }

    /** Back to whatever the parts derive. */
    public void reset(CreativeParam param) {
        replace(this.spec.without(param));
    }

    public void reset(List<CreativeParam> params) {
        replace(this.spec.without(params));
    }

    /**
     * The base part a creative stage calculates with, when it resolves and differs from the
     * installed one. An absent base means the installed part.
     */
    public Optional<String> basePart(PartKind kind) {
        // Keys that do not resolve, or that equal the installed part, report as absent.
        return this.spec.base(kind).filter(key -> CreativeLimits.resolves(kind, key)
                && !key.equals(this.installedPart(kind).key()));
    }

    /** Sets a base part; null or the installed key means absence. */
    public void basePart(PartKind kind, @Nullable String key) {
        if (key == null || key.equals(this.installedPart(kind).key())) {
            replace(this.spec.withoutBase(kind));
        } else if (CreativeLimits.resolves(kind, key)) {
            replace(this.spec.withBase(kind, key));
        }
    }

    /** The installed part of a kind; accessories have no base. */
    public PartInfo installedPart(PartKind kind) {
        return switch (kind) {
            case FRAME -> this.installed.frame();
            case STACK -> this.installed.stack();
            case MOTOR -> this.installed.motor();
            case PROP -> this.installed.prop();
            case BATTERY -> this.installed.battery();
            case VIDEO -> this.installed.video();
            // Throws for ACCESSORY.
            case ACCESSORY -> throw new IllegalArgumentException("Zubehör hat keine Basis");
        };
    }

    /**
     * Loads a copied spec: it is sanitized against the limits (the notes come back), and base
     * parts equal to the installed ones become absent.
     */
    public List<CreativeLimits.Note> load(CreativeSpec template) {
        // Sanitizing happens before the base parts are compared with the installed ones.
        CreativeLimits.Result result = CreativeLimits.sanitize(template);
        CreativeSpec cleaned = result.spec();
        for (PartKind kind : CreativeSpec.BASE_KINDS) {
            // Only base keys equal to the installed part are dropped here.
            if (cleaned.base(kind).filter(key -> key.equals(this.installedPart(kind).key()))
                    .isPresent()) {
                cleaned = cleaned.withoutBase(kind);
            }
        }
        replace(cleaned);
        return result.notes();
    }

    public void resetAll() {
        replace(CreativeSpec.EMPTY);
    }

    public void revert() {
        // Back to the spec the draft was created with.
        replace(this.original);
    }

    public List<CreativeCheck.Warning> warnings() {
        return CreativeCheck.check(build());
    }

    /**
     * Clears lastNote on every call, even when the spec is unchanged and the revision stays.
     */
    private void replace(CreativeSpec next) {
        if (!next.equals(this.spec)) {
            this.spec = next;
            this.revision++;
        }
        this.lastNote = null;
    }
}
