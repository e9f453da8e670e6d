/*
 * Collects add-on factories for flight assists and force providers under namespaced ids, and
 * builds their instances for a given build. Both maps keep registration order. Every method that
 * touches them synchronizes on the single instance. Lookups first reduce the build to one
 * DroneProfile, then call each factory with it. pickAssist stops at the first non-null assist,
 * while forcesFor gathers every non-null provider; attachForces hands those providers to a
 * DroneSim.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.flight.DroneProfile;
import de.synetra.propwash.api.flight.FlightAssist;
import de.synetra.propwash.api.flight.FlightExtensions;
import de.synetra.propwash.api.flight.ForceProvider;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.DroneSim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** Registry for add-on flight assists and force providers; their factories get a profile instead of the build. */
public final class FlightHooks implements FlightExtensions {
    public static final FlightHooks INSTANCE = new FlightHooks();

    /**
     * Lowercase namespace and path joined by one colon: "meinmod:kino" passes, while
     * "MeinMod:kino" or "kino" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Insertion order matters here: it decides which assist wins in pickAssist and the order of
     * providers returned by forcesFor.
     */
    private final Map<String, Function<DroneProfile, FlightAssist>> assists = new LinkedHashMap<>();
    private final Map<String, Function<DroneProfile, ForceProvider>> forces = new LinkedHashMap<>();

    private FlightHooks() {}

    /**
     * Throws NullPointerException for null and IllegalArgumentException for a malformed id or one
     * in the propwash namespace; returns the id so callers can use it inline.
     */
    private static String check(final String id) {
        Objects.requireNonNull(id, "id");
        if (!ID.matcher(id).matches() || id.startsWith("propwash:")) {
            throw new IllegalArgumentException(
                    "Id braucht einen eigenen Namensraum (z. B. meinmod:kino): " + id);
        }
        return id;
    }

    @Override
    public synchronized void registerAssist(final String id,
            final Function<DroneProfile, FlightAssist> factory) {
        Objects.requireNonNull(factory, "factory");
        // putIfAbsent keeps the first factory, so a second registration under the same id throws
        // instead of replacing it. The factory null check runs before the id is validated.
        if (assists.putIfAbsent(check(id), factory) != null) {
            throw new IllegalArgumentException("Flughilfe doppelt angemeldet: " + id);
        }
    }

    @Override
    public synchronized void registerForces(final String id,
            final Function<DroneProfile, ForceProvider> factory) {
        Objects.requireNonNull(factory, "factory");
        if (forces.putIfAbsent(check(id), factory) != null) {
            throw new IllegalArgumentException("Kräfte doppelt angemeldet: " + id);
        }
    }

    @Override
    public synchronized List<String> assistIds() {
        // Immutable snapshot in registration order; later registrations don't change an already
        // returned list.
        return List.copyOf(assists.keySet());
    }

    @Override
    public synchronized List<String> forceIds() {
        return List.copyOf(forces.keySet());
    }

    public synchronized boolean any() {
        return !assists.isEmpty() || !forces.isEmpty();
    }

    /** Read-only profile of the unladen build; the mass is taken from the loaded build. */
    public static DroneProfile profile(final DroneBuild build) {
        // Part ids and mounts come from the unladen build, but the mass is computed from the build
        // as passed, so carried payload still counts toward it.
        final DroneBuild unladen = AccessoryPayload.unladen(build);
        final Map<String, String> mounts = new LinkedHashMap<>();
        for (final var entry : unladen.accessories().byMount().entrySet()) {
            mounts.put(entry.getKey().key(), entry.getValue().id().toString());
        }
        return new DroneProfile(
                unladen.frame().id().toString(),
                unladen.stack().id().toString(),
                unladen.motor().id().toString(),
                unladen.prop().id().toString(),
                unladen.video().id().toString(),
                unladen.battery().id().toString(),
                mounts,
                AirframeSpec.of(build).massKg);
    }

    /** A flight assist together with the id it was registered under. */
    public record PickedAssist(String id, FlightAssist assist) {
    }

    public synchronized @Nullable FlightAssist assistFor(final DroneBuild build) {
        final PickedAssist picked = pickAssist(build);
        return picked == null ? null : picked.assist();
    }

    /** The first registered factory that returns a non-null assist wins; failing factories are logged and skipped. */
    public synchronized @Nullable PickedAssist pickAssist(final DroneBuild build) {
        // Skips building a profile when no assist is registered.
        if (assists.isEmpty()) {
            return null;
        }
        // One profile is built per call and shared by all factories in this pass.
        final DroneProfile profile = profile(build);
        for (final var entry : assists.entrySet()) {
            try {
                final FlightAssist assist = entry.getValue().apply(profile);
                // Null means this factory declines the build, and the next one in registration
                // order is asked.
                if (assist == null) {
                    continue;
                }
                return new PickedAssist(entry.getKey(), assist);
            } catch (final RuntimeException e) {
                Constants.LOG.warn("Flughilfe {}: Erzeugen fehlgeschlagen", entry.getKey(), e);
            }
        }
        return null;
    }

    public synchronized List<ForceProvider> forcesFor(final DroneBuild build) {
        if (forces.isEmpty()) {
            // The empty case returns an immutable list and the other case a new ArrayList, so
            // callers shouldn't modify the result.
            return List.of();
        }
        final DroneProfile profile = profile(build);
        final List<ForceProvider> out = new ArrayList<>();
        for (final var entry : forces.entrySet()) {
            try {
                final ForceProvider provider = entry.getValue().apply(profile);
                if (provider != null) {
                    out.add(provider);
                }
            } catch (final RuntimeException e) {
                Constants.LOG.warn("Kräfte {}: Erzeugen fehlgeschlagen", entry.getKey(), e);
            }
        }
        return out;
    }

    /** Hands the build's force providers to the sim. */
    public void attachForces(final DroneSim sim, final DroneBuild build) {
        // Not synchronized itself; forcesFor takes the lock.
        sim.setForceProviders(forcesFor(build));
    }

    /** Logs a warning with stacktrace if an extension failed inside the sim. */
    public static void logFailure(final DroneSim sim) {
        final RuntimeException failure = sim.consumeExtensionFailure();
        // Nothing is logged when the sim reports no failure.
        if (failure != null) {
            Constants.LOG.warn("Add-on-Erweiterung im Flugmodell abgeschaltet", failure);
        }
    }
}
