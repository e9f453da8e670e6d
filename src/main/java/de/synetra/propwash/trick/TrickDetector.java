package de.synetra.propwash.trick;

import java.util.List;

import org.joml.Quaterniond;
import org.jspecify.annotations.Nullable;

/**
 * Turns a stream of drone states into discrete tricks.
 *
 * <p>Feed every telemetry sample to {@link #update}. While the craft flies,
 * every moment of a manoeuvre is recorded together with its ground contact,
 * clearance and posture, and the window is classified after a short hover (or
 * earlier if it gets long). Separate detectors then recognize Guillotine,
 * Hammerhead, Dive, Maverick Loop, Orbit, Knife Edge, Gap, Proximity and Eject.
 */
public final class TrickDetector {

  // ---- frame validity ----
  public static final double MAX_FRAME_GAP = 0.3;
  public static final double MAX_JUMP = 20.0;

  // ---- maneuver windows ----
  public static final double QUIET_UP = -0.2;
  public static final double UPRIGHT_UP = 0.5;
  public static final double HOLD_UPRIGHT = 0.05;
  public static final double HOLD_TILTED = 0.3;
  public static final double MAX_WINDOW = 8.0;

  // ---- turn counting ----
  public static final double TURN_FIRST = 250.0;
  public static final double TURN_FULL = 360.0;
  public static final int MAX_TURNS = 3;

  // ---- dive ----
  public static final double DIVE_NOSE_DOWN = -0.64;
  public static final double DIVE_PATH_STEEP = -0.7;
  public static final double DIVE_SINK = -7.0;
  public static final double DIVE_MIN_SPEED = 9.0;
  public static final double DIVE_RECOVERED_SINK = -1.5;
  public static final double DIVE_MIN_STEEP = 0.7;
  public static final double DIVE_MIN_DROP = 12.0;
  public static final double DIVE_MAX_SECONDS = 15.0;

  // ---- orbit ----
  public static final double ORBIT_MIN_SPEED = 2.5;
  public static final double ORBIT_MIN_UP = 0.3;
  public static final double ORBIT_SIDEWAYS_COS = 0.64;
  public static final double ORBIT_MIN_RATE = 20.0;
  public static final double ORBIT_GRACE = 0.4;
  public static final double ORBIT_MIN_RATIO = 0.5;
  public static final double ORBIT_MAX_RATIO = 2.0;
  public static final double ORBIT_TURN = 360.0;

  // ---- knife edge ----
  public static final double KNIFE_MAX_UP = 0.3;
  public static final double KNIFE_MAX_NOSE = 0.5;
  public static final double KNIFE_MIN_SPEED = 5.0;
  public static final double KNIFE_ALIGN = 0.7;
  public static final double KNIFE_EXIT = 0.1;
  public static final double KNIFE_MIN_SECONDS = 0.5;
  public static final double KNIFE_MAX_TURN = 25.0;
  public static final double KNIFE_MAX_TURN_RATE = 25.0;

  // ---- gap ----
  public static final double GAP_MIN_SPEED = 4.0;
  public static final double GAP_MAX_SIDE = 1.6;
  public static final double GAP_MAX_WIDTH = 2.2;
  public static final double GAP_EXIT = 0.1;
  public static final double GAP_MAX_SECONDS = 3.0;

  // ---- proximity ----
  public static final double PROX_MIN_SPEED = 7.0;
  public static final double PROX_MAX_CLEARANCE = 0.9;
  public static final double PROX_DOWN_LIMIT = -0.7;
  public static final double PROX_EXIT = 0.12;
  public static final double PROX_MIN_SECONDS = 0.35;
  public static final double PROX_WITH_GAP_SECONDS = 1.5;

  // ---- crash recovery ----
  public static final double CRASH_SETTLE = 0.5;
  public static final double CALM_UP = 0.4;
  public static final double CALM_RATE = 120.0;

  // ---- eject ----
  public static final double EJECT_START_TILT = 20.0;
  public static final double EJECT_TILT = 40.0;
  public static final double EJECT_HOLD_TILT = 30.0;
  public static final double EJECT_LEVEL = 15.0;
  public static final double EJECT_ENTRY_SECONDS = 0.35;
  public static final double EJECT_MAX_SECONDS = 1.2;
  public static final double EJECT_SNAP_SECONDS = 0.3;
  public static final double EJECT_THROTTLE = 0.75;
  public static final double EJECT_MIN_PUNCH = 0.1;
  public static final double EJECT_MIN_GAIN = 3.0;
  public static final double EJECT_MAX_CLIMB = 6.0;
  public static final double EJECT_MIN_UP = -0.35;

  // ---- guillotine ----
  public static final double GUILLOTINE_MIN_DROP = 8.0;
  public static final double GUILLOTINE_LOOKBACK = 6.0;
  public static final double GUILLOTINE_LATE = 0.8;
  public static final double GUILLOTINE_SINK = 7.0;
  public static final double GUILLOTINE_STEADY_SECONDS = 0.3;
  public static final double GUILLOTINE_STEADY_MAX_TURN = 40.0;
  public static final double GUILLOTINE_MIN_FLIP = 200.0;
  public static final double GUILLOTINE_MAX_FLIP_SECONDS = 1.5;
  public static final double GUILLOTINE_RECOVERED_SINK = -2.5;
  public static final double GUILLOTINE_RECOVERED_UP = 0.3;
  public static final double GUILLOTINE_RECOVER_SECONDS = 0.8;

  // ---- backwards dive and wall ride ----
  public static final double BACK_DIVE_NOSE_UP = 0.26;
  public static final double BACK_DIVE_MIN_UP = -0.3;
  public static final double WALL_MAX_CLEARANCE = 1.0;
  public static final double WALL_FRACTION = 0.5;

  // ---- hammerhead ----
  public static final double HAMMER_NOSE_UP = 0.6;
  public static final double HAMMER_STALL = 4.0;
  public static final double HAMMER_MIN_FALL = 2.0;
  public static final double HAMMER_NOSE_DOWN = -0.5;
  public static final double HAMMER_CLIMB = 2.0;
  public static final double HAMMER_KEEP_UP = 0.64;
  public static final double HAMMER_MIN_YAW = 60.0;
  public static final double HAMMER_YAW_RATIO = 1.5;
  public static final double HAMMER_TURN_SECONDS = 1.0;
  public static final double HAMMER_MIN_NOSE_UP = 0.3;
  public static final double HAMMER_MAX_SECONDS = 6.0;
  public static final double HAMMER_MIN_CLIMB = 3.0;
  public static final double HAMMER_RECOVERED_UP = 0.3;
  public static final double HAMMER_REVERSED_COS = -0.5;

  // ---- maverick loop ----
  public static final double MAVERICK_MIN_SPEED = 1.5;
  public static final double MAVERICK_START_SPEED = 2.0;
  public static final double MAVERICK_MIN_UP = -0.2;
  public static final double MAVERICK_MAX_LATERAL = 0.5;
  public static final double MAVERICK_MAX_STEP = 60.0;
  public static final double MAVERICK_MAX_SECONDS = 6.0;
  public static final double MAVERICK_MAX_PITCH = 270.0;
  public static final double MAVERICK_TURN = 330.0;
  public static final double MAVERICK_MIN_HEIGHT = 2.5;
  public static final double MAVERICK_BACKWARD_TURN = -90.0;
  public static final double MAVERICK_RESTART_TURN = 15.0;

  // current attitude and the post-crash recovery state
  private final Quaterniond attitude = new Quaterniond();
  private boolean recovering;
  private double recoverCalm;

  // ---- per-frame motion ----
  private final Quaterniond previous = new Quaterniond();
  private final Quaterniond delta = new Quaterniond();
  private boolean hasPrevious;
  private double prevTime, prevX, prevY, prevZ;
  private int prevCrash, prevImpact;

  private double dPitch, dRoll, dYaw;      // body-frame angles this frame [deg]
  private double rollRate, pitchRate, yawRate;

  // orientation: up vector (up.y = 1 = level) and nose direction
  private double upX, upY = 1, upZ;
  private double fwdX, fwdY, fwdZ = 1;

  // headings per frame: indefinite when facing/moving near vertical
  private double noseHeading = Double.NaN;     // nose direction, yaw turns
  private double pathHeading = Double.NaN;     // motion direction, path turns
  private double noseTurn, pathTurn;           // heading changes this frame [rad]

  /** Nearest clearance over all sensors, this frame. */
  private double nearest = Double.POSITIVE_INFINITY;

  private boolean contact;

  // ---- maneuver log, flushed after a short hover ----
  private final ManeuverLog log = new ManeuverLog();

  /** Classifies the maneuver log into tricks. */
  private final ManeuverClassifier classifier = new ManeuverClassifier();
  private final LineRecognizer lines = new LineRecognizer();

  /** Whether a maneuver window is open (cleared on calm or flush). */
  private boolean window;

  /** Time the craft has been quiet inside the current window. */
  private double quiet;

  // Dive: one pass from the top of the climb to below the dive entry
  private boolean diving;
  private double diveStartTime;
  private double diveTopY = Double.NaN;
  private double diveSteep, diveBack;             // falling seconds (nose down / nose up)
  private double diveNearest;
  private boolean diveContact;
  private @Nullable Trick heldDive;

  // a flip right after a steep dive may be a Guillotine; it waits here
  // until the following moments decide
  private @Nullable Trick pendingFlip;
  private @Nullable Trick pendingDive;
  private double pendingTop;
  private double pendingTopTime;
  private double guillotineTopTime;

  // Eject: tilt/upright state machine, armed by a fast upright-to-pitch move
  private boolean ejecting;
  private double ejectLowTime = Double.NaN;
  private double ejectLowSpeed, ejectLowY;
  private double ejectStart;
  private double ejectSpeed, ejectY, ejectPunch;
  private double ejectHigh;
  private double ejectNearest;

  // Orbit: nose sideways to the path, nose and path turning together
  private double orbitSign, orbitTurn, orbitGrace, orbitStart;
  private double orbitNearest = Double.POSITIVE_INFINITY;

  // Hammerhead: vertical climb, flat yaw turn at the top, back down the other way
  private int hammerPhase;
  private double hammerStart, hammerY, hammerTop;
  private double hammerRefX, hammerRefZ, hammerLastFwdY, hammerTurnTime;
  private double hammerNoseUp, hammerYaw, hammerTumble;
  private double hammerUpX, hammerUpY, hammerUpZ;   // roof axis in the turn
  private double hammerTurned;                      // time the turn finished
  private double hammerNearest;

  // Maverick loop: the flight path turns through a near-full vertical circle
  // starting from level flight
  private boolean maverick;
  private double maverickRefX, maverickRefZ;
  private double maverickAngle, maverickTurn, maverickStart;
  private double maverickLow, maverickHigh, maverickPitch;
  private double maverickNearest;

  // Knife edge: wings in the plane of flight, velocity along the nose
  private boolean inKnife, knifeReverse;
  private double knifeWall, knifeStart;
  private double knifeMiss;
  private double knifeHeading, knifeTurn;
  private boolean knifeBlocked, knifeContact;
  private double knifeNearest;

  // Gap: two sensors on each side, opposite directions, boxing the craft in
  private boolean inGap;
  private double gapStart, gapMiss, gapWidth;
  private boolean gapContact;

  // Proximity: fast flying close to anything but the floor
  private boolean inProximity;
  private double proxStart, proxMiss, proxNearest;
  private boolean proxContact, proxHadGap;

  /** Clears all state; call before a new log. */
  public void reset() {
    // With no previous frame the next one is discontinuous, and the crash and impact counts are
    // relearned without reporting a crash.
    hasPrevious = false;
    recovering = false;
    recoverCalm = 0;
    resetMotion();
  }

  /** Clears motion and maneuver state but keeps the crash bookkeeping. */
  public void resetMotion() {
    // recovering and recoverCalm are kept, so the resets issued while recovering do not end the
    // recovery.
    window = false;
    quiet = 0;
    log.clear();
    diving = false;
    diveTopY = Double.NaN;
    heldDive = null;
    pendingFlip = null;
    pendingDive = null;
    histSize = 0;
    histPitchSum = 0;
    ejecting = false;
    ejectLowTime = Double.NaN;
    hammerPhase = 0;
    maverick = false;
    lines.reset();
    orbitSign = 0;
    orbitTurn = 0;
    orbitGrace = 0;
    orbitNearest = Double.POSITIVE_INFINITY;
    inKnife = false;
    knifeBlocked = false;
    inGap = false;
    inProximity = false;
    noseHeading = Double.NaN;
    pathHeading = Double.NaN;
    rollRate = pitchRate = yawRate = 0;
  }

  /** Cosine between the craft's up vector and the world up. */
  public double upY() {
    return upY;
  }

  /** Rotation rate magnitude in degrees per second. */
  public double rotationRate() {
    return Math.sqrt(rollRate * rollRate + pitchRate * pitchRate + yawRate * yawRate);
  }

  /** Roll and pitch rate magnitude [deg/s]. */
  public double tumbleRate() {
    return Math.hypot(rollRate, pitchRate);
  }

  /** Yaw rate [deg/s]. */
  public double yawRate() {
    return yawRate;
  }

  /** True when grounded or a new impact was reported this frame. */
  public boolean contact() {
    return contact;
  }

  /** True while a maneuver window is open. */
  public boolean maneuvering() {
    return window;
  }

  /** Strokes recognized in the last classified maneuver window. */
  java.util.List<Stroke> lastStrokes() {
    return classifier.strokes();
  }

  /** Processes one frame and appends recognized tricks to the report. */
  public void update(TrickSample s, java.util.List<Trick> out) {
    attitude.set(s.qx, s.qy, s.qz, s.qw);
    // The negated comparison also rejects a NaN length. Dropped frames never reach remember, so
    // the last accepted frame stays the reference.
    if (!(attitude.lengthSquared() > 1e-12) || !Double.isFinite(s.time)) return;
    attitude.normalize();
    // Dropping non-increasing times keeps dt positive for every accepted frame after the first.
    if (hasPrevious && s.time <= prevTime) return; // equal or rogue timestamps
    // a higher crash count than last frame means a crash this frame
    boolean crashed = hasPrevious && s.crashCount > prevCrash;
    // ground contact: the grounded flag, or a new impact since last frame
    contact = s.grounded || hasPrevious && s.impactCount > prevImpact;

    double dt = hasPrevious ? s.time - prevTime : 0;
    // a long gap or a jump no flight could make breaks the motion
    double jump = hasPrevious
        ? Math.sqrt(sq(s.x - prevX) + sq(s.y - prevY) + sq(s.z - prevZ)) : 0;
    // The first frame is always discontinuous. Example: at 10 m/s and dt 0.1 s the allowed jump is
    // max(20, 3) = 20 m. Only above about 67 m/s does three times the distance flown exceed 20 m.
    boolean discontinuous = !hasPrevious || dt > 0.3
        || jump > Math.max(20.0, s.speed() * dt * 3.0);
    orient(discontinuous ? 0 : dt);
    // The clearance and the reference frame are stored before the early returns below. A frame
    // that resets the motion still serves as the previous frame for the next one.
    nearest = nearest(s, false);
    remember(s);

    // a crash starts a recovery that lasts until the craft has settled
    if (crashed) {
      recovering = true;
      recoverCalm = 0;
    }
    if (discontinuous || crashed || !s.armed || s.assisted) {
      resetMotion();
      return;
    }
    // no tricks are detected until the craft has been calm for CRASH_SETTLE
    if (recovering) {
      // The calm time must be continuous. Any frame that is not calm restarts the count, and the
      // motion state stays cleared until CRASH_SETTLE is reached.
      recoverCalm = calm() ? recoverCalm + dt : 0;
      if (recoverCalm < CRASH_SETTLE) {
        resetMotion();
        return;
      }
      recovering = false;
    }

    int from = out.size();
    headings(s);
    history(s);
    maneuver(s, dt, out);
    resolveGuillotine(s, out);         // a pending flip may resolve this frame
    // Hammerhead runs before dive. When it reports, it clears the dive state, so the same descent
    // cannot also end as a Dive in this frame.
    hammerhead(s, dt, out);
    // Dive sees pendingFlip as left by maneuver and resolveGuillotine this frame, so a dive ending
    // now goes with a pending flip.
    dive(s, dt, out);
    maverick(s, out);
    orbit(s, dt, out);
    knifeEdge(s, dt, out);
    gap(s, dt, out);
    proximity(s, dt, out);
    eject(s, dt, out);
    // Only tricks from index from on belong to this frame. classifyWindow removes only tricks it
    // appended itself.
    lines.accept(out, from);           // line recognition over this frame's tricks
  }

  private void remember(TrickSample s) {
    previous.set(attitude);
    prevTime = s.time;
    prevX = s.x;
    prevY = s.y;
    prevZ = s.z;
    prevCrash = s.crashCount;
    prevImpact = s.impactCount;
    hasPrevious = true;
  }

  private void orient(double dt) {
    Quaterniond q = attitude;
    // Up is the body y axis and forward the body z axis, both turned into the world: the second
    // and third columns of the rotation matrix.
    upX = 2 * (q.x * q.y - q.w * q.z);
    upY = 1 - 2 * (q.x * q.x + q.z * q.z);
    upZ = 2 * (q.y * q.z + q.w * q.x);
    fwdX = 2 * (q.x * q.z + q.w * q.y);
    fwdY = 2 * (q.y * q.z - q.w * q.x);
    fwdZ = 1 - 2 * (q.x * q.x + q.y * q.y);

    dPitch = dRoll = dYaw = 0;
    if (!(dt > 0)) {
      rollRate = pitchRate = yawRate = 0;
      return;
    }
    // rotation since the last frame as axis-angle, split into body-frame
    // pitch, roll and yaw
    previous.conjugate(delta).mul(q);
    Quaterniond d = delta;
    // q and -q are the same rotation. Forcing w >= 0 takes the short way round, so the angle below
    // stays between 0 and 180 degrees.
    if (d.w < 0) d.set(-d.x, -d.y, -d.z, -d.w);
    double vl = Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
    double rx = 0, ry = 0, rz = 0;
    if (vl > 1e-12) {
      // atan2 of the vector length and w stays accurate for the tiny angles of one frame. Example:
      // a 3 degree pitch over dt 0.02 s gives pitchRate 150 deg/s.
      double angle = 2 * Math.atan2(vl, d.w);
      double k = angle / vl;
      rx = d.x * k;
      ry = d.y * k;
      rz = d.z * k;
    }
    dPitch = Math.toDegrees(rx);
    dRoll = Math.toDegrees(rz);
    dYaw = -Math.toDegrees(ry);
    pitchRate = dPitch / dt;
    rollRate = dRoll / dt;
    yawRate = dYaw / dt;
  }

  /** Per-frame nose and path headings and their changes. */
  private void headings(TrickSample s) {
    // nose heading is indefinite when the nose points near vertical
    double h = Math.hypot(fwdX, fwdZ);
    // The nose must be more than about 17 degrees from vertical to have a heading. A turn is 0
    // whenever either heading is NaN, so passing near vertical never gives a jump.
    double nose = h > 0.3 ? Math.atan2(fwdX, fwdZ) : Double.NaN; // rad
    noseTurn = Double.isFinite(nose) && Double.isFinite(noseHeading)
        ? ManeuverClassifier.wrap(nose - noseHeading) : 0;
    noseHeading = nose;

    // path heading needs real horizontal motion to mean a direction
    double path = s.horizontalSpeed() >= 2 ? Math.atan2(s.vx, s.vz) : Double.NaN;
    pathTurn = Double.isFinite(path) && Double.isFinite(pathHeading)
        ? ManeuverClassifier.wrap(path - pathHeading) : 0;
    pathHeading = path;
  }

  /** True when the craft sits upright and no longer rotates. */
  private boolean calm() {
    return upY >= CALM_UP && tumbleRate() < 120;
  }

  /** True when the craft barely rotates. */
  private boolean still() {
    return tumbleRate() < 130 && Math.abs(yawRate) < 150;
  }

  private void record(TrickSample s, double dt) {
    log.add(s, dt, dPitch, dRoll, dYaw, upX, upY, upZ, fwdX, fwdY, fwdZ, nearest, contact);
  }

  // ---------------------------------------------------------------- windows

  /** Starts a fresh log with this frame as its lead. */
  private void lead(TrickSample s) {
    log.clear();
    log.add(s, 0, 0, 0, 0, upX, upY, upZ, fwdX, fwdY, fwdZ, nearest, contact);
  }

  /**
   * Records every moment of the maneuver and classifies it once the craft
   * has been quiet long enough, or when the window gets full or long.
   */
  private void maneuver(TrickSample s, double dt, java.util.List<Trick> out) {
    // not rotating and not far past inverted
    boolean quietNow = still() && upY >= QUIET_UP;

    // Outside a window each quiet frame replaces the single lead frame, so a window opens with the
    // last quiet frame before the motion.
    if (!window) {
      if (quietNow) {
        lead(s);
        return;
      }
      if (log.size == 0) lead(s);
      window = true;
      quiet = 0;
    }

    record(s, dt);

    // a quiet spell closes the window
    if (quietNow) {
      quiet += dt;
      // Upright quiet closes the window after 0.05 s. Quiet while tilted between QUIET_UP and
      // UPRIGHT_UP needs 0.3 s.
      double hold = upY >= UPRIGHT_UP
          ? HOLD_UPRIGHT : HOLD_TILTED;
      if (quiet >= hold) {
        classifyWindow(s, out);
        window = false;
        lead(s);
      }
      return;
    }
    quiet = 0;

    // A full or long log is classified, but the window stays open. A long manoeuvre becomes
    // back-to-back windows that share their boundary frame.
    if (log.full() || log.duration() > MAX_WINDOW) {
      classifyWindow(s, out);
      lead(s);
    }
  }

  /**
   * Classifies one closed window. A flip that follows a big drop is held
   * back as a possible Guillotine, together with any held dive.
   */
  private void classifyWindow(TrickSample s, List<Trick> out) {
    int before = out.size();
    classifier.classify(log, log.size - 1, out);
    boolean guillotine = false;
    // Only one flip can wait at a time. While one is pending, new flips are reported as they are.
    // A NaN drop fails the comparison, so the flip stays in the output.
    if (pendingFlip == null) {
      for (int i = before; i < out.size(); i++) {
        Trick trick = out.get(i);
        if (!guillotineFlip(trick.type())) continue;
        double drop = guillotineDrop(trick.time());
        if (drop >= GUILLOTINE_MIN_DROP) {
          out.remove(i);
          pendingFlip = trick;
          pendingTop = drop;
          pendingTopTime = guillotineTopTime;
          pendingDive = heldDive;
          heldDive = null;
          guillotine = true;
          break;
        }
      }
    }
    // A dive held while the window was open comes after the window's own tricks, unless it went
    // with the pending flip above.
    if (heldDive != null) {
      out.add(heldDive);
      heldDive = null;
    }
    // The recovery may already be under way, so the pending flip is checked now instead of on the
    // next frame.
    if (guillotine) resolveGuillotine(s, out);
  }

  /** Flip shapes that can finish a Guillotine. */
  private static boolean guillotineFlip(TrickType type) {
    return type == TrickType.FLIP
        || type == TrickType.DOUBLE_FLIP
        || type == TrickType.TRIPLE_FLIP
        || type == TrickType.POWER_LOOP
        || LineRecognizer.matty(type);
  }

  // -------------------------------------------------------------- history

  // Ring buffer of recent samples for the Guillotine check, at most one
  // slot per HISTORY_SLOT, so the ring keeps about eight seconds.
  static final int HISTORY = 512;
  static final double HISTORY_SLOT = 1.0 / 60;

  private final double[] histTime = new double[HISTORY];
  private final double[] histY = new double[HISTORY];
  private final double[] histVy = new double[HISTORY];
  private final double[] histFwdY = new double[HISTORY];
  private final double[] histPitch = new double[HISTORY];
  private double histPitchSum;               // |pitch| since the last slot
  private int histHead;
  private int histSize;

  /** Appends at most one slot per HISTORY_SLOT, carrying the pitch sum over skipped frames. */
  private void history(TrickSample s) {
    // Pitch of frames that get no slot of their own is carried into the next slot, so summing
    // histPitch over slots equals the pitch summed over frames.
    histPitchSum += Math.abs(dPitch);
    if (histSize > 0) {
      int last = (histHead - 1 + HISTORY) % HISTORY;
      if (s.time - histTime[last] < HISTORY_SLOT) return;
    }
    histTime[histHead] = s.time;
    histY[histHead] = s.y;
    histVy[histHead] = s.vy;
    histFwdY[histHead] = fwdY;
    histPitch[histHead] = histPitchSum;
    histPitchSum = 0;
    histHead = (histHead + 1) % HISTORY;
    histSize = Math.min(HISTORY, histSize + 1);
  }

  /** History slot {@code k} moments back from the newest. */
  private int slot(int k) {
    // Adding 2 * HISTORY keeps the operand non-negative for every k below HISTORY. Example: head 0
    // and k 0 give slot 511, the newest.
    return (histHead - 1 - k + 2 * HISTORY) % HISTORY;
  }

  /** True when history slot {@code i} shows a fast nose-down dive. */
  private boolean diving(int i) {
    return histFwdY[i] <= DIVE_NOSE_DOWN && histVy[i] <= DIVE_SINK;
  }

  /**
   * True when the history from slot {@code k} backwards is a dive for
   * GUILLOTINE_STEADY_SECONDS with little pitching.
   */
  private boolean steadyDive(int k) {
    double from = histTime[slot(k)];
    double turn = 0;
    // Walks from slot k to older slots, and every slot must be a fast nose-down dive. The slot
    // that completes the span adds no pitch. Running out of history before the span fails.
    for (int j = k; j < histSize; j++) {
      int i = slot(j);
      if (!diving(i)) return false;
      if (from - histTime[i] >= GUILLOTINE_STEADY_SECONDS) return turn <= GUILLOTINE_STEADY_MAX_TURN;
      turn += histPitch[i];
    }
    return false;
  }

  /**
   * Height range around a flip ending at {@code end} that follows a steady
   * dive, or {@link Double#NaN} when there is none. The scan walks back
   * from the newest slot, summing pitch until the steady dive is reached.
   */
  private double guillotineDrop(double end) {
    boolean fast = false;
    double flip = 0;
    // Example: 210 degrees of pitch summed back to a steady dive, all within 1.5 s of the flip's
    // end, qualifies. 190 degrees does not, however large the drop.
    for (int k = 0; k < histSize; k++) {
      int i = slot(k);
      double time = histTime[i];
      // Slots newer than the flip's end are skipped.
      if (time > end) continue;
      double age = end - time;
      if (age > GUILLOTINE_MAX_FLIP_SECONDS) return Double.NaN;   // flip took too long
      if (!fast && histVy[i] <= DIVE_SINK) {
        fast = true;
      }
      // The fast sink must show within GUILLOTINE_LATE of the flip's end. Once it has, the scan
      // goes on back until a steady dive or the 1.5 s limit.
      if (!fast && age > GUILLOTINE_LATE) return Double.NaN;        // no fast sink before the flip
      if (fast && steadyDive(k)) {
        return flip >= GUILLOTINE_MIN_FLIP ? dropAround(end) : Double.NaN;
      }
      flip += histPitch[i];
    }
    return Double.NaN;
  }

  /**
   * Height range over the GUILLOTINE_LOOKBACK seconds up to {@code end};
   * records the top's time as a side effect.
   */
  private double dropAround(double end) {
    double low = Double.POSITIVE_INFINITY;
    double top = Double.NEGATIVE_INFINITY;
    double topTime = end;
    for (int k = 0; k < histSize; k++) {
      int i = slot(k);
      double time = histTime[i];
      if (time > end) continue;
      // Slots run newest first, so the first slot older than the lookback ends the scan.
      if (end - time > GUILLOTINE_LOOKBACK) break;
      low = Math.min(low, histY[i]);
      if (histY[i] > top) {
        top = histY[i];
        topTime = time;
      }
    }
    // classifyWindow copies this into pendingTopTime right after guillotineDrop returns.
    guillotineTopTime = topTime;
    return top - low;
  }

  /**
   * Turns a pending flip into a Guillotine once the craft recovers from the
   * sink, drops it on contact, and after a timeout releases the flip and its
   * dive as they were.
   */
  private void resolveGuillotine(TrickSample s, java.util.List<Trick> out) {
    Trick flip = pendingFlip;
    if (flip == null) return;
    // Contact while a flip is pending discards both the flip and its dive. Neither is reported.
    if (contact) {
      pendingFlip = null;
      pendingDive = null;
      return;
    }
    if (s.vy >= GUILLOTINE_RECOVERED_SINK && upY >= GUILLOTINE_RECOVERED_UP) {
      // height range from the dive's top up to now
      double low = s.y;
      double top = Double.NEGATIVE_INFINITY;
      for (int k = 0; k < histSize; k++) {
        int i = slot(k);
        if (histTime[i] < pendingTopTime) break;
        low = Math.min(low, histY[i]);
        top = Math.max(top, histY[i]);
      }
      double drop = Double.isFinite(top) ? top - low : pendingTop;
      out.add(new Trick(TrickType.GUILLOTINE, flip.time(), drop,
          flip.minClearance(), pendingTopTime));
      pendingFlip = null;
      pendingDive = null;
      // Clearing the dive state and restarting its top at the current height keeps the
      // Guillotine's descent from later ending as a Dive.
      heldDive = null;
      diving = false;
      diveTopY = s.y;
      return;
    }
    if (s.time - flip.time() > GUILLOTINE_RECOVER_SECONDS) {
      // On timeout the dive is added before the flip, in the order they happened.
      if (pendingDive != null) out.add(pendingDive);
      out.add(flip);
      pendingFlip = null;
      pendingDive = null;
    }
  }

  // ----------------------------------------------------------------- eject

  private void eject(TrickSample s, double dt, List<Trick> out) {
    // Tilt is 0 upright and 90 on the side. The clamp keeps acos defined when rounding leaves upY
    // just outside [-1, 1].
    double tilt = Math.toDegrees(Math.acos(Math.clamp(upY, -1, 1)));
    double hs = s.horizontalSpeed();

    if (!ejecting) {
      if (tilt <= EJECT_START_TILT) {
        // remember the run-up while upright and not tumbling
        if (tumbleRate() < 130) {
          ejectLowTime = s.time;
          ejectLowSpeed = hs;
          ejectLowY = s.y;
        }
        return;
      }
      // accept only a fast move to pitch, not a tumble passing through it
      if (tilt >= EJECT_TILT && upY >= EJECT_MIN_UP && Double.isFinite(ejectLowTime)
          && s.time - ejectLowTime <= EJECT_ENTRY_SECONDS && !contact) {
        ejecting = true;
        ejectStart = ejectLowTime;
        ejectSpeed = ejectLowSpeed;
        ejectY = ejectLowY;
        ejectPunch = 0;
        ejectHigh = s.time;
        ejectNearest = nearest;
      }
      return;
    }

    // abort when flipped too far, on contact, or after too long
    if (upY < EJECT_MIN_UP || contact || s.time - ejectStart > EJECT_MAX_SECONDS) {
      ejecting = false;
      ejectLowTime = Double.NaN;
      return;
    }
    ejectNearest = Math.min(ejectNearest, nearest);
    if (tilt >= EJECT_HOLD_TILT) {
      ejectHigh = s.time;
      if (s.throttle >= EJECT_THROTTLE) ejectPunch += dt;
    }
    // Between EJECT_LEVEL and EJECT_HOLD_TILT the eject neither ends nor adds punch time.
    if (tilt > EJECT_LEVEL) return;

    // a level-ish attitude ends the eject; decide now
    ejecting = false;
    ejectLowTime = Double.NaN;
    double gain = hs - ejectSpeed;
    double climb = s.y - ejectY;
    // Example: a 10 m/s run-up that levels out at 14 m/s, after 0.2 s at full throttle, within 0.3
    // s of the last 30 degree frame and 2 m higher, reports an Eject of 4.
    if (ejectPunch >= EJECT_MIN_PUNCH && s.time - ejectHigh <= EJECT_SNAP_SECONDS && gain >= EJECT_MIN_GAIN && Math.abs(climb) <= EJECT_MAX_CLIMB) {
      out.add(new Trick(TrickType.EJECT, s.time, gain, ejectNearest, ejectStart));
    }
  }

  /**
   * Number of turns in {@code degrees}: the first from TURN_FIRST on, one
   * more per further TURN_FULL, at most MAX_TURNS.
   */
  public static int turns(double degrees) {
    // Example: 250 gives 1, 609 gives 1, 610 gives 2 and 970 gives 3. Anything larger stays 3, and
    // negative degrees give 0.
    if (degrees < TURN_FIRST) return 0;
    return Math.min(MAX_TURNS, 1 + (int) ((degrees - TURN_FIRST) / TURN_FULL));
  }

  // ------------------------------------------------------------------ dive

  private void dive(TrickSample s, double dt, List<Trick> out) {
    // While the craft is not sinking, the top follows the current height. A dive's drop is
    // therefore measured from the last frame before the sink.
    if (s.vy >= DIVE_RECOVERED_SINK) {
      // sink has slowed: a dive in progress ends here
      if (diving) {
        double drop = diveTopY - s.y;
        // more time nose-up than nose-down makes it a Backwards Dive
        boolean back = diveBack > diveSteep;
        // At least DIVE_MIN_STEEP seconds of one kind and DIVE_MIN_DROP metres are needed. Any
        // contact during the dive drops it.
        if (!diveContact && Math.max(diveSteep, diveBack) >= DIVE_MIN_STEEP
            && drop >= DIVE_MIN_DROP) {
          Trick dive = new Trick(back ? TrickType.BACKWARDS_DIVE : TrickType.DIVE, s.time, drop, diveNearest, diveStartTime);
          if (pendingFlip != null) {
            pendingDive = dive;   // may turn out to be a Guillotine
          } else if (window) {
            heldDive = dive;      // released when the window is classified
          } else {
            out.add(dive);
          }
        }
        diving = false;
      }
      diveTopY = s.y;
      return;
    }
    if (!Double.isFinite(diveTopY)) diveTopY = s.y;

    double speed = s.speed();
    // vy <= -0.7 * speed puts the path at least about 44 degrees below horizontal. Example: at 12
    // m/s, vy -9 qualifies and vy -8 does not.
    boolean falling = s.vy <= DIVE_SINK && speed >= DIVE_MIN_SPEED && s.vy <= DIVE_PATH_STEEP * speed;
    // backwards: falling nose-up and not inverted
    boolean steep = falling && fwdY <= DIVE_NOSE_DOWN;
    boolean back = falling && fwdY >= BACK_DIVE_NOSE_UP && upY >= BACK_DIVE_MIN_UP;

    if (!diving) {
      if (!steep && !back) return;
      diving = true;
      diveStartTime = s.time;
      diveSteep = diveBack = 0;
      diveNearest = nearest;
      diveContact = false;
    }

    // Frames that are neither steep nor backwards still add to contact and clearance, but add no
    // seconds.
    if (steep) diveSteep += dt;
    if (back) diveBack += dt;
    diveNearest = Math.min(diveNearest, nearest);
    diveContact |= contact;

    // A dive longer than DIVE_MAX_SECONDS is abandoned unreported, and its top restarts at the
    // current height.
    if (s.time - diveStartTime > DIVE_MAX_SECONDS) {
      diving = false;
      diveTopY = s.y;
    }
  }

  // ------------------------------------------------------------- hammerhead

  private void hammerhead(TrickSample s, double dt, List<Trick> out) {
    if (contact || upY < -0.5) {
      hammerPhase = 0;
      return;
    }
    if (hammerPhase == 0) {
      // nose up and climbing
      if (fwdY >= HAMMER_NOSE_UP && s.vy >= HAMMER_CLIMB) {
        double hs = s.horizontalSpeed();
        double h = Math.hypot(fwdX, fwdZ);
        // The entry direction comes from horizontal motion when fast enough, else from the nose's
        // horizontal heading. A nose straight up at low speed waits for a later frame.
        if (hs >= 2.5) {
          hammerRefX = s.vx / hs;
          hammerRefZ = s.vz / hs;
        } else if (h > 1e-6) {
          hammerRefX = fwdX / h;
          hammerRefZ = fwdZ / h;
        } else {
          return;
        }
        hammerPhase = 1;
        hammerStart = s.time;
        hammerY = s.y;
        hammerTop = s.y;
        hammerNoseUp = 0;
        hammerNearest = nearest;
        hammerTurnStart(s);
      }
      return;
    }

    hammerTop = Math.max(hammerTop, s.y);
    hammerNearest = Math.min(hammerNearest, nearest);

    if (hammerPhase == 1) {
      if (s.time - hammerStart > HAMMER_MAX_SECONDS) {
        hammerPhase = 0;
        return;
      }
      // While the nose stays up, the turn reference restarts each frame, so the 1 s turn limit and
      // the roof axis count from the last nose-up frame.
      if (fwdY >= HAMMER_NOSE_UP) {
        hammerNoseUp += dt;
        hammerTurnStart(s);
        return;
      }
      hammerYaw += Math.abs(dYaw);
      hammerTumble += Math.hypot(dPitch, dRoll);
      boolean crossed = hammerLastFwdY >= 0 && fwdY < 0;
      hammerLastFwdY = fwdY;
      // nose passing level while still moving fast vertically, or a slow
      // turn, is no hammerhead
      if (crossed && Math.abs(s.vy) > HAMMER_STALL
          || s.time - hammerTurnTime > HAMMER_TURN_SECONDS) {
        hammerPhase = 0;
        return;
      }
      if (fwdY > HAMMER_NOSE_DOWN) return;
      // The roof axis must stay within about 50 degrees of where it was when the turn began. Yaw
      // must reach 60 degrees and 1.5 times the summed pitch and roll.
      boolean kept = upX * hammerUpX + upY * hammerUpY + upZ * hammerUpZ >= HAMMER_KEEP_UP;
      boolean yawed = hammerYaw >= HAMMER_MIN_YAW && hammerYaw >= HAMMER_YAW_RATIO * hammerTumble;
      if (kept && yawed && hammerNoseUp >= HAMMER_MIN_NOSE_UP
          && hammerTop - hammerY >= HAMMER_MIN_CLIMB) {
        hammerPhase = 2;
        hammerTurned = s.time;
      } else {
        hammerPhase = 0;
      }
      return;
    }

    if (s.time - hammerTurned > HAMMER_MAX_SECONDS) {
      hammerPhase = 0;
      return;
    }
    // Phase 2 waits until the craft has fallen HAMMER_MIN_FALL below the top, sinks no faster than
    // 1.5 m/s and is upright to HAMMER_RECOVERED_UP.
    if (s.vy < -1.5 || upY < HAMMER_RECOVERED_UP
        || hammerTop - s.y < HAMMER_MIN_FALL) return;
    double h = Math.hypot(fwdX, fwdZ);
    // The nose must point back against the entry: a cosine of at most -0.5, so at least 120
    // degrees from it.
    if (h < 0.3 || (fwdX * hammerRefX + fwdZ * hammerRefZ) / h > HAMMER_REVERSED_COS) {
      return;
    }
    hammerPhase = 0;
    out.add(new Trick(TrickType.HAMMERHEAD, s.time, hammerTop - hammerY, hammerNearest, hammerStart));
    // the way down belongs to the hammerhead, not to a dive
    diving = false;
    diveTopY = s.y;
  }

  private void hammerTurnStart(TrickSample s) {
    hammerUpX = upX;
    hammerUpY = upY;
    hammerUpZ = upZ;
    hammerLastFwdY = fwdY;
    hammerTurnTime = s.time;
    hammerYaw = 0;
    hammerTumble = 0;
  }

  // ----------------------------------------------------------- maverick loop

  /**
   * Flight-path accumulator for the Maverick Loop. Starts from level flight,
   * sums the flight-path angle in the vertical plane of the entry direction,
   * and reports a loop once it has turned far enough with enough height.
   */
  private void maverick(TrickSample s, java.util.List<Trick> out) {
    double speed = s.speed();
    if (contact || upY < -0.2 || speed < 1.5) {
      maverick = false;
      return;
    }
    double hs = s.horizontalSpeed();
    // Level means at least 2 m/s horizontally with the path within about 27 degrees of horizontal.
    boolean level = hs >= 2 && Math.abs(s.vy) <= 0.5 * hs;
    // keep tracking once the path has left level flight or already turned;
    // level flight before that restarts the reference
    if (maverick && (!level || Math.abs(maverickTurn) >= 15)) {
      // lateral motion would be turning left or right, not looping
      double along = s.vx * maverickRefX + s.vz * maverickRefZ;
      double lateral = Math.abs(-s.vx * maverickRefZ + s.vz * maverickRefX);
      // Past vertical the along-track speed turns negative and the angle passes 180 degrees.
      // Summing wrapped steps keeps the total continuous: level to straight up adds 90, and up to
      // inverted adds another 90.
      double angle = Math.atan2(s.vy, along);
      double step = Math.toDegrees(ManeuverClassifier.wrap(angle - maverickAngle));
      maverickAngle = angle;
      maverickTurn += step;
      maverickPitch += Math.abs(dPitch);
      if (lateral > 0.5 * speed || Math.abs(step) > 60
          || s.time - maverickStart > 6
          // too much body pitching for a path-driven loop
          || maverickPitch > 270
          // the path turned backwards
          || maverickTurn < -90) {
        maverick = false;
        return;
      }
      maverickLow = Math.min(maverickLow, s.y);
      maverickHigh = Math.max(maverickHigh, s.y);
      maverickNearest = Math.min(maverickNearest, nearest);
      if (maverickTurn >= 330) {
        maverick = false;
        double height = maverickHigh - maverickLow;
        if (height >= 2.5) {
          out.add(new Trick(TrickType.MAVERICK_LOOP, s.time, height, maverickNearest, maverickStart));
        }
      }
      return;
    }
    maverick = false;
    if (!level) return;
    maverick = true;
    maverickRefX = s.vx / hs;
    maverickRefZ = s.vz / hs;
    maverickAngle = Math.atan2(s.vy, hs);
    maverickTurn = 0;
    maverickStart = s.time;
    maverickLow = s.y;
    maverickHigh = s.y;
    maverickPitch = 0;
    maverickNearest = nearest;
  }

  // ------------------------------------------------------------------ orbit

  private void orbit(TrickSample s, double dt, List<Trick> out) {
    double hs = s.horizontalSpeed();
    boolean ok = false;
    if (hs >= 2.5 && upY >= 0.3 && dt > 0 && !contact) {
      double h = Math.hypot(fwdX, fwdZ);
      if (h > 0.3) {
        // cos <= 0.64 puts the nose at least about 50 degrees off the horizontal path, to either
        // side.
        double cos = (fwdX * s.vx + fwdZ * s.vz) / (h * hs);
        double rate = Math.toDegrees(noseTurn) / dt;
        // nose sideways to the path, turning fast enough, with nose and
        // path turning at a similar rate
        double ratio = noseTurn != 0 ? pathTurn / noseTurn : 0;
        ok = Math.abs(cos) <= ORBIT_SIDEWAYS_COS
            && Math.abs(rate) >= ORBIT_MIN_RATE
            && ratio >= 0.5 && ratio <= 2;
      }
    }
    if (!ok) {
      // the counter carries over short breaks instead of starting over
      orbitGrace += dt;
      if (orbitGrace > 0.4 || contact) {
        orbitTurn = 0;
        orbitSign = 0;
        orbitNearest = Double.POSITIVE_INFINITY;
      }
      return;
    }
    double sign = Math.signum(noseTurn);
    // A change of direction, or the first frame after the counter was cleared (sign 0), starts a
    // new orbit.
    if (sign != orbitSign) {
      orbitSign = sign;
      orbitTurn = 0;
      orbitStart = s.time;
      orbitNearest = Double.POSITIVE_INFINITY;
    }
    orbitGrace = 0;
    orbitTurn += Math.toDegrees(noseTurn);
    orbitNearest = Math.min(orbitNearest, nearest);
    if (Math.abs(orbitTurn) >= 360) {
      out.add(new Trick(TrickType.ORBIT, s.time, 1, orbitNearest, orbitStart));
      // The surplus carries over: 365 degrees reports one Orbit and keeps 5 degrees towards the
      // next.
      orbitTurn -= 360 * orbitSign;
      orbitStart = s.time;
      orbitNearest = Double.POSITIVE_INFINITY;
    }
  }

  // ------------------------------------------------------------- knife edge

  private void knifeEdge(TrickSample s, double dt, List<Trick> out) {
    double hs = s.horizontalSpeed();
    double h = Math.hypot(fwdX, fwdZ);
    boolean ok = false;
    boolean reverse = false;
    // The wings are near vertical and the nose is within about 30 degrees of horizontal. The
    // alignment test below puts the nose within about 46 degrees of the path, either way round.
    if (Math.abs(upY) <= 0.3 && Math.abs(fwdY) <= 0.5 && s.speed() >= 5
        && hs >= 2.5 && h > 0.3 && still() && Double.isFinite(pathHeading)) {
      double align = (fwdX * s.vx + fwdZ * s.vz) / (h * hs);
      ok = Math.abs(align) >= KNIFE_ALIGN;
      reverse = align < 0;
    }
    // switching between forward and reversed ends the run
    if (ok && inKnife && reverse != knifeReverse) ok = false;
    // While blocked, knife edge frames are ignored. One frame outside the attitude clears the
    // block.
    if (ok && knifeBlocked) return;
    knifeBlocked = false;
    if (ok) {
      if (!inKnife) {
        inKnife = true;
        knifeReverse = reverse;
        knifeWall = 0;
        knifeStart = s.time;
        knifeHeading = pathHeading;
        knifeTurn = 0;
        knifeNearest = nearest;
        knifeContact = false;
      }
      // time close to a wall counts towards a Wall Ride
      if (nearest(s, true) <= 1.0) knifeWall += dt;
      knifeMiss = 0;
      knifeContact |= contact;
      knifeNearest = Math.min(knifeNearest, nearest);
      // turning too far drops the run and blocks a new one until the
      // knife edge attitude is left
      knifeTurn = Math.abs(Math.toDegrees(
          ManeuverClassifier.wrap(pathHeading - knifeHeading)));
      if (knifeTurn > 25) {
        inKnife = false;
        knifeBlocked = true;
      }
      return;
    }
    if (!inKnife) return;
    knifeContact |= contact;
    knifeMiss += dt;
    if (knifeMiss < KNIFE_EXIT) return;
    inKnife = false;
    // The exit time after the last knife edge frame is not counted. Example: a 0.6 s run may turn
    // at most 15 degrees.
    double seconds = s.time - knifeMiss - knifeStart;
    if (knifeContact || seconds < KNIFE_MIN_SECONDS || knifeTurn > KNIFE_MAX_TURN_RATE * seconds) {
      return;
    }
    // Reversed flight takes precedence over Wall Ride. A forward run is a Wall Ride when at least
    // half its seconds were within 1 m of something other than the floor.
    TrickType type = knifeReverse
        ? TrickType.REVERSE_KNIFE_EDGE
        : knifeWall >= WALL_FRACTION * seconds ? TrickType.WALL_RIDE : TrickType.KNIFE_EDGE;
    out.add(new Trick(type, s.time - knifeMiss, seconds, knifeNearest, knifeStart));
  }

  // -------------------------------------------------------------------- gap

  private void gap(TrickSample s, double dt, List<Trick> out) {
    double width = Double.POSITIVE_INFINITY;
    if (s.clearanceKnown && s.speed() >= 4) {
      width = Math.min(pair(s.clearance[0], s.clearance[1]),
          pair(s.clearance[2], s.clearance[3]));
    }
    if (Double.isFinite(width)) {
      if (!inGap) {
        inGap = true;
        gapStart = s.time;
        gapWidth = width;
        gapContact = false;
      }
      gapWidth = Math.min(gapWidth, width);
      gapMiss = 0;
      gapContact |= contact;
      // Gap runs before proximity each frame, so a proximity run that starts this frame reads
      // inGap itself.
      if (inProximity) proxHadGap = true;
      return;
    }
    if (!inGap) return;
    gapContact |= contact;
    gapMiss += dt;
    if (gapMiss < GAP_EXIT) return;
    inGap = false;
    double seconds = s.time - gapMiss - gapStart;
    // A run with contact, or one longer than GAP_MAX_SECONDS, is dropped.
    if (!gapContact && seconds <= GAP_MAX_SECONDS) {
      // the clearance is taken as half the narrowest width
      out.add(new Trick(TrickType.GAP, s.time, gapWidth, gapWidth * 0.5, gapStart));
    }
  }

  private static double pair(double a, double b) {
    // Example: 1.0 and 1.0 make a 2.0 m gap. 1.2 and 1.2 exceed the 2.2 m width, and 1.7 with 0.3
    // fails the 1.6 m side limit.
    return a <= GAP_MAX_SIDE && b <= GAP_MAX_SIDE && a + b <= GAP_MAX_WIDTH
        ? a + b : Double.POSITIVE_INFINITY;
  }

  // ------------------------------------------------------------- proximity

  private void proximity(TrickSample s, double dt, List<Trick> out) {
    // nearest clearance, ignoring the floor
    double near = nearest(s, true);
    boolean now = s.clearanceKnown && s.speed() >= PROX_MIN_SPEED
        && near <= PROX_MAX_CLEARANCE;
    if (now) {
      if (!inProximity) {
        inProximity = true;
        proxStart = s.time;
        proxNearest = near;
        proxContact = false;
        // a run that starts inside a gap is tied to that gap
        proxHadGap = inGap;
      }
      proxNearest = Math.min(proxNearest, near);
      proxMiss = 0;
      proxContact |= contact;
      // a forward knife edge alongside counts the same way
      if (inKnife && !knifeReverse) proxHadGap = true;
      return;
    }
    if (!inProximity) return;
    proxContact |= contact;
    proxMiss += dt;
    if (proxMiss < PROX_EXIT) return;
    inProximity = false;
    double seconds = s.time - proxMiss - proxStart;
    // short runs tied to a gap or knife edge are not reported as proximity
    boolean gapOnly = proxHadGap && seconds < PROX_WITH_GAP_SECONDS;
    if (!proxContact && seconds >= PROX_MIN_SECONDS && !gapOnly) {
      out.add(new Trick(TrickType.PROXIMITY, s.time, seconds, proxNearest, proxStart));
    }
  }

  /**
   * Nearest clearance over the sensors. Sensors pointing steeply down are
   * skipped when {@code ignoreDown} is set, as Knife Edge and Proximity do.
   */
  static double nearest(TrickSample s, boolean ignoreDown) {
    if (!s.clearanceKnown) return Double.POSITIVE_INFINITY;
    double best = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 4; i++) {
      // The negated test keeps sensors whose direction is NaN. -0.7 skips sensors aimed more than
      // about 44 degrees below horizontal.
      if (!ignoreDown || !(s.clearanceDirY[i] < -0.7)) {
        best = Math.min(best, s.clearance[i]);
      }
    }
    return best;
  }

  private static double sq(double v) {
    return v * v;
  }
}
