package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.guide.scene.BlockSpec;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.SceneEvaluator;
import de.synetra.propwash.guide.scene.ScenePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared building tokens for the guide's showpieces: part ids, block specs and a few
 * composition helpers, so the scenes themselves stay readable.
 */
public final class SceneKit {

    private SceneKit() {
    }

    // --- part ids -------------------------------------------------------------------

    /** Namespace every Propwash part item lives in. */
    public static final String NAMESPACE = "propwash:";

    /** The item id of a part. */
    public static String part(PartInfo part) {
        // Item ids are the namespace prefix followed by the part's key, with nothing between them.
        return NAMESPACE + part.key();
    }

    /**
     * Ids come out in the same order as the given array; an empty array gives an empty result.
     */
    public static String[] parts(PartInfo[] kinds) {
        return Arrays.stream(kinds).map(SceneKit::part).toArray(String[]::new);
    }

    public static String[] batteries() {
        return parts(BatteryType.values());
    }

    public static String[] videos() {
        return parts(VideoType.values());
    }

    public static String[] stacks() {
        return parts(StackType.values());
    }

    // --- machines -------------------------------------------------------------------

    public static final String WORKBENCH = NAMESPACE + "drone_workbench";
    public static final String CHARGER = NAMESPACE + "battery_charger";
    public static final String DRONE_ITEM = NAMESPACE + "drone";
    public static final String REMOTE = NAMESPACE + "remote";
    public static final String GOGGLES_ANALOG = NAMESPACE + "goggles_analog";
    public static final String GOGGLES_DIGITAL = NAMESPACE + "goggles_digital";

    public static final String GOGGLES_CREATIVE = NAMESPACE + "goggles_creative";
    public static final String GATE_SMALL = NAMESPACE + "gate_small";
    public static final String GATE_MEDIUM = NAMESPACE + "gate_medium";
    public static final String GATE_LARGE = NAMESPACE + "gate_large";
    public static final String COURSE_TOOL = NAMESPACE + "course_tool";

    // Course markers.
    public static final String RACE_FLAG = NAMESPACE + "race_flag";
    public static final String SLALOM_POLE = NAMESPACE + "slalom_pole";
    public static final String DIVE_CUBE = NAMESPACE + "dive_cube";
    public static final String FREEFORM_GATE = NAMESPACE + "freeform_gate";
    public static final String GATE_POLE = NAMESPACE + "gate_pole";

    /** The no-entry sign, drawn as an item. */
    public static final String BARRIER = "minecraft:barrier";

    /** The clock item. */
    public static final String CLOCK = "minecraft:clock";

    // Keybinds.
    public static final String KEY_ARM = "key.propwash.drone_arm";
    public static final String KEY_FLIGHT_MODE = "key.propwash.drone_flight_mode";
    public static final String KEY_FLIP = "key.propwash.drone_flip_upright";
    public static final String KEY_EXIT = "key.propwash.drone_exit";
    public static final String KEY_BEEPER = "key.propwash.beeper";
    public static final String KEY_RESCUE = "key.propwash.rescue";
    public static final String KEY_SET_HOME = "key.propwash.set_home";
    public static final String KEY_RESET = "key.propwash.reset";
    public static final String KEY_GATE_ROTATE = "key.propwash.gate_rotate";
    public static final String KEY_GATE_EDIT_MOUSE = "key.propwash.gate_edit_cursor";

    // More keybinds.
    public static final String KEY_CONFIGURATOR = "key.propwash.configurator";
    public static final String KEY_RECORD = "key.propwash.action_cam_record";
    public static final String KEY_ALT_HOLD = "key.propwash.drone_alt_hold";
    public static final String KEY_POS_HOLD = "key.propwash.drone_pos_hold";
    public static final String KEY_MODE_3D = "key.propwash.drone_mode_3d";
    public static final String KEY_TURTLE = "key.propwash.drone_turtle";
    public static final String KEY_ROLL_RIGHT = "key.propwash.kb_roll_right";
    public static final String KEY_CARGO_DROP = "key.propwash.drone_cargo_drop";

    /** The vanilla inventory key. */
    public static final String KEY_INVENTORY = "key.inventory";

    // --- blocks ---------------------------------------------------------------------

    public static final BlockSpec GRASS = BlockSpec.of("minecraft:grass_block");
    public static final BlockSpec MOSS = BlockSpec.of("minecraft:moss_block");
    public static final BlockSpec STONE = BlockSpec.of("minecraft:stone");
    public static final BlockSpec STONE_BRICKS = BlockSpec.of("minecraft:stone_bricks");
    public static final BlockSpec SMOOTH_STONE = BlockSpec.of("minecraft:smooth_stone");
    public static final BlockSpec POLISHED_DEEPSLATE = BlockSpec.of("minecraft:polished_deepslate");
    public static final BlockSpec OAK_PLANKS = BlockSpec.of("minecraft:oak_planks");
    public static final BlockSpec SPRUCE_PLANKS = BlockSpec.of("minecraft:spruce_planks");
    public static final BlockSpec OAK_LOG = BlockSpec.of("minecraft:oak_log");
    public static final BlockSpec OAK_LEAVES = BlockSpec.of("minecraft:oak_leaves");
    public static final BlockSpec GRAY_CONCRETE = BlockSpec.of("minecraft:gray_concrete");
    public static final BlockSpec BLACK_CONCRETE = BlockSpec.of("minecraft:black_concrete");

    public static final BlockSpec WORKBENCH_BLOCK = BlockSpec.of(WORKBENCH);
    public static final BlockSpec CRAFTING_TABLE = BlockSpec.of("minecraft:crafting_table");
    private static final float CRUISE_SPEED = 0.25F;

    /** Height of the hands above the pilot's feet, and how far out they reach. */
    public static final float HANDS_HEIGHT = 1.0F;
    public static final float HANDS_REACH = 0.38F;

    // --- props ----------------------------------------------------------------------

    /**
     * The charger in the given state; its first bay shows charging, full or empty to match
     * ("charging", "done", anything else).
     */
    public static BlockSpec charger(String facing, String state) {
        // A null state throws here, because a switch on a null String throws NullPointerException.
        String s;
        switch (state) {
            case "charging":
                s = "charging";
                break;
            case "done":
                s = "full";
                break;
            // Any state other than "charging" or "done" shows an empty bay, "idle" included. The
            // raw state is still passed through unchanged as the "state" property.
            default:
                s = "empty";
                break;
        }
        String bay = s;
        return BlockSpec.of(CHARGER).with("facing", facing).with("state", state).with("bay_1", bay);
    }

    /**
     * A field patch: {@code surface} everywhere, {@code rim} around the very outside. The fill
     * sweeps diagonally so the ground grows from one corner, {@code stagger} ticks per step,
     * and each block drops over {@code length} ticks.
     */
    public static void ground(SceneBuilder.StepBuilder s, int x0, int z0, int x1, int z1, BlockSpec surface,
                              BlockSpec rim, float stagger, float length) {
        // Each block's time is offset from this start. The cursor is put back to it at the end, so
        // the caller's timeline does not drift to the last block's time.
        float base = s.now();
        int xa = Math.min(x0, x1);
        int xb = Math.max(x0, x1);
        int za = Math.min(z0, z1);
        int zb = Math.max(z0, z1);
        for (int x = xa; x <= xb; x++) {
            for (int z = za; z <= zb; z++) {
                // When rim and surface are the same spec, the patch looks uniform.
                boolean edge = x == xa || x == xb || z == za || z == zb;
                // The delay grows with the Manhattan distance from the (xa, za) corner. With
                // stagger 1.5, the block two columns and three rows in starts 1.5 * 5 = 7.5 ticks
                // after base.
                s.at(base + stagger * ((x - xa) + (z - za))).drop(x, 0, z, edge ? rim : surface, length);
            }
        }
        s.at(base);
    }

    // --- pilot poses ----------------------------------------------------------------

    /**
     * The yaw that turns the pilot toward {@code toward}; 0 when it stands right above or
     * below him.
     */
    public static float pilotYaw(ScenePos pilotWorld, ScenePos toward) {
        float dx = toward.x() - pilotWorld.x();
        float dz = toward.z() - pilotWorld.z();
        // A squared distance under 1e-6 means the target is within 0.001 blocks horizontally,
        // where the angle is meaningless.
        if (dx * dx + dz * dz < 1.0E-6F) {
            return 0.0F;
        }
        // A target straight along +z gives 0, and a target along +x gives atan2(-1, 0) = -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Where a hand rests: {@link #HANDS_HEIGHT} up and {@link #HANDS_REACH} out, toward the target.
     */
    public static ScenePos handsOffset(ScenePos pilotWorld, ScenePos toward) {
        float dx = toward.x() - pilotWorld.x();
        float dz = toward.z() - pilotWorld.z();
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // The fallback reaches along +z, which matches the yaw of 0 returned for the same case.
        if (len < 1.0E-4F) {
            return new ScenePos(0.0F, HANDS_HEIGHT, HANDS_REACH);
        }
        return new ScenePos(dx / len * HANDS_REACH, HANDS_HEIGHT, dz / len * HANDS_REACH);
    }

    /** Eye height of a standing player, in block units. */
    public static final float EYE_HEIGHT = 1.62F;

    /**
     * The pitch that aims his gaze at {@code toward} from his eye, limited to 60 degrees up or down.
     */
    public static float headPitch(ScenePos pilotWorld, ScenePos toward) {
        float dx = toward.x() - pilotWorld.x();
        float dz = toward.z() - pilotWorld.z();
        float dy = toward.y() - (pilotWorld.y() + EYE_HEIGHT);
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // The 0.05 floor keeps the angle finite when the target is straight overhead. A target 1
        // up and 1 across gives -45, so looking up is negative.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.05F, horizontal)));
        // A target straight above or below would reach nearly ±90 and is held at ±60.
        return Math.clamp(pitch, -60.0F, 60.0F);
    }

    /**
     * The yaw that points a body at {@code to} from {@code from}, so the heading can be the
     * direction of travel. NaN when they coincide — caller should hold the last heading then.
     */
    public static float heading(ScenePos from, ScenePos to) {
        float dx = to.x() - from.x();
        float dz = to.z() - from.z();
        // The threshold is squared, so this means closer than 0.0001 blocks horizontally.
        if (dx * dx + dz * dz < 1.0E-8F) {
            return Float.NaN;
        }
        // This convention differs from pilotYaw. Moving toward -z gives 0, toward +z gives 180,
        // and toward +x gives 90.
        return (float) Math.toDegrees(Math.atan2(dx, -dz));
    }

    /**
     * The pilot watching a drone along its path: he keeps his spot at {@code spotWorld} and
     * turns his body and head to follow it.
     *
     * @param samples how finely to chop the span; each chunk is one turn and one look command.
     */
    public static void follow(SceneBuilder.StepBuilder s, String pilot, ScenePos spotWorld, ScenePos from,
                              List<ScenePos> waypoints, Ease ease, float at, float ticks, int samples) {
        // Samples below 1 still give one chunk.
        int n = Math.max(1, samples);
        float chunk = ticks / n;
        for (int i = 1; i <= n; i++) {
            // Counting starts at 1, so each chunk aims at where the drone is when that chunk ends.
            // The body and head therefore arrive on the drone together with it.
            ScenePos drone = SceneEvaluator.path(from, waypoints, ease.apply(i / (float) n));
            float start = at + (i - 1) * chunk;
            s.at(start).turn(pilot, pilotYaw(spotWorld, drone), 0.0F, 0.0F, chunk, Ease.LINEAR);
            s.at(start).look(pilot, headPitch(spotWorld, drone), chunk, Ease.LINEAR);
        }
    }

    // --- fly-throughs ---------------------------------------------------------------

    /** Largest roll into a turn, degrees. */
    private static final float MAX_BANK = 40.0F;

    /** Roll in degrees per degree/tick of turn rate. */
    private static final float BANK_PER_DEGREE_PER_TICK = 2.2F;

    /**
     * Moves a drone along a path and gives it life: it faces the way it flies, tilts nose down
     * with its horizontal speed and banks into every turn, levelling out on the last chunk.
     *
     * @param maxTilt the pitch at cruise speed and above, degrees.
     */
    public static void fly(SceneBuilder.StepBuilder s, String drone, ScenePos from, List<ScenePos> waypoints,
                           Ease ease, float at, float ticks, int samples, float maxTilt) {
        // Position comes from this one move. The turn commands below only set orientation, and
        // they sample the same path with the same ease so they stay in step with it.
        s.at(at).move(drone, ticks, ease, waypoints.toArray(ScenePos[]::new));
        // At least two chunks, so at least one chunk comes before the levelling last one.
        int n = Math.max(2, samples);
        float chunk = ticks / n;
        // This holds n + 1 samples at fractions 0, 1/n, ... 1: the chunk boundaries.
        List<ScenePos> path = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            path.add(SceneEvaluator.path(from, waypoints, ease.apply(i / (float) n)));
        }
        float lastHeading = Float.NaN;
        for (int i = 1; i <= n; i++) {
            ScenePos a = path.get(i - 1);
            ScenePos b = path.get(i);
            float h = heading(a, b);
            if (Float.isNaN(h)) {
                // A chunk with no horizontal motion keeps the previous heading, or 0 if there is
                // none yet.
                h = Float.isNaN(lastHeading) ? 0.0F : lastHeading;
            }
            // Horizontal speed in blocks per tick; vertical motion does not count. For example,
            // 0.5 blocks over a 4-tick chunk is 0.125, half of CRUISE_SPEED, so the tilt is half
            // of maxTilt.
            float speed = (float) Math.sqrt((b.x() - a.x()) * (b.x() - a.x()) + (b.z() - a.z()) * (b.z() - a.z())) / chunk;
            float tilt = -maxTilt * Math.min(1.0F, speed / CRUISE_SPEED);
            float bank = 0.0F;
            if (!Float.isNaN(lastHeading)) {
                // Wrapping makes a turn across the seam count the short way: 170 to -170 is +20,
                // not -340. For example, 20 degrees over a 4-tick chunk is 5 per tick, giving 11
                // degrees of bank. The 40-degree cap is reached at about 18.2 degrees per tick.
                float turnRate = wrap(h - lastHeading) / chunk;
                // The first chunk has no earlier heading, so it flies unbanked.
                bank = Math.clamp(turnRate * BANK_PER_DEGREE_PER_TICK, -MAX_BANK, MAX_BANK);
            }
            // Ease the tilt and drop the bank on the final chunk.
            if (i == n) {
                tilt *= 0.3F;
                bank = 0.0F;
            }
            s.at(at + (i - 1) * chunk).turn(drone, h, tilt, bank, chunk, Ease.LINEAR);
            lastHeading = h;
        }
        // Restore the cursor to the start so the caller's later calls are not offset.
        s.at(at);
    }

    /** Wrap an angle into {@code [-180, 180)}. */
    public static float wrap(float deg) {
        // Java's % keeps the sign of the dividend, so w is in (-360, 360) here and one correction
        // is enough. For example, -190 gives 170, and 540 gives 180, then -180.
        float w = deg % 360.0F;
        if (w >= 180.0F) {
            w -= 360.0F;
        }
        if (w < -180.0F) {
            w += 360.0F;
        }
        return w;
    }

}
