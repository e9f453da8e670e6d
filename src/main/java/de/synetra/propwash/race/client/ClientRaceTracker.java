package de.synetra.propwash.race.client;

import de.synetra.propwash.audio.client.AudioHooks;
import de.synetra.propwash.audio.client.Beep;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.AssistReasons;
import de.synetra.propwash.race.CourseData;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.CourseLaps;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GhostLook;
import de.synetra.propwash.race.GhostRecorder;
import de.synetra.propwash.race.GhostTrack;
import de.synetra.propwash.race.LapTracker;
import de.synetra.propwash.race.RaceClock;
import de.synetra.propwash.race.RaceFormat;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.jspecify.annotations.Nullable;

/** Runs the live run against the quad the pilot actually flies, and presents what happens. */
public final class ClientRaceTracker {
	/**
	 * This is the single instance, since the constructor is private.
	 */
	public static final ClientRaceTracker INSTANCE = new ClientRaceTracker();

	public static final double START_SELECT_RANGE = 64.0D;

	public static final double COUNTDOWN_RANGE = 24.0D;

	public static final long GO_LIGHT_NANOS = 1_000_000_000L;

	/**
	 * The multiplication comes before the division, which keeps the integer result exact:
	 * 1_000_000_000 * 5 / 2 = 2_500_000_000 ns, i.e. 2.5 s.
	 */
	public static final long LOBBY_STALE_NANOS = GO_LIGHT_NANOS * 5 / 2;

	private static final Quaternionfc LEVEL = new Quaternionf();
	
	private static final int HUD_DECIMALS = 2;

	private final LapTracker tracker = new LapTracker();

	private final GhostRecorder recorder = new GhostRecorder();

	private final GhostLibrary ghosts = new GhostLibrary();

	private final RaceClock clock = new RaceClock();

	private @Nullable Consumer<LapTracker.Event> eventListener;

	private boolean wasArmed;

	private @Nullable Vec3 lastPosition;

	// True while a race is waiting on the standing start after "Try again"; cleared when the
	// motors next spool up.
	private boolean resetStart;

	// Assists of the lap being flown, assists active right now, and those of the last completed lap.
	private AssistReasons lapAssist = AssistReasons.NONE;
	private AssistReasons assistNow = AssistReasons.NONE;
	private AssistReasons lastLapAssist = AssistReasons.NONE;

	// Key of the flown frame, so a rebuilt drone ghosts against the set that was flown.
	private String frame = "";

	// Body the flown quad wears, so its replays do too.
	private @Nullable GhostLook look;

	// Version of the reference set the tracker's splits belong to, so a fresh ghost is picked up.
	private int referenceVersion = -1;

	// When the field was released (the GO event).
	private long goAt = Long.MIN_VALUE;

	// Total countdown of this heat.
	private long countdownTotal;

	// Heat being filled, or 0.
	private int lobbyCourse = 0;

	private boolean lobbyMember;

	private List<String> lobbyPilots = List.of();

	private long lobbyDeadline;

	private long lobbyUpdated;

	private int startPilots;

	private ClientRaceTracker() {}
	
	public LapTracker tracker() {
		return this.tracker;
	}

	public GhostRecorder recorder() {
		return this.recorder;
	}

	/** Source for the ghost race. */
	public GhostLibrary ghosts() {
		return this.ghosts;
	}

	/** Race clock time; stands still while the game is paused. */
	public long now() {
		return this.clock.now(Util.getNanos());
	}

	public boolean paused() {
		return this.clock.paused();
	}

	/** Listener that receives every tracker event after it has been presented. */
	public void setEventListener(@Nullable Consumer<LapTracker.Event> listener) {
		this.eventListener = listener;
	}

	public @Nullable Vec3 lastPosition() {
		return this.lastPosition;
	}

	public int courseId() {
		return this.tracker.courseId();
	}

	public @Nullable CourseData course() {
		int id = this.tracker.courseId();
		// Id 0 means no course is selected.
		return id == 0 ? null : ClientCourses.get(id);
	}

	/** Authored index of the gate the run is heading for, or -1. */
	public int nextGateIndex() {
		CourseData course = course();
		int i = this.tracker.nextGate();
		// The tracker's next-gate position is mapped to the gate's authored index. Anything
		// outside the list gives -1.
		return course == null || i < 0 || i >= course.gates().size() ? -1 : course.gates().get(i).index();
	}

	/** Authored index of the first gate, or -1. */
	public int startGateIndex() {
		CourseData course = course();
		return course == null || course.gates().isEmpty() ? -1 : course.gates().getFirst().index();
	}

	// Countdown readouts.
	public boolean countdownActive() {
		return this.tracker.phase() == LapTracker.Phase.COUNTDOWN;
	}

	public long countdownTotalNanos() {
		return this.countdownTotal;
	}

	// Time since GO, or Long.MAX_VALUE before any.
	public long sinceGoNanos() {
		// Checking the sentinel first matters: now() minus Long.MIN_VALUE would overflow, so
		// before any GO this returns Long.MAX_VALUE rather than a wrapped negative.
		return this.goAt == Long.MIN_VALUE ? Long.MAX_VALUE : now() - this.goAt;
	}

	// Whether the lap being flown is assisted.
	public boolean lapAssisted() {
		return this.lapAssist.any();
	}

	public int lapAssist() {
		return this.lapAssist.mask();
	}

	// Assists active right now, ahead of the per-lap snapshot.
	public int assistNow() {
		return this.assistNow.mask();
	}

	public int lastLapAssist() {
		return this.lastLapAssist.mask();
	}

	public AssistReasons lapReasons() {
		return this.lapAssist;
	}

	public AssistReasons reasonsNow() {
		return this.assistNow;
	}

	public AssistReasons lastLapReasons() {
		return this.lastLapAssist;
	}

	public String frame() {
		return this.frame;
	}

	// Lobby readouts.
	public int lobbyCourse() {
		return this.lobbyCourse;
	}

	public boolean lobbyMember() {
		return this.lobbyMember;
	}

	public List<String> lobbyPilots() {
		// Client-side aging, so a dropped close cannot strand the lobby.
		return Util.getNanos() - this.lobbyUpdated > LOBBY_STALE_NANOS ? List.of() : this.lobbyPilots;
	}

	public long lobbyRemainingNanos() {
		return Math.max(0L, this.lobbyDeadline - Util.getNanos());
	}

	public int startPilots() {
		return this.startPilots;
	}

	/** Leaving the world cancels the run without reporting it. */
	void reset() {
		// The abort comes before clearCourse, so it still refers to the course being run.
		long now = now();
		this.tracker.abort(now, LapTracker.AbortReason.SESSION_ENDED);
		this.tracker.clearCourse(now);
		this.tracker.resetPosition();
		// The drained events, including the abort queued above, are discarded without dispatch,
		// which is what keeps leaving the world out of the reports and the HUD.
		this.tracker.drainEvents();
		this.recorder.reset();
		this.ghosts.clear();
		this.wasArmed = false;
		this.resetStart = false;
		this.lapAssist = AssistReasons.NONE;
		this.lastLapAssist = AssistReasons.NONE;
		this.referenceVersion = -1;
		this.goAt = Long.MIN_VALUE;
		// A heat waiting to be filled is dropped locally without telling the server.
		clearLobby();
		this.lastPosition = null;
		RaceHud.clear();
	}

	private void clearLobby() {
		this.lobbyCourse = 0;
		this.lobbyMember = false;
		this.lobbyPilots = List.of();
		this.lobbyDeadline = 0;
	}

	/** Called once per rendered frame; tracks the controllable quad, not the camera. */
	void onFrame(Minecraft minecraft) {
		// The pause state is handed to the clock every frame, before the early return, so the
		// clock can freeze and resume even while nothing else runs.
		this.clock.setPaused(minecraft.isPaused(), Util.getNanos());
		// While paused, no position reaches the tracker, so time frozen by the clock cannot show
		// up as a gap in splits or ghost samples.
		if (minecraft.level == null || minecraft.player == null || this.clock.paused()) {
			return;
		}
		long now = now();
		PilotSession session = PilotSession.INSTANCE;
		QuadcopterEntity drone = session.isActive() ? session.drone() : null;
		if (drone == null) {
			LapTracker.Phase phase = this.tracker.phase();
			if (phase == LapTracker.Phase.RACING || phase == LapTracker.Phase.COUNTDOWN) {
				this.tracker.abort(now, LapTracker.AbortReason.SESSION_ENDED);
			}
			// Unmounting splits nothing; player position must never be measured by a run.
			this.tracker.resetPosition();
			this.wasArmed = false;
			this.assistNow = AssistReasons.NONE;
			// Leaving the drone leaves any lobby.
			if (this.lobbyMember) {
				leaveLobby();
			}
			this.lastPosition = null;
			dispatch();
			return;
		}
		// The tracker measures the centre of the bounding box, e.g. Y 64.0 with height 0.5 gives
		// 64.25, while the recorder below samples the plain entity position.
		Vec3 pos = new Vec3(drone.getX(), drone.getY() + drone.getBbHeight() * 0.5D, drone.getZ());
		boolean armed = drone.isArmed();
		this.frame = drone.build().frame().key();
		if (this.look == null || !this.look.matches(drone.build(), drone.paint())) {
			this.look = GhostLook.of(drone.build(), drone.paint());
		}
		this.assistNow = AssistText.evaluate(session, drone);
		RaceConfig config = RaceConfig.CONFIG.get();
		// Course detection runs every frame; it decides which course the countdown belongs to.
		selectCourse(minecraft, pos, now);
		applyLapTarget();
		syncGhosts(minecraft);
		// Standing start on arming near the start gate.
		LapTracker.Phase phase = this.tracker.phase();
		boolean active = phase == LapTracker.Phase.RACING || phase == LapTracker.Phase.COUNTDOWN;
		// Only the rising edge of arming counts. Because unmounting and "Try again" set wasArmed
		// to false, a drone that is still armed is treated as freshly armed on the next frame.
		if (armed && !this.wasArmed) {
			if (standingStart(config) && !active && !this.lobbyMember && nearStart(pos)) {
				requestStart(now, config);
			}
			// A reset start lasts for one arming only.
			this.resetStart = false;
		}
		this.wasArmed = armed;
		// Any assist during a racing lap marks the whole lap as assisted.
		if (this.tracker.racing() && this.assistNow.any()) {
			// Only reasons not yet seen this lap are announced. Each new assist produces one
			// message per lap, while all of them accumulate into lapAssist.
			AssistReasons fresh = this.assistNow.without(this.lapAssist.mask());
			this.lapAssist = this.lapAssist.plus(this.assistNow);
			if (fresh.any()) {
				String key = savesAssisted() ? "propwash.race.msg.assist_now_saved" : "propwash.race.msg.assist_now";
				RaceHud.message(Component.translatable(key, AssistText.reasons(fresh)), 0xFFE066, 4_000_000_000L);
			}
		}
		this.lastPosition = pos;
		// Order per frame: the tracker is updated, the ghost sample for this frame is taken, and
		// only then are events dispatched. The recorder therefore hears of a lap boundary after it
		// has already received this frame's sample.
		this.tracker.update(now, pos.x, pos.y, pos.z);
		// Sampled every frame for the ghost recording.
		this.recorder.sample(now, drone.getX(), drone.getY(), drone.getZ(), drone.orientation());
		dispatch();
	}

	/**
	 * Feeds the tracker a position and dispatches its results, bypassing the Minecraft and
	 * clock state.
	 */
	public void feed(long nanos, Vec3 position) {
		this.lastPosition = position;
		this.tracker.update(nanos, position.x, position.y, position.z);
		// Fed positions have no drone, so the ghost sample gets a level identity orientation.
		this.recorder.sample(nanos, position.x, position.y, position.z, LEVEL);
		dispatch();
	}

	/** Loads the ghost set for the current course and refreshes the reference splits when it changed. */
	private void syncGhosts(Minecraft minecraft) {
		CourseData course = course();
		if (course == null) {
			return;
		}
		this.ghosts.ensure(minecraft, course, this.frame);
		if (this.referenceVersion != this.ghosts.version()) {
			this.referenceVersion = this.ghosts.version();
			this.tracker.setReference(this.ghosts.referenceSplits());
		}
	}

	/** Syncs the ghosts for the given frame. */
	public void syncGhostsFor(Minecraft minecraft, String frame) {
		this.frame = frame;
		syncGhosts(minecraft);
	}

	/** Hand the standing start to the server when it is answering, else light it locally. */
	private void requestStart(long now, RaceConfig config) {
		// Without the lobby channel the countdown runs locally as a one-pilot heat. Seconds become
		// nanos in long arithmetic, e.g. 3 gives 3_000_000_000.
		if (ClientNet.canSend(RacePayloads.LobbyC2S.TYPE)) {
			ClientNet.sendToServer(new RacePayloads.LobbyC2S(
					RacePayloads.LobbyAction.JOIN, this.tracker.courseId(), config.countdownSeconds));
		} else {
			beginCountdown(now, config.countdownSeconds * 1_000_000_000L, 1);
		}
	}

	private void leaveLobby() {
		if (ClientNet.canSend(RacePayloads.LobbyC2S.TYPE)) {
			ClientNet.sendToServer(new RacePayloads.LobbyC2S(RacePayloads.LobbyAction.LEAVE, this.lobbyCourse, 0));
		}
		clearLobby();
	}

	/** Starts a countdown for a heat of the given number of pilots. */
	public boolean beginCountdown(long now, long durationNanos, int pilots) {
		// The stored total is clamped at zero for the readout, but the tracker receives the
		// duration as given.
		this.countdownTotal = Math.max(0L, durationNanos);
		this.startPilots = pilots;
		return this.tracker.beginCountdown(now, durationNanos);
	}

	void onLobby(RacePayloads.LobbyS2C packet) {
		// An empty pilot list closes a lobby. It clears local state only when it names the course
		// being tracked, so a close for another course leaves this one alone.
		if (packet.pilots().isEmpty()) {
			if (packet.courseId() == this.lobbyCourse) {
				clearLobby();
			}
			return;
		}
		// This must be computed before lobbyMember is overwritten. The beep then plays only on the
		// transition into membership, not on every refresh.
		boolean entered = packet.member() && !this.lobbyMember;
		this.lobbyCourse = packet.courseId();
		this.lobbyMember = packet.member();
		this.lobbyPilots = packet.pilots();
		this.lobbyUpdated = Util.getNanos();
		// The deadline counts from the packet's arrival.
		this.lobbyDeadline = this.lobbyUpdated + packet.remainingNanos();
		if (entered) {
			AudioHooks.beep(Beep.GATE);
		}
	}

	/** Arms the countdown when the pilot flies a drone and the course is known locally. */
	void onStart(Minecraft minecraft, RacePayloads.RaceStartS2C start) {
		// The heat has started; the lobby is over.
		clearLobby();
		PilotSession session = PilotSession.INSTANCE;
		QuadcopterEntity drone = session.isActive() ? session.drone() : null;
		// Without a course locally there is no start line and nothing to gate on.
		CourseData course = ClientCourses.get(start.courseId());
		if (drone == null || course == null || course.gates().isEmpty() || minecraft.level == null) {
			return;
		}
		long now = now();
		LapTracker.Phase phase = this.tracker.phase();
		if (phase == LapTracker.Phase.RACING || phase == LapTracker.Phase.COUNTDOWN) {
			this.tracker.abort(now, LapTracker.AbortReason.RESTART);
		}
		this.tracker.setCourse(course.id(), ClientCourses.geometry(course), now);
		applyLapTarget();
		syncGhosts(minecraft);
		beginCountdown(now, start.countdownNanos(), start.pilots());
		// The heat message appears only when more than one pilot is racing. A solo start says
		// nothing here.
		if (start.pilots() > 1) {
			RaceHud.message(Component.translatable("propwash.race.msg.heat", start.pilots()), 0xFFE066);
		}
		dispatch();
	}

	/** Re-derives the active course from the given position on demand. */
	public void selectCourseAt(Minecraft minecraft, Vec3 position) {
		selectCourse(minecraft, position, now());
		dispatch();
	}

	/** Lap target from the course's own lap count, falling back to the config default. */
	private void applyLapTarget() {
		CourseData course = course();
		// With no course, -1 is passed as the course's lap count.
		this.tracker.setLapTarget(CourseLaps.resolve(course == null ? -1 : course.laps(),
				RaceConfig.CONFIG.get().laps));
	}

	/** A standing start is due when configured, after a reset, or while a lobby is open for this course. */
	private boolean standingStart(RaceConfig config) {
		// An open lobby forces a standing start only when it is for the course the tracker
		// currently holds.
		boolean waiting = !lobbyPilots().isEmpty() && this.lobbyCourse == this.tracker.courseId();
		return config.countdown || this.resetStart || waiting;
	}

	/** "Try again": a fresh run for the flown course, waiting on the standing start. */
	void onHomeReset(QuadcopterEntity drone) {
		long now = now();
		LapTracker.Phase phase = this.tracker.phase();
		if (phase == LapTracker.Phase.RACING || phase == LapTracker.Phase.COUNTDOWN) {
			this.tracker.abort(now, LapTracker.AbortReason.RESET);
		}
		if (this.lobbyMember) {
			leaveLobby();
		}
		this.tracker.resetPosition();
		this.lastPosition = null;
		this.wasArmed = false;
		this.resetStart = true;
		dispatch();
	}

	public boolean resetStartPending() {
		return this.resetStart;
	}

	public boolean nearStart(Vec3 pos) {
		CourseData course = course();
		if (course == null || course.gates().isEmpty()) {
			return false;
		}
		GateGeometry start = course.gates().getFirst().geometry();
		// The distance is compared squared: 24 * 24 = 576, measured to the first gate's centre.
		return pos.distanceToSqr(start.centerX(), start.centerY(), start.centerZ()) <= COUNTDOWN_RANGE * COUNTDOWN_RANGE;
	}

	private void selectCourse(Minecraft minecraft, Vec3 pos, long now) {
		if (minecraft.level == null) {
			return;
		}
		String dim = minecraft.level.dimension().identifier().toString();
		LapTracker.Phase phase = this.tracker.phase();
		int previous = this.tracker.courseId();
		// A run's course is fixed for its life; circling it must not flip to a neighbour.
		if (phase == LapTracker.Phase.RACING || phase == LapTracker.Phase.COUNTDOWN) {
			CourseData held = ClientCourses.get(previous);
			if (held != null && held.dimension().equals(dim) && !held.gates().isEmpty()) {
				this.tracker.setCourse(previous, ClientCourses.geometry(held), now);
			} else {
				this.tracker.clearCourse(now);
			}
			afterCourseChange(previous);
			return;
		}
		CourseData best = null;
		// The radius is compared squared: 64 * 64 = 4096. Only a strictly closer start gate
		// replaces the current best, so a tie keeps whichever course ClientCourses.all() lists
		// first.
		double bestSq = START_SELECT_RANGE * START_SELECT_RANGE;
		for (CourseData c : ClientCourses.all()) {
			if (!c.dimension().equals(dim) || c.gates().isEmpty()) {
				continue;
			}
			GateGeometry start = c.gates().getFirst().geometry();
			double d = pos.distanceToSqr(start.centerX(), start.centerY(), start.centerZ());
			if (d < bestSq) {
				bestSq = d;
				best = c;
			}
		}
		if (best == null) {
			// A finished run keeps its course out of range, so its result stays bound to it.
			// Otherwise leaving range clears the course, but only if one was set.
			if (previous != 0 && phase != LapTracker.Phase.FINISHED) {
				this.tracker.clearCourse(now);
			}
			afterCourseChange(previous);
			return;
		}
		this.tracker.setCourse(best.id(), ClientCourses.geometry(best), now);
		afterCourseChange(previous);
	}

	private void afterCourseChange(int previous) {
		if (this.tracker.courseId() != previous) {
			// Invalidating the cached version makes the next syncGhosts load the reference splits
			// for the new course.
			this.referenceVersion = -1;
		}
	}

	private void dispatch() {
		List<LapTracker.Event> events = this.tracker.drainEvents();
		if (events.isEmpty()) {
			return;
		}
		for (LapTracker.Event event : events) {
			// Assists of the lap the event belongs to, taken before recordGhost moves on.
			AssistReasons held = this.lapAssist;
			boolean personalBest = recordGhost(event, held);
			present(event, held, personalBest);
			report(event, held);
			if (this.eventListener != null) {
				this.eventListener.accept(event);
			}
		}
	}

	/**
	 * Records ghost laps and rolls the per-lap assist snapshot over; returns whether a completed
	 * lap was taken into the ghost library.
	 */
	private boolean recordGhost(LapTracker.Event event, AssistReasons held) {
		boolean preserved = false;
		switch (event.type()) {
			// START and GO both open a lap. Only GO sets the time since release.
			case START, GO -> {
				this.recorder.onLapStart(this.tracker.courseId(), event.nanos());
				// The new lap starts with the assists active now.
				this.lapAssist = this.assistNow;
				this.ghosts.useAssisted(this.lapAssist.any() && savesAssisted());
				if (event.type() == LapTracker.EventType.GO) {
					this.goAt = event.nanos();
				}
				CourseData course = course();
				if (course != null) {
					this.ghosts.requestRecord(course, false);
				}
			}
			case LAP -> {
				CourseData course = course();
				int layout = course == null ? 0 : course.layoutHash();
				GhostTrack track = this.recorder.onLapComplete(event.valueNanos(), event.nanos(), this.frame, layout);
				// The look is attached only if it was taken from the same frame as the recording.
				// syncGhostsFor can change frame without the look following.
				if (track != null && this.look != null && this.look.build().frame().key().equals(this.frame)) {
					track = track.withLook(this.look);
				}
				if (track != null && course != null) {
					preserved = this.ghosts.offerLap(Minecraft.getInstance(), course, track,
							held.any(), savesAssisted());
					// Recording the version here keeps the next syncGhosts from reloading splits
					// that were just set.
					if (preserved) {
						this.referenceVersion = this.ghosts.version();
						this.tracker.setReference(this.ghosts.referenceSplits());
					}
				}
				// The finished lap's snapshot is kept for readouts before the next lap inherits
				// whatever assists are active now.
				this.lastLapAssist = held;
				// The next lap starts with the assists active now.
				this.lapAssist = this.assistNow;
				this.ghosts.useAssisted(this.lapAssist.any() && savesAssisted());
			}
			case FINISH, ABORT -> this.recorder.stop();
			default -> {
			}
		}
		return preserved;
	}

	private void present(LapTracker.Event event, AssistReasons held, boolean personalBest) {
		int course = this.tracker.courseId();
		int gateCount = this.tracker.gates().size();
		switch (event.type()) {
			case START -> {
				AudioHooks.beep(Beep.GATE);
				RaceHud.message(Component.translatable("propwash.race.msg.start",
						CourseEditScreen.ref(course), lapLabel()), 0x55FF77);
				announceStartAssist();
			}
			case GO -> {
				AudioHooks.beep(Beep.GO);
				RaceHud.big(Component.translatable("propwash.race.msg.go"), 0x55FF77, 900_000_000L);
				announceStartAssist();
			}
			case LAP -> {
				AudioHooks.beep(Beep.LAP);
				Component text = event.hasDelta()
						? Component.translatable("propwash.race.msg.lap_delta",
								event.lap(), RaceFormat.time(event.valueNanos(), HUD_DECIMALS),
								RaceFormat.delta(event.deltaNanos(), HUD_DECIMALS))
						: Component.translatable("propwash.race.msg.lap", event.lap(),
								RaceFormat.time(event.valueNanos(), HUD_DECIMALS));
				RaceHud.message(text, event.hasDelta() ? deltaColor(event.deltaNanos()) : 0xFFFFFF,
						4_000_000_000L);
				if (personalBest) {
					String key = held.any()
							? "propwash.race.msg.personal_best_assisted"
							: "propwash.race.msg.personal_best";
					RaceHud.message(Component.translatable(key), 0xFFAA00,
							4_000_000_000L);
				} else if (event.best() && event.hasDelta()) {
					RaceHud.message(Component.translatable("propwash.race.msg.best"), 0xFFAA00,
							4_000_000_000L);
				}
				// Name the assists of an assisted lap.
				if (held.any()) {
					String key = savesAssisted() ? "propwash.race.msg.assisted_saved"
							: "propwash.race.msg.assisted_because";
					RaceHud.message(Component.translatable(key, AssistText.reasons(held)), 0xBBBBBB,
							4_000_000_000L);
				}
			}
			case FINISH -> {
				AudioHooks.beep(Beep.FINISH);
				// The chat summary uses the default time format, while the HUD lines use
				// HUD_DECIMALS.
				String total = RaceFormat.time(event.valueNanos());
				String best = RaceFormat.time(this.tracker.bestLapNanos());
				RaceHud.big(Component.translatable("propwash.race.msg.finish_big"), 0xFFAA00, 2_500_000_000L);
				RaceHud.message(Component.translatable("propwash.race.msg.finish",
						RaceFormat.time(event.valueNanos(), HUD_DECIMALS),
						RaceFormat.time(this.tracker.bestLapNanos(), HUD_DECIMALS)), 0xFFAA00, 6_000_000_000L);
				Minecraft minecraft = Minecraft.getInstance();
				if (minecraft.player != null) {
					minecraft.player.sendSystemMessage(Component
							.translatable("propwash.race.msg.summary",
									CourseEditScreen.ref(course), event.lap(), total, best)
							.withStyle(ChatFormatting.GOLD));
				}
			}
			case ABORT -> {
				LapTracker.AbortReason reason = event.reason();
				// A session ending, such as unmounting or leaving the world, aborts silently. A
				// null reason shows nothing.
				if (reason != null && reason != LapTracker.AbortReason.SESSION_ENDED) {
					// The message key comes from the enum name. Locale.ROOT keeps the lowercasing
					// the same in every default locale.
					RaceHud.message(Component.translatable("propwash.race.msg.abort." + reason.name()
							.toLowerCase(Locale.ROOT)), 0xBBBBBB);
				}
			}
			case COUNTDOWN -> AudioHooks.beep(Beep.COUNTDOWN);
			case GATE -> {
				AudioHooks.beep(Beep.GATE);
				CourseElement kind = kindOf(event.gate());
				if (kind.gate()) {
					if (event.hasDelta()) {
						String key = this.tracker.hasReference()
								? "propwash.race.msg.gate_ghost" : "propwash.race.msg.gate_delta";
						RaceHud.message(Component.translatable(key,
								event.gate() + 1, gateCount,
								RaceFormat.time(event.valueNanos(), HUD_DECIMALS),
								RaceFormat.delta(event.deltaNanos(), HUD_DECIMALS)),
								deltaColor(event.deltaNanos()));
					} else {
						RaceHud.message(Component.translatable("propwash.race.msg.gate",
								event.gate() + 1, gateCount,
								RaceFormat.time(event.valueNanos(), HUD_DECIMALS)), 0xFFFFFF);
					}
				} else {
					Component name = GateMounting.elementName(kind);
					if (event.hasDelta()) {
						String key = this.tracker.hasReference()
								? "propwash.race.msg.element_ghost" : "propwash.race.msg.element_delta";
						RaceHud.message(Component.translatable(key,
								name, event.gate() + 1, gateCount,
								RaceFormat.time(event.valueNanos(), HUD_DECIMALS),
								RaceFormat.delta(event.deltaNanos(), HUD_DECIMALS)),
								deltaColor(event.deltaNanos()));
					} else {
						RaceHud.message(Component.translatable("propwash.race.msg.element",
								name, event.gate() + 1, gateCount,
								RaceFormat.time(event.valueNanos(), HUD_DECIMALS)), 0xFFFFFF);
					}
				}
			}
			case MISSED -> {
				CourseElement kind = kindOf(event.gate());
				RaceHud.message(kind.gate()
						? Component.translatable("propwash.race.msg.missed", event.gate() + 1)
						: Component.translatable("propwash.race.msg.missed_element",
								GateMounting.elementName(kind), event.gate() + 1), 0xFF5555);
			}
			case WRONG_SIDE -> {
				CourseElement kind = kindOf(event.gate());
				RaceHud.message(Component.translatable("propwash.race.msg.wrong_side." + kind.key(),
						event.gate() + 1, GateMounting.variantName(kind, variantOf(event.gate()))), 0xFF5555);
			}
			case WRONG_WAY -> RaceHud.message(Component.translatable("propwash.race.msg.wrong_way",
					event.gate() + 1), 0xFF5555);
			case FALSE_START -> {
				AudioHooks.beep(Beep.CRASH);
				RaceHud.big(Component.translatable("propwash.race.msg.false_start"), 0xFF5555, 1_500_000_000L);
				// The penalty is shown with no decimals.
				RaceHud.message(Component.translatable("propwash.race.msg.false_start_penalty",
						RaceFormat.time(event.valueNanos(), 0)), 0xFF5555, 4_000_000_000L);
			}
			default -> {
			}
		}
	}

	/** Names the assists active at the start of a lap. */
	private void announceStartAssist() {
		if (this.lapAssist.any()) {
			String key = savesAssisted() ? "propwash.race.msg.assist_start_saved"
					: "propwash.race.msg.assist_start";
			RaceHud.message(Component.translatable(key, AssistText.reasons(this.lapAssist)),
					0xFFE066, 5_000_000_000L);
		}
	}

	/** Whether the world rule keeps assisted laps as ghosts. */
	public static boolean savesAssisted() {
		return ClientWorldRules.INSTANCE.on(WorldRuleSpecs.SAVE_ASSISTED_LAPS);
	}
	
	private CourseElement kindOf(int index) {
		List<GateGeometry> gates = this.tracker.gates();
		// An out-of-range index reads as a plain gate, so the messages below still find a key.
		return index >= 0 && index < gates.size() ? gates.get(index).kind() : CourseElement.GATE;
	}

	private int variantOf(int index) {
		List<GateGeometry> gates = this.tracker.gates();
		// An out-of-range index gives variant 0.
		return index >= 0 && index < gates.size() ? gates.get(index).variant() : 0;
	}

	/** Lap count label, or "endless" when there is no lap target. */
	private Component lapLabel() {
		int target = this.tracker.lapTarget();
		// A target of zero or less means the run has no lap limit.
		return target <= 0
				? Component.translatable("propwash.race.msg.endless")
				: Component.translatable("propwash.race.msg.laps", target);
	}

	private static int deltaColor(long deltaNanos) {
		// Negative deltas are ahead (green), positive are behind (red), and zero is white.
		return deltaNanos < 0 ? 0x55FF77 : deltaNanos > 0 ? 0xFF5555 : 0xFFFFFF;
	}

	/**
	 * Forward the event to the server when reporting is on and the server accepts reports.
	 * <p>
	 * The penalty rides the first lap's report only, so it is not charged again on every lap.
	 */
	private void report(LapTracker.Event event, AssistReasons held) {
		if (!RaceConfig.CONFIG.get().reportResults) {
			return;
		}
		if (!ClientNet.canSend(RacePayloads.RaceReportC2S.TYPE)) {
			return;
		}
		int course = this.tracker.courseId();
		int flags = RacePayloads.RaceReportC2S.assistFlags(held.mask());
		// Only the first lap's report carries the penalty, so the server does not add it again on
		// every lap.
		long penalty = event.lap() == 1 ? this.tracker.penaltyNanos() : 0L;
		RacePayloads.RaceReportC2S payload = switch (event.type()) {
			// A plain START and a countdown GO are reported alike, both as the START of a run.
			case START, GO -> new RacePayloads.RaceReportC2S(RacePayloads.ReportKind.START, course, 0, 0L, 0L);
			case LAP -> new RacePayloads.RaceReportC2S(RacePayloads.ReportKind.LAP, course, event.lap(),
					event.valueNanos(), 0L, flags, penalty, held.details());
			case FINISH -> new RacePayloads.RaceReportC2S(RacePayloads.ReportKind.FINISH, course, event.lap(),
					0L, event.valueNanos());
			case ABORT -> new RacePayloads.RaceReportC2S(RacePayloads.ReportKind.ABORT, course, 0, 0L, 0L);
			default -> null;
		};
		// Course 0 means no course, so nothing is sent for it. Event types without a report kind
		// yield null and are dropped as well.
		if (payload != null && course != 0) {
			ClientNet.sendToServer(payload);
		}
	}
}
