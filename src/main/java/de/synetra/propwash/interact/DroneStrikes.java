package de.synetra.propwash.interact;

import de.synetra.propwash.Constants;
import de.synetra.propwash.accessory.AccessoryPayload;
import de.synetra.propwash.accessory.AddonEvents;
import de.synetra.propwash.api.event.EntityHit;
import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.interact.net.DroneStrikeC2S;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Schneller Flug als Treffer: eine Drohne, die ein Wesen rammt, schlägt es.
 * Serverseitig wird geprüft (Pilot, Cooldown, Hitbox-Abstand), berechnet
 * (Impuls → Schaden) und geschlagen – der Server ist Autorität.
 *
 * <p>Das vom Client gemeldete Tempo wird gegen die gemessene Tempospitze der
 * Drohne und das Server-Limit geprüft; die Reichweite zählt an den Hitboxen
 * von Drohne und Ziel.</p>
 */
public final class DroneStrikes {

    /** Schadensart aus dem Datenpaket. */
    public static final ResourceKey<DamageType> DRONE_STRIKE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Constants.id("drone_strike"));

    /** Feuert nach jedem ausgeteilten Treffer, auch wenn das Ziel keinen Schaden nahm. */
    public static final PropwashEvent<StrikeListener> STRUCK = new PropwashEvent<>("drone_struck");

    @FunctionalInterface
    public interface StrikeListener {
        /** Ein Treffer wurde ausgeteilt; {@code hurt} sagt, ob das Ziel Schaden nahm. */
        void onStruck(QuadcopterEntity drone, LivingEntity target, StrikeMath.Strike hit, boolean hurt);
    }

    /** Länge des Fensters für die Tempospitze in Ticks. */
    public static final int PEAK_WINDOW_TICKS = 20;

    /**
     * Weak keys let a tracker go once its drone is no longer referenced elsewhere. reset() also
     * clears every tracker on server start and stop.
     */
    private static final Map<QuadcopterEntity, Tracker> TRACKERS = new WeakHashMap<>();

    private DroneStrikes() {
    }

    /** Merkt das Tempo der Drohne im aktuellen Tick. */
    static void onMoved(QuadcopterEntity drone) {
        // Only server-side moves are sampled, so the peak reflects what the server saw, not what
        // the client reports.
        if (drone.level() instanceof ServerLevel level) {
            // Delta movement is in blocks per tick, and 20 ticks make a second, so 0.5 per tick is
            // stored as 10 blocks per second.
            tracker(drone).sample(level.getGameTime(),
                    drone.getDeltaMovement().length() * 20.0);
        }
    }

    /** Vergisst alle Zustände. */
    static void reset() {
        TRACKERS.clear();
    }

    /** Das höchste Tempo, das diese Drohne im jüngsten Fenster erreicht hat. */
    static double recentPeak(QuadcopterEntity drone, long now) {
        return tracker(drone).peak(now);
    }

    private static Tracker tracker(QuadcopterEntity drone) {
        return TRACKERS.computeIfAbsent(drone, d -> new Tracker());
    }

    /** Zustand einer Drohne: Cooldown pro Opfer, Treffer-Budget, Tempofenster. */
    private static final class Tracker {
        /** Opfer-ID → Zeitpunkt des letzten Treffers. */
        private final Map<Integer, Long> lastHit = new HashMap<>();
        /** Kreispuffer der Tempospitzen je Tick. */
        private final double[] peaks = new double[PEAK_WINDOW_TICKS];
        /**
         * Records the game tick each slot was written in. Slots are reused every 20 ticks, so
         * ticks 25 and 45 both land in slot 5.
         */
        private final long[] ticks = new long[PEAK_WINDOW_TICKS];
        private long windowStart = Long.MIN_VALUE;
        private int used;

        /** Merkt das Tempo eines Ticks; mehrere Proben nehmen ihr Maximum. */
        void sample(long now, double speed) {
            // Nicht-endliche Werte würden jede Spitze verfälschen.
            if (!Double.isFinite(speed)) {
                return;
            }
            // floorMod keeps the slot in 0..19 even for negative game times.
            int slot = Math.floorMod(now, PEAK_WINDOW_TICKS);
            // A slot left from an earlier lap is overwritten, not merged, so old speeds never leak
            // into a new tick.
            if (ticks[slot] != now) {
                ticks[slot] = now;
                peaks[slot] = speed;
            } else {
                peaks[slot] = Math.max(peaks[slot], speed);
            }
        }

        /** Das höchste Tempo der letzten {@link DroneStrikes#PEAK_WINDOW_TICKS} Ticks. */
        double peak(long now) {
            // Starting at 0 means an empty window, or one whose slots are all stale, reports a
            // peak of 0.
            double peak = 0;
            for (int i = 0; i < PEAK_WINDOW_TICKS; i++) {
                // Counts only stamps from now-19 to now. Stamps later than now, left after time
                // jumped back, are skipped.
                if (now - ticks[i] < PEAK_WINDOW_TICKS && now >= ticks[i]) {
                    peak = Math.max(peak, peaks[i]);
                }
            }
            return peak;
        }

        boolean cooledDown(int target, long now) {
            Long last = lastHit.get(target);
            // Each target has a cooldown of 10 ticks, keyed by entity ID.
            return last == null || now - last >= 10L
                    || now < last; // Zeit gesprungen → Cooldown darf verfallen
        }

        /**
         * This resets the window as a side effect and never counts a hit itself. At most 8 hits
         * are dealt per 20-tick window.
         */
        boolean withinBudget(long now) {
            // unabhängig vom Cooldown: begrenzt die Treffer je Fenster
            if (windowStart == Long.MIN_VALUE
                    || now - windowStart >= PEAK_WINDOW_TICKS
                    || now < windowStart) { // Zeit gesprungen → Fenster neu
                windowStart = now;
                used = 0;
            }
            return used < 8;
        }

        void mark(int target, long now) {
            // Only strikes that got past every check reach this point, so refused attempts use no
            // budget.
            used++;
            lastHit.put(target, now);
            // Cooldown-Einträge alter Treffer wegräumen statt wachsen lassen
            if (lastHit.size() > 64) {
                // Pruning runs only above 64 entries. It removes only entries whose cooldown has
                // already expired, so cooledDown answers the same afterwards.
                lastHit.values().removeIf(tick -> now - tick > 10L);
            }
        }
    }

    /** C2S-Handler: prüft den gemeldeten Treffer und führt ihn aus. */
    static void onStrike(DroneStrikeC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        // Both IDs come from the client. The drone must exist in the sender's own level and must
        // not be removed.
        if (!(level.getEntity(payload.droneId()) instanceof QuadcopterEntity drone)
                || drone.isRemoved()) {
            return;
        }
        // Only the current pilot may strike. The epoch must equal resetEpoch, so packets sent
        // before a reset are dropped.
        if (!drone.isFlownBy(player.getUUID())
                || payload.epoch() != drone.resetEpoch()) {
            return;
        }
        Entity entity = level.getEntity(payload.targetId());
        if (!(entity instanceof LivingEntity target) || !StrikeTargets.valid(target)) {
            return;
        }
        long now = level.getGameTime();
        Tracker tracker = tracker(drone);
        // withinBudget runs here whatever the decision turns out to be, so even a refused strike
        // can start a new window.
        StrikeRules.Decision decision = StrikeRules.decide(
                InteractRules.dronesHitEntities(level.getServer()),
                target.getUUID().equals(player.getUUID()),
                target instanceof Player,
                level.isPvpAllowed(),
                tracker.cooledDown(target.getId(), now),
                tracker.withinBudget(now));
        if (decision != StrikeRules.Decision.HIT) {
            return;
        }
        Vec3 claimed = new Vec3(payload.vx(), payload.vy(), payload.vz());
        double claimedSpeed = claimed.length();
        // A NaN or infinite claimed velocity is dropped before anything divides by it.
        if (!Double.isFinite(claimedSpeed)) {
            return;
        }
        // Gemeldetes Tempo gegen die gemessene Spitze und das Server-Limit prüfen
        double maxSpeed = StateValidation.effectiveMaxSpeed(ServerRules.maxDroneSpeed(player));
        // The accepted speed is never taken from the claim alone; the measured peak and the server
        // limit enter too.
        double speed = StrikeRules.acceptedSpeed(claimedSpeed,
                tracker.peak(now), maxSpeed);
        // Keeps the claimed direction but rescales it to the accepted speed. A claim of 30
        // accepted as 12 is scaled by 0.4. Near-zero claims become zero to avoid dividing by
        // almost nothing.
        Vec3 velocity = claimedSpeed > 1e-6
                ? claimed.scale(speed / claimedSpeed) : Vec3.ZERO;
        // Reichweite: Abstand der Hitboxen von Drohne und Ziel
        AABB droneBox = drone.getBoundingBox();
        AABB targetBox = target.getBoundingBox();
        double gap = StrikeRules.gap(
                droneBox.minX, droneBox.minY, droneBox.minZ,
                droneBox.maxX, droneBox.maxY, droneBox.maxZ,
                targetBox.minX, targetBox.minY, targetBox.minZ,
                targetBox.maxX, targetBox.maxY, targetBox.maxZ);
        // Reach is judged with the accepted speed, not the claimed one.
        if (!StrikeRules.withinReach(gap, speed)) {
            return;
        }
        // Geschwindigkeit relativ zum Ziel: nur die Annäherung daran trifft
        Vec3 relative = velocity.subtract(target.getKnownMovement().scale(20));
        // Axis 0, 1 and 2 select x, y and z. Any other axis value gives a zero normal.
        double sign = payload.positive() ? 1 : -1;
        double nx = payload.axis() == 0 ? sign : 0;
        double ny = payload.axis() == 1 ? sign : 0;
        double nz = payload.axis() == 2 ? sign : 0;
        double closing = StrikeMath.closingSpeed(
                relative.x, relative.y, relative.z, nx, ny, nz);
        // Masse: Drohne, Fracht und Zubehör
        AirframeSpec spec = AirframeSpec.of(drone.build());
        // Grams are converted to kilograms, so 250 g of cargo adds 0.25 kg.
        double massKg = spec.massKg + drone.cargoGrams() / 1000.0
                + AccessoryPayload.payloadGrams(drone) / 1000.0;
        StrikeMath.Strike strike = StrikeMath.of(massKg, closing);
        // Zusatzmodule dürfen Schaden und Rückstoss ersetzen
        if (AddonEvents.wantsHits()) {
            // Add-ons may replace damage and knockback; the momentum is kept from the computed
            // strike.
            EntityHit hit = AddonEvents.entityHit(drone,
                    player, target, relative, closing,
                    new Vec3(nx, ny, nz), strike.damage(), strike.knockback());
            strike = new StrikeMath.Strike(strike.momentum(), hit.damage(), hit.knockback());
        }
        if (!strike.hits()) {
            return;
        }
        // The source is looked up before mark(), so a missing damage type uses up neither cooldown
        // nor budget.
        Optional<DamageSource> source = damageSource(level, drone, player);
        if (source.isEmpty()) {
            return; // Schadensart fehlt: ohne sie wird nichts geschlagen
        }
        // The hit is marked before hurtServer, so cooldown and budget apply even when the target
        // takes no damage.
        tracker.mark(target.getId(), now);
        boolean hurt = target.hurtServer(level, source.get(), strike.damage());
        if (hurt) {
            // Rückstoss in Richtung der relativen Bewegung; ohne waagrechten Anteil entlang der Trefferachse
            double hx = relative.x, hz = relative.z;
            // 1e-4 on the squared horizontal speed is 0.01 blocks per second. For a hit on the y
            // axis the fallback is zero as well.
            if (hx * hx + hz * hz < 1.0e-4) {
                hx = nx;
                hz = nz;
            }
            target.knockback(strike.knockback(), -hx, -hz, source.get(), strike.damage());
        }
        // An effectively final copy so the lambda can capture it.
        StrikeMath.Strike landed = strike;
        // Listeners fire even when hurt is false.
        STRUCK.fire(listener -> listener.onStruck(drone, target, landed, hurt));
    }

    /** Quelle des Schlags mit Drohne und Pilot; leer, wenn die Schadensart fehlt. */
    public static Optional<DamageSource> damageSource(ServerLevel level,
            QuadcopterEntity drone, Entity pilot) {
        // lookupOrThrow throws if the registry itself is absent. A missing key only yields an
        // empty Optional.
        Optional<Holder.Reference<DamageType>> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .get(DRONE_STRIKE);
        if (type.isEmpty()) {
            // Warns once per class load; reset() does not clear the flag.
            if (!missingTypeLogged) {
                missingTypeLogged = true;
                Constants.LOG.warn("Schadensart {} fehlt (Datenpaket deaktiviert?) –"
                        + " Drohnen-Treffer ohne Schaden", DRONE_STRIKE.identifier());
            }
            return Optional.empty();
        }
        return Optional.of(new DamageSource(type.get(), drone, pilot));
    }

    private static boolean missingTypeLogged;
}
