package de.synetra.propwash.race;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.zone.ZoneField;
import de.synetra.propwash.zone.ZoneServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.jspecify.annotations.Nullable;

/**
 * Die Wertung des Servers: keine Entscheidung ohne Beleg. Der Server zeichnet selbst nach,
 * wann die Drohnen seiner Spieler welches Tor passiert haben, und prüft jede Rundenmeldung
 * eines Clients gegen diese Aufzeichnung, bevor sie in die Bestenliste kommt. Eine Meldung ist
 * an Startvorgang und Dimension gebunden, ihre Flugzeit darf die Mindestzeit aus Strecke und
 * Höchstgeschwindigkeit nicht unterschreiten und nicht länger sein als die abgelaufene
 * Serverzeit plus Toleranz.
 */
public final class RaceServer {

    /** Absolute Obergrenze der Geschwindigkeit in Blöcken pro Sekunde für die Mindestrundenzeit. */
    public static final double ABSOLUTE_MAX_SPEED = 120.0;

    /** Wie weit die Drohne beim Melden höchstens vom Starttor entfernt sein darf. */
    public static final double MAX_REPORT_DISTANCE = 48.0;

    /** Wie weit Rekorde um Spieler und Drohne herum gemeldet werden. */
    public static final double BROADCAST_RADIUS = 256.0;

    /** Wie nah die Drohne eines Spielers dem Starttor sein muss, um als am Start zu gelten. */
    public static final double LOBBY_RANGE = 32.0;

    /** Obergrenze für jede Meldung: eine Runde, die länger gedauert hat, wird verworfen. */
    public static final long MAX_LAP_NANOS = 3_600_000_000_000L;

    /** So lange der Server auf den Beleg zu einer Meldung wartet. */
    public static final long PENDING_TIMEOUT_NANOS = 2_000_000_000L;

    /** Zeitspielraum vor dem gemeldeten Start; zugleich die einzige erlaubte Strafzeit. */
    public static final long START_SLACK_NANOS = 3_000_000_000L;

    /** Zusätzlicher Spielraum für den Countdown vor dem Start. */
    public static final long COUNTDOWN_SLACK_NANOS = 10_000_000_000L;

    /** Grundtoleranz, um die die Serverzeit einer Runde die gemeldete Flugzeit übersteigen darf. */
    public static final long CROSSING_TOLERANCE_NANOS = 250_000_000L;

    /** Nach so langer Pause beginnt die Zonenüberblendung einer Drohne neu. */
    public static final long ZONE_SETTLE_NANOS = 5_000_000_000L;

    /** Grundtoleranz der gemeldeten Flugzeit gegenüber der verstrichenen Serverzeit. */
    private static final long BASE_TOLERANCE_NANOS = 1_500_000_000L;

    /** Zusätzlicher Rand beim Suchen nach Toren entlang einer Bewegung. */
    private static final double GATE_SEARCH_MARGIN = 4.0;

    /** Abstandsquadrat, unter dem zwei Bewegungen als lückenlos aneinander anschließend gelten. */
    private static final double CONTINUITY_EPSILON = 1e-6;

    /** Alle so vielen Ticks wird die Registry gespeichert. */
    private static final int SAVE_INTERVAL_TICKS = 100;
    /** Wie oft die Lobbys nachgeprüft und an alle gesendet werden: einmal pro Sekunde. */
    private static final int LOBBY_REFRESH_TICKS = 20;

    /** Höchstzahl an Rennmeldungen je Spieler und Sekunde. */
    private static final int MAX_REPORTS_PER_SECOND = 8;

    /** Grenze für Lobby-, Bestenlisten- und Geisterabfragen je Sekunde; darüber wird stillschweigend verworfen. */
    private static final int MAX_REQUESTS_PER_SECOND = 4;

    /** Lage ohne Neigung für Bewegungen ohne Orientierung. */
    private static final Quaternionfc LEVEL = new Quaternionf();

    /** Die Rennzustände der Spieler. Nur im Speicher des Servers. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Die offenen Lobbys einer Strecke. */
    private static final Map<Integer, RaceLobby> LOBBIES = new HashMap<>();

    /** Die laufenden Rennen, ein Eintrag je Strecke. */
    private static final Map<Integer, RaceLobby.Heat> HEATS = new HashMap<>();

    /** Zählt die Ticks für die Rhythmen oben. */
    private static int ticks;

    private RaceServer() {}

    /** Ein noch zu prüfender Anspruch. */
    private record Pending(RacePayloads.RaceReportC2S report, long deadline) {}

    /** Alles, was der Server über das aktuelle Rennen eines Spielers mitführt. */
    private static final class Session {
        final LapVerifier verifier = new LapVerifier();
        final GhostRecorder ghost = new GhostRecorder();
        final ArrayDeque<Pending> pending = new ArrayDeque<>();
        int courseId;
        int lap;
        long startedAt;
        /**
         * -1 means no verified lap has been consumed yet, so the verifier may begin from its
         * earliest crossing.
         */
        long lastEndSequence = -1;
        long lastEventNanos;
        long lapSum;
        long windowStart;
        int windowReports;
        long requestWindowStart;
        int requestWindow;
        final AssistTimeline assist = new AssistTimeline();
        final ZoneField zones = new ZoneField();
        long zoneNanos;
        /**
         * Integer.MIN_VALUE stands for no drone seen yet, so the first physics call always counts
         * as fresh.
         */
        int zoneDrone = Integer.MIN_VALUE;
        AssistReasons raceAssist = AssistReasons.NONE;
        boolean hasLastMove;
        Vec3 lastMove = Vec3.ZERO;
        long lastMoveNanos;

        AssistReasons physics(QuadcopterEntity drone, long now) {
            var server = drone.level().getServer();
            // Without a server, the zone is resolved directly and the blend state is left
            // untouched.
            if (server == null) {
                return AssistCheck.physics(ZoneServer.resolve(
                        drone.level(), drone.getX(), drone.getY(), drone.getZ()),
                        drone.physicsModified());
            }
            // The zone blend starts over for another drone, for a clock that seems to have run
            // backwards, or after a pause longer than ZONE_SETTLE_NANOS. A fresh blend is updated
            // with a step of 0 s.
            boolean fresh = drone.getId() != zoneDrone || now < zoneNanos
                    || now - zoneNanos > ZONE_SETTLE_NANOS;
            if (fresh) zones.reset();
            zones.update(ZoneServer.zones(drone.level()),
                    ZoneServer.dimension(drone.level()),
                    WorldRules.physics(server),
                    drone.getX(), drone.getY(), drone.getZ(),
                    fresh ? 0.0 : (now - zoneNanos) / 1_000_000_000.0);
            zoneDrone = drone.getId();
            zoneNanos = now;
            return AssistCheck.physics(zones.resolution(), zones.blendDetails(),
                    drone.physicsModified());
        }

        /** Fenster von einer Sekunde für die Rennmeldungen. */
        boolean allow(long now) {
            // The window resets once more than 1 s has passed or the clock seems to have gone
            // back. Refused calls still raise the counter, so the ninth report within one window
            // is the first to be refused.
            if (now - windowStart > 1_000_000_000L || now < windowStart) {
                windowStart = now;
                windowReports = 0;
            }
            return ++windowReports <= MAX_REPORTS_PER_SECOND;
        }

        boolean allowRequest(long now) {
            if (now - requestWindowStart > 1_000_000_000L || now < requestWindowStart) {
                requestWindowStart = now;
                requestWindow = 0;
            }
            return ++requestWindow <= MAX_REQUESTS_PER_SECOND;
        }

        void begin(int courseId, long now) {
            this.courseId = courseId;
            lap = 0;
            lapSum = 0;
            lastEventNanos = now;
            raceAssist = AssistReasons.NONE;
            startedAt = now;
            lastEndSequence = -1;
            pending.clear();
            // Ghost recording starts 13 s before the start report: the start slack plus the
            // countdown slack.
            ghost.onLapStart(courseId, now - START_SLACK_NANOS - COUNTDOWN_SLACK_NANOS);
        }

        void reset() {
            courseId = 0;
            lap = 0;
            lapSum = 0;
            lastEndSequence = -1;
            pending.clear();
            ghost.stop();
        }
    }

    /** Der Ausgang einer Prüfung. */
    public enum Verdict {
        ACCEPTED,
        NO_COURSE,
        WRONG_DIMENSION,
        NOT_PILOTING,
        TOO_FAR,
        OUT_OF_SEQUENCE,
        IMPLAUSIBLE_TIME,
        UNVERIFIED,
        PENDING,
        /** Die Grenze von {@link #MAX_REPORTS_PER_SECOND} ist erreicht. */
        RATE_LIMITED
    }

    // --------- Lebenszyklus ---------

    static void clear() {
        SESSIONS.clear();
        LOBBIES.clear();
        HEATS.clear();
        ticks = 0;
    }

    static void onLeave(ServerPlayer player) {
        // Leaving drops the session, every lobby membership and every running heat.
        SESSIONS.remove(player.getUUID());
        leaveLobbies(player.level().getServer(), player.getUUID());
        // Der Spieler scheidet aus allen laufenden Rennen aus.
        for (RaceLobby.Heat heat : HEATS.values()) heat.drop(player.getUUID());
    }

    // --------- Der Server-Takt ---------

    static void onServerTick(MinecraftServer server) {
        long now = System.nanoTime();
        // Die zurückgestellten Rundenmeldungen warten auf ihren Streckenbeleg.
        if (!SESSIONS.isEmpty()) for (var entry : SESSIONS.entrySet()) {
            Session session = entry.getValue();
            if (session.pending.isEmpty()) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is gone loses the session state and every queued report.
            if (player == null) {
                session.reset();
                continue;
            }
            drainPending(session, player, now);
        }

        ticks++;
        // Lobbies are re-checked every tick, but sent to everyone only every 20th tick.
        tickLobbies(server, now, ticks % LOBBY_REFRESH_TICKS == 0);
        // Finished or expired heats are removed on every tick.
        HEATS.values().removeIf(heat -> heat.done(now));
        if (ticks % SAVE_INTERVAL_TICKS == 0) {
            var registry = CourseRegistry.get();
            // The registry is saved every 100 ticks, whether anything changed or not.
            if (registry != null) registry.save();
        }
    }

    /** Die serverseitigen Assistgründe dieser Drohne als Bitmaske. */
    public static int serverAssist(QuadcopterEntity drone) {
        return serverReasons(drone).mask();
    }

    public static AssistReasons serverReasons(QuadcopterEntity drone) {
        // This reads the zone at the drone's position directly, without the per-session blend.
        AssistReasons physics = AssistCheck.physics(ZoneServer
                .resolve(drone.level(), drone.getX(), drone.getY(), drone.getZ()),
                drone.physicsModified());
        return physics.plus(AssistCheck.drone(drone.build().isCreative(), issues(drone.build())));
    }

    /** Die Baumängel einer Drohne als Liste kleingeschriebener Schlüssel. */
    public static List<String> issues(DroneBuild build) {
        List<String> out = new ArrayList<>();
        for (var issue : build.problems()) out.add(issue.name().toLowerCase(Locale.ROOT));
        return out;
    }

    /** Meldet eine Drohnenbewegung mit der aktuellen Serverzeit. */
    static void onDroneMoved(QuadcopterEntity drone, ServerPlayer pilot,
            Vec3 from, Vec3 to) {
        onDroneMoved(drone, pilot, from, to, System.nanoTime());
    }

    /** Verbucht Physik- und Bauassists der Drohne und prüft dann die Tordurchflüge. */
    public static void onDroneMoved(QuadcopterEntity drone, ServerPlayer pilot,
            Vec3 from, Vec3 to, long now) {
        Session session = SESSIONS.computeIfAbsent(pilot.getUUID(), u -> new Session());
        AssistReasons build = AssistCheck.drone(drone.build().isCreative(),
                issues(drone.build()));
        // Build assists are recorded on every move together with the blended physics reasons, so
        // the lap verdict can look up any span of time.
        session.assist.observe(now, session.physics(drone, now).plus(build));
        onDroneMoved(pilot, from, to, drone.orientation(), now);
    }

    /** Beim Zurücksetzen zum Start endet das laufende Rennen des Piloten. */
    public static void onHomeReset(QuadcopterEntity drone, ServerPlayer pilot) {
        Session session = SESSIONS.get(pilot.getUUID());
        if (session != null) {
            RaceLobby.Heat heat = HEATS.get(session.courseId);
            if (heat != null) heat.drop(pilot.getUUID());
            session.reset();
            // Forgetting the last move keeps the next crossing time from being interpolated across
            // the jump back home.
            session.hasLastMove = false;
        }
        leaveLobbies(pilot.level().getServer(), pilot.getUUID());
    }

    /** Die Strecke des laufenden Rennens, 0 ohne Rennen. */
    public static int sessionCourse(ServerPlayer pilot) {
        Session session = SESSIONS.get(pilot.getUUID());
        return session == null ? 0 : session.courseId;
    }

    /** Verbucht Assistgründe direkt im Verlauf des Piloten. */
    public static void observe(ServerPlayer pilot, AssistReasons reasons, long now) {
        SESSIONS.computeIfAbsent(pilot.getUUID(), u -> new Session()).assist.observe(now, reasons);
    }

    /** Bewegung ohne Lagedaten. */
    public static void onDroneMoved(ServerPlayer pilot, Vec3 from,
            Vec3 to, long now) {
        onDroneMoved(pilot, from, to, LEVEL, now);
    }

    /** Zeichnet die Bewegung für den Geist auf und verbucht durchflogene Tore. */
    public static void onDroneMoved(ServerPlayer pilot, Vec3 from,
            Vec3 to, Quaternionfc orientation, long now) {
        Session session = SESSIONS.computeIfAbsent(pilot.getUUID(), u -> new Session());
        // A move counts as continuous only if it starts where the last one ended (squared distance
        // below CONTINUITY_EPSILON) and is strictly later in time. Otherwise the span has zero
        // length and every crossing in this move is stamped with now.
        boolean continuous = session.hasLastMove
                && session.lastMove.distanceToSqr(from) < CONTINUITY_EPSILON && now > session.lastMoveNanos;
        long fromNanos = continuous ? session.lastMoveNanos : now;
        session.hasLastMove = true;
        session.lastMove = to;
        session.lastMoveNanos = now;
        // The ghost is sampled before the distance checks below, so even skipped moves appear in
        // the recording.
        if (session.courseId != 0) session.ghost.sample(now, to.x, to.y, to.z, orientation);
        // 576 is 24 squared: a move longer than 24 blocks is treated as a jump and crosses no
        // gates.
        if (from.distanceToSqr(to) > 576.0) return;
        if (from.distanceToSqr(to) == 0) return;

        var registry = CourseRegistry.get();
        if (registry == null) return;
        // Suchband: fester Rand plus die größte Reichweite eines Tors.
        double bandMargin = GATE_SEARCH_MARGIN + Math.max(17.0, FreeformReach.reach());
        AABB area = new AABB(from, to)
                .inflate(bandMargin);
        List<GateEntity> gates = pilot.level().getEntities(RaceModule.GATE.get(), area,
                g -> (g.inCourse() || g.signals()) && !g.isRemoved());
        if (gates.isEmpty()) {
            // Ohne Tore nur die wartenden Meldungen nachprüfen.
            if (!session.pending.isEmpty()) drainPending(session, pilot, now);
            return;
        }
        List<double[]> hits = new ArrayList<>(); // {Anteil, Kurs, Checkpoint}
        for (GateEntity gate : gates) {
            int course = gate.inCourse() ? registry.courseOf(gate.getUUID()) : 0;
            // A gate counts for a course only if the registry and the gate itself name the same
            // non-zero course.
            boolean member = course != 0 && course == gate.courseId();
            // Signaltore melden jeden Durchflug, auch außerhalb eines Kurses.
            GateGeometry birthGeometry = gate.geometry();
            // Signal gates fire on any crossing of their first stage, even when the gate counts
            // for no course or the pilot races elsewhere.
            if (gate.signals() && birthGeometry.stageCrossing(
                    0, from.x, from.y, from.z, to.x, to.y, to.z) >= 0.0)
                GateSignals.passed(
                        gate, member, member && session.courseId == course);
            if (!member) continue;
            GateGeometry geometry = gate.geometry();
            // A plain gate is tested as one crossing. Other elements are tested stage by stage,
            // and each stage can become its own checkpoint.
            if (geometry.gate()) {
                double t = geometry.crossing(from.x, from.y, from.z, to.x, to.y, to.z, true);
                if (t >= 0)
                    hits.add(new double[]{t, course, checkpoint(registry, course, gate.gateIndex(), 0)});
                continue;
            }
            List<Passage> stages = geometry.stages();
            for (int i = 0; i < stages.size(); i++) {
                double t = stages.get(i).crossing(
                        from.x, from.y, from.z, to.x, to.y, to.z, true);
                if (t >= 0) hits.add(new double[]{t, course, checkpoint(
                        registry, course, gate.gateIndex(), i)});
            }
        }
        // Stages that are not checkpoints of the course come back as -1 and are never recorded.
        hits.removeIf(hit -> hit[2] < 0);
        // Crossings are recorded in flight order, because the verifier assigns sequence numbers in
        // the order they arrive.
        hits.sort((a, b) -> Double.compare(a[0], b[0]));
        for (double[] hit : hits) {
            // Die Zeit der Durchquerung, nicht die Ankunft: zwischen beiden Bewegungszeitpunkten
            // interpoliert.
            long time = fromNanos + Math.round((now - fromNanos) * hit[0]);
            session.verifier.record((int) hit[1], (int) hit[2], time);
        }
        if (!session.pending.isEmpty()) drainPending(session, pilot, now);
    }

    /** Index des Checkpoints in der Torfolge der Strecke, -1 wenn es keinen gibt. */
    private static int checkpoint(CourseRegistry registry, int course, int element, int stage) {
        CourseRegistry.Course value = registry.course(course);
        if (value == null) return -1;
        boolean plain = true;
        for (CourseRegistry.GateRecord gate : value.gates)
            if (!gate.kind().gate()) { plain = false; break; }
        // On a course made only of plain gates, the checkpoint is the gate index, and only stage 0
        // maps to it.
        if (plain) return stage == 0 ? element : -1;
        return CourseCheckpoints.index(value.kinds(), element, stage);
    }

    // --------- Prüfung ---------

    static void onReport(RacePayloads.RaceReportC2S report, ServerPayloadContext context) {
        Verdict verdict = handle(report, context.player(), System.nanoTime());
        // Abgelehnte Meldungen werden nur protokolliert, nicht beantwortet.
        if (verdict != Verdict.ACCEPTED)
            Constants.LOG.debug("Rennmeldung {} von {} verworfen: {}", report, context.player().getGameProfile().name(), verdict);
    }

    /**
     * Prüft eine Rennmeldung und schreibt sie bei Erfolg gut.
     */
    public static Verdict handle(RacePayloads.RaceReportC2S report, ServerPlayer player, long now) {
        CourseRegistry registry = CourseRegistry.get();
        if (registry == null) return Verdict.NO_COURSE;
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), u -> new Session());
        // Zu viele Meldungen werden ohne Antwort verworfen.
        if (!session.allow(now)) return Verdict.RATE_LIMITED;
        if (report.kind() == RacePayloads.ReportKind.ABORT) {
            RaceLobby.Heat heat = HEATS.get(session.courseId);
            if (heat != null) heat.drop(player.getUUID());
            session.reset();
            return Verdict.ACCEPTED;
        }
        CourseRegistry.Course course = registry.course(report.courseId());
        if (course == null || course.gates.isEmpty()) {
            session.reset();
            return Verdict.NO_COURSE;
        }
        if (!CourseRegistry.sameDimension(course, player.level())) {
            session.reset();
            return Verdict.WRONG_DIMENSION;
        }
        // Melden darf nur, wer gerade eine Drohne fliegt.
        QuadcopterEntity drone = pilotedDrone(player);
        if (drone == null) {
            session.reset();
            return Verdict.NOT_PILOTING;
        }
        CourseRegistry.GateRecord start = course.gates.getFirst();
        // Zielmeldungen dürfen auch weit vom Start entfernt kommen.
        boolean nearStart = drone.distanceToSqr(start.x, start.y, start.z)
                <= MAX_REPORT_DISTANCE * MAX_REPORT_DISTANCE;
        if (!nearStart && report.kind() != RacePayloads.ReportKind.FINISH) {
            session.reset();
            return Verdict.TOO_FAR;
        }

        if (report.kind() == RacePayloads.ReportKind.START) {
            // Earlier reports are settled against the old session before begin, because begin
            // clears the queue and the lap state.
            drainPending(session, player, now);
            session.begin(course.id, now);
            // Crossings older than the longest allowed lap plus both start slacks are of no use to
            // any future report and are discarded.
            session.verifier.prune(now - MAX_LAP_NANOS - START_SLACK_NANOS - COUNTDOWN_SLACK_NANOS);
            return Verdict.ACCEPTED;
        }
        // Any report other than START for a course the session did not start resets the session.
        if (session.courseId != course.id) {
            session.reset();
            return Verdict.OUT_OF_SEQUENCE;
        }
        // Die Meldung wartet, bis die Tordurchflüge sie belegen.
        session.pending.addLast(new Pending(report, now + PENDING_TIMEOUT_NANOS));
        Verdict verdict = drainPending(session, player, now);
        // The report is answered PENDING while anything still waits in the queue. Otherwise the
        // answer is the verdict of the last report drained.
        return session.pending.isEmpty() ? verdict : Verdict.PENDING;
    }

    /** Prüft die wartenden Meldungen eines Spielers sofort. */
    public static Verdict flush(ServerPlayer player, long now) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null || session.pending.isEmpty() ? Verdict.ACCEPTED
                : drainPending(session, player, now);
    }

    /** Wertet der Reihe nach aus, was die Tore inzwischen bestätigt haben. */
    private static Verdict drainPending(Session session, ServerPlayer player, long now) {
        Verdict verdict = Verdict.ACCEPTED;
        var registry = CourseRegistry.get();
        while (!session.pending.isEmpty()) {
            Pending head = session.pending.peekFirst();
            CourseRegistry.Course course = registry == null ? null : registry.course(head.report().courseId());
            // If the course was removed, emptied or is not the one the session started, every
            // queued report is dropped.
            if (course == null || course.gates.isEmpty() || course.id != session.courseId) {
                session.reset();
                return Verdict.NO_COURSE;
            }
            verdict = switch (head.report().kind()) {
                case LAP -> lap(registry, course, session, head.report(), player, now);
                case FINISH -> finish(registry, course, session, head.report(), player);
                default -> Verdict.ACCEPTED;
            };
            if (verdict == Verdict.PENDING) {
                // The deadline is compared by subtraction so the test stays right if
                // System.nanoTime wraps. Until the deadline passes, the report stays at the head
                // and the rest of the queue waits behind it.
                if (now - head.deadline() < 0) return Verdict.PENDING; // Noch geduldig bleiben.
                // Kommt der Beleg innerhalb der Wartefrist nicht, bleibt die Runde wertlos.
                session.reset();
                Constants.LOG.debug("Runde von {} auf Kurs {} vom Server nicht bestätigt",
                        player.getGameProfile().name(), course.id);
                return Verdict.UNVERIFIED;
            }
            // The head is removed only once it has a final verdict. Any rejection resets the
            // session, which also drops every report queued after it.
            session.pending.pollFirst();
            if (verdict != Verdict.ACCEPTED) {
                session.reset();
                return verdict;
            }
        }
        return verdict;
    }

    /**
     * Eine Strafzeit ist nur in der ersten Runde erlaubt und beträgt dann genau den
     * Startspielraum.
     */
    public static boolean penaltyValid(RacePayloads.RaceReportC2S report) {
        long penalty = report.penaltyNanos();
        // && binds tighter than ||: the penalty is either zero, or exactly 3 s and only on lap 1.
        return penalty == 0 || report.lap() == 1 && penalty == START_SLACK_NANOS;
    }

    private static Verdict lap(CourseRegistry registry, CourseRegistry.Course course,
            Session session, RacePayloads.RaceReportC2S report, ServerPlayer player, long now) {
        // Laps must arrive one by one; a skipped or repeated lap number is rejected.
        if (session.courseId != course.id || report.lap() != session.lap + 1) return Verdict.OUT_OF_SEQUENCE;
        if (!penaltyValid(report)) return Verdict.IMPLAUSIBLE_TIME;
        long lapNanos = report.lapNanos();
        long flown = lapNanos - report.penaltyNanos(); // Flugzeit ohne Strafzeit.
        long elapsed = now - session.lastEventNanos;   // Serverzeit seit Start oder letzter Runde.
        // The tolerance grows with the wait. Example: elapsed 60 s gives 1.5 s + 6 s = 7.5 s, so
        // flown may be at most 67.5 s. A negative elapsed adds nothing.
        long tolerance = BASE_TOLERANCE_NANOS + Math.max(0, elapsed) / 10;
        // Zu schnell, zu lang oder länger als die verstrichene Serverzeit.
        if (flown < minimumLapNanos(course, player) || lapNanos > MAX_LAP_NANOS
                || flown > elapsed + tolerance) return Verdict.IMPLAUSIBLE_TIME;

        // Der erste mögliche Start enthält 3 s Flug- und 10 s Countdowntoleranz.
        long notBefore = session.lap == 0
                ? session.startedAt - START_SLACK_NANOS - COUNTDOWN_SLACK_NANOS
                : Long.MIN_VALUE;
        int checkpoints = course.checkpoints();
        LapVerifier.VerifiedLap verified = session.verifier.find(course.id, checkpoints,
                session.lastEndSequence, notBefore);
        // With no penalty on the first lap, verified laps that began more than START_SLACK_NANOS
        // before the start report are skipped. Each retry searches on from the previous
        // candidate's end sequence, so an old crossing of the start gate cannot open the first
        // lap.
        while (verified != null && session.lap == 0 && report.penaltyNanos() <= 0
                && verified.startNanos() < session.startedAt - START_SLACK_NANOS)
            verified = session.verifier.find(course.id, checkpoints, verified.endSequence(),
                    notBefore); // Ohne Strafzeit zu frühe Starts der ersten Runde überspringen.
        if (verified == null) return Verdict.PENDING;
        // Mit Strafzeit zählt der Start frühestens ab dem Startspielraum.
        long serverStart = verified.startNanos();
        // A penalised first lap may have started early, but its server start is clamped to
        // startedAt minus 3 s. Without a penalty, a start that is still too early waits for a
        // later crossing instead of being rejected.
        if (report.penaltyNanos() > 0) serverStart = Math.max(
                serverStart, session.startedAt - START_SLACK_NANOS);
        else if (session.lap == 0 && serverStart < session.startedAt - START_SLACK_NANOS)
            return Verdict.PENDING;
        long serverNanos = verified.endNanos() - serverStart;
        // The reported flight time may fall short of the server-measured time only by
        // crossingTolerance. Example: serverNanos 40 s gives a tolerance of 0.25 s + 0.4 s = 0.65
        // s, so flown must be at least 39.35 s. The check at the top bounds the other direction.
        if (flown + crossingTolerance(serverNanos) < serverNanos)
            return Verdict.IMPLAUSIBLE_TIME;

        // Session state changes only after every check has passed. lapSum includes the penalty,
        // matching the total that FINISH reports.
        session.lap = report.lap();
        session.lapSum += lapNanos;
        session.lastEventNanos = now;
        session.lastEndSequence = verified.endSequence();
        QuadcopterEntity drone = pilotedDrone(player);
        // Serverseitige und gemeldete Assistgründe der Runde zusammenführen.
        AssistReasons assist = lapReasons(session, report, serverStart, verified.endNanos(), drone);
        session.raceAssist = session.raceAssist.plus(assist);
        notifyServerVerdict(player, report, assist);
        String frame = drone == null ? "" : drone.build().frame().key();
        // An assisted lap never reaches the normal board. It is kept only on the assisted board,
        // and only when the world rule allows it.
        if (assist.any()) {
            // Samples up to 1 s before the lap end are kept, so the next lap's recording already
            // holds its lead-in.
            session.ghost.trim(verified.endNanos() - 1_000_000_000L);
            if (WorldRules.on(player.level().getServer(),
                    WorldRuleSpecs.SAVE_ASSISTED_LAPS)
                    && registry.submitAssistedLap(course, player, frame, lapNanos, assist))
                player.sendSystemMessage(Component.translatable(
                        "propwash.race.server.personal_best_assisted",
                        CourseRegistry.ref(course), RaceFormat.time(lapNanos),
                        registry.board(course).assistedRank(player.getUUID(), frame),
                        className(frame), assistReasons(assist)).withStyle(ChatFormatting.AQUA));
            return Verdict.ACCEPTED;
        }
        Leaderboard.Outcome outcome = registry.submitLap(course, player, frame, lapNanos);
        // The ghost is cut before trimming, because the cut needs the samples from the start of
        // the lap.
        if (outcome.record()) storeGhost(registry, course, session, verified, player, frame, lapNanos);
        session.ghost.trim(verified.endNanos() - 1_000_000_000L);
        announce(registry, course, outcome, player, frame, lapNanos);
        return Verdict.ACCEPTED;
    }

    /**
     * Speichert den Geist einer Rekordrunde, sofern er kodiert nicht zu groß ist.
     */
    private static void storeGhost(CourseRegistry registry, CourseRegistry.Course course,
            Session session, LapVerifier.VerifiedLap verified, ServerPlayer player,
            String frame, long nanos) {
        // The layout hash is stored with the ghost; onGhostRequest withholds ghosts whose hash no
        // longer matches the course.
        int layout = course.toData().layoutHash();
        GhostTrack track = session.ghost.cut(verified.startNanos(), verified.endNanos(), nanos, frame, layout);
        if (track == null) return;
        QuadcopterEntity drone = pilotedDrone(player);
        if (drone != null && drone.build().frame().key().equals(frame))
            track = track.withLook(GhostLook.of(drone.build(), drone.paint()));
        byte[] data = GhostCodec.encode(track);
        // 524288 bytes is 512 KiB; a record ghost encoded larger than this is not stored, and the
        // lap still counts.
        if (data.length <= 524288)
            registry.ghosts().put(course.id, frame, layout, player.getGameProfile().name(), nanos, data);
    }

    /** Erlaubte Abweichung der Serverzeit von der gemeldeten Flugzeit: Grundwert plus ein Prozent. */
    public static long crossingTolerance(long serverLapNanos) {
        // Example: a 30 s server lap gives 250 ms + 300 ms = 550 ms.
        return CROSSING_TOLERANCE_NANOS + Math.max(0, serverLapNanos) / 100;
    }

    private static Verdict finish(CourseRegistry registry, CourseRegistry.Course course,
            Session session, RacePayloads.RaceReportC2S report, ServerPlayer player) {
        // Die Zielmeldung muss zu den gewerteten Runden und ihrer Summe passen.
        if (session.courseId != course.id || session.lap <= 0 || report.lap() != session.lap
                || !CourseLaps.finishAllowed(course.laps, session.lap)
                || Math.abs(report.totalNanos() - session.lapSum)
                > 5_000_000 + 1_000_000L * session.lap) {
            session.reset();
            return Verdict.OUT_OF_SEQUENCE;
        }
        // One assisted lap is enough to put the whole race on the assisted board, since raceAssist
        // only accumulates.
        AssistReasons assist = session.raceAssist;
        if (assist.none()) {
            if (registry.submitRace(course, player, session.lap, report.totalNanos()))
                player.sendSystemMessage(Component.translatable(
                        "propwash.race.server.race_best", session.lap,
                        CourseRegistry.ref(course), RaceFormat.time(report.totalNanos()))
                        .withStyle(ChatFormatting.GOLD));
        } else if (WorldRules.on(player.level().getServer(),
                WorldRuleSpecs.SAVE_ASSISTED_LAPS)
                && registry.submitAssistedRace(course, player, session.lap,
                report.totalNanos(), assist))
            player.sendSystemMessage(Component.translatable(
                    "propwash.race.server.race_best_assisted",
                    session.lap, CourseRegistry.ref(course), RaceFormat.time(report.totalNanos()),
                    assistReasons(assist)).withStyle(ChatFormatting.AQUA));
        RaceLobby.Heat heat = HEATS.get(course.id);
        if (heat != null) {
            int place = heat.finish(player.getUUID());
            // Platzierungen nur bei Rennen mit mehreren Piloten.
            if (place > 0 && heat.multiplayer()) {
                Component line = (assist.none()
                        ? Component.translatable(
                        "propwash.race.server.heat_place",
                        place, player.getDisplayName(), RaceFormat.time(report.totalNanos()))
                        : Component.translatable("propwash.race.server.heat_place_assisted",
                        place, player.getDisplayName(), RaceFormat.time(report.totalNanos()),
                        assistReasons(assist)))
                        .withStyle(place == 1 ? ChatFormatting.GOLD : ChatFormatting.WHITE);
                for (UUID pilot : heat.pilots()) {
                    ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(pilot);
                    if (other != null) other.sendSystemMessage(line);
                }
            }
        }
        // The session is cleared after a finish, so a further LAP for this course is out of
        // sequence until the next START.
        session.reset();
        return Verdict.ACCEPTED;
    }

    // --------- Hilfen ---------

    /** Die kürzestmögliche Rundenzeit: Pfadlänge durch Höchstgeschwindigkeit. */
    public static long minimumLapNanos(CourseRegistry.Course course, ServerPlayer player) {
        double length = GateGeometry.pathLength(course.toData().geometry());
        double speed = Math.min(ABSOLUTE_MAX_SPEED, ServerRules.maxDroneSpeed(player));
        // The negated test also catches a NaN speed. Returning 0 then sets no minimum lap time.
        if (!(speed > 0) || length <= 0) return 0;
        // Example: a 600-block path at 120 blocks per second gives at least 5 s.
        return (long) (length / speed * 1e9);
    }

    public static Component assistReasons(int mask) {
        return assistReasons(AssistReasons.of(mask));
    }

    public static Component assistReasons(AssistReasons reasons) {
        return AssistWords.describe(reasons);
    }

    /** Die Assistgründe einer Runde aus Serververlauf und Clientmeldung. */
    static AssistReasons lapReasons(Session session, RacePayloads.RaceReportC2S report,
            long startNanos, long endNanos, @Nullable QuadcopterEntity drone) {
        AssistReasons fallback = drone != null ? serverReasons(drone) : AssistReasons.NONE;
        return AssistCheck.lapVerdict(session.assist, startNanos, endNanos,
                fallback, report.reasons());
    }

    private static void notifyServerVerdict(ServerPlayer player, RacePayloads.RaceReportC2S report,
            AssistReasons verdict) {
        // Players hear about the server's verdict only when its mask differs from the one they
        // reported.
        if (verdict.mask() == report.assistMask()) return;
        Component message = verdict.any()
                ? Component.translatable("propwash.race.server.verdict_assisted",
                report.lap(), assistReasons(verdict))
                : Component.translatable("propwash.race.server.verdict_clean",
                report.lap(), assistReasons(report.reasons()));
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.GRAY));
    }

    public static Component className(String frame) {
        // An empty frame key maps to the unknown class instead of forming a key that ends in a
        // dot.
        return frame.isEmpty() ? Component.translatable("propwash.race.class.unknown")
                : Component.translatable("propwash.race.class." + frame);
    }

    private static void announce(CourseRegistry registry, CourseRegistry.Course course,
            Leaderboard.Outcome outcome, ServerPlayer player, String frame, long nanos) {
        QuadcopterEntity drone = pilotedDrone(player);
        // Without a piloted drone, the player's own position decides who hears about the record.
        Entity anchor = drone != null ? drone : player; // Ohne Drohne zählt, wo der Spieler steht.
        String time = RaceFormat.time(nanos);
        switch (outcome) {
            case COURSE_RECORD, CLASS_RECORD -> {
                Component line = Component.translatable(
                        outcome == Leaderboard.Outcome.COURSE_RECORD
                                ? "propwash.race.server.record"
                                : "propwash.race.server.class_record",
                        player.getDisplayName(), CourseRegistry.ref(course),
                        time, className(frame)).withStyle(ChatFormatting.GOLD);
                // Alle in Reichweite des Spielers oder seiner Drohne.
                for (ServerPlayer other : player.level().players()) {
                    // 256 * 256 is 65536, the square of BROADCAST_RADIUS. The record holder always
                    // receives the line.
                    if (other == player || other.distanceToSqr(anchor) <= 256 * 256
                            || other.distanceToSqr(player) <= 256 * 256)
                        other.sendSystemMessage(line);
                }
            }
            case PERSONAL_BEST -> player.sendSystemMessage(Component.translatable(
                    "propwash.race.server.personal_best", CourseRegistry.ref(course), time,
                    registry.rankOf(course, player.getUUID(), frame), className(frame))
                    .withStyle(ChatFormatting.AQUA));
            default -> { } // Keine Bestzeit: keine Meldung.
        }
    }

    /**
     * Die nächstgelegene Drohne, die dieser Spieler gerade steuert, oder {@code null}.
     */
    public static @Nullable QuadcopterEntity pilotedDrone(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // All drones in the player's level that name this player as pilot are considered; the
        // nearest one wins.
        List<? extends QuadcopterEntity> drones = player.level().getEntities(
                DroneModule.DRONE.get(),
                d -> d.pilot().filter(uuid::equals).isPresent());
        QuadcopterEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (QuadcopterEntity drone : drones) {
            double distance = drone.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = drone;
            }
        }
        return best;
    }

    /** Beantwortet eine Bestenlistenabfrage, begrenzt je Sekunde. */
    static void onLeaderboardRequest(RacePayloads.LeaderboardRequestC2S request, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), u -> new Session());
        // Requests over the limit get no answer at all.
        if (!session.allowRequest(System.nanoTime())) return;
        sendLeaderboard(player, request.courseId(), false);
    }

    /** Schickt einem Spieler die Bestenliste einer Strecke. */
    public static boolean sendLeaderboard(ServerPlayer player, int courseId, boolean open) {
        var registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null : registry.course(courseId);
        if (registry == null || course == null) {
            return PropwashNet.sendToPlayer(player, new RacePayloads.LeaderboardS2C(
                    courseId, 0, 0, open, 0, List.of()));
        }
        boolean assistedBoards = WorldRules.on(player.level().getServer(),
                WorldRuleSpecs.SAVE_ASSISTED_LAPS);
        return PropwashNet.sendToPlayer(player, leaderboardPayload(registry.board(course),
                course, player.getUUID(), open, assistedBoards));
    }

    /** Baut das Bestenlistenpaket einer Strecke für einen Betrachter. */
    public static RacePayloads.LeaderboardS2C leaderboardPayload(Leaderboard board,
            CourseRegistry.Course course, UUID viewer, boolean open) {
        return leaderboardPayload(board, course, viewer, open, false);
    }

    public static RacePayloads.LeaderboardS2C leaderboardPayload(Leaderboard board,
            CourseRegistry.Course course, UUID viewer, boolean open, boolean assisted) {
        List<RacePayloads.BoardRow> rows = new ArrayList<>();
        for (Leaderboard.Entry entry : board.view(viewer, 10)) {
            // The 256-row cap covers both lists together, because the assisted rows are added to
            // the same list.
            if (rows.size() >= 256) break;
            // Der Gesamtrang wird nur zur besten Zeit ausgewiesen.
            Leaderboard.Entry overall = board.best(entry.player(), null);
            int frameRank = board.rank(entry.player(), entry.frame());
            rows.add(new RacePayloads.BoardRow(entry.name(), entry.frame(), entry.nanos(),
                    entry.dateMillis(), entry.player().equals(viewer),
                    frameRank, entry.equals(overall) ? board.rank(entry.player(), null) : -1));
        }
        if (assisted) for (Leaderboard.Entry entry
                : board.assistedView(viewer, 10)) {
            if (rows.size() >= 256) break;
            // Gleiches für die assistierten Zeiten.
            Leaderboard.Entry overall = board.bestAssisted(entry.player(), null);
            int frameRank = board.assistedRank(entry.player(), entry.frame());
            rows.add(new RacePayloads.BoardRow(entry.name(), entry.frame(), entry.nanos(),
                    entry.dateMillis(), entry.player().equals(viewer), frameRank,
                    entry.equals(overall) ? board.assistedRank(entry.player(), null) : -1,
                    entry.assist(), entry.details()));
        }
        // Eigene Bestzeit über die Rennlänge und die Zahl der archivierten Rekorde.
        int limit = CourseEdits.lapsFor(course, viewer);
        // -1 means no race best, either because no lap count applies or because none is recorded.
        long ownRace = limit > 0 ? board.raceBest(viewer, limit) : -1;
        var live = CourseRegistry.get();
        int ghosts = live == null ? 0 : live.records().archive(course.id).size();
        return new RacePayloads.LeaderboardS2C(course.id, course.layout, course.gates.size(),
                open, board.lapsOf(viewer), rows, limit, ownRace, ghosts);
    }

    /**
     * Liefert den Rekordgeist einer Strecke. Kennt der Client die Revision schon, bleiben
     * die Daten leer.
     */
    static void onGhostRequest(RacePayloads.GhostRequestC2S request, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), u -> new Session());
        if (!session.allowRequest(System.nanoTime())) return;
        CourseRegistry live = CourseRegistry.get();
        CourseRegistry.Course course = live == null ? null : live.course(request.courseId());
        RecordGhosts.Stored ghost = course == null
                ? null : live.ghosts().get(course.id, request.frame());
        // An unknown course or a ghost recorded on an older layout is answered with an empty
        // ghost: revision 0, holder "" and time -1.
        if (ghost == null || ghost.layout() != course.toData().layoutHash()) {
            PropwashNet.sendToPlayer(player,
                    new RacePayloads.GhostS2C(request.courseId(), request.frame(), 0, "", -1, new byte[0]));
            return;
        }
        // A client that already holds this revision receives the metadata without the data bytes.
        byte[] data = ghost.revision() == request.knownRevision() ? new byte[0] : ghost.data();
        PropwashNet.sendToPlayer(player, new RacePayloads.GhostS2C(course.id, ghost.frame(),
                ghost.revision(), ghost.holder(), ghost.nanos(), data));
    }

    /** Beitritt zu oder Austritt aus einer Lobby. */
    static void onLobby(RacePayloads.LobbyC2S packet, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        MinecraftServer server = context.server();
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), u -> new Session());
        long now = System.nanoTime();
        if (!session.allowRequest(now)) return;
        // Leaving is confirmed to the player straight away with an empty lobby state.
        if (packet.action() == RacePayloads.LobbyAction.LEAVE) {
            leaveLobbies(server, player.getUUID());
            PropwashNet.sendToPlayer(player, new RacePayloads.LobbyS2C(packet.courseId(), false, List.of(), 0));
            return;
        }
        joinLobby(player, packet.courseId(), packet.countdownSeconds(), now);
    }

    /**
     * Trägt einen Spieler in die Lobby einer Strecke ein.
     *
     * <p>Ein Spieler steht in genau einer Lobby: wer an einer anderen Strecke ankommt, tritt dort
     * aus und hier ein. Wer nicht am Start der Strecke fliegt oder keinen Platz findet, bekommt
     * die Ablehnung als Overlay-Text.
     *
     * @return {@code true}, wenn der Spieler jetzt in der Lobby sitzt.
     */
    public static boolean joinLobby(ServerPlayer player, int courseId, int countdownSeconds, long now) {
        CourseRegistry registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null : registry.course(courseId);
        if (course == null || course.gates.isEmpty()
                || !CourseRegistry.sameDimension(course, player.level())
                || !atStart(player, course)) {
            player.sendOverlayMessage(Component.translatable(
                    "propwash.race.lobby.not_at_start").withStyle(ChatFormatting.RED));
            return false;
        }
        // Ein Spieler steht in genau einer Lobby; wer an einer anderen Strecke ankommt,
        // tritt dort aus, statt in zweien zu sitzen. Das gilt auch, wenn die Lobby hier
        // voll ist.
        for (var entry : LOBBIES.entrySet())
            if (entry.getKey() != courseId && entry.getValue().leave(player.getUUID()))
                broadcastLobby(player.level().getServer(), entry.getValue());
        RaceLobby lobby = LOBBIES.computeIfAbsent(courseId, RaceLobby::new);
        if (!lobby.join(player.getUUID(), player.getGameProfile().name(), countdownSeconds, now)) {
            player.sendOverlayMessage(Component.translatable("propwash.race.lobby.full")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        broadcastLobby(player.level().getServer(), lobby);
        return true;
    }

    /** Trennt einen Spieler von jeder Lobby und verschickt den neuen Stand. */
    private static void leaveLobbies(@Nullable MinecraftServer server, UUID player) {
        // Without a server the membership is still removed, but no update is sent.
        for (RaceLobby lobby : LOBBIES.values()) if (lobby.leave(player) && server != null)
            broadcastLobby(server, lobby);
    }

    /** Wer gerade auf dem Startfeld der Strecke fliegt — nicht wer sich dort befindet. */
    private static boolean atStart(ServerPlayer player, CourseRegistry.Course course) {
        // Es zählt nur die eigene Drohne auf dem Startfeld, nicht die Nähe irgendeiner.
        QuadcopterEntity drone = pilotedDrone(player);
        if (drone == null || course.gates.isEmpty()) return false;
        CourseRegistry.GateRecord start = course.gates.getFirst();
        return drone.distanceToSqr(start.x, start.y, start.z)
                <= LOBBY_RANGE * LOBBY_RANGE;
    }

    /** Alle Spieler, deren Drohne am Start der Strecke fliegt. */
    private static List<ServerPlayer> pilotsAtStart(MinecraftServer server,
            CourseRegistry.Course course) {
        List<ServerPlayer> pilots = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (CourseRegistry.sameDimension(course, player.level()) && atStart(player, course))
                pilots.add(player);
        return pilots;
    }

    /** Prüft jede Lobby, entfernt Abwesende und startet das Rennen, sobald die Lobby bereit ist. */
    private static void tickLobbies(MinecraftServer server, long now, boolean announce) {
        if (LOBBIES.isEmpty()) return;
        CourseRegistry registry = CourseRegistry.get();
        Iterator<Map.Entry<Integer, RaceLobby>> iterator = LOBBIES.entrySet().iterator();
        while (iterator.hasNext()) {
            RaceLobby lobby = iterator.next().getValue();
            CourseRegistry.Course course = registry == null ? null : registry.course(lobby.course());
            if (course == null || course.gates.isEmpty()) {
                // Die Strecke ist verschwunden: die Lobby löst sich auf.
                for (UUID uuid : lobby.members()) {
                    ServerPlayer gone = server.getPlayerList().getPlayer(uuid);
                    if (gone != null) PropwashNet.sendToPlayer(gone,
                            new RacePayloads.LobbyS2C(lobby.course(), false, List.of(), 0));
                }
                iterator.remove();
                continue;
            }

            // Mitglieder, die nicht mehr am Start oder in der Dimension sind, fliegen raus.
            boolean changed = false;
            for (UUID uuid : lobby.members()) {
                ServerPlayer member = server.getPlayerList().getPlayer(uuid);
                if (member == null || !CourseRegistry.sameDimension(course, member.level())
                        || !atStart(member, course)) {
                    lobby.leave(uuid);
                    changed = true;
                    if (member != null) PropwashNet.sendToPlayer(member,
                            new RacePayloads.LobbyS2C(lobby.course(), false, List.of(), 0));
                }
            }
            // A lobby left empty is removed. If members were dropped, it is broadcast once more so
            // pilots at the start see the change.
            if (lobby.isEmpty()) {
                if (changed) broadcastLobby(server, lobby);
                iterator.remove();
                continue;
            }

            List<ServerPlayer> atStart = pilotsAtStart(server, course);
            List<UUID> pilots = atStart.stream().map(Entity::getUUID).toList();
            if (lobby.shouldStart(pilots, now)) {
                // The countdown is converted before the heat is started. Example: 5 s gives
                // 5_000_000_000 ns.
                long nanos = lobby.countdownSeconds() * 1_000_000_000L;
                RaceLobby.Heat heat = lobby.start(now);
                // Starting a heat replaces any heat still running on the same course.
                HEATS.put(course.id, heat);
                for (UUID uuid : heat.pilots()) {
                    ServerPlayer racer = server.getPlayerList().getPlayer(uuid);
                    if (racer != null) PropwashNet.sendToPlayer(racer,
                            new RacePayloads.RaceStartS2C(course.id, nanos, heat.pilots().size()));
                }
                broadcastLobby(server, lobby);
                // A started lobby is closed; the next join on this course opens a new one.
                iterator.remove();
            } else if (changed || announce) {
                broadcastLobby(server, lobby);
            }
        }
    }

    /** Schickt den Mitgliedern und allen Piloten am Start den aktuellen Stand der Lobby. */
    private static void broadcastLobby(MinecraftServer server, RaceLobby lobby) {
        CourseRegistry registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null : registry.course(lobby.course());
        long remaining = lobby.remainingNanos(System.nanoTime());
        List<String> names = lobby.names();
        // Erst die Mitglieder, dann zusätzlich alle, die am Start fliegen.
        List<ServerPlayer> targets = new ArrayList<>();
        for (UUID uuid : lobby.members()) {
            ServerPlayer member = server.getPlayerList().getPlayer(uuid);
            if (member != null) targets.add(member);
        }
        // Pilots at the start receive the state even when they are not members; contains keeps
        // each player to one packet.
        if (course != null) for (ServerPlayer pilot : pilotsAtStart(server, course))
            if (!targets.contains(pilot)) targets.add(pilot);
        for (ServerPlayer target : targets) {
            PropwashNet.sendToPlayer(target, new RacePayloads.LobbyS2C(
                    lobby.course(), lobby.contains(target.getUUID()), names, remaining));
        }
    }

    // --------- Zugriff für die UI und den Spielbetrieb ---------

    /** Offene Lobby einer Strecke. */
    public static @Nullable RaceLobby lobby(int courseId) { return LOBBIES.get(courseId); }

    /** Laufendes Rennen einer Strecke. */
    public static RaceLobby.@Nullable Heat heat(int courseId) { return HEATS.get(courseId); }
}
