package de.synetra.propwash.osd;

import de.synetra.propwash.sim.BatteryState;

import java.time.LocalTime;

import org.jspecify.annotations.Nullable;

/**
 * Turns one frame of a telemetry {@link Source} into an {@link OsdData} — voltage display,
 * session and flight timers, altitude, split age and the post-flight stats recap. Plain java,
 * unit testable without LWJGL.
 */
public final class OsdSampler {

  /** Cap on how much of a frame's elapsed time the stats accumulate; a stall otherwise bills the
   *  whole gap to whatever instant it ends in. */
  private static final double FRAME_CAP_SECONDS = 0.25;

  /**
   * Example: a 5 s stall adds 2 s to the flight timer but only 0.25 s to the stats.
   */
  private static final double CLOCK_GAP_SECONDS = 2.0; // longest span the flight timer counts

  private static final double NANOS = 1e9;

  /** Minimum airtime before the stats recap latches. */
  public static final double STATS_MIN_FLIGHT_SECONDS = 2.0;

  /** Hard auto-dismiss backstop, any state. */
  public static final double STATS_MAX_SECONDS = 30.0;

  /** Earliest auto-dismiss via stick movement (see {@link #STATS_STICK_THRESHOLD}). */
  public static final double STATS_STICK_DISMISS_AFTER = 1.5;

  /** Stick deflection magnitude for the early dismiss. */
  public static final float STATS_STICK_THRESHOLD = 0.6f;

  /**
   * One instance is reused: every sample returns this same object.
   */
  private final OsdData data = new OsdData();
  private final VoltageDisplay voltage = new VoltageDisplay();
  private final Source live;

  private boolean wasActive;
  private boolean wasArmed;
  private long lastNanos;
  private long sessionStartNanos;
  private long armedAtNanos;
  private long statsShownAtNanos;
  private long lastSplitDelta;
  private long splitChangedNanos;
  /**
   * NaN means no reference height has been taken yet this session.
   */
  private double referenceY = Double.NaN;

  /** A source used instead of the live one while set. */
  @Nullable
  private Source override;

  public OsdSampler(Source live) {
    this.live = live;
  }

  /** The accumulated OSD state written by {@link #sample}; owned and reused by this sampler. */
  public OsdData data() {
    return data;
  }

  /** Point the sampler at a specific source instead of the live one; resets. */
  public void setOverride(@Nullable Source source) {
    override = source;
    reset();
  }

  /** True when an override is driving the data instead of the live source. */
  public boolean hasOverride() {
    return override != null;
  }

  /** Clears all state so the next active sample starts a fresh session. */
  public void reset() {
    data.reset();
    voltage.reset();
    wasActive = false;
    wasArmed = false;
    lastNanos = 0L;
    sessionStartNanos = 0L;
    armedAtNanos = 0L;
    statsShownAtNanos = 0L;
    lastSplitDelta = 0L;
    splitChangedNanos = 0L;
    referenceY = Double.NaN;
  }

  /**
   * Skips a wall-time gap without advancing state, so the next {@link #sample} doesn't bill the
   * gap to the stats or the flight timer. No-op while inactive.
   */
  public void hold(long nowNanos) {
    if (wasActive) {
      // Only lastNanos moves, so onSeconds, counted from session start, still includes the gap.
      lastNanos = nowNanos;
    }
  }

  /**
   * Advances the sampler to {@code nowNanos} and returns the current OSD values. While the source
   * is not active the data is marked inactive, and the end of a session resets everything.
   */
  public OsdData sample(long nowNanos) {
    // Re-read every frame, so switching the override takes effect on the next sample.
    Source source = override != null ? override : live;
    boolean active = source.active();
    if (!active) {
      if (wasActive) {
        // reset also clears data, and active is then marked false below.
        reset(); // a session ended: next timer starts at zero
      }
      data.active = false;
      return data;
    }
    if (!wasActive) { // session start (first frame or after reset)
      data.reset();
      voltage.reset();
      sessionStartNanos = nowNanos;
      lastNanos = nowNanos;
      wasArmed = false;
      referenceY = Double.NaN;
    }
    wasActive = true;
    // A clock going backwards gives a negative elapsed, which both clamps turn into 0.
    double elapsed = (nowNanos - lastNanos) / NANOS;
    double dt = Math.clamp(elapsed, 0.0, FRAME_CAP_SECONDS); // stats: see FRAME_CAP_SECONDS
    double clockDt = Math.clamp(elapsed, 0.0, CLOCK_GAP_SECONDS); // flight timer
    lastNanos = nowNanos;

    OsdData d = data;
    d.active = true;
    // Must run before fill so the values the source writes this frame win.
    clearLiveValues(d);
    source.fill(d);
    // Runs after fill so it sees this frame's telemetry.
    voltage.apply(d, dt);
    d.onSeconds = (nowNanos - sessionStartNanos) / NANOS;
    d.blinkSeconds = d.onSeconds; // blink follows the session clock
    // Wall-clock time of day, independent of nowNanos.
    LocalTime time = LocalTime.now();
    d.clockHour = time.getHour();
    d.clockMinute = time.getMinute();

    // Must precede updateArming: updateAltitude compares d.armed with wasArmed, which updateArming
    // overwrites.
    updateAltitude(d);
    updateSplit(d, nowNanos);
    updateArming(d, nowNanos, dt, clockDt);
    return d;
  }

  /** Fills in a relative altitude when the source reports a position but no altitude. */
  private void updateAltitude(OsdData d) {
    if (!d.hasPosition || !Double.isFinite(d.y)) {
      return;
    }
    // && binds tighter: the check is NaN reference, or the frame where arming starts.
    if (!Double.isFinite(referenceY) || d.armed && !wasArmed) {
      // First position of the session, or the moment of arming, becomes the reference height.
      referenceY = d.y;
    }
    if (!Double.isFinite(d.altitude)) {
      // Relative to home when known, otherwise to the reference height.
      d.altitude = d.y - (d.hasHome && Double.isFinite(d.homeY) ? d.homeY : referenceY);
    }
  }

  /**
   * Resets every OsdData value a source can fill to its idle/absent default. The same OsdData
   * object is reused across frames, so without this every field the source didn't write this
   * frame would keep showing its last value.
   */
  private void clearLiveValues(OsdData d) {
    d.hasSim = false;
    d.recording = 0;
    d.recordingSeconds = 0;
    d.recordingPercent = 0;
    d.ledsOff = false;
    d.vtxChannel = "";
    d.vtxPowerMw = 0;
    d.vtxPowerAuto = false;
    d.vtxThrottled = false;
    d.vtxHot = false;
    d.spectating = false;
    d.clearTricks();
    d.armed = false;
    d.throttle = Double.NaN;
    d.packVoltage = Double.NaN;
    d.cellVoltage = Double.NaN;
    d.warnCellVoltage = Double.NaN;
    d.criticalCellVoltage = Double.NaN;
    d.chargeFraction = Double.NaN;
    d.mAhUsed = Double.NaN;
    d.currentA = Double.NaN;
    d.powerW = Double.NaN;
    d.speed = Double.NaN;
    d.altitude = Double.NaN;
    d.verticalSpeed = Double.NaN;
    d.gLoad = Double.NaN;
    d.rollDeg = Double.NaN;
    d.pitchDeg = Double.NaN;
    d.compassDeg = Double.NaN;
    d.armBlockers = 0;
    d.failsafeStage = 0;
    d.batteryState = BatteryState.OK;
    d.hasPosition = false;
    d.hasHome = false;
    d.videoSystem = null;
    d.videoShift = 0d;
    d.videoLost = false;
    d.videoNoise = 0d;
  }

  /** Tracks how long the current split delta has been shown; infinite when there is none. */
  private void updateSplit(OsdData d, long nowNanos) {
    if (!d.racing || d.splitDeltaNanos == 0L) {
      // Tracked while no delta is shown, so the next non-zero delta restarts the age at 0.
      lastSplitDelta = d.splitDeltaNanos;
      d.splitAgeSeconds = Double.POSITIVE_INFINITY;
      return;
    }
    if (d.splitDeltaNanos != lastSplitDelta) {
      lastSplitDelta = d.splitDeltaNanos;
      splitChangedNanos = nowNanos;
    }
    d.splitAgeSeconds = (nowNanos - splitChangedNanos) / NANOS;
  }

  /** Handles arm/disarm transitions, accumulates flight stats and shows/dismisses the recap. */
  private void updateArming(OsdData d, long nowNanos, double dt, double clockDt) {
    if (d.armed && !wasArmed) { // arming starts fresh stats
      armedAtNanos = nowNanos;
      d.stats.reset();
      d.showStats = false; // re-arm mid-recap → back to live values
    } else if (!d.armed && wasArmed && d.stats.flightSeconds >= STATS_MIN_FLIGHT_SECONDS) {
      d.showStats = true; // disarm latches the recap
      statsShownAtNanos = nowNanos;
    }
    // Updated before the early-dismiss check below, which reads d.armed directly.
    wasArmed = d.armed;

    // Crash detection runs disarmed too.
    d.stats.trackCrashes(d);

    if (d.armed) { // accumulate only while armed — dt already capped above
      // The flight timer uses the 2 s cap while the stats use the 0.25 s cap.
      d.flightSeconds += clockDt;
      d.armedSeconds = (nowNanos - armedAtNanos) / NANOS;
      d.stats.accumulate(d, dt);
    } else {
      d.armedSeconds = 0d;
    }

    if (d.showStats) {
      double shown = (nowNanos - statsShownAtNanos) / NANOS;
      boolean stickMoved =
          Math.abs(d.stickRoll) > STATS_STICK_THRESHOLD
              || Math.abs(d.stickPitch) > STATS_STICK_THRESHOLD;
      // Any of these ends the recap: re-arming, more than 30 s shown, or a stick past 0.6 after
      // 1.5 s.
      if (d.armed
          || shown > STATS_MAX_SECONDS
          || (shown > STATS_STICK_DISMISS_AFTER && stickMoved)) {
        d.showStats = false;
      }
    }
  }

  /**
   * Graded battery state from a [0..1] pack charge: empty at/below 0, critical below 10%, low
   * below 20%, ok otherwise. A non-finite value (none reported) grades as ok.
   */
  public static BatteryState batteryStateFor(double chargeFraction) {
    if (!Double.isFinite(chargeFraction)) {
      return BatteryState.OK;
    }
    if (chargeFraction <= 0.0) {
      return BatteryState.EMPTY;
    }
    // Boundaries: 0.10 grades LOW, 0.05 grades CRITICAL, and 0.0 or below EMPTY.
    if (chargeFraction < 0.10) {
      return BatteryState.CRITICAL;
    }
    return chargeFraction < 0.20 ? BatteryState.LOW : BatteryState.OK;
  }

  /** Clamps to [0, 1]; non-finite values become 0. */
  public static double clamp01(double value) {
    return Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.0;
  }

  /** Something that reports telemetry for the OSD. */
  public interface Source {

    /** Whether there is a flight to report; false ends the session and resets the stats. */
    boolean active();

    /** Writes this source's telemetry into {@code data} for the current frame. */
    void fill(OsdData data);
  }
}
