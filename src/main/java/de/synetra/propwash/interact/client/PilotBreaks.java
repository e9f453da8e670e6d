package de.synetra.propwash.interact.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.BreakMath;
import de.synetra.propwash.interact.BreakRules;
import de.synetra.propwash.interact.BreakableBlocks;
import de.synetra.propwash.interact.ClearOrder;
import de.synetra.propwash.interact.net.DroneBreakC2S;
import de.synetra.propwash.interact.net.DroneBreakClearC2S;
import de.synetra.propwash.interact.net.DroneBreakClearS2C;
import de.synetra.propwash.interact.net.DroneBreakDeniedS2C;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.sim.BreakContact;
import de.synetra.propwash.sim.BreakReport;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Client-side prediction of a piloted drone breaking blocks. {@link #beforeMove}
 * clamps the move against the blocks it reaches and, when the drone's momentum
 * is enough and the server has cleared those blocks, breaks through them and
 * hands the impact to {@link DroneSim#breakThrough breakThrough}. After each
 * frame the predicted breaks are sent to the server, and the blocks ahead of
 * the drone are put to the server for clearance.
 */
public final class PilotBreaks {
    public static final PilotBreaks INSTANCE = new PilotBreaks();

    /** One identity for every break toast, so they replace each other. */
    public static final Object TOAST_TOKEN = new Object();

    private static final double EPSILON = 1.0e-7;
    /** Most block cells one move may sweep before prediction gives up. */
    private static final int MAX_BLOCKS = 128;
    /** Most break requests queued per frame. */
    private static final int MAX_PENDING = 16;
    /** Most denials remembered at once. */
    private static final int MAX_MEMORY = 32;
    private static final long TOAST_MILLIS = 2500L, TOAST_PAUSE_MILLIS = 3000L;
    private static final long NEVER = Long.MIN_VALUE;
    /** Ticks between look-ahead scans; one less while a backlog is worked off. */
    private static final int SCAN_TICKS = 2;
    private static final double LOOKAHEAD_SECONDS = 1.0, MAX_LOOKAHEAD = 24.0;
    /** How far around the look-ahead box a scan also looks. */
    private static final double SCAN_MARGIN = 6.0;
    /** The most blocks one scan collects. */
    private static final int MAX_SCAN = 4096;
    /** Positions sent per clearance request while a backlog is worked off. */
    private static final int BACKLOG_POSITIONS = 28;
    /**
     * How long a clearance is held, how close to running out it is asked for
     * again, and how soon an unanswered block is asked about again.
     */
    private static final long CLEARED_TICKS = 200L, REFRESH_TICKS = 60L, ASK_AGAIN_TICKS = 20L;
    /** Size above which the clearance maps are pruned. */
    private static final int MAX_TRACKED = 4096;

    /**
     * Scratch vectors: ahead holds the velocity from the start of the last move, and velocity is
     * the working copy during breaks.
     */
    private final Vector3d velocity = new Vector3d(), ahead = new Vector3d();

    /**
     * Blocks the server has cleared for breaking, and the tick that clearance
     * runs out. Not the denial memory of {@link #memory}.
     */
    private final Long2LongOpenHashMap cleared = new Long2LongOpenHashMap();
    /** When each block was last put to the server, so unanswered blocks are not asked at once again. */
    private final Long2LongOpenHashMap asked = new Long2LongOpenHashMap();
    private final List<Ask> scan = new ArrayList<>();
    /** Whether the last scan found more blocks than one request carries. */
    private boolean backlog;
    private @Nullable ClientLevel clearedLevel;
    private long lastScan = NEVER;

    /** Breaks refused for lack of clearance, and clearance requests sent. */
    private int uncleared, clearRequests;

    private final List<Candidate> candidates = new ArrayList<>();
    private final List<Candidate> limiters = new ArrayList<>();
    private final List<DroneBreakC2S> pending = new ArrayList<>();
    /** Denials received or predicted, by where, how far they reach and until when. */
    private final List<Memory> memory = new ArrayList<>();
    private BreakRules.@Nullable Outcome withheld;
    private long lastToastMillis;
    /** Blocks broken by prediction, and break requests sent. */
    private int predicted, requests;

    private PilotBreaks() {
        // NEVER is Long.MIN_VALUE. A block never cleared fails the >= now test in isCleared, and
        // lookups can tell it from a real tick.
        cleared.defaultReturnValue(NEVER);
        asked.defaultReturnValue(NEVER);
    }

    /** Drops the per-move state; keeps denials and clearances. */
    public void reset() {
        candidates.clear();
        limiters.clear();
        pending.clear();
        withheld = null;
    }

    /** Drops the per-move state, the denial memory and all clearances. */
    public void forget() {
        reset();
        memory.clear();
        cleared.clear();
        asked.clear();
        clearedLevel = null;
        lastScan = NEVER;
    }

    /** Breaks refused because the server had not cleared the block. */
    public int uncleared() {
        return uncleared;
    }

    /** Clearance requests sent. */
    public int clearRequests() {
        return clearRequests;
    }

    /** Whether the server's clearance for a block still holds at {@code now}. */
    public boolean isCleared(BlockPos pos, long now) {
        return cleared.get(pos.asLong()) >= now;
    }

    /** Blocks broken by prediction. */
    public int predicted() {
        return predicted;
    }

    /** Break requests sent. */
    public int requests() {
        return requests;
    }

    /**
     * Resolves the move axis by axis against the collected blocks, breaking
     * through the limiting ones whenever that is allowed and the impact is
     * strong enough.
     */
    public void beforeMove(QuadcopterEntity drone, DroneSim sim, Vec3 delta) {
        if (!ClientInteractRules.dronesBreakBlocks() || drone.noPhysics || delta.lengthSqr() <= 0.0
                || drone.pilot().isEmpty()) {
            return;
        }
        // The look-ahead velocity is taken before collect, so clearAhead has it even when
        // prediction gives up below.
        sim.getVelocity(ahead);
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null || !(drone.level() instanceof ClientLevel level)
                || !collect(level, drone, delta)) {
            return;
        }
        // Read again after collect; shatter replaces it after each break.
        sim.getVelocity(velocity);
        GameType mode = minecraft.gameMode.getPlayerMode();
        AABB moving = drone.getBoundingBox();
        // The box is moved by each axis's allowed distance before the next axis is resolved
        // against it.
        for (Direction.Axis axis : Direction.axisStepOrder(delta)) {
            double requested = delta.get(axis);
            if (requested == 0.0) {
                continue;
            }
            double allowed = allowed(axis, moving, requested);
            // Each true from shatter marks at least one candidate broken, so allowed is recomputed
            // and this loop ends once the candidates run out.
            while (Math.abs(allowed) < Math.abs(requested) - EPSILON
                    && shatter(level, player, mode, drone, sim, axis, moving, requested, allowed)) {
                allowed = allowed(axis, moving, requested);
            }
            moving = moving.move(axis == Direction.Axis.X ? allowed : 0.0,
                    axis == Direction.Axis.Y ? allowed : 0.0, axis == Direction.Axis.Z ? allowed : 0.0);
        }
        // Shapes are gathered again on every move and never reused.
        candidates.clear();
    }

    /**
     * Sends the breaks predicted this frame, shows a withheld denial and asks
     * the server about the blocks ahead.
     */
    public void afterFrame(QuadcopterEntity drone, int epoch) {
        // Only sends that succeed while in session are counted. The queue is emptied either way,
        // so unsent breaks are lost.
        if (!pending.isEmpty()) {
            boolean inSession = ClientBus.inSession();
            for (DroneBreakC2S pack : pending) {
                // Stamp each queued break with the drone's id and this frame's epoch.
                DroneBreakC2S stamped = new DroneBreakC2S(drone.getId(), epoch, pack.pos(), pack.vx(),
                        pack.vy(), pack.vz(), pack.axis(), pack.positive());
                if (inSession && ClientNet.sendToServer(stamped)) {
                    requests++;
                }
            }
            pending.clear();
        }
        // withheld is cleared before toasting, so a reason is told at most once.
        BreakRules.Outcome told = withheld;
        withheld = null;
        if (told != null) {
            toast(told);
        }
        clearAhead(drone, epoch);
    }

    /** Hold the server's answer long enough to drill what it cleared. */
    void onClearance(DroneBreakClearS2C payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Answers are ignored for another level, or before clearAhead has tied the maps to one.
        if (level == null || level != clearedLevel) {
            return;
        }
        long now = level.getGameTime();
        for (DroneBreakClearS2C.Entry entry : payload.entries()) {
            long key = entry.pos().asLong();
            if (entry.cleared()) {
                // A clearance holds for CLEARED_TICKS after its answer arrives, not after it was
                // asked for.
                cleared.put(key, now + CLEARED_TICKS);
            } else {
                cleared.remove(key);
                // A block that was too far away may be asked about again right away.
                if (entry.outcome() == BreakRules.Outcome.TOO_FAR) {
                    asked.remove(key);
                }
                // Remember a protected block unless a denial already covers it.
                if (entry.outcome() == BreakRules.Outcome.PROTECTED && remembered(entry.pos(), now) == null) {
                    remember(entry.pos(), entry.outcome(), now);
                }
            }
        }
    }

    private void clearAhead(QuadcopterEntity drone, int epoch) {
        if (!ClientInteractRules.dronesBreakBlocks() || drone.pilot().isEmpty()
                || !(drone.level() instanceof ClientLevel level)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null) {
            return;
        }
        long now = level.getGameTime();
        // Positions belong to one level, so a new level starts both maps over.
        if (level != clearedLevel) {
            cleared.clear();
            asked.clear();
            clearedLevel = level;
            lastScan = NEVER;
        }
        // Rescans every SCAN_TICKS ticks, or every tick during a backlog. The now >= lastScan test
        // makes a clock that went backwards scan at once instead of waiting.
        if (lastScan != NEVER && now >= lastScan && now - lastScan < (backlog ? SCAN_TICKS - 1 : SCAN_TICKS)) {
            return;
        }
        lastScan = now;
        prune(now);

        GameType mode = minecraft.gameMode.getPlayerMode();
        // Look ahead along the velocity, capped in length.
        double lookX = ahead.x * LOOKAHEAD_SECONDS;
        double lookY = ahead.y * LOOKAHEAD_SECONDS;
        double lookZ = ahead.z * LOOKAHEAD_SECONDS;
        double look = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        // A non-finite velocity scans only around the drone's own box.
        if (!Double.isFinite(look)) {
            lookX = 0.0;
            lookY = 0.0;
            lookZ = 0.0;
        } else if (look > MAX_LOOKAHEAD) {
            double clamp = MAX_LOOKAHEAD / look;
            lookX *= clamp;
            lookY *= clamp;
            lookZ *= clamp;
        }
        AABB box = drone.getBoundingBox().expandTowards(lookX, lookY, lookZ).inflate(SCAN_MARGIN);
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX);
        // Only Y is clamped to the level. Out-of-range X and Z fall on chunks that are not loaded
        // and are skipped.
        int y0 = Math.max(level.getMinY(), Mth.floor(box.minY));
        int y1 = Math.min(level.getMaxY(), Mth.floor(box.maxY));
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);

        scan.clear();
        // Blocks are scored relative to the drone's centre, heading and half width.
        Vec3 centre = drone.getBoundingBox().getCenter();
        double halfWidth = 0.5
                * Math.max(drone.getBoundingBox().getXsize(), drone.getBoundingBox().getZsize());
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                // false means unloaded chunks come back null instead of being loaded.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) {
                    continue;
                }
                // Skip sections that cannot hold a breakable block.
                for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
                    int idx = chunk.getSectionIndexFromSectionY(sy);
                    if (idx < 0 || idx >= chunk.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.getSection(idx);
                    if (section.hasOnlyAir()
                            || !section.maybeHas(state -> state.is(BreakableBlocks.DRONE_BREAKABLE))) {
                        continue;
                    }
                    for (int x = Math.max(x0, cx << 4); x <= Math.min(x1, (cx << 4) + 15); x++) {
                        for (int y = Math.max(y0, sy << 4); y <= Math.min(y1, (sy << 4) + 15); y++) {
                            for (int z = Math.max(z0, cz << 4); z <= Math.min(z1, (cz << 4) + 15); z++) {
                                BlockState state =
                                        section.getBlockState(x & 15, y & 15, z & 15);
                                // Past MAX_SCAN the loop still runs, but it adds nothing more.
                                if (!state.is(BreakableBlocks.DRONE_BREAKABLE) || scan.size() >= MAX_SCAN) {
                                    continue;
                                }
                                double score = ClearOrder.score(
                                        x + 0.5 - centre.x, y + 0.5 - centre.y, z + 0.5 - centre.z,
                                        ahead.x, ahead.y, ahead.z, halfWidth);
                                // An infinite score means ClearOrder excludes the block.
                                if (score != Double.POSITIVE_INFINITY) {
                                    mutable.set(x, y, z);
                                    if (wanted(level, player, mode, mutable, state, now))
                                        scan.add(new Ask(mutable.immutable(), score));
                                }
                            }
                        }
                    }
                }
            }
        }
        // More blocks than one request carries is a backlog: scan faster, send fewer.
        backlog = scan.size() > 32;
        if (scan.isEmpty()) {
            return;
        }
        // Ask for the best-scored blocks first.
        scan.sort(Comparator.comparingDouble(Ask::score));
        int cut = backlog ? BACKLOG_POSITIONS : 32;
        // toList copies the positions, so clearing scan below leaves ask intact.
        List<BlockPos> ask = scan.subList(0, Math.min(scan.size(), cut)).stream()
                .map(Ask::pos)
                .toList();
        scan.clear();
        if (!ClientBus.inSession()) {
            return;
        }
        // Blocks are stamped as asked only when the send succeeded, so a failed send is retried on
        // the next scan.
        if (ClientNet.sendToServer(new DroneBreakClearC2S(drone.getId(), epoch, ask))) {
            clearRequests++;
            for (BlockPos pos : ask) {
                asked.put(pos.asLong(), now);
            }
        }
    }

    /**
     * Whether to ask the server to clear a block: its clearance is not fresh,
     * it was not just asked about, it is breakable and nothing denies it here.
     */
    private boolean wanted(ClientLevel level, LocalPlayer player, GameType mode,
            BlockPos pos, BlockState state, long now) {
        long key = pos.asLong();
        long clearedUntil = cleared.get(key);
        // A clearance with more than REFRESH_TICKS left is not renewed. For example, cleared at
        // tick 1000 it holds until 1200 and is asked for again from tick 1140.
        if (clearedUntil != NEVER && clearedUntil - now > REFRESH_TICKS) {
            return false;
        }
        long lastAsked = asked.get(key);
        // A lastAsked in the future, after the clock went back, does not hold off a new ask.
        if (lastAsked != NEVER && now >= lastAsked && now - lastAsked < ASK_AGAIN_TICKS) {
            return false;
        }
        return BreakableBlocks.candidate(level, pos, state)
                && denied(level, player, mode, pos, now) == null;
    }

    private void prune(long now) {
        if (cleared.size() > MAX_TRACKED) {
            // Prunes only expired clearances, and only once the map is over MAX_TRACKED.
            cleared.long2LongEntrySet().removeIf(e -> e.getLongValue() < now);
        }
        if (asked.size() > MAX_TRACKED) {
            // Drops asks old enough to be repeated, and asks stamped in the future.
            asked.long2LongEntrySet().removeIf(e -> now - e.getLongValue() >= ASK_AGAIN_TICKS
                    || e.getLongValue() > now);
        }
        // Still too large after pruning: start over.
        if (cleared.size() > MAX_TRACKED) {
            cleared.clear();
        }
        if (asked.size() > MAX_TRACKED) {
            asked.clear();
        }
    }

    /** A block the server refused: remember it, and toast the reason if it is one to tell. */
    void onDenied(DroneBreakDeniedS2C payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level, the denial is stamped at tick 0.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        BreakRules.Outcome reason = payload.outcome();
        // A denial voids any clearance for that block.
        cleared.remove(payload.pos().asLong());
        remember(payload.pos(), reason, now);
        if (reason.told()) {
            toast(reason);
        }
    }

    /** Remembers a denial, dropping the oldest once the memory is full. */
    private void remember(BlockPos pos, BreakRules.Outcome reason, long now) {
        // Oldest first out.
        if (memory.size() >= MAX_MEMORY) {
            memory.removeFirst();
        }
        memory.add(new Memory(pos, BreakRules.memoryRadius(reason),
                now + BreakRules.memoryTicks(reason), reason));
    }

    private void toast(BreakRules.Outcome reason) {
        long now = System.currentTimeMillis();
        // Toasts within TOAST_PAUSE_MILLIS of the last one are dropped, not queued.
        if (now - lastToastMillis < TOAST_PAUSE_MILLIS) {
            return;
        }
        lastToastMillis = now;
        Minecraft minecraft = Minecraft.getInstance();
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN,
                Component.translatable(reason.messageKey()), null, 0xFFF0A030, TOAST_MILLIS);
    }

    /**
     * Gather every shape the move can reach; false when that is too many, a
     * block is not loaded, or none of them is breakable.
     */
    private boolean collect(ClientLevel level, QuadcopterEntity drone, Vec3 move) {
        candidates.clear();
        // EPSILON pulls in blocks that only touch the swept box.
        AABB volume = drone.getBoundingBox().expandTowards(move).inflate(EPSILON);
        int x0 = Mth.floor(volume.minX), x1 = Mth.floor(volume.maxX);
        // One extra row below catches blocks whose collision shape rises above their own cell,
        // such as fences.
        int y0 = Mth.floor(volume.minY) - 1, y1 = Mth.floor(volume.maxY);
        int z0 = Mth.floor(volume.minZ), z1 = Mth.floor(volume.maxZ);
        // Counted in long so huge boxes cannot overflow. For example, 4×3×4 = 48 cells are
        // collected, while 6×4×6 = 144 exceeds MAX_BLOCKS and prediction gives up.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MAX_BLOCKS) {
            return false;
        }
        CollisionContext context = CollisionContext.of(drone);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        boolean breakable = false;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    at.set(x, y, z);
                    // Any unloaded cell abandons prediction for the whole move.
                    if (!level.isLoaded(at)) {
                        candidates.clear();
                        return false;
                    }
                    BlockState state = level.getBlockState(at);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, at, context);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    VoxelShape world = shape.move(at);
                    if (world.bounds().intersects(volume)) {
                        BlockPos pos = at.immutable();
                        boolean drill = BreakableBlocks.candidate(level, pos, state);
                        breakable |= drill;
                        candidates.add(new Candidate(pos, state, world, drill));
                    }
                }
            }
        }
        // With nothing breakable there is nothing to predict, and the move is left alone.
        if (!breakable) {
            candidates.clear();
        }
        return breakable;
    }

    /** The furthest this one axis can carry the box past the unbroken candidates. */
    private double allowed(Direction.Axis axis, AABB box, double requested) {
        double allowed = requested;
        for (Candidate candidate : candidates) {
            if (!candidate.broken) {
                // collide is given the current allowed distance, so the result only shrinks toward
                // the nearest stop.
                double limit = candidate.shape.collide(axis, box, allowed);
                if (Math.abs(limit) < Math.abs(allowed)) {
                    allowed = limit;
                }
            }
        }
        return allowed;
    }

    /**
     * Tries to break the blocks that limit the move on this axis. The hardest
     * of them sets the threshold; any unbreakable, denied or uncleared one
     * stops the break. True when the drone broke through.
     */
    private boolean shatter(ClientLevel level, LocalPlayer player, GameType mode, QuadcopterEntity drone,
            DroneSim sim, Direction.Axis axis, AABB box, double requested, double allowed) {
        limiters.clear();
        for (Candidate candidate : candidates) {
            // A limiter stops the box at the distance already allowed, within EPSILON. Candidates
            // that would stop it further on are left alone for now.
            if (candidate.broken || Math.abs(candidate.shape.collide(axis, box, requested))
                    > Math.abs(allowed) + EPSILON) {
                continue;
            }
            // One unbreakable limiter blocks the move whatever happens to the others, so nothing
            // is broken.
            if (!candidate.breakable) {
                limiters.clear();
                return false;
            }
            limiters.add(candidate);
        }
        if (limiters.isEmpty()) {
            return false;
        }
        // Speed into the struck face. For example, requested -0.3 on Y with velocity.y -6 gives a
        // normal of 6; moving away gives a negative normal.
        double normal = (requested > 0.0 ? 1.0 : -1.0) * component(velocity, axis);
        double threshold = 0.0;
        // Starts at zero and takes the hardest limiter's threshold.
        for (Candidate candidate : limiters) {
            threshold =
                    Math.max(threshold, BreakableBlocks.threshold(level, candidate.pos, candidate.state, axis));
        }
        BreakMath.Impact impact = BreakMath.of(sim.params().massKg, normal, threshold);
        if (!impact.breaks()) {
            return false;
        }
        long now = level.getGameTime();
        for (Candidate candidate : limiters) {
            // A denied block stops the break; its toast is shown after the frame.
            BreakRules.Outcome reason = denied(level, player, mode, candidate.pos, now);
            if (reason != null) {
                // Only told reasons replace withheld; an untold one keeps any earlier reason.
                withheld = reason.told() ? reason : withheld;
                return false;
            }
        }
        // Blocks the server has not cleared are not broken.
        for (Candidate candidate : limiters) {
            if (!isCleared(candidate.pos, now)) {
                uncleared++;
                return false;
            }
        }
        double vx = velocity.x, vy = velocity.y, vz = velocity.z;
        for (Candidate candidate : limiters) {
            candidate.broken = true;
            // Play the break effect locally.
            level.levelEvent(2001, candidate.pos, Block.getId(candidate.state));
            // Replace the block with its fluid, or air.
            level.setBlock(candidate.pos, level.getFluidState(candidate.pos).createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
            // Breaks past MAX_PENDING are still predicted locally but never sent.
            if (pending.size() < MAX_PENDING) {
                // The epoch is filled in when afterFrame stamps each queued break.
                pending.add(new DroneBreakC2S(drone.getId(), 0, candidate.pos,
                        (float) vx, (float) vy, (float) vz, axis.ordinal(), requested > 0.0));
            }
            predicted++;
        }
        // The union of the broken shapes, and a seed from their positions.
        AABB hole = limiters.getFirst().shape.bounds();
        long seed = 0L;
        for (Candidate candidate : limiters) {
            hole = hole.minmax(candidate.shape.bounds());
            // Order-dependent 31-multiplier hash of the limiter positions. Overflow wraps, as long
            // arithmetic does.
            seed = seed * 31L + candidate.pos.asLong();
        }
        BreakContact contact =
                new BreakContact(BreakMath.shardMass(threshold),
                        hole.minX, hole.minY, hole.minZ, hole.maxX, hole.maxY, hole.maxZ,
                        ClientInteractRules.breakImpact(), seed);
        // The count is compared after breakThrough because lastBreak may still hold an earlier
        // break. Effects play only when this call added one.
        int broken = sim.breakCount();
        // The push points against the motion, away from the struck face.
        double direction = requested > 0.0 ? -1.0 : 1.0;
        sim.breakThrough(axis == Direction.Axis.X ? direction : 0.0, axis == Direction.Axis.Y ? direction : 0.0,
                axis == Direction.Axis.Z ? direction : 0.0, impact.absorbed(), contact);
        BreakReport crash = sim.lastBreak();
        if (crash != null && sim.breakCount() != broken) {
            for (Candidate candidate : limiters) {
                BreakEffects.spray(level, drone, candidate.pos, candidate.state, candidate.shape.bounds(), axis,
                        requested > 0.0, vx, vy, vz, crash);
            }
            BreakEffects.sound(level, drone, limiters.getFirst().state, crash);
        }
        // The break slowed the drone; the rest of the move uses its new velocity.
        sim.getVelocity(velocity);
        return true;
    }

    private BreakRules.@Nullable Outcome denied(ClientLevel level, LocalPlayer player, GameType mode, BlockPos pos,
            long now) {
        // The first matching check gives the reason.
        if (player.blockActionRestricted(level, pos, mode)) {
            return BreakRules.Outcome.GAME_MODE;
        }
        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return BreakRules.Outcome.PROTECTED;
        }
        if (BreakableBlocks.courseFrame(level, pos)) {
            return BreakRules.Outcome.COURSE;
        }
        return remembered(pos, now);
    }

    /** The remembered denial covering a block, dropping expired or implausibly long ones first. */
    private BreakRules.@Nullable Outcome remembered(BlockPos pos, long now) {
        // Entries more than 2400 ticks out are dropped too, such as entries stamped before the
        // game clock went back.
        memory.removeIf(entry -> entry.until() < now || entry.until() - now > 2400L);
        for (Memory entry : memory) {
            // A radius of zero or less matches only the exact block. Otherwise it matches a sphere
            // by squared distance between block positions.
            if (entry.radius() <= 0.0 ? entry.pos().equals(pos)
                    : entry.pos().distSqr(pos) <= entry.radius() * entry.radius()) {
                return entry.outcome();
            }
        }
        return null;
    }

    private static double component(Vector3d vector, Direction.Axis axis) {
        return switch (axis) {
            case X -> vector.x;
            case Y -> vector.y;
            case Z -> vector.z;
        };
    }

    private static final class Candidate {
        private final BlockPos pos;
        private final BlockState state;
        private final VoxelShape shape;
        private final boolean breakable;
        private boolean broken;

        private Candidate(BlockPos pos, BlockState state, VoxelShape shape, boolean breakable) {
            this.pos = pos;
            this.state = state;
            this.shape = shape;
            this.breakable = breakable;
        }
    }

    /** A block to ask about, with its scan score. */
    private record Ask(BlockPos pos, double score) {
    }

    /** A remembered denial around a block, until a tick, with its reason. */
    private record Memory(BlockPos pos, double radius, long until, BreakRules.Outcome outcome) {
    }
}
