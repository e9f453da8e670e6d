/*
 * Turns a window of flight-log samples into trick reports. classify runs three steps in order:
 * segment cuts the per-sample pitch, roll and yaw steps into strokes, parse picks the
 * highest-scoring split of those strokes into groups and appends one Trick per chosen group, and
 * hang may append one inverted hang, flight or hover for the longest still, upside-down run. The
 * log field is set by classify and read by every later step, so segment, candidate and the helpers
 * rely on it being set first. The strokes list and the two Metrics objects, group and part, are
 * reused: each compute overwrites the object it is called on, and each segment clears the list.
 */
package de.synetra.propwash.trick;

import java.util.ArrayList;
import java.util.List;

/**
 * Decomposes a maneuver window into attitude strokes, groups the strokes into
 * known trick combos and classifies the groups.
 */
final class ManeuverClassifier {

  /**
   * Angles below are compared with stroke totals that the code divides by 360 to count turns.
   * Rates are those angles per second of dt, and durations are compared with Metrics.seconds.
   * Example: a sample with pitch step 3, roll step 4 and dt 0.02 has tumble 5 and rate 250, which
   * passes STROKE_RATE.
   */
  static final double STROKE_RATE = 130.0;
  static final double YAW_RATE = 150.0;
  /**
   * The cosine of 55°, about 0.574. A tumbling sample extends the open stroke only when
   * Stroke.cosine returns at least this, and adjacent strokes merge only when sameDirection passes
   * with it.
   */
  static final double SPLIT_COS = Math.cos(Math.toRadians(55.0));
  static final double PAUSE_SPLIT = 0.3;
  static final double MIN_STROKE = 40.0;
  static final double MERGE_GAP = 0.35;
  static final double GROUP_GAP = 0.6;
  static final int MAX_GROUP = 6;
  static final double MAX_GROUP_SECONDS = 6.0;
  /**
   * Thresholds on the log's up component: below INVERTED_UP a sample counts as inverted, and a
   * group must finish with endUp at or above END_UP to count as recovered.
   */
  static final double INVERTED_UP = -0.5;
  static final double END_UP = 0.15;
  static final double MIN_SPIN_RATE = 150.0;
  static final double HALF_MIN = 110.0;
  static final double HALF_MAX = 270.0;
  static final double MATTY_MIN_PITCH = 230.0;
  static final double MATTY_MAX_SECONDS = 4.0;
  static final double MATTY_MAX_PITCH = 450.0;
  static final double PUNCH_UP = -0.1;
  static final double PUNCH_THROTTLE = 0.45;
  static final double PUNCH_BACK = -0.3;
  static final double MIN_PUNCH = 0.15;
  static final double REVERSAL_START_SPEED = 3.0;
  static final double REVERSAL_END_SPEED = 2.0;
  static final double REVERSAL_DOT = -0.3;
  static final double LOOP_MIN_PITCH = 230.0;
  static final double LOOP_MAX_ROLL = 120.0;
  static final double LOOP_MIN_GAIN = 2.5;
  static final double LOOP_MIN_SECONDS = 0.6;
  static final double LOOP_MAX_SECONDS = 6.0;
  static final double LOOP_MIN_PATH_TURN = 200.0;
  static final double SPLIT_MIN_AXIS = 90.0;
  static final double SPLIT_MAX_AXIS = 300.0;
  static final double SPLIT_MIN_DROP = 2.0;
  static final double SPLIT_MAX_SECONDS = 4.0;
  static final double IMMELMANN_MIN_RISE = 1.5;
  static final double JUICY_MAX_SECONDS = 2.5;
  static final double JUICY_MIN_TOTAL = 300.0;
  static final double REWIND_MIN = 150.0;
  static final double REWIND_COS = -0.7;
  static final double REWIND_TOLERANCE = 60.0;
  static final double REWIND_FRACTION = 0.35;
  static final double RUBIK_MIN_STROKE = 70.0;
  static final double RUBIK_MIN_TOTAL = 540.0;
  static final double RUBIK_MAX_SECONDS = 4.0;
  static final int RUBIK_MIN_CHANGES = 2;
  static final int RUBIK_MIN_PARTIAL = 2;
  static final double SNAP_MIN = 300.0;
  static final double SNAP_RATE = 500.0;
  static final double CORK_MIN = 330.0;
  static final double CORK_MAX_RATE = 450.0;
  static final double CORK_THROTTLE = 0.3;
  static final double CORK_MIN_SPEED = 4.0;
  static final double CORK_MAX_TRAVEL_ANGLE = 75.0;
  static final double MCTWIST_PITCH = 300.0;
  static final double MCTWIST_YAW = 300.0;
  static final double YAW_MIN_TURN = 330.0;
  static final double YAW_CROSS_FRACTION = 0.5;
  static final double YAW_PATH_FRACTION = 0.5;
  static final double SPIN_INVERTED_FRACTION = 0.6;
  static final double SPIN_UPRIGHT_FRACTION = 0.6;
  static final double SPIN_UPRIGHT_UP = 0.3;
  static final double TRIPPY_DROP = 4.0;
  static final double TRIPPY_ORBIT = 270.0;
  static final double ENTRY_MIN = 90.0;
  static final double ENTRY_MAX = 270.0;
  static final double HANG_MIN_SECONDS = 0.9;
  static final double PATH_MIN_SPEED = 1.0;
  static final double HEADING_MIN_SPEED = 2.0;
  static final double SIDE_MAX_UP = 0.5;
  static final double SIDE_MIN_FRACTION = 0.5;
  static final double FLAT_NOSE_FRACTION = 0.6;
  static final double SIDE_MIN_UP = -0.7;
  static final double SIDE_MIN_TURN = 330.0;
  static final double SIDE_MIN_RATE = 200.0;
  static final double SIDE_PATH_FRACTION = 0.6;
  static final double SIDE_MAX_RADIUS = 6.0;
  static final double SIDE_MIN_SPEED = 2.5;
  static final double FUNKY_MIN_YAW = 120.0;
  static final double FUNKY_MAX_YAW = 250.0;
  static final double FUNKY_INVERTED_FRACTION = 0.5;
  static final double FUNKY_MIN_NOSE_TURN = 120.0;
  static final int TIC_TOC_MIN_HALVES = 4;
  static final double TIC_TOC_MIN = 120.0;
  static final double TIC_TOC_MAX = 240.0;
  static final double TIC_TOC_MAX_SECONDS = 6.0;
  static final double MODE_3D_FRACTION = 0.9;
  static final double REVERSE_THROTTLE = -0.05;
  static final double INVERTED_FLIGHT_MIN_SECONDS = 1.0;
  static final double INVERTED_FLIGHT_REVERSE_FRACTION = 0.6;
  static final double INVERTED_FLIGHT_MAX_DROP = 1.5;
  static final double HOVER_MAX_SPEED = 1.5;
  static final double POWER_MATTY_MAX_PITCH = 810.0;
  static final double POWER_FLIP_EXTRA = 270.0;
  static final double LOOP_PART_MIN = 60.0;
  static final double LOOP_TRICK_MIN = 250.0;
  static final double LOOP_TRICK_MAX = 450.0;
  static final double SIDE_LOOP_MIN_ROLL = 300.0;
  static final double FLIP_REWIND_MIN = 300.0;
  static final double SEGMENT_MIN_PAUSE = 0.4;
  static final double SEGMENT_MAX_PAUSE = 0.9;
  static final double SEGMENT_INVERTED_FRACTION = 0.7;
  static final double HALF_MATTY_MAX_PITCH = 300.0;
  static final double BACKWARD_COS = -0.5;
  static final double SPLIT_540_MIN_ROLL = 450.0;
  static final double SPLIT_540_MAX_ROLL = 650.0;
  static final double SPLITBACK_MIN_PITCH = 450.0;
  static final double SPLITBACK_MAX_PITCH = 650.0;
  static final double SPLIT_VARIANT_MAX_SECONDS = 5.0;
  static final double VANNY_MIN_YAW = 120.0;
  static final double VANNY_MAX_YAW = 240.0;
  static final double VANNY_MIN_TOTAL = 300.0;
  static final double VANNY_MAX_TOTAL = 420.0;
  static final double VANNY_MIN_ROLL = 250.0;
  static final double VANNY_MAX_ROLL = 450.0;
  static final double VANNY_MIN_SPEED = 3.0;
  static final double VANNY_MAX_PATH_TURN = 60.0;
  static final double COIN_DROP_SINK = 2.0;
  static final double COIN_DROP_MIN = 2.0;
  static final double COIN_DROP_THROTTLE = 0.2;
  static final double TORNADO_DIVE_FRACTION = 0.7;
  static final double TORNADO_MIN_DROP = 3.0;
  static final double DIVE_SINK = -4.0;
  static final double BARANI_MIN_GAIN = 1.5;
  static final double REVERSE_INVERTED_FRACTION = 0.5;
  static final double LOOP_3D_REVERSE_FRACTION = 0.4;
  static final double LOOP_3D_MIN_PITCH = 300.0;
  static final double LOOP_3D_MIN_PATH_TURN = 270.0;

  /**
   * One scored reading of strokes i..j: the trick type, its magnitude, the group's time span, the
   * nearest distance from Metrics and the stroke count.
   */
  record Candidate(TrickType type, double magnitude, double start, double end, double nearest,
      int strokes) {

    /**
     * Rounded points dominate, and each group then costs 100 and earns one per stroke. Example: 5
     * points over 2 strokes gives 500000 - 100 + 2 = 499902. Since strokes never exceed MAX_GROUP,
     * a candidate whose points round to 0 scores below zero and can never beat skipping the stroke
     * in parse. Among equal points, fewer, larger groups score higher.
     */
    long value() {
      return Math.round(type.points(magnitude, Double.POSITIVE_INFINITY)) * 100_000L - 100L
          + strokes;
    }
  }

  /**
   * Filled by segment and read by parse, candidate and the helpers by index. strokes() hands out
   * this same list, so callers see it change on the next segment.
   */
  private final List<Stroke> strokes = new ArrayList<>();
  /**
   * Scratch metrics for a whole candidate group; part is a second scratch object for single
   * strokes and pauses, so a group's metrics stay valid while part is recomputed.
   */
  private final Metrics group = new Metrics();
  private final Metrics part = new Metrics();
  private ManeuverLog log;

  List<Stroke> strokes() {
    return strokes;
  }

  /**
   * Clamps end to the last log index and needs at least two samples, because segment starts at
   * sample 1 and Metrics reads the sample before a range. from records where this call's tricks
   * begin, so hang only looks at tricks added here.
   */
  void classify(ManeuverLog log, int end, List<Trick> out) {
    this.log = log;
    int last = Math.min(end, log.size - 1);
    if (last < 1) {
      return;
    }
    int from = out.size();
    segment(last);
    parse(out);
    hang(last, out, from);
  }

  /**
   * Walks samples 1..last once. A sample is tumbling when its pitch/roll rate reaches STROKE_RATE.
   * Otherwise it is yawing when its yaw rate reaches YAW_RATE. Any other sample is quiet: it is
   * added to the open stroke's idle time, or, with no stroke open, gathered as lead-in rotation.
   */
  void segment(int last) {
    ManeuverLog l = log;
    List<Stroke> list = strokes;
    list.clear();
    Stroke current = null;
    double leadPitch = 0, leadRoll = 0, leadYaw = 0;
    int leadFirst = -1;
    for (int i = 1; i <= last; i++) {
      double dt = l.dt[i];
      // Skips samples whose dt is zero, negative or NaN, so every rate below divides by a positive
      // dt.
      if (!(dt > 0)) {
        continue;
      }
      double dp = l.pitch[i];
      double dr = l.roll[i];
      double dy = l.yaw[i];
      double tumble = Math.hypot(dp, dr);
      boolean tumbling = tumble / dt >= STROKE_RATE;
      boolean yawing = !tumbling && Math.abs(dy) / dt >= YAW_RATE;
      if (tumbling) {
        // A tumble continues the open stroke only if that stroke is a tumble and the new step
        // points within 55° of it. Otherwise the stroke is closed and a new one starts at this
        // sample.
        if (current != null && !current.yawStroke && current.cosine(dp, dr) >= SPLIT_COS) {
          extend(current, l, i, dp, dr, dy, tumble);
        } else {
          close(current, list);
          current = new Stroke(false, i, l.start(i));
          // Quiet rotation gathered just before this stroke is folded in when it points the same
          // way (positive dot product). The stroke's first sample and start time then move back to
          // where the lead-in began.
          if (leadFirst >= 0 && leadPitch * dp + leadRoll * dr > 0) {
            current.first = leadFirst;
            current.start = l.start(leadFirst);
            current.pitch += leadPitch;
            current.roll += leadRoll;
            current.yaw += leadYaw;
          }
          extend(current, l, i, dp, dr, dy, tumble);
        }
        leadFirst = -1;
      } else if (yawing) {
        // A yaw stroke continues only while the yaw step keeps the same sign; reversing the yaw
        // direction starts a new stroke.
        if (current != null && current.yawStroke && Math.signum(current.yaw) == Math.signum(dy)) {
          extend(current, l, i, dp, dr, dy, Math.abs(dy));
        } else {
          close(current, list);
          current = new Stroke(true, i, l.start(i));
          if (leadFirst >= 0 && leadYaw * dy > 0) {
            current.first = leadFirst;
            current.start = l.start(leadFirst);
            current.pitch += leadPitch;
            current.roll += leadRoll;
            current.yaw += leadYaw;
          }
          extend(current, l, i, dp, dr, dy, Math.abs(dy));
        }
        leadFirst = -1;
      } else if (current != null) {
        // While a stroke is open, a quiet sample's rotation is added only if it points along the
        // stroke. path, active, last and end stay unchanged, so end marks the last fast sample.
        boolean along = current.yawStroke ? current.yaw * dy > 0 : current.cosine(dp, dr) > 0;
        if (along) {
          current.pitch += dp;
          current.roll += dr;
          current.yaw += dy;
        }
        current.idle += dt;
        // After PAUSE_SPLIT seconds of accumulated quiet time the stroke is closed. extend resets
        // idle, so only an unbroken quiet stretch can close it.
        if (current.idle >= PAUSE_SPLIT) {
          close(current, list);
          current = null;
          leadFirst = -1;
        }
      } else {
        if (leadFirst < 0) {
          leadFirst = i;
          leadPitch = 0;
          leadRoll = 0;
          leadYaw = 0;
        }
        leadPitch += dp;
        leadRoll += dr;
        leadYaw += dy;
      }
    }
    close(current, list);
    // Strokes turning less than MIN_STROKE degrees in total are dropped before merging.
    list.removeIf(s -> s.angle() < MIN_STROKE);
    // Repeatedly merges the first adjacent pair that starts within MERGE_GAP, points the same way
    // and is not split by an inverted pause. The scan restarts after each merge because the
    // removal shifts indices, and the loop ends after a pass with no merge.
    boolean merged = true;
    while (merged) {
      merged = false;
      for (int i = 0; i + 1 < list.size(); i++) {
        Stroke a = list.get(i);
        Stroke b = list.get(i + 1);
        if (b.start - a.end <= MERGE_GAP && a.sameDirection(b, SPLIT_COS) && !paused(a, b)) {
          a.absorb(b);
          list.remove(i + 1);
          merged = true;
          break;
        }
      }
    }
  }

  /**
   * True only for two half-size tumbles whose gap is at least SEGMENT_MIN_PAUSE and whose gap
   * samples are at least 70% inverted with under MIN_PUNCH seconds of punch. Keeping such pairs
   * apart lets candidate report them as SEGMENTED. This overwrites part.
   */
  private boolean paused(Stroke a, Stroke b) {
    if (b.activeStart - a.end < SEGMENT_MIN_PAUSE || a.yawStroke || !half(a.angle())
        || !half(b.angle())) {
      return false;
    }
    // Finds the last sample index, starting from the one after a's last fast sample, whose time is
    // still at or before b.activeStart.
    int from = a.last + 1;
    int to = from;
    while (to + 1 < log.size && log.time[to + 1] <= b.activeStart) {
      to++;
    }
    // Returns false when there is no sample inside the gap, including when a ends at the final log
    // sample.
    if (to >= log.size || log.time[to] > b.activeStart) {
      return false;
    }
    Metrics pause = part.compute(log, from, to);
    return pause.invertedFraction >= SEGMENT_INVERTED_FRACTION && pause.punch < MIN_PUNCH;
  }

  /**
   * path grows by the step's size: the pitch/roll tumble for tumble strokes, |yaw| for yaw
   * strokes. Every call also clears idle time.
   */
  private static void extend(Stroke s, ManeuverLog l, int i, double dp, double dr, double dy,
      double path) {
    s.pitch += dp;
    s.roll += dr;
    s.yaw += dy;
    s.path += path;
    s.active += l.dt[i];
    s.last = i;
    s.end = l.time[i];
    s.idle = 0;
  }

  private static void close(Stroke s, List<Stroke> list) {
    if (s != null) {
      list.add(s);
    }
  }

  /**
   * Dynamic programming from the right. best[i] is the highest total value for strokes i..n-1 and
   * best[n] is 0. Each i may be skipped, producing no trick, or may start a group of up to
   * MAX_GROUP strokes; next[i] records where the chosen option resumes.
   */
  private void parse(List<Trick> out) {
    List<Stroke> list = strokes;
    int n = list.size();
    if (n == 0) {
      return;
    }
    long[] best = new long[n + 1];
    Candidate[] choice = new Candidate[n];
    int[] next = new int[n];
    for (int i = n - 1; i >= 0; i--) {
      best[i] = best[i + 1];
      next[i] = i + 1;
      // Stops growing a group at the first gap wider than GROUP_GAP. The one exception is an
      // adjacent pair that segmentPair accepts: that pair is still scored and the loop then stops.
      for (int j = i; j < n && j < i + MAX_GROUP; j++) {
        boolean wide = j > i && list.get(j).start - list.get(j - 1).end > GROUP_GAP;
        if (wide && !segmentPair(i, j)) {
          break;
        }
        Candidate c = candidate(i, j);
        if (c != null) {
          long value = c.value() + best[j + 1];
          // The strict comparison keeps the earlier option on ties, so skipping beats an
          // equal-valued group and a shorter group beats an equal longer one.
          if (value > best[i]) {
            best[i] = value;
            choice[i] = c;
            next[i] = j + 1;
          }
        }
        if (wide) {
          break;
        }
      }
    }
    // Follows next from stroke 0. Skipped strokes have no choice and add nothing.
    for (int i = 0; i < n; i = next[i]) {
      Candidate c = choice[i];
      if (c != null) {
        out.add(new Trick(c.type(), c.end(), c.magnitude(), c.nearest(), c.start()));
      }
    }
  }

  /**
   * Scores strokes i..j as one trick or returns null. It rejects groups that touch contact or last
   * over MAX_GROUP_SECONDS, then sends the group to a shape test chosen by its make-up. A single
   * stroke always counts as aligned, because the alignment check starts at the second stroke.
   */
  Candidate candidate(int i, int j) {
    List<Stroke> list = strokes;
    Stroke first = list.get(i);
    Stroke last = list.get(j);
    Metrics g = group.compute(log, first.first, last.last);
    if (g.contact || g.seconds > MAX_GROUP_SECONDS) {
      return null;
    }
    int count = j - i + 1;
    int yawStrokes = 0;
    boolean aligned = true;
    for (int m = i; m <= j; m++) {
      Stroke s = list.get(m);
      if (s.yawStroke) {
        yawStrokes++;
      }
      // aligned means every stroke points within 55° of the first, so the group can be read as one
      // continuous rotation.
      if (m > i && !first.sameDirection(s, SPLIT_COS)) {
        aligned = false;
      }
    }
    TrickType type = null;
    double magnitude = 0;
    if (aligned && yawStrokes == 0) {
      Stroke sum = combined(list, i, j);
      Result r = single(sum, g);
      // Two aligned half-tumbles split by an inverted pause replace a plain flip or roll, or a
      // miss. The magnitude is the pause length: a.end 1.2 and b.activeStart 1.8 give 0.6.
      if (count == 2 && (r == null || plain(r.type)) && segmented(first, last, g)) {
        r = new Result(TrickType.SEGMENTED, last.activeStart - first.end);
      }
      if (r != null) {
        type = r.type;
        magnitude = r.magnitude;
      }
    } else if (aligned && yawStrokes == count) {
      Stroke sum = combined(list, i, j);
      Result r = yawSpin(sum, g);
      if (r != null) {
        type = r.type;
        magnitude = r.magnitude;
      }
    } else if (yawStrokes == 0 && count == 2) {
      Result r = pair(first, last, g);
      if (r != null) {
        type = r.type;
        magnitude = r.magnitude;
      }
    } else if (yawStrokes == 2 && count == 3) {
      Result r = vanny(list.get(i), list.get(i + 1), list.get(j), g);
      if (r != null) {
        type = r.type;
        magnitude = r.magnitude;
      }
    } else if (yawStrokes == 0) {
      // Mixed tumble groups are tried in a fixed order: a three-stroke loop combo, then tic-toc,
      // then Rubik's cube.
      Result loop = count == 3 ? loopCombo(list.get(i), list.get(i + 1), list.get(j), g) : null;
      if (loop != null) {
        type = loop.type;
        magnitude = loop.magnitude;
      } else if (ticToc(list, i, j, g)) {
        type = TrickType.TIC_TOC;
        magnitude = count;
      } else if (rubiksCube(list, i, j, g)) {
        type = TrickType.RUBIKS_CUBE;
        // rubikStrokes may leave out a short final stroke, so the magnitude can be count - 1.
        magnitude = rubikStrokes(list, i, j);
      }
    } else if (yawStrokes == 1 && count <= 3) {
      Result r = spinGroup(list, i, j, g);
      if (r != null) {
        type = r.type;
        magnitude = r.magnitude;
      }
    }
    if (type == null) {
      return null;
    }
    return new Candidate(type, magnitude, g.startTime, g.endTime, g.nearest, count);
  }

  private record Result(TrickType type, double magnitude) {}

  /**
   * Builds one stroke holding the summed rotation of strokes i..j, starting from the first
   * stroke's kind, first sample and start time.
   */
  private static Stroke combined(List<Stroke> list, int i, int j) {
    Stroke first = list.get(i);
    Stroke sum = new Stroke(first.yawStroke, first.first, first.start);
    for (int m = i; m <= j; m++) {
      sum.absorb(list.get(m));
    }
    return sum;
  }

  /**
   * First match wins, so the order of tests sets priority. Side trippy and tornado are tried
   * before the inversion check. Every later result needs the group to dip below INVERTED_UP.
   */
  private Result single(Stroke s, Metrics g) {
    Result side = sideTrippy(s, g);
    if (side != null) {
      return side;
    }
    double pitch = Math.abs(s.pitch);
    double roll = Math.abs(s.roll);
    double yaw = Math.abs(s.yaw);
    double main = s.tumble();
    double rate = s.rate();
    Stroke.Kind kind = s.kind();
    if (kind == Stroke.Kind.ROLL && roll >= 250.0 && rate >= MIN_SPIN_RATE
        && g.diveFraction >= TORNADO_DIVE_FRACTION && g.drop >= TORNADO_MIN_DROP) {
      return new Result(TrickType.TORNADO, TrickDetector.turns(roll));
    }
    if (g.minUp >= INVERTED_UP) {
      return null;
    }
    boolean pitchy = s.pitchDominant();
    // Checks McTwist before the matty and loop tests, because those also accept pitch-dominant
    // strokes with large pitch.
    if (pitchy && pitch >= MCTWIST_PITCH && yaw >= MCTWIST_YAW && g.endUp >= END_UP) {
      return new Result(TrickType.MCTWIST, yaw);
    }
    if (kind == Stroke.Kind.PITCH && pitch >= MCTWIST_PITCH && loop3d(g)) {
      return new Result(TrickType.POWER_LOOP_3D, pitch);
    }
    // Matty variants need punch, a reversal of horizontal travel and at most MATTY_MAX_SECONDS.
    // Positive pitch from 230° to 450° is a matty flip and negative is an anti matty. Positive
    // pitch above 450° up to 810° is a power matty.
    if (kind == Stroke.Kind.PITCH && g.punch >= MIN_PUNCH && g.reversal
        && g.seconds <= MATTY_MAX_SECONDS) {
      if (pitch >= MATTY_MIN_PITCH && pitch <= MATTY_MAX_PITCH) {
        return new Result(s.pitch > 0 ? TrickType.MATTY_FLIP : TrickType.ANTI_MATTY, pitch);
      }
      if (s.pitch > 0 && pitch > MATTY_MAX_PITCH && pitch <= POWER_MATTY_MAX_PITCH) {
        return new Result(TrickType.POWER_MATTY, pitch);
      }
    }
    // A loop path with a reversal is taken here only above MATTY_MAX_PITCH, since reversing groups
    // in the matty range were handled above. Pitch that exceeds the path's vertical turn by at
    // least 270° is a power flip: 720° of pitch over a 360° path turn gives 360. Otherwise it is a
    // power loop scored by height gain.
    if (kind == Stroke.Kind.PITCH && pitch >= MATTY_MIN_PITCH && roll < LOOP_MAX_ROLL && loop(g)
        && (!g.reversal || pitch > MATTY_MAX_PITCH)) {
      if (pitch - g.verticalTurn >= POWER_FLIP_EXTRA) {
        return new Result(TrickType.POWER_FLIP, pitch);
      }
      return new Result(TrickType.POWER_LOOP, g.gain);
    }
    if (kind == Stroke.Kind.ROLL && roll >= SIDE_LOOP_MIN_ROLL && pitch < LOOP_MAX_ROLL
        && loop(g) && !g.reversal) {
      return new Result(TrickType.SIDE_LOOP, g.gain);
    }
    if (splitS(pitch, roll, g)) {
      return new Result(TrickType.SPLIT_S, g.drop);
    }
    if (kind == Stroke.Kind.DIAGONAL && main >= SNAP_MIN && rate >= SNAP_RATE) {
      return new Result(TrickType.SNAP_ROLL, main);
    }
    // Generic flips and rolls need at least 250° of tumble at MIN_SPIN_RATE or faster. Smaller or
    // slower single strokes score nothing.
    if (main < 250.0 || rate < MIN_SPIN_RATE) {
      return null;
    }
    // 3D variants need at least 90% of the time in 3D mode, some inverted time, and reverse
    // throttle for at least half of that inverted time.
    if (g.mode3dFraction >= MODE_3D_FRACTION && g.invertedSeconds > 0
        && g.reverseInverted >= REVERSE_INVERTED_FRACTION) {
      int turns = TrickDetector.turns(main);
      return new Result(pitchy ? TrickType.FLIP_3D : TrickType.ROLL_3D, turns);
    }
    if (kind == Stroke.Kind.ROLL && roll >= CORK_MIN && rate <= CORK_MAX_RATE
        && g.avgThrottle >= CORK_THROTTLE && g.minSpeed >= CORK_MIN_SPEED
        && g.travelAngle <= CORK_MAX_TRAVEL_ANGLE) {
      // Counts corkscrew turns with a 30° allowance: roll 330 gives floor(360/360) = 1, and roll
      // 700 gives floor(730/360) = 2.
      return new Result(TrickType.CORKSCREW,
          Math.floor((roll + 360.0 - CORK_MIN) / 360.0));
    }
    int turns = TrickDetector.turns(main);
    return new Result(pitchy ? TrickType.flips(turns) : TrickType.rolls(turns), turns);
  }

  /**
   * Only these six plain types may be replaced by SEGMENTED in candidate.
   */
  private static boolean plain(TrickType type) {
    return switch (type) {
      case FLIP, DOUBLE_FLIP, TRIPLE_FLIP, ROLL, DOUBLE_ROLL, TRIPLE_ROLL -> true;
      default -> false;
    };
  }

  /**
   * A loop path gains at least LOOP_MIN_GAIN of height above the higher endpoint, lasts 0.6 to 6
   * seconds and turns the velocity at least 200° in the vertical plane.
   */
  private static boolean loop(Metrics g) {
    return g.gain >= LOOP_MIN_GAIN && g.seconds >= LOOP_MIN_SECONDS && g.seconds <= LOOP_MAX_SECONDS
        && g.verticalTurn >= LOOP_MIN_PATH_TURN;
  }

  private static boolean loop3d(Metrics g) {
    return g.mode3dFraction >= MODE_3D_FRACTION
        && g.reverseFraction >= LOOP_3D_REVERSE_FRACTION
        && g.verticalTurn >= LOOP_3D_MIN_PATH_TURN
        && g.seconds >= LOOP_MIN_SECONDS && g.seconds <= LOOP_MAX_SECONDS;
  }

  /**
   * Needs a pitch stroke that never goes below up -0.7 and spends half its time on edge. The nose
   * must turn at least 330° at 200°/s or more, at SIDE_MIN_SPEED or faster, within SIDE_MAX_RADIUS
   * of its centre.
   */
  private static Result sideTrippy(Stroke s, Metrics g) {
    double nose = Math.abs(g.noseTurn);
    if (s.kind() != Stroke.Kind.PITCH || g.minUp < SIDE_MIN_UP
        || g.sideFraction < SIDE_MIN_FRACTION || nose < SIDE_MIN_TURN
        || nose / g.seconds < SIDE_MIN_RATE || g.minSpeed < SIDE_MIN_SPEED
        || g.radius > SIDE_MAX_RADIUS) {
      return null;
    }
    // The travel heading must turn the same way as the nose and by at least 60% of the nose turn.
    if (g.headingTurn * g.noseTurn <= 0 || Math.abs(g.headingTurn) < SIDE_PATH_FRACTION * nose) {
      return null;
    }
    // Turns counted from 330°: a 400° nose turn gives 1 and a 700° turn gives 2.
    return new Result(TrickType.SIDE_TRIPPY, 1 + (int) ((nose - SIDE_MIN_TURN) / 360.0));
  }

  /**
   * Reads three strokes as a loop entered and left with negative pitch (each at least 60°), with a
   * 250° to 450° middle stroke. A rolling middle gives a power roll, a forward-pitching middle
   * gives a power flip, and any other middle gives null.
   */
  private static Result loopCombo(Stroke a, Stroke b, Stroke c, Metrics g) {
    if (!a.pitchDominant() || !c.pitchDominant()) {
      return null;
    }
    if (a.pitch >= 0 || c.pitch >= 0) {
      return null;
    }
    if (a.angle() < LOOP_PART_MIN || c.angle() < LOOP_PART_MIN) {
      return null;
    }
    if (b.angle() < LOOP_TRICK_MIN || b.angle() > LOOP_TRICK_MAX) {
      return null;
    }
    if (!loop(g) || g.endUp < END_UP || g.minUp >= INVERTED_UP) {
      return null;
    }
    Stroke.Kind kind = b.kind();
    if (kind == Stroke.Kind.ROLL) {
      return new Result(TrickType.POWER_ROLL, b.angle());
    }
    if (kind == Stroke.Kind.PITCH && b.pitch > 0) {
      return new Result(TrickType.POWER_FLIP, b.angle());
    }
    return null;
  }

  /**
   * Yaw, roll, yaw with both yaws in the same direction. Each yaw must be 120° to 240° and
   * together 300° to 420°, for example 180 + 180. The roll must be 250° to 450°.
   */
  private static Result vanny(Stroke a, Stroke b, Stroke c, Metrics g) {
    if (!a.yawStroke || b.yawStroke || !c.yawStroke || Math.signum(a.yaw) != Math.signum(c.yaw)
        || b.kind() != Stroke.Kind.ROLL) {
      return null;
    }
    double ya = Math.abs(a.yaw);
    double yc = Math.abs(c.yaw);
    double roll = Math.abs(b.roll);
    if (ya < VANNY_MIN_YAW || ya > VANNY_MAX_YAW || yc < VANNY_MIN_YAW || yc > VANNY_MAX_YAW
        || ya + yc < VANNY_MIN_TOTAL || ya + yc > VANNY_MAX_TOTAL
        || roll < VANNY_MIN_ROLL || roll > VANNY_MAX_ROLL) {
      return null;
    }
    // The entry also needs horizontal speed of at least VANNY_MIN_SPEED and a heading change of at
    // most 60°, so the path stays roughly straight.
    if (g.minUp >= INVERTED_UP || g.endUp < END_UP || g.startSpeed < VANNY_MIN_SPEED
        || Math.abs(g.headingTurn) > VANNY_MAX_PATH_TURN) {
      return null;
    }
    return new Result(TrickType.VANNY_ROLL, roll);
  }

  /**
   * A pitch stroke that is mostly on edge, with the nose swinging horizontally by at least 60% of
   * the stroke angle, reads as a flat turn rather than a tumble.
   */
  private static boolean flatTurn(Stroke s, Metrics g) {
    return g.sideFraction >= SIDE_MIN_FRACTION
        && Math.abs(g.noseTurn) >= FLAT_NOSE_FRACTION * s.angle();
  }

  /**
   * At least four half-size tumbles in 3D mode within six seconds, going inverted. All strokes
   * share the first one's axis, none is diagonal, and each one opposes the one before it.
   */
  private boolean ticToc(List<Stroke> list, int i, int j, Metrics g) {
    int count = j - i + 1;
    if (count < TIC_TOC_MIN_HALVES || g.mode3dFraction < MODE_3D_FRACTION
        || g.minUp >= INVERTED_UP || g.seconds > TIC_TOC_MAX_SECONDS) {
      return false;
    }
    boolean pitch = list.get(i).pitchDominant();
    for (int m = i; m <= j; m++) {
      Stroke s = list.get(m);
      double angle = s.angle();
      if (s.yawStroke || s.pitchDominant() != pitch || s.kind() == Stroke.Kind.DIAGONAL
          || angle < TIC_TOC_MIN || angle > TIC_TOC_MAX) {
        return false;
      }
      if (m > i && !list.get(m - 1).opposite(s, REWIND_COS)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Both axes must be 90° to 300° with a reversal, at least SPLIT_MIN_DROP of height lost, at most
   * four seconds and an inverted moment. pair calls this with the stroke angles swapped in and
   * with the two strokes' axes summed.
   */
  private static boolean splitS(double pitch, double roll, Metrics g) {
    return roll >= SPLIT_MIN_AXIS && roll <= SPLIT_MAX_AXIS
        && pitch >= SPLIT_MIN_AXIS && pitch <= SPLIT_MAX_AXIS
        && g.reversal && g.drop >= SPLIT_MIN_DROP
        && g.seconds <= SPLIT_MAX_SECONDS && g.minUp < INVERTED_UP;
  }

  /**
   * Tests a two-tumble group in priority order: rewind, juicy flick or Immelmann, half matty,
   * split-S 540 or splitback, then split-S. Every result needs the group to go below INVERTED_UP.
   */
  private Result pair(Stroke a, Stroke b, Metrics g) {
    if (g.minUp >= INVERTED_UP) {
      return null;
    }
    double angleA = a.angle();
    double angleB = b.angle();
    // Opposite strokes of at least 150° each that differ by at most max(60, 35% of the larger).
    // Example: 360 and 250 differ by 110, within max(60, 126), so the result is REWIND with
    // magnitude 250. For 360 and 320 it is FLIP_REWIND with magnitude 320.
    if (a.opposite(b, REWIND_COS) && angleA >= REWIND_MIN && angleB >= REWIND_MIN
        && Math.abs(angleA - angleB) <= Math.max(REWIND_TOLERANCE,
        REWIND_FRACTION * Math.max(angleA, angleB)) && g.endUp >= END_UP) {
      double angle = Math.min(angleA, angleB);
      return new Result(angle >= FLIP_REWIND_MIN ? TrickType.FLIP_REWIND : TrickType.REWIND,
          angle);
    }
    Stroke.Kind ka = a.kind();
    Stroke.Kind kb = b.kind();
    // Half pitch then half roll, recovered upright. Forward pitch that is quick and large enough
    // is a juicy flick. Backward pitch that rises with a reversal is an Immelmann scored by its
    // rise.
    if (ka == Stroke.Kind.PITCH && kb == Stroke.Kind.ROLL && half(angleA) && half(angleB)
        && g.endUp >= END_UP) {
      if (a.pitch > 0 && g.seconds <= JUICY_MAX_SECONDS && angleA + angleB >= JUICY_MIN_TOTAL) {
        return new Result(TrickType.JUICY_FLICK, angleA + angleB);
      }
      if (a.pitch < 0 && g.rise >= IMMELMANN_MIN_RISE && g.reversal) {
        return new Result(TrickType.IMMELMANN, g.rise);
      }
    }
    // Half roll then forward pitch of 110° to 300° with punch and no reversal. It must end with
    // the nose facing at least 120° from its entry heading and pointing against the travel
    // direction.
    if (ka == Stroke.Kind.ROLL && kb == Stroke.Kind.PITCH && b.pitch > 0 && half(angleA)
        && angleB >= HALF_MIN && angleB <= HALF_MATTY_MAX_PITCH && g.punch >= MIN_PUNCH
        && !g.reversal && g.backwardEnd && g.endUp >= END_UP
        && g.netNoseTurn >= FUNKY_MIN_NOSE_TURN && g.seconds <= MATTY_MAX_SECONDS) {
      return new Result(TrickType.HALF_MATTY, angleB);
    }
    if (ka == Stroke.Kind.ROLL && kb == Stroke.Kind.PITCH && b.pitch < 0 && g.reversal
        && g.drop >= SPLIT_MIN_DROP && g.seconds <= SPLIT_VARIANT_MAX_SECONDS) {
      if (angleA >= SPLIT_540_MIN_ROLL && angleA <= SPLIT_540_MAX_ROLL
          && angleB >= SPLIT_MIN_AXIS && angleB <= SPLIT_MAX_AXIS) {
        return new Result(TrickType.SPLIT_S_540, g.drop);
      }
      if (angleA >= SPLIT_MIN_AXIS && angleA <= SPLIT_MAX_AXIS
          && angleB >= SPLITBACK_MIN_PITCH && angleB <= SPLITBACK_MAX_PITCH) {
        return new Result(TrickType.SPLITBACK, g.drop);
      }
    }
    if (ka == Stroke.Kind.ROLL && kb == Stroke.Kind.PITCH && b.pitch < 0
        && splitS(angleB, angleA, g)) {
      return new Result(TrickType.SPLIT_S, g.drop);
    }
    // Falls back to split-S on the two strokes' summed pitch and summed roll, whatever their
    // order.
    if (splitS(Math.abs(a.pitch) + Math.abs(b.pitch), Math.abs(a.roll) + Math.abs(b.roll), g)) {
      return new Result(TrickType.SPLIT_S, g.drop);
    }
    return null;
  }

  /** True when two half-tumbles are joined by a pause rather than flowing together. */
  private boolean segmented(Stroke a, Stroke b, Metrics g) {
    // b.activeStart is used rather than b.start, which segment can move back over lead-in
    // rotation.
    double pause = b.activeStart - a.end;
    return !(pause < SEGMENT_MIN_PAUSE) && !(pause > SEGMENT_MAX_PAUSE)
        && !a.yawStroke && !b.yawStroke && a.sameDirection(b, SPLIT_COS)
        && a.kind() != Stroke.Kind.DIAGONAL && a.kind() == b.kind()
        && half(a.angle()) && half(b.angle()) && !(g.endUp < END_UP) && paused(a, b);
  }

  /**
   * Lets parse pair two adjacent half-tumbles across a gap wider than GROUP_GAP when the pause is
   * at most SEGMENT_MAX_PAUSE. Kind and inversion are checked later in segmented.
   */
  boolean segmentPair(int i, int j) {
    Stroke a = strokes.get(i);
    Stroke b = strokes.get(j);
    double pause = b.activeStart - a.end;
    return j == i + 1 && pause <= SEGMENT_MAX_PAUSE
        && !a.yawStroke && !b.yawStroke && a.sameDirection(b, SPLIT_COS)
        && half(a.angle()) && half(b.angle());
  }

  private static boolean half(double angle) {
    return angle >= HALF_MIN && angle <= HALF_MAX;
  }

  /**
   * Needs at least three main strokes of 70° or more, inverted and then recovered within four
   * seconds. Together they must turn at least 540°, switch between pitch-dominant and not at least
   * twice, and include at least two partial strokes. Example: pitch 180, roll 180, pitch 200 gives
   * 560 with two changes.
   */
  private boolean rubiksCube(List<Stroke> list, int i, int j, Metrics g) {
    int main = rubikStrokes(list, i, j);
    if (main < 3 || g.minUp >= INVERTED_UP || g.endUp < END_UP
        || g.seconds > RUBIK_MAX_SECONDS) {
      return false;
    }
    double total = 0;
    int changes = 0;
    int partial = 0;
    for (int m = i; m < i + main; m++) {
      Stroke s = list.get(m);
      double angle = s.angle();
      if (s.yawStroke || angle < RUBIK_MIN_STROKE) {
        return false;
      }
      // Rejects a pitch stroke that is a flat turn or a roll stroke that is mostly diving, so side
      // trippy and tornado shapes are not read as cube strokes. Each check recomputes part over
      // that one stroke.
      if (s.kind() == Stroke.Kind.PITCH && flatTurn(s, part.compute(log, s.first, s.last))) {
        return false;
      }
      if (s.kind() == Stroke.Kind.ROLL
          && part.compute(log, s.first, s.last).diveFraction >= TORNADO_DIVE_FRACTION) {
        return false;
      }
      total += angle;
      if (s.partial()) {
        partial++;
      }
      if (m > i && list.get(m - 1).pitchDominant() != s.pitchDominant()) {
        changes++;
      }
    }
    return total >= RUBIK_MIN_TOTAL && changes >= RUBIK_MIN_CHANGES
        && partial >= RUBIK_MIN_PARTIAL;
  }

  /**
   * In groups of more than three, a final tumble under RUBIK_MIN_STROKE is not counted.
   */
  private static int rubikStrokes(List<Stroke> list, int i, int j) {
    int count = j - i + 1;
    Stroke last = list.get(j);
    return count > 3 && !last.yawStroke && last.angle() < RUBIK_MIN_STROKE ? count - 1 : count;
  }

  private Result yawSpin(Stroke s, Metrics g) {
    return yawSpin(Math.abs(s.yaw), s.tumble(), g);
  }

  /**
   * Needs at least 330° of yaw with the tumble at most half the yaw. Turns count from 330: 680
   * gives 1, 700 gives 2. Mostly inverted spins are trippy when they sink at least TRIPPY_DROP or
   * orbit (path 270° or more, between half and twice the yaw), and inverted yaw spins when the
   * path stays within half the yaw. Mostly upright spins with a small path are coin drops when
   * falling fast at low throttle, otherwise yaw spins.
   */
  private Result yawSpin(double yaw, double cross, Metrics g) {
    if (yaw < YAW_MIN_TURN || cross > YAW_CROSS_FRACTION * yaw) {
      return null;
    }
    int turns = 1 + (int) ((yaw - YAW_MIN_TURN) / 360.0);
    double path = Math.abs(g.headingTurn);
    if (g.invertedFraction >= SPIN_INVERTED_FRACTION) {
      boolean orbiting = path >= TRIPPY_ORBIT && path >= YAW_PATH_FRACTION * yaw
          && path <= 2 * yaw;
      if (g.drop >= TRIPPY_DROP || orbiting) {
        return new Result(TrickType.TRIPPY_SPIN, turns);
      }
      if (path <= YAW_PATH_FRACTION * yaw) {
        return new Result(TrickType.INVERTED_YAW_SPIN, turns);
      }
      return null;
    }
    if (g.uprightFraction >= SPIN_UPRIGHT_FRACTION && path <= YAW_PATH_FRACTION * yaw) {
      if (g.drop >= COIN_DROP_MIN && g.drop / g.seconds >= COIN_DROP_SINK
          && g.avgThrottle <= COIN_DROP_THROTTLE) {
        return new Result(TrickType.COIN_DROP, turns);
      }
      return new Result(turns >= 2 ? TrickType.DOUBLE_YAW_SPIN : TrickType.YAW_SPIN, turns);
    }
    return null;
  }

  /**
   * Handles a group with exactly one yaw stroke. Each tumble must be 90° to 270°, and in a
   * three-stroke group the yaw stroke must sit in the middle. pitchOnly stays true only while
   * every tumble is pitch-dominant and pitches the same way as the one before.
   */
  private Result spinGroup(List<Stroke> list, int i, int j, Metrics g) {
    Stroke spin = null;
    double pitchSum = 0;
    boolean pitchOnly = true;
    double sign = 0;
    double yawSum = 0;
    int tumbles = 0;
    for (int m = i; m <= j; m++) {
      Stroke s = list.get(m);
      yawSum += s.yaw;
      if (s.yawStroke) {
        spin = s;
        continue;
      }
      double angle = s.angle();
      if (angle < ENTRY_MIN || angle > ENTRY_MAX) {
        return null;
      }
      tumbles++;
      if (!s.pitchDominant() || (sign != 0 && Math.signum(s.pitch) != sign)) {
        pitchOnly = false;
      }
      sign = Math.signum(s.pitch);
      pitchSum += Math.abs(s.pitch);
    }
    int count = j - i + 1;
    if (spin == null || (count == 3 && list.get(i + 1) != spin)) {
      return null;
    }
    // Spin metrics come from the yaw stroke's own samples, while g still covers the whole group.
    Metrics p = part.compute(log, spin.first, spin.last);
    if (count == 3 && tumbles == 2
        && barani(list.get(i), list.get(j), Math.abs(spin.yaw), spin.tumble(), p, g)) {
      return new Result(TrickType.BARANI, Math.abs(spin.yaw));
    }
    if (count == 3 && tumbles == 2
        && funkySplit(Math.abs(spin.yaw), spin.tumble(), p, g)) {
      return new Result(TrickType.FUNKY_SPLIT, Math.abs(spin.yaw));
    }
    // The spin is scored on the whole group's net yaw, and only when that has the same sign as the
    // yaw stroke. Only an inverted yaw spin or trippy spin lets the group count.
    Result r = Math.signum(yawSum) == Math.signum(spin.yaw)
        ? yawSpin(Math.abs(yawSum), spin.tumble(), p) : null;
    if (r == null
        || (r.type != TrickType.INVERTED_YAW_SPIN && r.type != TrickType.TRIPPY_SPIN)) {
      return null;
    }
    // Two same-direction pitch tumbles around the spin, totalling at least 300° and recovered,
    // make a McTwist. When they pitch backward along a loop path they make an inverted 360 power
    // loop instead.
    if (count == 3 && tumbles == 2 && pitchOnly && pitchSum >= MCTWIST_PITCH
        && g.endUp >= END_UP) {
      if (sign < 0 && loop(g)) {
        return new Result(TrickType.INVERTED_360_POWER_LOOP, Math.abs(yawSum));
      }
      return new Result(TrickType.MCTWIST, Math.abs(yawSum));
    }
    return r;
  }

  /** Two opposite half tumbles bracketing an inverted yaw spin. */
  private static boolean barani(Stroke in, Stroke out, double yaw, double cross, Metrics spin,
      Metrics g) {
    // The entry pitches backward and the exit forward. The yaw must be 120° to 240°, mostly
    // inverted, and the whole group must climb along a loop path and end turned.
    return in.pitchDominant() && out.pitchDominant() && in.pitch < 0 && out.pitch > 0
        && yaw >= FUNKY_MIN_YAW && yaw <= FUNKY_MAX_YAW
        && cross <= YAW_CROSS_FRACTION * yaw
        && spin.invertedFraction >= REVERSE_INVERTED_FRACTION && g.gain >= BARANI_MIN_GAIN
        && g.verticalTurn >= LOOP_MIN_PATH_TURN && g.endUp >= END_UP
        && g.netNoseTurn >= FUNKY_MIN_NOSE_TURN;
  }

  /** An inverted half yaw spin between two tumbles, ending upright with the nose turned. */
  private static boolean funkySplit(double yaw, double cross, Metrics spin, Metrics g) {
    return yaw >= FUNKY_MIN_YAW && yaw <= FUNKY_MAX_YAW
        && cross <= YAW_CROSS_FRACTION * yaw
        && spin.invertedFraction >= REVERSE_INVERTED_FRACTION && g.endUp >= END_UP
        && g.minUp < INVERTED_UP && g.netNoseTurn >= FUNKY_MIN_NOSE_TURN;
  }

  /**
   * Finds the longest unbroken run of samples that are inverted, below both rotation thresholds
   * and free of contact; skipped zero-dt samples do not break a run. For that run it keeps start,
   * end, nearest distance, reverse-throttle time in 3D mode, drop from the height before the run
   * to its lowest point, whether every sample was in 3D mode, and mean horizontal speed.
   */
  private void hang(int last, List<Trick> out, int from) {
    ManeuverLog l = log;
    double run = 0;
    double best = 0;
    double bestEnd = 0;
    double bestStart = 0;
    double runStart = 0;
    double near = Double.POSITIVE_INFINITY;
    double bestNear = Double.POSITIVE_INFINITY;
    double reverse = 0;
    double bestReverse = 0;
    double runY = 0;
    double runLow = 0;
    double bestDrop = 0;
    boolean all3d = true;
    boolean best3d = false;
    double runSpeed = 0;
    double bestSpeed = 0;
    for (int i = 1; i <= last; i++) {
      double dt = l.dt[i];
      if (!(dt > 0)) {
        continue;
      }
      boolean still = Math.hypot(l.pitch[i], l.roll[i]) / dt < STROKE_RATE
          && Math.abs(l.yaw[i]) / dt < YAW_RATE;
      if (l.up[i] < INVERTED_UP && still && !l.contact[i]) {
        if (run == 0) {
          runStart = l.start(i);
          near = Double.POSITIVE_INFINITY;
          reverse = 0;
          runY = l.y[i - 1];
          runLow = runY;
          all3d = true;
          runSpeed = 0;
        }
        run += dt;
        runSpeed += l.horizontalSpeed(i) * dt;
        near = Math.min(near, l.nearest[i]);
        runLow = Math.min(runLow, l.y[i]);
        all3d &= l.mode3d[i];
        if (l.mode3d[i] && l.throttle[i] <= REVERSE_THROTTLE) {
          reverse += dt;
        }
        // The strict comparison keeps the earliest of equally long runs. The best values are
        // copied on every new maximum, so they describe the run at that moment.
        if (run > best) {
          best = run;
          bestEnd = l.time[i];
          bestStart = runStart;
          bestNear = near;
          bestReverse = reverse;
          bestDrop = runY - runLow;
          best3d = all3d;
          bestSpeed = runSpeed / run;
        }
      } else {
        run = 0;
      }
    }
    // The shorter of the two minimums, 0.9 seconds, decides whether any report is possible.
    if (best < Math.min(HANG_MIN_SECONDS, INVERTED_FLIGHT_MIN_SECONDS)) {
      return;
    }
    // Nothing is reported if a SEGMENTED trick from this call already spans the run; the 1e-6
    // margin absorbs rounding in the times.
    for (int k = from; k < out.size(); k++) {
      Trick t = out.get(k);
      if (t.type() == TrickType.SEGMENTED && t.start() <= bestStart + 1e-6
          && t.time() >= bestEnd - 1e-6) {
        // The hang lies within a segmented trick that was already reported.
        return;
      }
    }
    // Inverted flight or hover needs every run sample in 3D mode, at least one second, reverse
    // throttle for 60% of it and a drop of at most 1.5. Hover is chosen when the mean horizontal
    // speed is at most 1.5. A 0.95-second run falls through to a hang.
    if (best3d && best >= INVERTED_FLIGHT_MIN_SECONDS
        && bestReverse >= INVERTED_FLIGHT_REVERSE_FRACTION * best
        && bestDrop <= INVERTED_FLIGHT_MAX_DROP) {
      out.add(new Trick(bestSpeed <= HOVER_MAX_SPEED ? TrickType.INVERTED_HOVER
          : TrickType.INVERTED_FLIGHT, bestEnd, best, bestNear, bestStart));
    } else if (best >= HANG_MIN_SECONDS) {
      out.add(new Trick(TrickType.INVERTED_HANG, bestEnd, best, bestNear, bestStart));
    }
  }

  /** Flight metrics over a range of log samples. */
  static final class Metrics {
    double startTime;
    double endTime;
    double seconds;
    double minUp;
    double endUp;
    boolean contact;
    double nearest;
    double gain;
    double drop;
    double rise;
    boolean reversal;
    double verticalTurn;
    double headingTurn;
    double punch;
    double avgThrottle;
    double minSpeed;
    double travelAngle;
    double invertedFraction;
    double uprightFraction;
    double sideFraction;
    double noseTurn;
    double netNoseTurn;
    double radius;
    double mode3dFraction;
    double diveFraction;
    double reverseFraction;
    double reverseInverted;
    double invertedSeconds;
    double startSpeed;
    boolean backwardEnd;

    /**
     * Covers samples a..b plus the sample before a, which supplies the entry velocity, position
     * and heading. Turn totals start at that earlier sample; time-weighted sums, minimums and
     * fractions use only a..b.
     */
    Metrics compute(ManeuverLog l, int a, int b) {
      int before = Math.max(0, a - 1);
      startTime = l.start(a);
      endTime = l.time[b];
      // Floored at one millisecond so the divisions by seconds elsewhere stay finite.
      seconds = Math.max(1e-3, endTime - startTime);
      minUp = 1;
      endUp = l.up[b];
      contact = false;
      nearest = Double.POSITIVE_INFINITY;
      double maxY = l.y[before];
      double punch = 0;
      double throttle = 0;
      double inverted = 0;
      double upright = 0;
      double total = 0;
      double minSpeed = Double.POSITIVE_INFINITY;
      double hs0 = l.horizontalSpeed(before);
      double refX;
      double refZ;
      // Reference direction for vertical and braking tests: the entry horizontal velocity when
      // fast enough, else the nose's horizontal direction, else +z when the nose points straight
      // up or down.
      if (hs0 >= HEADING_MIN_SPEED) {
        refX = l.vx[before] / hs0;
        refZ = l.vz[before] / hs0;
      } else {
        double h = Math.hypot(l.fwdX[before], l.fwdZ[before]);
        refX = h > 1e-6 ? l.fwdX[before] / h : 0;
        refZ = h > 1e-6 ? l.fwdZ[before] / h : 1;
      }
      double vertical = 0;
      double prevVertical = Double.NaN;
      double heading = 0;
      double prevHeading = Double.NaN;
      double nose = 0;
      double prevNose = Double.NaN;
      double side = 0;
      double threeD = 0;
      double diving = 0;
      double reverse = 0;
      double reverseUpsideDown = 0;
      double sumX = 0;
      double sumZ = 0;
      int points = 0;
      for (int i = before; i <= b; i++) {
        maxY = Math.max(maxY, l.y[i]);
        double speed = l.speed(i);
        if (speed >= PATH_MIN_SPEED) {
          // The velocity's angle in the vertical plane along the reference direction. Steps are
          // summed through wrap so a full loop adds about 360°. Slow samples leave prevVertical
          // set, so turning across a slow patch is still counted.
          double along = l.vx[i] * refX + l.vz[i] * refZ;
          double angle = Math.atan2(l.vy[i], along);
          if (Double.isFinite(prevVertical)) {
            vertical += wrap(angle - prevVertical);
          }
          prevVertical = angle;
        }
        double hs = l.horizontalSpeed(i);
        if (hs >= HEADING_MIN_SPEED) {
          // Heading and nose angles reset to NaN when too slow or too vertical, so the jump across
          // such a gap is never added.
          double angle = Math.atan2(l.vx[i], l.vz[i]);
          if (Double.isFinite(prevHeading)) {
            heading += wrap(angle - prevHeading);
          }
          prevHeading = angle;
        } else {
          prevHeading = Double.NaN;
        }
        double nh = Math.hypot(l.fwdX[i], l.fwdZ[i]);
        if (nh >= 0.3) {
          double angle = Math.atan2(l.fwdX[i], l.fwdZ[i]);
          if (Double.isFinite(prevNose)) {
            nose += wrap(angle - prevNose);
          }
          prevNose = angle;
        } else {
          prevNose = Double.NaN;
        }
        if (i >= a) {
          sumX += l.x[i];
          sumZ += l.z[i];
          points++;
          double dt = l.dt[i];
          if (Math.abs(l.up[i]) <= SIDE_MAX_UP) {
            side += dt;
          }
          if (l.mode3d[i]) {
            threeD += dt;
            if (l.throttle[i] <= REVERSE_THROTTLE) {
              reverse += dt;
              if (l.up[i] < INVERTED_UP) {
                reverseUpsideDown += dt;
              }
            }
          }
          if (l.fwdY[i] <= -0.64 && l.vy[i] <= DIVE_SINK) {
            diving += dt;
          }
          minUp = Math.min(minUp, l.up[i]);
          contact |= l.contact[i];
          nearest = Math.min(nearest, l.nearest[i]);
          minSpeed = Math.min(minSpeed, speed);
          total += dt;
          throttle += l.throttle[i] * dt;
          // Punch time counts samples at throttle 0.45 or more while the quad is tipped past up
          // -0.1, or while its up vector leans back against the reference direction.
          boolean braking = l.upX[i] * refX + l.upZ[i] * refZ < PUNCH_BACK;
          if (l.throttle[i] >= PUNCH_THROTTLE && (l.up[i] < PUNCH_UP || braking)) {
            punch += dt;
          }
          if (l.up[i] < INVERTED_UP) {
            inverted += dt;
          }
          if (l.up[i] >= 0.3) {
            upright += dt;
          }
        }
      }
      double y0 = l.y[before];
      double y1 = l.y[b];
      // Example: entry y 10, exit y 8, highest y 14 gives gain 4, drop 2 and rise -2.
      gain = maxY - Math.max(y0, y1);
      drop = y0 - y1;
      rise = y1 - y0;
      double hs1 = l.horizontalSpeed(b);
      // A reversal needs entry and exit horizontal speeds of at least 3 and 2 whose directions
      // differ by more than about 107° (cosine below -0.3).
      reversal = hs0 >= REVERSAL_START_SPEED && hs1 >= REVERSAL_END_SPEED
          && l.vx[before] * l.vx[b] + l.vz[before] * l.vz[b] < REVERSAL_DOT * hs0 * hs1;
      verticalTurn = Math.abs(Math.toDegrees(vertical));
      headingTurn = Math.toDegrees(heading);
      this.punch = punch;
      avgThrottle = total > 0 ? throttle / total : 0;
      this.minSpeed = Double.isFinite(minSpeed) ? minSpeed : 0;
      double s0 = l.speed(before);
      double dx = l.x[b] - l.x[before];
      double dy = l.y[b] - l.y[before];
      double dz = l.z[b] - l.z[before];
      double travel = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // Angle between entry velocity and net displacement. With a slow entry or no displacement it
      // is set to 180, which fails the corkscrew limit.
      if (s0 >= PATH_MIN_SPEED && travel > 1e-6) {
        double cos = (l.vx[before] * dx + l.vy[before] * dy + l.vz[before] * dz)
            / (s0 * travel);
        travelAngle = Math.toDegrees(Math.acos(Math.clamp(cos, -1, 1)));
      } else {
        travelAngle = 180;
      }
      invertedFraction = total > 0 ? inverted / total : 0;
      uprightFraction = total > 0 ? upright / total : 0;
      sideFraction = total > 0 ? side / total : 0;
      mode3dFraction = total > 0 ? threeD / total : 0;
      diveFraction = total > 0 ? diving / total : 0;
      reverseFraction = total > 0 ? reverse / total : 0;
      invertedSeconds = inverted;
      reverseInverted = inverted > 0 ? reverseUpsideDown / inverted : 0;
      startSpeed = hs0;
      double nh1 = Math.hypot(l.fwdX[b], l.fwdZ[b]);
      // True when the exit nose points against the exit horizontal velocity, with a cosine of -0.5
      // or less.
      backwardEnd = hs1 >= HEADING_MIN_SPEED && nh1 > 0.3
          && (l.fwdX[b] * l.vx[b] + l.fwdZ[b] * l.vz[b]) / (nh1 * hs1) <= BACKWARD_COS;
      noseTurn = Math.toDegrees(nose);
      double h0 = Math.hypot(l.fwdX[before], l.fwdZ[before]);
      double h1 = Math.hypot(l.fwdX[b], l.fwdZ[b]);
      if (h0 > 1e-6 && h1 > 1e-6) {
        double cos = (l.fwdX[before] * l.fwdX[b] + l.fwdZ[before] * l.fwdZ[b]) / (h0 * h1);
        // Unsigned angle from 0 to 180 between the entry and exit horizontal nose directions,
        // unlike the signed, accumulated noseTurn.
        netNoseTurn = Math.toDegrees(Math.acos(Math.clamp(cos, -1, 1)));
      } else {
        netNoseTurn = 0;
      }
      double cx = points > 0 ? sumX / points : l.x[b];
      double cz = points > 0 ? sumZ / points : l.z[b];
      double spread = 0;
      // Radius is the mean horizontal distance of samples a..b from their own centroid.
      for (int i = a; i <= b; i++) {
        spread += Math.hypot(l.x[i] - cx, l.z[i] - cz);
      }
      radius = points > 0 ? spread / points : 0;
      return this;
    }
  }

  /**
   * Brings an angle difference into the range -π to π. Java's % keeps the dividend's sign, so only
   * one shift is needed. Example: 3π/2 becomes -π/2, so a heading step from 179° to -179° adds +2°
   * rather than -358°.
   */
  static double wrap(double radians) {
    double r = radians % (2 * Math.PI);
    if (r > Math.PI) {
      r -= 2 * Math.PI;
    } else if (r < -Math.PI) {
      r += 2 * Math.PI;
    }
    return r;
  }
}
