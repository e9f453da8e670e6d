package de.synetra.propwash.input.client;

import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.MfiHint;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Was {@link MfiHint} an Plattform, Umgebung und Oberfläche braucht. */
public final class MacControllers {
  /** Übersteuert, ob die Option gezeigt wird; {@code null} folgt der Plattform. */
  private static @Nullable Boolean optionShownOverride;

  private MacControllers() {}

  public static boolean mac() {
    return Util.getPlatform() == Util.OS.OSX;
  }

  /** {@code SDL_JOYSTICK_MFI}, wenn man es gesetzt hat, sonst {@code null}. */
  public static @Nullable String environment() {
    return System.getenv("SDL_JOYSTICK_MFI");
  }

  /**
   * Uses the real platform, so outside the Mac the plan always reports NOT_MAC.
   */
  public static MfiHint.Plan plan(InputConfig config) {
    return MfiHint.plan(mac(), environment(), config.appleGameController);
  }

  /** Zeigt der Wizard die Option? Ohne Übersteuerung nur auf dem Mac. */
  public static boolean optionShown() {
    Boolean override = optionShownOverride;
    return override != null ? override : mac();
  }

  /** {@code null} hebt die Übersteuerung wieder auf. */
  public static void overrideOptionShown(@Nullable Boolean shown) {
    optionShownOverride = shown;
  }

  /** Der Plan, wie er bei gezeigter Option aussieht, unabhängig von der Plattform. */
  public static MfiHint.Plan shownPlan(InputConfig config) {
    // Passes true for the platform, so an override that shows the option also gives the Mac
    // wording on other systems.
    return MfiHint.plan(true, environment(), config.appleGameController);
  }

  /**
   * Hinweis, wenn kein Gerät erkannt wird. {@code tab} wählt die Fassung für den Empfänger-Tab.
   *
   * <p>Wo die Option nicht gezeigt wird, bleibt es beim allgemeinen Hinweis.
   */
  public static Component noDeviceHint(InputConfig config, boolean tab) {
    final Component waiting = Component.translatable("propwash.input.wizard.no_device_hint");
    if (!optionShown()) {
      return waiting;
    }
    final var plan = shownPlan(config);
    // A switch expression must cover every source, so NOT_MAC is listed and shares the "off"
    // wording.
    final Component reason = switch (plan.source()) {
      case ENVIRONMENT -> Component.translatable("propwash.input.wizard.no_device_hint.mac_env", String.valueOf(plan.environment()));
      case OPTION_ON -> Component.translatable(tab ? "propwash.input.wizard.no_device_hint.mac_on.tab" : "propwash.input.wizard.no_device_hint.mac_on");
      case OPTION_OFF, NOT_MAC -> Component.translatable(tab ? "propwash.input.wizard.no_device_hint.mac_off.tab" : "propwash.input.wizard.no_device_hint.mac_off");
    };
    // The general waiting hint comes first, then one space, then the platform-specific reason.
    return Component.empty().append(waiting).append(" ").append(reason);
  }
}
