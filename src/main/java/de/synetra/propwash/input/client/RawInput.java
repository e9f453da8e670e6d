package de.synetra.propwash.input.client;

import de.synetra.propwash.input.DeviceProfile;

import org.jspecify.annotations.Nullable;

/**
 * Roher Zustand eines Eingabegeräts, als Joystick und, falls SDL es als Gamepad kennt, zusätzlich in der Gamepad-Belegung.
 */
public record RawInput(
    DeviceInfo device,
    int axisCount,
    int buttonCount,
    int hatCount,
    float[] joystickAxes,
    boolean[] joystickButtons,
    float @Nullable [] gamepadAxes,
    boolean @Nullable [] gamepadButtons) {
  /** Liegt auch die Gamepad-Belegung vor? */
  public boolean gamepadCapable() {
    // Both gamepad arrays must be present; one alone does not count.
    return gamepadAxes != null && gamepadButtons != null;
  }

  public boolean usesGamepadLayout(DeviceProfile profile) {
    return profile.gamepadLayout && gamepadCapable();
  }

  /**
   * The joystick arrays are used unless the profile wants the gamepad layout and the device
   * provides it, so a null gamepad array is never returned.
   */
  public float[] axes(DeviceProfile profile) {
    return usesGamepadLayout(profile) ? gamepadAxes : joystickAxes;
  }

  public boolean[] buttons(DeviceProfile profile) {
    return usesGamepadLayout(profile) ? gamepadButtons : joystickButtons;
  }
}
