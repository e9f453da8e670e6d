/*
 * Feeds the mouse events of one captured frame into MouseSticks and returns their stick output.
 * Each update polls the center key first. When mouse flight is not configured, it resets the
 * sticks and returns the centered output. Otherwise it replays every event with a clamped
 * timestamp, then asks the sticks for output at the frame's capture time. The active flag records
 * whether the sticks hold state since the last reset.
 */
package de.synetra.propwash.input.client;

import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.MouseSticks;

/** Führt die Mausereignisse eines Bildes an die Mausknüppel weiter. */
final class MouseFlight {
  /** Ereignisse werden höchstens so weit vor das Bild zurückdatiert. */
  private static final long MAX_EVENT_AGE_NANOS = 1_000_000_000L;

  private final MouseSticks sticks = new MouseSticks();
  private final KeyRepeatFilter centerKey = new KeyRepeatFilter();
  private boolean active;

  /**
   * Only touches the sticks if an update ran since the last reset, so repeated calls while
   * unconfigured cost nothing.
   */
  void reset() {
    if (active) {
      sticks.reset();
      active = false;
    }
  }

  MouseSticks.Output update(
      boolean configured,
      MouseCapture.Frame frame,
      float elapsedSeconds,
      MouseSettings settings,
      boolean selfLevel,
      boolean invertPitch) {
    // Polled before the configured check, so the repeat filter sees the key in every frame, even
    // while mouse flight is off.
    boolean centerPressed = InputKeys.pressed(InputKeys.MOUSE_CENTER, centerKey);
    if (!configured) {
      reset();
      return MouseSticks.Output.CENTER;
    }
    active = true;
    if (centerPressed) {
      sticks.center();
    }
    long now = frame.now();
    for (int i = 0; i < frame.events(); i++) {
      long eventTime = frame.times()[i];
      // Events stamped later than the frame or with no stamp use the frame time; older ones are
      // held to at most one second back, e.g. now 5.0 s and event 3.0 s gives 4.0 s.
      long timestamp =
          eventTime > now || eventTime <= 0L ? now : Math.max(eventTime, now - MAX_EVENT_AGE_NANOS);
      sticks.motion(timestamp, frame.xs()[i], frame.ys()[i]);
    }
    return sticks.update(now, elapsedSeconds, settings, selfLevel, invertPitch);
  }
}
