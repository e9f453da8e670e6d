package de.synetra.propwash.guide;

import java.util.Objects;

/**
 * Halte-Geste zum Öffnen einer Lektion: Nach kurzem Verweilen auf einem Ziel erscheint ein Hinweis,
 * hält man die Taste lange genug, feuert die Geste. Je Tastendruck feuert sie höchstens einmal.
 */
public final class HoldTracker {

  /**
   * So lange muss die Taste gehalten werden, bis das Öffnen erfolgt.
   */
  public static final long HOLD_MILLIS = 650L;

  /**
   * So lange muss der Blick auf einem Ziel ruhen, ehe der Hinweis erscheint.
   */
  public static final long HINT_DELAY_MILLIS = 350L;

  private final long holdMillis;
  private final long hintDelayMillis;

  private String target = "";
  private long hoverStart = Long.MIN_VALUE;
  private long holdStart = -1L;
  private boolean consumed;

  public HoldTracker() {
    this(HOLD_MILLIS, HINT_DELAY_MILLIS);
  }

  public HoldTracker(long holdMillis, long hintDelayMillis) {
    this.holdMillis = Math.max(1L, holdMillis);
    this.hintDelayMillis = Math.max(0L, hintDelayMillis);
  }

  /**
   * Ergebnis eines Tick.
   *
   * @param hint      den Hinweis zeigen
   * @param progress  Anteil der Haltezeit
   * @param fire      die Lektion jetzt öffnen
   */
  public record Result(boolean hint, float progress, boolean fire) {

    public static final Result NONE = new Result(false, 0f, false);
  }

  /**
   * Nimmt einen Tick auf.
   *
   * @param target    die Ziel-ID; {@code null} oder leer bedeutet kein Ziel
   * @param hasScenes das Ziel hat mindestens eine Lektion
   * @param keyDown   die Öffnen-Taste wird gedrückt
   * @param now       aktueller Zeitstempel in Millisekunden
   */
  public Result update(String target, boolean hasScenes, boolean keyDown, long now) {
    String key = target == null ? "" : target;
    if (!Objects.equals(key, this.target)) {
      // Ziel gewechselt: Verweil- und Haltezeit beginnen neu
      this.target = key;
      this.hoverStart = now;
      this.holdStart = -1L;
    }
    if (!keyDown) {
      this.holdStart = -1L;
      // Loslassen macht die Geste wieder scharf
      this.consumed = false;
    }
    if (!hasScenes || key.isEmpty()) {
      this.holdStart = -1L;
      return Result.NONE;
    }
    // Bei gedrückter Taste sofort, sonst erst nach der Verweilzeit
    boolean hint = keyDown || now - hoverStart >= hintDelayMillis;
    if (!keyDown || consumed) return new Result(hint, 0f, false);
    if (holdStart < 0L) holdStart = now;
    float progress = Math.min(1f, (float) (now - holdStart) / holdMillis);
    if (progress >= 1f) {
      consumed = true;
      holdStart = -1L;
      return new Result(true, 1f, true);
    }
    return new Result(true, progress, false);
  }

  /**
   * Setzt Ziel, Zeiten und den Verbraucht-Zustand zurück.
   */
  public void reset() {
    this.target = "";
    this.hoverStart = Long.MIN_VALUE;
    this.holdStart = -1L;
    this.consumed = false;
  }
}
