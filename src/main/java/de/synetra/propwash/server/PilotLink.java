package de.synetra.propwash.server;

import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Everything the server has decided for one pilot and their drone.
 *
 * <p>Public access is read-only.
 */
public final class PilotLink {

	/**
	 * Fields are package-private so the owning package can update them. Outside code only sees the
	 * accessors.
	 */
	final UUID pilotId;
	final QuadcopterEntity drone;

	@Nullable ServerPlayer pilot;
	AnchorRules.Decision decision = AnchorRules.Decision.LIMITED;
	boolean anchored;
	int viewDistance;
	int wantedViewDistance;
	double distance;
	int hiddenTicks;

	@Nullable ChunkPos anchorCenter;
	/** {@code Long.MIN_VALUE} until first set. */
	long lastSection = Long.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE marks no move tick recorded yet.
	 */
	int lastMoveTick = Integer.MIN_VALUE;

	/**
	 * Both scans start unrestricted until a real scan replaces them.
	 */
	GeneratedArea.Scan area = GeneratedArea.unrestricted();
	GeneratedArea.Scan scannedArea = GeneratedArea.unrestricted();
	long areaChunk = Long.MIN_VALUE;
	int areaVersion = -1;
	int areaRadius = -1;
	@Nullable Spot droneTicket;
	@Nullable Spot viewTicket;
	@Nullable Spot lookahead;
	int lookaheadChunks;
	boolean generates;

	List<GeneratedCover.Square> cover = List.of();
	@Nullable Cover stableCover;
	long coverChunk = Long.MIN_VALUE;
	int coverVersion = -1;
	int coverRadius = -1;
	/** The boundary face mask currently held, and the chunk and version it was computed for. */
	EdgeMask edge = EdgeMask.NONE;
	long edgeChunk = Long.MIN_VALUE;
	int edgeVersion = -1;
	/** What the owning client was last sent. */
	GenerationEdgeS2C lastEdge = GenerationEdgeS2C.OFF;
	/** Recent position and velocity of the drone. */
	final Lookahead motion = new Lookahead();
	RangeStatusS2C lastStatus = RangeStatusS2C.IDLE;

	PilotLink(UUID pilotId, QuadcopterEntity drone) {
		this.pilotId = pilotId;
		this.drone = drone;
	}

	public UUID pilotId() {
		return pilotId;
	}

	public QuadcopterEntity drone() {
		return drone;
	}

	public @Nullable ServerPlayer pilot() {
		return pilot;
	}

	public AnchorRules.Decision decision() {
		return decision;
	}

	public boolean anchored() {
		return anchored;
	}

	/** The view radius applied, or {@code 0} when not anchored. */
	public int viewDistance() {
		// The field may keep an old value after anchoring stops, and this hides it.
		return anchored ? viewDistance : 0;
	}

	public int wantedViewDistance() {
		return wantedViewDistance;
	}

	public double distance() {
		return distance;
	}

	public GeneratedArea.Scan area() {
		return area;
	}

	public boolean generatesChunks() {
		return generates;
	}

	/** Speed in blocks per second, see {@link Lookahead#speedPerSecond}. */
	public double estimatedSpeed() {
		return motion.speedPerSecond();
	}

	public List<GeneratedCover.Square> cover() {
		// Read into a local once so the null check and the use see the same object.
		Cover stable = stableCover;
		return stable != null ? stable.squares() : List.of();
	}

	/** The per-chunk boundary the client draws from. */
	public EdgeMask edge() {
		return edge;
	}

	public @Nullable ChunkPos lookahead() {
		return lookahead != null ? lookahead.pos() : null;
	}

	public int lookaheadRadius() {
		// -1 matches the no-anchor value returned by Lookahead.radius.
		return lookahead != null ? lookahead.radius() : -1;
	}

	/** A ticket position and radius on a level. */
	record Spot(ServerLevel level, ChunkPos pos, int radius) {
	}

	/** Computed squares and the level they were computed for. */
	record Cover(ServerLevel level, List<GeneratedCover.Square> squares) {
	}
}
