package de.synetra.propwash.input.client;

import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMode;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Übersetzungen, die vom eingestellten Knüppel-Modus abhängen. */
public final class StickModes {
  private StickModes() {}

  /** Wird bei jedem Aufruf aus der Konfiguration gelesen. */
  public static StickMode current() {
    // Not cached, so a mode change takes effect on the next call.
    return InputConfig.get().stickMode();
  }

  /** Der Schlüssel für den aktuellen Modus. */
  public static String variant(String key) {
    return variant(key, current());
  }

  /** Der Schlüssel für {@code mode}; fehlt seine Übersetzung, bleibt es beim Grundschlüssel. */
  public static String variant(String key, StickMode mode) {
    var variant = mode.variantKey(key);
    // An unchanged key is returned without a lookup. A real variant is used only if the current
    // language has a translation for it.
    if (variant.equals(key) || Language.getInstance().has(variant)) {
      return variant;
    }
    return key;
  }

  public static MutableComponent translatable(String key, Object... values) {
    // The key variant is resolved again on every call, using the current mode.
    return Component.translatable(variant(key), values);
  }

  public static Component name(StickMode mode) {
    return Component.translatable(mode.translationKey());
  }

  public static Component layout(StickMode mode) {
    return Component.translatable(mode.layoutKey());
  }

  public static Component prompt(StickChannel channel, StickMode mode) {
    return Component.translatable(mode.sideKey(channel.promptKey(), channel));
  }
}
