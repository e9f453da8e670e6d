package de.synetra.propwash.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Saved input profile: axis mappings plus switch assignments for one device. */
public final class DeviceProfile {

    /** Upper bound of the deadband. */
    public static final float MAX_DEADBAND = 0.3f;

    /** Lower-case {@link SwitchFunction} names used as map keys, by ordinal. */
    private static final String[] KEYS = keys();

    /** Renamed switch keys, old key to new function. */
    public static final Map<String, SwitchFunction> RENAMED = Map.of("race_restart", SwitchFunction.RESET);

    /**
     * Indexed by ordinal so key() is one array lookup. Locale.ROOT keeps the keys the same under
     * any default locale.
     */
    private static String[] keys() {
        SwitchFunction[] functions = SwitchFunction.values();
        String[] keys = new String[functions.length];
        for (SwitchFunction function : functions) keys[function.ordinal()] = function.name().toLowerCase(Locale.ROOT);
        return keys;
    }

    /** The json key of a function. */
    public static String key(SwitchFunction function) {
        return KEYS[function.ordinal()];
    }

    /**
     * These defaults put roll on axis 0, pitch on 1, throttle on 2 and yaw on 3.
     */
    public String name = "";
    public boolean gamepadLayout = false;
    public ChannelMapping roll = new ChannelMapping(0, false);
    public ChannelMapping pitch = new ChannelMapping(1, false);
    public ChannelMapping yaw = new ChannelMapping(3, false);
    public ChannelMapping throttle = new ChannelMapping(2, false);
    /**
     * sanitize() restores this default when the value is not finite, then clamps it to
     * 0..MAX_DEADBAND.
     */
    public float deadband = 0.02f;

    /** Throttle behaviour: {@link ThrottleMode}. */
    public ThrottleMode throttleMode = ThrottleMode.FULL_RANGE;
    /** Throttle rate used by {@link #throttleMode}. */
    public float throttleRate = 0.8f;

    /** Switch function to assignment, keyed by {@link #key}. */
    public Map<String, SwitchAssignment> switches = new LinkedHashMap<>();

    /** Commands of switch functions, keyed by {@link #key}. */
    public Map<String, SwitchCommand> commands = new LinkedHashMap<>();

    public boolean setupDone = false;

    /** Move bindings stored under a renamed key to the new key, unless one is already there. */
    private void migrateRenamed() {
        // The old entry is always dropped. When a binding already sits under the new key, that
        // binding wins and the old one is lost.
        for (Map.Entry<String, SwitchFunction> renamed : RENAMED.entrySet()) {
            if (!switches.containsKey(renamed.getKey())) continue;
            // The map is rebuilt and swapped in rather than edited, so the map object held before
            // stays unchanged.
            Map<String, SwitchAssignment> copy = new LinkedHashMap<>(switches);
            SwitchAssignment old = copy.remove(renamed.getKey());
            if (old != null) copy.putIfAbsent(key(renamed.getValue()), old);
            switches = copy;
        }
    }

    /**
     * This can return null while a field is null; sanitize() replaces null mappings.
     */
    public ChannelMapping channel(StickChannel channel) {
        return switch (channel) {
            case ROLL -> roll;
            case PITCH -> pitch;
            case YAW -> yaw;
            case THROTTLE -> throttle;
        };
    }

    /** Set one channel mapping. */
    public void setChannel(StickChannel channel, ChannelMapping mapping) {
        switch (channel) {
            case ROLL -> roll = mapping;
            case PITCH -> pitch = mapping;
            case YAW -> yaw = mapping;
            case THROTTLE -> throttle = mapping;
        }
    }

    /** The assignment bound to a function, {@link SwitchAssignment#none} when unbound. */
    public SwitchAssignment binding(SwitchFunction function) {
        SwitchAssignment binding = switches.get(key(function));
        // Never null, so callers can test bound() directly.
        return binding != null ? binding : SwitchAssignment.none();
    }

    /** Bind a function, unbinding it when the assignment holds none. */
    public void setBinding(SwitchFunction function, SwitchAssignment binding) {
        // A null or unbound assignment removes the key, so the map only ever holds bound
        // assignments.
        if (binding != null && binding.bound()) {
            switches.put(key(function), binding);
        } else {
            switches.remove(key(function));
        }
    }

    /** The command set for a function. */
    public SwitchCommand command(SwitchFunction function) {
        return SwitchCommands.get(commands, function);
    }

    /** Set a function's command. */
    public void setCommand(SwitchFunction function, SwitchCommand command) {
        SwitchCommands.put(commands, function, command);
    }

    /**
     * Take the command functions' bindings and the commands from another profile;
     * bindings that would sit on one of this profile's stick axes are dropped.
     */
    public void keepCommandsFrom(DeviceProfile other) {
        // Only command functions are touched; other bindings stay as they are. A command function
        // that is unbound in the other profile gets unbound here too.
        for (SwitchFunction function : SwitchFunction.commands()) {
            SwitchAssignment binding = other.binding(function);
            // The binding is copied so the two profiles don't share it. A binding on one of this
            // profile's stick axes becomes null, which unbinds it.
            setBinding(function, binding.bound() && stickConflict(binding) == null ? binding.copy() : null);
        }
        commands = SwitchCommands.copy(other.commands);
    }

    /** Axis indices currently driving a channel; the rest are auxiliary. */
    public boolean[] mappedAxes(int axisCount) {
        // A negative count gives an empty array. Mapped axes outside the range are ignored.
        boolean[] mapped = new boolean[Math.max(0, axisCount)];
        for (StickChannel channel : StickChannel.values()) {
            ChannelMapping m = channel(channel);
            if (m.axis >= 0 && m.axis < mapped.length) mapped[m.axis] = true;
        }
        return mapped;
    }

    /** Auxiliary axis indices in raw axis order; aux1 is entry 0. */
    public int[] auxAxes(int axisCount) {
        // The first pass counts, the second fills. Example: axisCount 6 with sticks on 0..3 gives
        // aux {4, 5}, so auxNumber(5, 6) is 2.
        boolean[] mapped = mappedAxes(axisCount);
        int count = 0;
        for (boolean m : mapped) if (!m) count++;
        int[] aux = new int[count];
        int n = 0;
        for (int i = 0; i < mapped.length; i++) if (!mapped[i]) aux[n++] = i;
        return aux;
    }

    /** Aux number of a raw axis (1..), 0 when it is a stick or unknown. */
    public int auxNumber(int axis, int axisCount) {
        int[] aux = auxAxes(axisCount);
        for (int i = 0; i < aux.length; i++) if (aux[i] == axis) return i + 1;
        return 0;
    }

    /** The channel mapped to an axis, null when it is auxiliary. */
    public @Nullable StickChannel stickOnAxis(int axis) {
        // A negative axis never matches, so the unassigned -1 of several channels is never
        // reported as a stick.
        if (axis < 0) return null;
        for (StickChannel channel : StickChannel.values()) if (channel(channel).axis == axis) return channel;
        return null;
    }

    /** The stick channel on the axis of a switch assignment, null when there is none. */
    public @Nullable StickChannel stickConflict(SwitchAssignment binding) {
        // Only axis-sourced bindings can collide with a stick.
        return binding.source == SwitchSource.AXIS ? stickOnAxis(binding.index) : null;
    }

    /** The stick mapping as axis indices in channel order, none entries {@code -1}. */
    public int[] stickAxes() {
        // Entries follow StickChannel.values() order, which moveSwitchesOffSticks pairs by index.
        StickChannel[] channels = StickChannel.values();
        int[] axes = new int[channels.length];
        for (int i = 0; i < channels.length; i++) axes[i] = channel(channels[i]).axis;
        return axes;
    }

    /**
     * Bind an axis to a channel. When the axis already drives another channel the
     * two exchange axes, and the calibration values swap with them; binding a
     * free axis resets the stick's calibration.
     *
     * @return functions whose switch bindings had to move off a new stick axis
     */
    public List<SwitchFunction> assignAxis(StickChannel channel, int axis) {
        ChannelMapping target = channel(channel);
        // Every negative axis is normalised to -1, the unassigned value.
        int wanted = axis < 0 ? -1 : axis;
        // Nothing changes, so no switch needs to move.
        if (wanted == target.axis) return List.of();

        // The snapshot must come before any mutation; moveSwitchesOffSticks compares it with the
        // result.
        int[] sticksBefore = stickAxes();
        // For -1, holder is always null, so unassigning resets the calibration.
        StickChannel holder = stickOnAxis(wanted);
        // The copy keeps the old axis and calibration, because target's min/center/max are
        // overwritten next.
        ChannelMapping before = target.copy();
        if (holder != null) {
            // The two exchange axes and their per-stick calibration wholesale.
            ChannelMapping other = channel(holder);
            target.min = other.min;
            target.center = other.center;
            target.max = other.max;
            // The holder takes over target's former axis. If that was -1, the holder becomes
            // unassigned and its calibration is reset. Example: roll on 0, pitch on 1, assign roll
            // to 1 leaves pitch on 0 with roll's old calibration.
            other.axis = before.axis;
            if (before.axis < 0) {
                other.resetCalibration();
            } else {
                other.min = before.min;
                other.center = before.center;
                other.max = before.max;
            }
        } else {
            target.resetCalibration();
        }
        // The axis is set last, after the holder lookup, which needs the old state.
        target.axis = wanted;
        return moveSwitchesOffSticks(sticksBefore);
    }

    /**
     * Keep switch bindings off stick axes after a remap. Switches on axes that
     * became stick axes move to the axes freed by the change, preferring the axis
     * the same stick left; without a freed axis left the binding is removed.
     *
     * @return functions whose bindings were moved or removed
     */
    public List<SwitchFunction> moveSwitchesOffSticks(int[] sticksBefore) {
        // taken = axes that are sticks now but weren't before; freed = the reverse. A pure swap
        // leaves taken empty, so no switch moves. Example: before {0,1,3,2}, roll to 5 gives after
        // {5,1,3,2}, taken [5], freed [0].
        int[] sticksAfter = stickAxes();
        List<Integer> taken = new ArrayList<>();
        for (int axis : sticksAfter) {
            if (axis >= 0 && !contains(sticksBefore, axis) && !taken.contains(axis)) taken.add(axis);
        }
        if (taken.isEmpty()) return List.of();

        List<Integer> freed = new ArrayList<>();
        for (int axis : sticksBefore) {
            if (axis >= 0 && !contains(sticksAfter, axis) && !freed.contains(axis)) freed.add(axis);
        }

        Map<Integer, Integer> targets = new LinkedHashMap<>();
        // A switch on an axis a stick just took moves to the axis that stick left.
        for (int i = 0; i < sticksAfter.length && i < sticksBefore.length; i++) {
            int now = sticksAfter[i];
            int was = sticksBefore[i];
            // Each taken and freed axis is used at most once. In the example, 5 maps to 0.
            if (taken.contains(now) && freed.contains(was) && !targets.containsKey(now) && !targets.containsValue(was)) {
                targets.put(now, was);
            }
        }
        // Other taken axes get the remaining freed axes, or -1 (unbind) when none are left.
        List<Integer> spare = new ArrayList<>(freed);
        spare.removeAll(targets.values());
        for (int axis : taken) {
            // Spares go out in sticksBefore order. -1 later removes the binding.
            if (!targets.containsKey(axis)) targets.put(axis, spare.isEmpty() ? -1 : spare.removeFirst());
        }

        List<SwitchFunction> affected = new ArrayList<>();
        // Only keys of current functions are scanned. affected follows enum order, and bindings
        // are edited in place.
        for (SwitchFunction function : SwitchFunction.values()) {
            SwitchAssignment binding = switches.get(key(function));
            if (binding == null || binding.source != SwitchSource.AXIS) continue;
            Integer to = targets.get(binding.index);
            // Bindings on axes that were not taken are left alone.
            if (to == null) continue;
            if (to >= 0) {
                binding.index = to;
            } else {
                switches.remove(key(function));
            }
            affected.add(function);
        }
        return affected;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }

    /**
     * The receiver and switch halves are copied in depth through the two copy methods.
     */
    public DeviceProfile copy() {
        DeviceProfile copy = new DeviceProfile();
        copy.name = name;
        copy.setupDone = setupDone;
        copy.copyReceiverFrom(this);
        copy.copySwitchesFrom(this);
        return copy;
    }

    public boolean calibrated() {
        for (StickChannel channel : StickChannel.values()) {
            ChannelMapping mapping = channel(channel);
            // True as soon as any one assigned channel is calibrated. Null mappings are skipped.
            if (mapping != null && mapping.assigned() && mapping.calibrated()) return true;
        }
        return false;
    }

    /** Overwrite the receiver half (layout, mapping, deadband, throttle) from another profile. */
    public void copyReceiverFrom(DeviceProfile other) {
        gamepadLayout = other.gamepadLayout;
        roll = other.roll.copy();
        pitch = other.pitch.copy();
        yaw = other.yaw.copy();
        throttle = other.throttle.copy();
        deadband = other.deadband;
        throttleMode = other.throttleMode;
        throttleRate = other.throttleRate;
    }

    /** Overwrite the switch equipment (bindings and commands) from another profile. */
    public void copySwitchesFrom(DeviceProfile other) {
        Map<String, SwitchAssignment> copy = new LinkedHashMap<>();
        // Each assignment is copied, so editing one profile's bindings never changes the other's.
        for (Map.Entry<String, SwitchAssignment> e : other.switches.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        switches = copy;
        commands = SwitchCommands.copy(other.commands);
    }

    /** Clamp edited values back into a usable range and drop unbound switches. */
    public void sanitize() {
        // Public fields can hold null here, so each one is restored before use.
        if (name == null) name = "";
        for (StickChannel channel : StickChannel.values()) {
            if (channel(channel) == null) setChannel(channel, ChannelMapping.unassigned());
            channel(channel).sanitize();
        }
        // Non-finite values go back to the default before clamping.
        if (!Float.isFinite(deadband)) deadband = 0.02f;
        deadband = ChannelMapping.clamp(deadband, 0f, MAX_DEADBAND);
        if (throttleMode == null) throttleMode = ThrottleMode.FULL_RANGE;
        if (!Float.isFinite(throttleRate)) throttleRate = 0.8f;
        // Clamped to 0.1..5.
        throttleRate = ChannelMapping.clamp(throttleRate, 0.1f, 5f);
        Map<String, SwitchAssignment> clean = new LinkedHashMap<>();
        if (switches != null) {
            // Renames run first so old bindings land under current keys. Keys matching no function
            // are dropped by the rebuild.
            migrateRenamed();
            for (SwitchFunction function : SwitchFunction.values()) {
                SwitchAssignment b = switches.get(key(function));
                if (b == null) continue;
                b.sanitize();
                // Functions without toggle support never keep toggle set.
                if (!function.supportsToggle()) b.toggle = false;
                if (b.bound()) clean.put(key(function), b);
            }
        }
        switches = clean;
        commands = SwitchCommands.sanitize(commands);
    }
}
