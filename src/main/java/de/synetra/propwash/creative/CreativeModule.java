package de.synetra.propwash.creative;

import de.synetra.propwash.creative.net.CreativeEditC2S;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponentType;

/**
 * Creative drone configurator wiring: the {@link #SPEC} data component that carries a {@link CreativeSpec}, its
 * {@link CreativeCodecs codecs}, and the C2S handler for edits (see {@link CreativeEdits}).
 */
public final class CreativeModule {
 /**
 * The creative drone spec as a persistent, network-synchronized data component.
 */
 public static final RegHolder<DataComponentType<CreativeSpec>> SPEC = PropwashRegistries.component("creative_spec", b -> b.persistent(CreativeCodecs.CODEC).networkSynchronized(CreativeCodecs.STREAM_CODEC)
  .cacheEncoding());

 private static boolean initialized;

 private CreativeModule() {
 }

 /**
 * Registers the creative edit packet handler. Runs only once; later calls do nothing.
 */
 public static synchronized void init() {
  // The flag is guarded by the synchronized method, so concurrent calls cannot register the C2S
  // handler twice.
  if (initialized) return;
  // The flag is set before registering. If registration throws, later calls will not retry.
  initialized = true;
  PropwashNet.registerC2S(CreativeEditC2S.TYPE, CreativeEditC2S.CODEC, CreativeEdits::onEdit);
 }
}
