/*
 * Bundles a drone's parts, paint, tune and optional name into one immutable value. The constructor
 * replaces missing paint or tune with their empty defaults and normalises the name. The
 * with-methods each rebuild through that constructor, so every copy is validated the same way.
 */
package de.synetra.propwash.api.build;

import java.util.Objects;
import java.util.Optional;

/** Ganzes Drohnen-Dokument aus Bauteilen, Lack, Tuning und optionalem Namen. */
public record DroneData(
        BuildSpec build,
        PaintSpec paint,
        TuneSpec tune,
        Optional<String> name) {
    public static final int MAX_NAME_LENGTH = 48;

    public DroneData {
        Objects.requireNonNull(build, "build");
        paint = Objects.requireNonNullElse(paint, PaintSpec.DEFAULT);
        tune = Objects.requireNonNullElse(tune, TuneSpec.EMPTY);
        // A null Optional counts as empty, and the name is stripped so that a blank name becomes
        // empty. " Racer " is stored as "Racer".
        name = Objects.requireNonNullElse(name, Optional.<String>empty())
                .map(String::strip)
                .filter(value -> !value.isEmpty());
        // The 48-character limit applies after stripping, so surrounding spaces don't count.
        if (name.isPresent() && name.get().length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Drohnenname höchstens 48 Zeichen");
        }
    }

    public static DroneData of(BuildSpec build) {
        return new DroneData(build, PaintSpec.DEFAULT, TuneSpec.EMPTY, Optional.empty());
    }

    public DroneData withBuild(BuildSpec value) {
        return new DroneData(value, this.paint, this.tune, this.name);
    }

    public DroneData withPaint(PaintSpec value) {
        return new DroneData(this.build, value, this.tune, this.name);
    }

    public DroneData withTune(TuneSpec value) {
        return new DroneData(this.build, this.paint, value, this.name);
    }

    public DroneData withName(String value) {
        // A null name clears the name instead of failing.
        return new DroneData(this.build, this.paint, this.tune, Optional.ofNullable(value));
    }
}
