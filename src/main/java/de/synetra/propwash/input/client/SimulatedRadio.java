/*
 * Stands in for a hardware radio: axes and buttons live in arrays sized once at construction. They
 * are written through synchronized setters and read back as copies. raw() wraps fresh copies in a
 * RawInput with no hats and no gamepad layout. The profile used is the constructor's, unless
 * useSavedProfile() was called and the configuration holds a profile for this guid.
 */
package de.synetra.propwash.input.client;

import de.synetra.propwash.input.ChannelMath;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;

import java.util.Objects;

/** Eine Fernsteuerung ohne Hardware, deren Achsen und Tasten von Hand gesetzt werden. */
public final class SimulatedRadio {
  private final String guid;
  private final String name;
  private final DeviceProfile profile;
  private final float[] axes;
  private final boolean[] buttons;
  private final DeviceInfo device;
  /**
   * Volatile so a flag set on one thread is seen by profile(config) on another.
   */
  private volatile boolean savedProfile;

  public SimulatedRadio(String guid, String name, DeviceProfile profile, int axes, int buttons) {
    this.guid = Objects.requireNonNull(guid, "guid");
    this.name = Objects.requireNonNull(name, "name");
    this.profile = Objects.requireNonNull(profile, "profile");
    // Negative counts give empty arrays; setting an index outside the array throws
    // ArrayIndexOutOfBoundsException.
    this.axes = new float[Math.max(0, axes)];
    this.buttons = new boolean[Math.max(0, buttons)];
    this.device = new DeviceInfo(-1, name, guid, false, 0, 0);
  }

  public DeviceInfo device() {
    return device;
  }

  public RawInput raw() {
    // Axis and button counts are taken from the copies, so they always match the array lengths.
    var axes = axes();
    var buttons = buttons();
    return new RawInput(device, axes.length, buttons.length, 0, axes, buttons, null, null);
  }

  public String guid() {
    return guid;
  }

  public String name() {
    return name;
  }

  public DeviceProfile profile() {
    return profile;
  }

  public SimulatedRadio useSavedProfile() {
    savedProfile = true;
    return this;
  }

  public DeviceProfile profile(InputConfig config) {
    // The configuration is only consulted after useSavedProfile(); if it has no entry for the
    // guid, the constructor's profile is used.
    var saved = savedProfile ? config.profile(guid) : null;
    return saved != null ? saved : profile;
  }

  public synchronized void setAxis(int axis, float value) {
    axes[axis] = value;
  }

  /** Setzt eine Achse aus einem Kanalwert in Mikrosekunden. */
  public void setMicros(int axis, int micros) {
    // The microsecond value is converted by ChannelMath.fromRangeMicros and then stored like any
    // other axis value.
    setAxis(axis, ChannelMath.fromRangeMicros(micros));
  }

  public synchronized void setButton(int button, boolean pressed) {
    buttons[button] = pressed;
  }

  public synchronized float[] axes() {
    // A copy, so callers cannot change the stored values and always get one consistent snapshot.
    return axes.clone();
  }

  public synchronized boolean[] buttons() {
    return buttons.clone();
  }
}
