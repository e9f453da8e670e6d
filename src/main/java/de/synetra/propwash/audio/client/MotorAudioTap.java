package de.synetra.propwash.audio.client;

import de.synetra.propwash.Constants;

import org.jspecify.annotations.Nullable;

/**
 * Gibt das rohe PCM des Motortons an einen registrierten Zuhörer weiter.
 */
public final class MotorAudioTap {

  /** Abtastrate des weitergegebenen PCM. */
  public static final int SAMPLE_RATE = 48_000;

  /**
   * Volatile so that a listener set on one thread is seen by the audio thread.
   */
  private static volatile @Nullable Listener listener;
  /** Anzahl der bisher weitergegebenen Frames. */
  private static volatile long published;

  private MotorAudioTap() {
  }

  /** Empfängt PCM je Tonquelle. */
  @FunctionalInterface
  public interface Listener {

    void onPcm(int sourceId, short[] pcm, int samples);
  }

  /** Setzt den Zuhörer; {@code null} entfernt ihn. */
  public static void listen(@Nullable Listener next) {
    listener = next;
  }

  /** Entfernt den Zuhörer nur, wenn er noch der angegebene ist. */
  public static void release(Listener owner) {
    // Compared by identity, so a newer listener is not removed.
    if (listener == owner) {
      listener = null;
    }
  }

  public static boolean listening() {
    return listener != null;
  }

  public static long published() {
    return published;
  }

  /**
   * Reicht PCM an den Zuhörer weiter; wirft er eine Ausnahme, wird er abgemeldet.
   */
  static void publish(int sourceId, short[] pcm, int samples) {
    // Read once so the check and the call use the same listener.
    var dest = listener;
    // PCM with a negative source id is dropped.
    if (dest == null || sourceId < 0) {
      return;
    }
    try {
      dest.onPcm(sourceId, pcm, samples);
      // Counted only after the listener returns normally.
      published += samples;
    } catch (RuntimeException e) {
      release(dest);
      Constants.LOG.warn("Propwash: Motorton-Abgriff abgeschaltet: {}", e.toString());
    }
  }
}
