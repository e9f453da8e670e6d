package de.synetra.propwash.osd;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.sim.BatteryState;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.trick.TrickScore;
import de.synetra.propwash.trick.TrickSession;
import de.synetra.propwash.trick.TrickType;

import org.jspecify.annotations.Nullable;

/**
 * Everything the OSD can show, flattened into plain values.
 */
public final class OsdData {

  /** "No split to show" for {@link #splitAgeSeconds}. */
  public static final double NO_SPLIT = Double.POSITIVE_INFINITY;

  /** {@link #recording} states. */
  public static final int REC_OFF = 0, REC_ON = 1, REC_PAUSED = 2, REC_SAVING = 3;

  /** {@link #trickPopup} states. */
  public static final int TRICK_NONE = 0, TRICK_DONE = 1, TRICK_COMBO = 2, TRICK_LOST = 3;

  /** Retained relay hops. */
  public static final int MAX_RELAY_HOPS = 5;

  /** Whether this OSD is in use. */
  public boolean active;
  /** Whether telemetry from a sim has been applied. */
  public boolean hasSim;

  // --- flight state --------------------------------------------------------------
  public boolean armed;
  public double armedSeconds;
  public StabMode mode = StabMode.ACRO;
  public boolean mode3d;
  /** Crash recovery (turtle mode) engaged. */
  public boolean turtle;
  public HoldMode holdMode = HoldMode.OFF;
  public boolean posHoldDenied;
  /** Label of the currently active flight assist, if any. */
  public String assistLabel;
  public boolean worldEdge;
  public boolean gpsKnown;
  public int gpsSatellites;
  public boolean gpsFix;
  /** Reasons the arming gate would refuse to arm right now — zero is armable. */
  public int armBlockers;
  public int crashCount;
  public PartWear wear = PartWear.PRISTINE;
  public int failsafeStage;
  public BatteryState batteryState = BatteryState.OK;
  public boolean rescueActive;
  public String rescuePhase = "";

  // --- electrics -----------------------------------------------------------------
  /** Throttle command output in 0..1. */
  public double throttle = Double.NaN;
  public double packVoltage = Double.NaN;
  public double cellVoltage = Double.NaN;
  /** Per-cell alarm thresholds, {@link Double#NaN} while battery alarms are off. */
  public double warnCellVoltage = Double.NaN;
  public double criticalCellVoltage = Double.NaN;
  public int voltageAlert;
  public int cells;
  public double chargeFraction = Double.NaN;
  public double mAhUsed = Double.NaN;
  public int capacityMah;
  public double currentA = Double.NaN;
  public double powerW = Double.NaN;

  // --- flight --------------------------------------------------------------------
  public double speed = Double.NaN;
  /**
   * applyTelemetry and applySim never set this, so it keeps its NaN default until assigned.
   */
  public double altitude = Double.NaN;
  public double verticalSpeed = Double.NaN;
  public double gLoad = Double.NaN;
  public double rollDeg = Double.NaN;
  public double pitchDeg = Double.NaN;
  /** Compass heading in degrees, 0 = north, converted from the sim heading. */
  public double compassDeg = Double.NaN;
  public double flightSeconds;
  /** Power-on time, shown by the {@code ON_TIME} element. */
  public double onSeconds;

  // --- link ----------------------------------------------------------------------
  public boolean radioConnected;
  public double linkStrength;
  public double rssiDbm = Double.NaN;
  public double videoSignal;
  public double videoShift;
  public boolean videoLost;
  public double videoNoise;
  public @Nullable VideoSystem videoSystem;

  // --- world ---------------------------------------------------------------------
  public boolean hasPosition;
  public double x, y, z;
  public boolean hasHome;
  public double homeX, homeY, homeZ;
  public String craftName = "";

  // --- race ----------------------------------------------------------------------
  public boolean racing;
  public int lap;
  public long currentLapNanos;
  /**
   * -1 is the default for both lap times and for nextGate.
   */
  public long lastLapNanos = -1;
  public long bestLapNanos = -1;
  public int nextGate = -1;
  public int gateCount;
  public long splitDeltaNanos;
  /** Seconds since the last gate split; {@link #NO_SPLIT} while there is none to show. */
  public double splitAgeSeconds = NO_SPLIT;

  // --- sticks (HUD overlay, live only) -------------------------------------------
  /** Commanded axes in -1..1 (throttle 0..1); the stick overlay reads these live. */
  public float stickRoll, stickPitch, stickYaw, stickThrottle;

  // --- clock ---------------------------------------------------------------------
  public int clockHour;
  public int clockMinute;

  // --- flight stats ---------------------------------------------------------------
  /** Whether the post-flight stats summary is shown. */
  public boolean showStats;
  public final FlightStats stats = new FlightStats();

  // --- misc ----------------------------------------------------------------------
  /** Shared UI blink clock. */
  public double blinkSeconds;
  public int recording;
  public double recordingSeconds;
  public int recordingPercent;
  /** Flashback replay buffer gauge 0..1, {@link Double#NaN} off. */
  public double flashbackFill = Double.NaN;
  /** Flashback limit flag for the budget gauge. */
  public boolean flashbackLimit = true;
  /** Status LEDs off. */
  public boolean ledsOff;
  /** Motors currently derated. */
  public boolean motorDerating;
  /** VTX channel label, {@code ""} when there is none. */
  public String vtxChannel = "";
  /** VTX transmit power in mW; {@code vtxPowerAuto} adds the auto-power indicator. */
  public int vtxPowerMw;
  public boolean vtxPowerAuto;
  /** VTX output throttled by the board. */
  public boolean vtxThrottled;
  /** VTX overheated. */
  public boolean vtxHot;
  /** Hops between the craft and the spectated pilot (0 = they see what we see). */
  public int relayHops;
  /** Per-hop link quality along the relay chain. */
  public final double[] relayHopQuality = new double[MAX_RELAY_HOPS];
  /** This OSD belongs to the spectator view. */
  public boolean spectating;

  // --- trick session presentation -------------------------------------------------
  public boolean tricksOn;
  /** One of the {@code TRICK_*} popup states above. */
  public int trickPopup;
  /** Type that fired a {@link #TRICK_DONE} popup (single entry) ... */
  public @Nullable TrickType trickType;
  /** ... or the batch of types the popup lists. */
  public final TrickType[] trickTypes = new TrickType[3];
  /**
   * Only the first trickTypeCount entries of trickTypes are current; later slots can still hold
   * types from an earlier popup.
   */
  public int trickTypeCount;
  public int trickPoints;
  public int trickCombo;
  /** Seconds since the popup event — drives the reveal/fade. */
  public double trickAgeSeconds = Double.POSITIVE_INFINITY;
  public int trickScore;
  public int trickBestCombo;
  public int trickBestComboPoints;

  public OsdData() {}

  /** Zero back to the defaults. */
  public void reset() {
    // Building a fresh instance and copying it over resets every field to its declared default
    // while keeping this object's own final stats and arrays, because copyTo writes into them
    // element by element.
    OsdData blank = new OsdData();
    blank.copyTo(this);
    // copyTo has already filled stats from the blank instance's stats; this resets it once more
    // directly.
    stats.reset();
  }

  /** Fill the craft-level (sim-free) fields from one telemetry snapshot. */
  public void applyTelemetry(Telemetry t) {
    // Only the fields set here change; altitude, position, link, race and recording values keep
    // whatever they held before.
    hasSim = true;
    armed = t.armed;
    // A null enum from telemetry falls back to the same default the field starts with, so mode,
    // holdMode and batteryState are never null after this.
    mode = t.mode != null ? t.mode : StabMode.ACRO;
    mode3d = t.mode3d;
    turtle = t.turtle;
    holdMode = t.holdMode != null ? t.holdMode : HoldMode.OFF;
    posHoldDenied = t.posHoldDenied;
    assistLabel = t.assistLabel;
    // Set unconditionally: once telemetry has been applied the satellite count is treated as
    // known, even when it is zero.
    gpsKnown = true;
    gpsSatellites = t.gpsSatellites;
    gpsFix = t.gpsFix;
    armBlockers = t.armBlockers;
    crashCount = t.crashCount;
    failsafeStage = t.failsafeStage;
    batteryState = t.batteryState != null ? t.batteryState : BatteryState.OK;
    throttle = t.throttleOut;
    packVoltage = t.batteryVoltage;
    cellVoltage = t.batteryCellVoltage;
    chargeFraction = t.batteryCharge;
    mAhUsed = t.batteryMahUsed;
    currentA = t.batteryCurrentA;
    powerW = t.batteryPowerW;
    speed = t.speed;
    verticalSpeed = t.verticalSpeed;
    gLoad = t.gLoad;
    rollDeg = t.rollDeg;
    pitchDeg = t.pitchDeg;
    compassDeg = OsdFormat.compassFromSimHeading(t.headingDeg);
    motorDerating = t.motorDerating;
  }

  /** Fill everything from a live sim. */
  public void applySim(DroneSim sim) {
    applyTelemetry(sim.telemetry());
    // Alarm thresholds exist only when the battery chemistry is set and the battery is finite;
    // otherwise both are NaN, which marks alarms as off.
    boolean alarms = sim.params().chemistry != null && !sim.tuning().infiniteBattery;
    warnCellVoltage = alarms ? sim.params().chemistry.emptyCellVoltage : Double.NaN;
    criticalCellVoltage = alarms ? sim.params().chemistry.cutoffCellVoltage : Double.NaN;
    DroneBuild build = sim.params().build;
    // Without a build or battery, cells and capacityMah keep their previous values instead of
    // being cleared.
    if (build != null && build.battery() != null) {
      cells = build.battery().cells;
      capacityMah = build.battery().capacityMah;
    }
  }

  /** Present a trick session's score — call once per frame with the current session. */
  public void applyTricks(TrickSession session) {
    var score = session.score();
    tricksOn = true;
    // An exhaustive switch over the popup enum, so adding a Popup constant fails compilation until
    // it is mapped here.
    trickPopup = switch (score.popup()) {
      case NONE -> TRICK_NONE;
      case TRICK -> TRICK_DONE;
      case COMBO -> TRICK_COMBO;
      case LOST -> TRICK_LOST;
    };
    trickType = score.popupType();
    // Only a TRICK popup lists a batch of types; every other popup leaves the count at 0.
    trickTypeCount = score.popup() == TrickScore.Popup.TRICK
        ? score.popupTypeCount() : 0;
    // popupTypeCount must not exceed trickTypes.length (3), or this write throws. Slots past the
    // count are not cleared.
    for (int i = 0; i < trickTypeCount; i++) {
      trickTypes[i] = score.popupType(i);
    }
    trickPoints = score.popupPoints();
    trickCombo = score.popupCombo();
    trickAgeSeconds = score.popupAge();
    trickScore = score.flightScore();
    trickBestCombo = score.bestCombo();
    trickBestComboPoints = score.bestComboPoints();
  }

  /** Trick presentation off. */
  public void clearTricks() {
    // Each value matches its field's declared default, so after this the trick fields read as they
    // did after reset.
    tricksOn = false;
    trickPopup = TRICK_NONE;
    trickType = null;
    trickTypeCount = 0;
    trickPoints = 0;
    trickCombo = 0;
    trickAgeSeconds = Double.POSITIVE_INFINITY;
    trickScore = 0;
    trickBestCombo = 0;
    trickBestComboPoints = 0;
  }

  /** 3D distance to home in sim metres, {@link Double#NaN} without one. */
  public double homeDistance() {
    if (!hasHome || !hasPosition) {
      return Double.NaN;
    }
    // With the sample data: dx = -38.4, dy = -12, dz = 42.8, giving sqrt(1474.56 + 144 + 1831.84)
    // ≈ 58.7 m. Height difference is included.
    double dx = homeX - x;
    double dy = homeY - y;
    double dz = homeZ - z;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /** Absolute compass bearing to home (0 = north), {@link Double#NaN} without fix/home. */
  public double homeBearing() {
    if (!hasHome || !hasPosition) {
      return Double.NaN;
    }
    // Only x and z are passed, so the bearing ignores height.
    return OsdFormat.bearing(homeX - x, homeZ - z);
  }

  /** Home position relative to the craft heading: 0 = ahead, positive right. */
  public double homeRelativeBearing() {
    double bearing = homeBearing();
    // NaN when there is no home or position, and also before any telemetry, since compassDeg
    // defaults to NaN.
    if (!Double.isFinite(bearing) || !Double.isFinite(compassDeg)) {
      return Double.NaN;
    }
    return OsdFormat.wrap180(bearing - compassDeg);
  }

  /** Field-for-field copy into {@code d}. */
  public void copyTo(OsdData d) {
    // reset() relies on this method, so a field added to the class but not copied here survives
    // reset and is lost in copies.
    d.active = active;
    d.hasSim = hasSim;
    d.armed = armed;
    d.armedSeconds = armedSeconds;
    d.mode = mode;
    d.mode3d = mode3d;
    d.turtle = turtle;
    d.holdMode = holdMode;
    d.posHoldDenied = posHoldDenied;
    d.assistLabel = assistLabel;
    d.worldEdge = worldEdge;
    d.gpsKnown = gpsKnown;
    d.gpsSatellites = gpsSatellites;
    d.gpsFix = gpsFix;
    d.armBlockers = armBlockers;
    d.crashCount = crashCount;
    d.wear = wear;
    d.failsafeStage = failsafeStage;
    d.batteryState = batteryState;
    d.rescueActive = rescueActive;
    d.rescuePhase = rescuePhase;
    d.throttle = throttle;
    d.packVoltage = packVoltage;
    d.cellVoltage = cellVoltage;
    d.warnCellVoltage = warnCellVoltage;
    d.criticalCellVoltage = criticalCellVoltage;
    d.voltageAlert = voltageAlert;
    d.cells = cells;
    d.chargeFraction = chargeFraction;
    d.mAhUsed = mAhUsed;
    d.capacityMah = capacityMah;
    d.currentA = currentA;
    d.powerW = powerW;
    d.speed = speed;
    d.altitude = altitude;
    d.verticalSpeed = verticalSpeed;
    d.gLoad = gLoad;
    d.rollDeg = rollDeg;
    d.pitchDeg = pitchDeg;
    d.compassDeg = compassDeg;
    d.flightSeconds = flightSeconds;
    d.onSeconds = onSeconds;
    d.radioConnected = radioConnected;
    d.linkStrength = linkStrength;
    d.rssiDbm = rssiDbm;
    d.videoSignal = videoSignal;
    d.videoShift = videoShift;
    d.videoLost = videoLost;
    d.videoNoise = videoNoise;
    d.videoSystem = videoSystem;
    d.hasPosition = hasPosition;
    d.x = x;
    d.y = y;
    d.z = z;
    d.hasHome = hasHome;
    d.homeX = homeX;
    d.homeY = homeY;
    d.homeZ = homeZ;
    d.craftName = craftName;
    d.racing = racing;
    d.lap = lap;
    d.currentLapNanos = currentLapNanos;
    d.lastLapNanos = lastLapNanos;
    d.bestLapNanos = bestLapNanos;
    d.nextGate = nextGate;
    d.gateCount = gateCount;
    d.splitDeltaNanos = splitDeltaNanos;
    d.splitAgeSeconds = splitAgeSeconds;
    d.stickRoll = stickRoll;
    d.stickPitch = stickPitch;
    d.stickYaw = stickYaw;
    d.stickThrottle = stickThrottle;
    d.clockHour = clockHour;
    d.clockMinute = clockMinute;
    d.showStats = showStats;
    // Copied into d's own stats object; the two instances are never shared.
    stats.copyTo(d.stats);
    d.blinkSeconds = blinkSeconds;
    d.recording = recording;
    d.recordingSeconds = recordingSeconds;
    d.recordingPercent = recordingPercent;
    d.flashbackFill = flashbackFill;
    d.flashbackLimit = flashbackLimit;
    d.ledsOff = ledsOff;
    d.motorDerating = motorDerating;
    d.vtxChannel = vtxChannel;
    d.vtxPowerMw = vtxPowerMw;
    d.vtxPowerAuto = vtxPowerAuto;
    d.vtxThrottled = vtxThrottled;
    d.vtxHot = vtxHot;
    d.relayHops = relayHops;
    // All five slots are copied whatever relayHops says.
    System.arraycopy(relayHopQuality, 0, d.relayHopQuality, 0, MAX_RELAY_HOPS);
    d.spectating = spectating;
    d.tricksOn = tricksOn;
    d.trickPopup = trickPopup;
    d.trickType = trickType;
    d.trickTypeCount = trickTypeCount;
    // Every slot is copied, including entries beyond trickTypeCount left over from earlier popups.
    System.arraycopy(trickTypes, 0, d.trickTypes, 0, trickTypes.length);
    d.trickPoints = trickPoints;
    d.trickCombo = trickCombo;
    d.trickAgeSeconds = trickAgeSeconds;
    d.trickScore = trickScore;
    d.trickBestCombo = trickBestCombo;
    d.trickBestComboPoints = trickBestComboPoints;
  }

  /** Sample data for the editor preview. */
  public static OsdData sample() {
    OsdData d = new OsdData();
    d.active = true;
    d.hasSim = true;
    d.armed = true;
    d.armedSeconds = 83;
    d.mode = StabMode.ACRO;
    d.gpsKnown = true;
    d.gpsSatellites = 14;
    d.gpsFix = true;
    d.throttle = 0.46;
    d.cells = 6;
    // Kept consistent: 6 cells × 3.81 V ≈ 22.84 V.
    d.packVoltage = 22.84;
    d.cellVoltage = 3.81;
    // 462 of 1100 mAh used is 0.42, leaving 0.58.
    d.chargeFraction = 0.58;
    d.capacityMah = 1100;
    d.mAhUsed = 462;
    d.currentA = 23.6;
    // 22.84 V × 23.6 A ≈ 539 W.
    d.powerW = 539;
    d.speed = 21.4;
    d.altitude = 12;
    d.verticalSpeed = 1.8;
    d.gLoad = 1.4;
    d.rollDeg = 12;
    d.pitchDeg = -8;
    d.compassDeg = 32;
    d.flightSeconds = 83;
    d.onSeconds = 214;
    d.radioConnected = true;
    d.linkStrength = 0.98;
    d.videoSignal = 0.86;
    d.videoSystem = VideoSystem.ANALOG;
    d.hasPosition = true;
    d.x = 128.4;
    d.y = 76.0;
    d.z = -342.8;
    d.hasHome = true;
    d.homeX = 90;
    d.homeY = 64;
    d.homeZ = -300;
    d.craftName = "PROPWASH";
    d.racing = true;
    d.lap = 2;
    d.currentLapNanos = 14_320_000_000L;
    d.lastLapNanos = 31_870_000_000L;
    d.bestLapNanos = 30_950_000_000L;
    d.nextGate = 4;
    d.gateCount = 9;
    // -0.42 s.
    d.splitDeltaNanos = -420_000_000L;
    d.splitAgeSeconds = 0.5;
    d.stickRoll = 0.2f;
    d.stickPitch = -0.1f;
    d.stickYaw = 0.05f;
    d.stickThrottle = 0.46f;
    d.clockHour = 14;
    d.clockMinute = 32;
    d.stats.flightSeconds = 83;
    d.stats.maxSpeed = 31.2;
    d.stats.maxAltitude = 24.5;
    d.stats.maxDistance = 118;
    d.stats.minCellVoltage = 3.62;
    d.stats.maxCurrent = 71.4;
    d.stats.mAhUsed = 462;
    d.stats.maxG = 3.8;
    d.stats.samples = 1;
    d.recording = REC_ON;
    d.recordingSeconds = 83;
    d.flashbackFill = 0.43;
    d.flashbackLimit = true;
    d.vtxChannel = "R1";
    d.vtxPowerMw = 400;
    d.relayHops = 2;
    d.relayHopQuality[0] = 0.97;
    d.relayHopQuality[1] = 0.91;
    d.relayHopQuality[2] = 0.88;
    d.tricksOn = true;
    d.trickPopup = TRICK_DONE;
    d.trickType = TrickType.POWER_LOOP;
    d.trickPoints = 300;
    d.trickCombo = 3;
    d.trickAgeSeconds = 0.5;
    d.trickScore = 2140;
    d.trickBestCombo = 5;
    d.trickBestComboPoints = 1320;
    // The stats line shows the same trick numbers.
    d.stats.tricksOn = true;
    d.stats.trickScore = 2140;
    d.stats.bestCombo = 5;
    d.stats.bestComboPoints = 1320;
    return d;
  }
}
