package de.synetra.propwash.video.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * One-shot tap on the main render target: a consumer armed with {@link #request(Consumer)}
 * receives the target handed to the next {@link #offer(RenderTarget)}, synchronously.
 */
public final class CleanFrameTap {

  /**
   * A single slot, null when unarmed.
   */
  private static final AtomicReference<@Nullable Consumer<RenderTarget>> NEXT = new AtomicReference<>();

  private CleanFrameTap() {}

  /**
   * Arms the tap: the consumer runs with the target passed to the next offer. Last request
   * wins; a pending one is simply replaced.
   */
  public static void request(Consumer<RenderTarget> reader) {
    NEXT.set(reader);
  }

  /** Whether a tap is armed. */
  public static boolean pending() {
    return NEXT.get() != null;
  }

  /** Consumes the tap, if any, handing it the given target. */
  public static void offer(RenderTarget main) {
    // The slot is cleared before the consumer runs, so it fires at most once. A request made
    // inside the consumer arms the next offer.
    var reader = NEXT.getAndSet(null);
    if (reader != null) reader.accept(main);
  }
}
