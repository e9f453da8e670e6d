/*
 * A record holding one drone's return order: owner, home coordinates, flight settings narrowed to
 * float, a landNow flag and a tick count. CODEC reads and writes it; of() builds a plan from
 * RescueSettings, and settings() turns a plan back into RescueSettings. The with* methods return a
 * new record that differs in one field, so a plan is changed only by replacing it.
 */
package de.synetra.propwash.rescue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A return order for one drone. It is an immutable snapshot of the
 * flight settings rather than a live command object.
 */
public record ReturnPlan(UUID owner, double homeX, double homeY, double homeZ,
    boolean followOwner, float altitude, float speed, float descentRate,
    boolean obstacleAvoidance, float clearance, float minDistance, boolean landNow,
    int ticks) {

    /**
     * Owner and the three home coordinates must be present when decoding; every other field takes
     * the listed default when missing, e.g. a plan saved without "speed" decodes with speed 8. The
     * keys "descent" and "obstacles" map to descentRate and obstacleAvoidance.
     */
    public static final Codec<ReturnPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("owner").forGetter(ReturnPlan::owner),
        Codec.DOUBLE.fieldOf("home_x").forGetter(ReturnPlan::homeX),
        Codec.DOUBLE.fieldOf("home_y").forGetter(ReturnPlan::homeY),
        Codec.DOUBLE.fieldOf("home_z").forGetter(ReturnPlan::homeZ),
        Codec.BOOL.optionalFieldOf("follow_owner", false).forGetter(ReturnPlan::followOwner),
        Codec.FLOAT.optionalFieldOf("altitude", 15F).forGetter(ReturnPlan::altitude),
        Codec.FLOAT.optionalFieldOf("speed", 8F).forGetter(ReturnPlan::speed),
        Codec.FLOAT.optionalFieldOf("descent", 2F).forGetter(ReturnPlan::descentRate),
        Codec.BOOL.optionalFieldOf("obstacles", true).forGetter(ReturnPlan::obstacleAvoidance),
        Codec.FLOAT.optionalFieldOf("clearance", 1F).forGetter(ReturnPlan::clearance),
        Codec.FLOAT.optionalFieldOf("min_distance", 8F).forGetter(ReturnPlan::minDistance),
        Codec.BOOL.optionalFieldOf("land_now", false).forGetter(ReturnPlan::landNow),
        Codec.INT.optionalFieldOf("ticks", 0).forGetter(ReturnPlan::ticks)
    ).apply(i, ReturnPlan::new));

    public ReturnPlan {
        // A null owner throws NullPointerException with message "owner", so decoding and every
        // with* copy reject it as well.
        owner = Objects.requireNonNull(owner, "owner");
    }

    public static ReturnPlan of(UUID owner, double homeX, double homeY, double homeZ,
                                boolean followOwner, RescueSettings settings) {
        // Sanitizing runs on settings.copy() rather than on the argument itself.
        RescueSettings s = settings.copy();
        s.sanitize();
        // Every new plan starts with landNow false and ticks 0; the double settings are narrowed
        // to float here.
        return new ReturnPlan(owner, homeX, homeY, homeZ, followOwner,
            (float) s.altitude, (float) s.speed, (float) s.descentRate,
            s.obstacleAvoidance, (float) s.clearance, (float) s.minDistance,
            false, 0);
    }

    /** Builds a detached settings snapshot from this plan, with auto-land
     *  on and stick override off. */
    public RescueSettings settings() {
        RescueSettings s = new RescueSettings();
        s.altitude = this.altitude;
        s.speed = this.speed;
        s.descentRate = this.descentRate;
        s.obstacleAvoidance = this.obstacleAvoidance;
        s.clearance = this.clearance;
        s.minDistance = this.minDistance;
        // autoLand and stickOverride are not stored in the plan, so they are fixed here, and
        // sanitize runs only after every field is set.
        s.autoLand = true;
        s.stickOverride = false;
        s.sanitize();
        return s;
    }

    public ReturnPlan withHome(double x, double y, double z) {
        // landNow and ticks carry over unchanged, so moving home does not cancel a pending
        // landing.
        return new ReturnPlan(this.owner, x, y, z, this.followOwner, this.altitude,
            this.speed, this.descentRate, this.obstacleAvoidance, this.clearance,
            this.minDistance, this.landNow, this.ticks);
    }

    public ReturnPlan withLandNow() {
        // No with* method sets landNow back to false; only a fresh plan from of() or the
        // constructor does.
        return new ReturnPlan(this.owner, this.homeX, this.homeY, this.homeZ,
            this.followOwner, this.altitude, this.speed, this.descentRate,
            this.obstacleAvoidance, this.clearance, this.minDistance,
            true, this.ticks);
    }

    public ReturnPlan withTicks(int ticks) {
        // The value is stored as given, with no range check, so a negative count passes through.
        return new ReturnPlan(this.owner, this.homeX, this.homeY, this.homeZ,
            this.followOwner, this.altitude, this.speed, this.descentRate,
            this.obstacleAvoidance, this.clearance, this.minDistance,
            this.landNow, ticks);
    }

    /**
     * Y is ignored; e.g. home at x 0, z 0 seen from x 3, z 4 gives 5.
     */
    public double horizontalDistance(double x, double z) {
        double dx = this.homeX - x;
        double dz = this.homeZ - z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
