package de.synetra.propwash.input.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLTimer;
import org.lwjgl.sdl.SDLVideo;

/**
 * Mausbewegung aus SDL, gesammelt zwischen zwei Bildern: jedes Ereignis des eigenen Fensters mit seinem SDL-Zeitstempel, damit
 * der Mausflug die Bewegung als Folge bekommt (siehe {@link MouseFlight}). Für den Flug werden Ereignisse nur gepuffert, solange
 * er liest.
 */
public final class MouseCapture {
  public static final MouseCapture INSTANCE = new MouseCapture();

  /**
   * When the buffer is full, further motion is merged into the last entry, so frame totals stay
   * exact but lose timing detail.
   */
  private static final int MAX_EVENTS = 4096;

  /**
   * Shared empty arrays mean a frame without events allocates nothing.
   */
  private static final long[] NO_TIMES = new long[0];
  private static final float[] NO_COUNTS = new float[0];

  private final long[] times = new long[MAX_EVENTS];
  private final float[] xs = new float[MAX_EVENTS];
  private final float[] ys = new float[MAX_EVENTS];
  private int events;
  private float flightX;
  private float flightY;
  /** Die gesamte Bewegung im eigenen Fenster, auch wenn der Flug gerade nicht liest. */
  private float previewX;
  private float previewY;
  private float wheel;
  private boolean acceptFlight;
  private boolean acceptWheel;
  private Frame frame = Frame.EMPTY;

  private long windowHandle;
  private int windowId;

  /** Gleichmäßige Testbewegung, siehe {@link #simulateVelocity(float, float)}. */
  private float simulatedX;
  private float simulatedY;
  private long simulatedAt;

  private MouseCapture() {}

  /** "Jetzt", in der Zeitbasis, in der SDL seine Ereignisse stempelt. */
  public static long now() {
    return SDLTimer.SDL_GetTicksNS();
  }

  /**
   * Motion always counts toward the preview, but it is buffered for the flight only while
   * acceptFlight is set.
   */
  public void onMotion(long timestamp, int eventWindow, int which, float xrel, float yrel) {
    // -1 und -2: von Touch bzw. Stift nachgebildete Mausereignisse
    if (which == -1 || which == -2 || !Float.isFinite(xrel) || !Float.isFinite(yrel)) {
      return;
    }
    if (!ownWindow(eventWindow)) {
      return;
    }
    previewX += xrel;
    previewY += yrel;
    if (acceptFlight) {
      record(timestamp, xrel, yrel);
    }
  }

  /** Mausrad als Gas; {@code true}, wenn das Ereignis hier verbraucht wurde. */
  public boolean onWheel(int eventWindow, float y, boolean flipped) {
    if (!acceptWheel || !Float.isFinite(y) || !ownWindow(eventWindow)) {
      return false;
    }
    // With flipped set, the wheel direction is reversed before it is added.
    wheel += flipped ? -y : y;
    return true;
  }

  /** Speist Bewegung und Mausrad direkt ein, am Betriebssystem vorbei. */
  public void inject(float dx, float dy, float wheelNotches) {
    // Unlike onMotion, this path skips the window check and acceptFlight and always records.
    if (Float.isFinite(dx) && Float.isFinite(dy)) {
      previewX += dx;
      previewY += dy;
      record(now(), dx, dy);
    }
    if (Float.isFinite(wheelNotches)) {
      wheel += wheelNotches;
    }
  }

  /** Setzt eine ständige Testbewegung in Zählern pro Sekunde; 0/0 schaltet sie ab. */
  public void simulateVelocity(float countsPerSecondX, float countsPerSecondY) {
    simulatedX = Float.isFinite(countsPerSecondX) ? countsPerSecondX : 0.0F;
    simulatedY = Float.isFinite(countsPerSecondY) ? countsPerSecondY : 0.0F;
    // Clearing the start time makes the next take() begin a new span instead of catching up time
    // from before the change.
    simulatedAt = 0L;
  }

  private void simulate(long now) {
    if (simulatedX == 0.0F && simulatedY == 0.0F) {
      simulatedAt = 0L;
      return;
    }
    long prev = simulatedAt;
    simulatedAt = now;
    // The first call after enabling only sets the start time; a clock that has not advanced adds
    // nothing.
    if (prev == 0L || now <= prev) {
      return;
    }
    // höchstens 100 ms auf einmal nachholen
    long span = Math.min(now - prev, 100_000_000L);
    float seconds = span / 1.0E9F;
    // Example: 800 counts/s on X over 80 ms gives eight steps of 8 counts (64 in all), stamped 5,
    // 15, ... 75 ms after the span's start.
    for (int bite = 0; bite < 8; bite++) {
      float dx = simulatedX * seconds / 8;
      float dy = simulatedY * seconds / 8;
      previewX += dx;
      previewY += dy;
      // jeder Bissen mittig in seinem Achtel der Spanne
      record(now - span + span * (2L * bite + 1) / 16, dx, dy);
    }
  }

  /**
   * The flight sums always take the motion, even when the event arrays are full.
   */
  private void record(long timestamp, float xrel, float yrel) {
    flightX += xrel;
    flightY += yrel;
    if (events < MAX_EVENTS) {
      times[events] = timestamp;
      xs[events] = xrel;
      ys[events] = yrel;
      events++;
    } else {
      // Puffer voll: die Bewegung dem letzten Eintrag zuschlagen
      xs[MAX_EVENTS - 1] += xrel;
      ys[MAX_EVENTS - 1] += yrel;
    }
  }

  /** Nimmt alles, was seit dem letzten Bild ankam, und leert den Puffer. */
  Frame take() {
    long stamp = now();
    // Simulation runs first, so its motion belongs to this frame and carries the same time base as
    // stamp.
    simulate(stamp);
    int frames = events;
    // Copies are taken because the arrays are reused right after this.
    Frame frame =
        new Frame(
            flightX,
            flightY,
            wheel,
            previewX,
            previewY,
            frames == 0 ? NO_TIMES : Arrays.copyOf(times, frames),
            frames == 0 ? NO_COUNTS : Arrays.copyOf(xs, frames),
            frames == 0 ? NO_COUNTS : Arrays.copyOf(ys, frames),
            stamp);
    // Every sum is cleared, including the preview, so each frame holds only the motion since the
    // previous take().
    events = 0;
    flightX = 0;
    flightY = 0;
    wheel = 0;
    previewX = 0;
    previewY = 0;
    this.frame = frame;
    return frame;
  }

  /** Das Mausrad wird nur angenommen, wenn auch der Flug liest. */
  void accept(boolean flightInput, boolean wheelInput) {
    acceptFlight = flightInput;
    // Wheel throttle is never accepted without flight input.
    acceptWheel = flightInput && wheelInput;
  }

  public boolean flying() {
    return acceptFlight;
  }

  public boolean wheelThrottle() {
    return acceptWheel;
  }

  /** Das zuletzt mit {@link #take()} genommene Bild. */
  public Frame lastFrame() {
    return frame;
  }

  /** Stammt das Ereignis aus dem Spielfenster? Die SDL-Fenster-ID wird nur bei neuem Handle neu geholt. */
  private boolean ownWindow(int eventWindow) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || minecraft.getWindow() == null) {
      return false;
    }
    long handle = minecraft.getWindow().handle();
    // The SDL window ID is looked up only when the handle changes.
    if (handle != windowHandle) {
      windowHandle = handle;
      // Handle 0 gives ID 0, which rejects every event below.
      windowId = handle == 0L ? 0 : SDLVideo.SDL_GetWindowID(handle);
    }
    // 0: kein Fenster bekannt, nichts durchlassen
    return windowId != 0 && eventWindow == windowId;
  }

  /**
   * Ein genommenes Bild: die Summen und die einzelnen Ereignisse mit ihren Zeitpunkten. {@code now} ist der Zeitpunkt der
   * Entnahme, in der Zeitbasis von {@link #now()}.
   */
  public record Frame(
      float dx,
      float dy,
      float wheel,
      float previewX,
      float previewY,
      long[] times,
      float[] xs,
      float[] ys,
      long now) {
    public static final Frame EMPTY =
        new Frame(0F, 0F, 0F, 0F, 0F, new long[0], new float[0], new float[0], 0L);

    public boolean moved() {
      return dx != 0 || dy != 0 || wheel != 0;
    }

    public int events() {
      return times.length;
    }
  }
}
