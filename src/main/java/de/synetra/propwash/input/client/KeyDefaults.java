package de.synetra.propwash.input.client;

import de.synetra.propwash.input.SwitchFunction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * The declared default keys of this module and of other modules' bindings, together with the
 * shared-key policy and the options migration.
 */
public final class KeyDefaults {
    /** The default of every key that ships unbound. */
    public static final int UNBOUND = 0;

    /**
     * Vanilla mapping names that MOUSE_CENTER may share a key with. SHARED spells out the same
     * strings.
     */
    public static final String VANILLA_PICK_ITEM = "key.pickItem";
    public static final String VANILLA_SPECTATOR_HOTBAR = "key.spectatorHotbar";

    /**
     * Throttle and yaw ship unbound. Until the player binds them, InputKeys.effective() reads the
     * movement keys instead.
     */
    public static final Entry THROTTLE_UP = own("kb_throttle_up", UNBOUND, true);
    public static final Entry THROTTLE_DOWN = own("kb_throttle_down", UNBOUND, true);
    public static final Entry YAW_LEFT = own("kb_yaw_left", UNBOUND, true);
    public static final Entry YAW_RIGHT = own("kb_yaw_right", UNBOUND, true);
    public static final Entry PITCH_FORWARD = own("kb_pitch_forward", 82, true);

    public static final Entry PITCH_BACK = own("kb_pitch_back", 81, true);
    public static final Entry ROLL_LEFT = own("kb_roll_left", 80, true);
    public static final Entry ROLL_RIGHT = own("kb_roll_right", 79, true);
    public static final Entry ARM = own("drone_arm", 29, false);

    public static final Entry FLIGHT_MODE = own("drone_flight_mode", 21, false);

    public static final Entry MODE_ACRO = own("drone_mode_acro", 89, false);
    public static final Entry MODE_ANGLE = own("drone_mode_angle", 90, false);
    public static final Entry MODE_HORIZON = own("drone_mode_horizon", 91, false);
    public static final Entry ALT_HOLD = own("drone_alt_hold", 92, false);
    public static final Entry POS_HOLD = own("drone_pos_hold", 93, false);
    public static final Entry MODE_3D = own("drone_mode_3d", 94, false);
    public static final Entry FLIP_UPRIGHT = own("drone_flip_upright", 24, false);
    public static final Entry TURTLE = own("drone_turtle", 96, false);

    public static final Entry EXIT = own("drone_exit", 28, false);
    public static final Entry BEEPER = own("beeper", 55, false);
    public static final Entry LEDS = own("drone_leds", 65, false);
    /** Opens the receiver wizard. */
    public static final Entry RECEIVER_WIZARD = own("receiver_wizard", UNBOUND, false);

    /** Stick centering, defaulting to mouse button 2. */
    public static final Entry MOUSE_CENTER = new Entry("kb_mouse_center", 2, true, true, true);

    /**
     * Other modules' defaults are declared here with own false, so duplicates() can check them
     * against this module's keys.
     */
    public static final Entry RESCUE = other("rescue", 13);
    public static final Entry SET_HOME = other("set_home", 54);
    public static final Entry RESET = other("reset", 42);
    public static final Entry CONFIGURATOR = other("configurator", 14);
    public static final Entry FLIGHT_SCHOOL = other("flight_school", 16);
    public static final Entry SELFTEST = other("selftest", UNBOUND);

    public static final Entry ACTION_CAM_RECORD = other("action_cam_record", 66);
    public static final Entry VIDEO_SPECTATE = other("video_spectate", 64);

    /**
     * Same default as FLIGHT_MODE. This is allowed only because SHARED lists the pair.
     */
    public static final Entry GATE_ROTATE = other("gate_rotate", 21);
    public static final Entry GATE_EDIT_CURSOR = other("gate_edit_cursor", 226);

    public static final Entry CARGO_DROP = other("drone_cargo_drop", 40);

    public static final Entry BLACKBOX = other("blackbox", 95);

    public static final Entry DRONE_TRAILS = other("drone_trails", UNBOUND);

    public static final Entry VTX_POWER = other("vtx_power", 67);

    public static final Entry ACCESSORY_1 = other("accessory_action_1", 97);

    public static final Entry ACCESSORY_2 = other("accessory_action_2", 98);
    public static final Entry ACCESSORY_3 = other("accessory_action_3", 88);
    public static final Entry ACCESSORY_4 = other("accessory_action_4", 87);

    /** Indexed by accessory number minus one. */
    public static final List<Entry> ACCESSORY_ACTIONS = List.of(ACCESSORY_1, ACCESSORY_2, ACCESSORY_3, ACCESSORY_4);

    /** This module's own bindings. */
    public static final List<Entry> OWN = List.of(
            THROTTLE_UP,
            THROTTLE_DOWN,
            YAW_LEFT,
            YAW_RIGHT,
            PITCH_FORWARD,
            PITCH_BACK,
            ROLL_LEFT,
            ROLL_RIGHT,
            MOUSE_CENTER,
            ARM,
            FLIGHT_MODE,
            MODE_ACRO,
            MODE_ANGLE,
            MODE_HORIZON,
            ALT_HOLD,
            POS_HOLD,
            MODE_3D,
            FLIP_UPRIGHT,
            TURTLE,
            EXIT,
            BEEPER,
            LEDS,
            RECEIVER_WIZARD);

    /** Other modules' bindings. */
    public static final List<Entry> OTHER_MODULES = List.of(
            RESCUE,
            SET_HOME,
            RESET,
            CONFIGURATOR,
            FLIGHT_SCHOOL,
            SELFTEST,
            ACTION_CAM_RECORD,
            VIDEO_SPECTATE,
            GATE_ROTATE,
            GATE_EDIT_CURSOR,
            CARGO_DROP,
            BLACKBOX,
            DRONE_TRAILS,
            VTX_POWER,
            ACCESSORY_1, ACCESSORY_2, ACCESSORY_3, ACCESSORY_4);

    /** The eight command actions, unbound by default. */
    public static final List<Entry> COMMANDS = commands();

    /** Old ids that no longer exist. */
    public static final List<String> REMOVED = List.of("kb_arm", "kb_angle");

    /** Options-key renames, old mapping name to new mapping name. */
    public static final Map<String, String> RENAMED = Map.of(mappingName("race_restart"), RESET.mappingName());

    /** Prefix of a key binding's entry in the options document. */
    public static final String OPTION_PREFIX = "key_";

    /** The only groups of mappings allowed to share a key. */
    public static final List<Set<String>> SHARED = List.of(
            Set.of(FLIGHT_MODE.mappingName(), GATE_ROTATE.mappingName()),
            Set.of(MOUSE_CENTER.mappingName(), "key.pickItem"),
            Set.of(MOUSE_CENTER.mappingName(), "key.spectatorHotbar"));

    private KeyDefaults() {}

    /**
     * Copies renamed bindings forward inside the options document, unless the new key is already
     * set, and drops the old keys.
     */
    public static void migrateOptions(CompoundTag player) {
        // Safe to run repeatedly: the old key is removed on the first run, so later runs find
        // nothing to copy.
        for (Map.Entry<String, String> e : RENAMED.entrySet()) {
            String oldKey = OPTION_PREFIX + e.getKey();
            String newKey = OPTION_PREFIX + e.getValue();
            Optional<String> old = player.getString(oldKey);
            // A value already stored under the new key wins. The old value is then dropped unused.
            if (old.isPresent() && !player.contains(newKey)) {
                player.putString(newKey, old.get());
            }
            player.remove(oldKey);
        }
    }

    public static List<Entry> all() {
        // A fresh mutable list on each call: own, then other modules', then commands.
        List<Entry> all = new ArrayList<>(OWN);
        all.addAll(OTHER_MODULES);
        all.addAll(COMMANDS);
        return all;
    }

    /** The accessory action a switch function names. */
    public static Entry accessory(SwitchFunction function) {
        return ACCESSORY_ACTIONS.get(function.accessoryNumber() - 1);
    }

    /** The command action a switch function names. */
    public static Entry command(SwitchFunction function) {
        // commandIndex is 0-based, so valid values are 0..7. Anything else throws.
        return COMMANDS.get(function.commandIndex());
    }

    public static boolean isCommand(String mappingName) {
        for (Entry e : COMMANDS) {
            if (e.mappingName().equals(mappingName)) {
                return true;
            }
        }
        return false;
    }

    /** The eight command actions, {@code command_1} to {@code command_8}, all unbound. */
    private static List<Entry> commands() {
        List<Entry> commands = new ArrayList<>();
        // Names run command_1..command_8, with own false. Only the 4-argument constructor is used,
        // so none of them is a mouse default.
        for (int i = 1; i <= 8; i++) {
            commands.add(new Entry("command_" + i, UNBOUND, false, false));
        }
        // An unmodifiable list, so COMMANDS cannot be changed by callers.
        return List.copyOf(commands);
    }

    public static String mappingName(String name) {
        // For example, "reset" becomes "key.propwash.reset".
        return "key.propwash." + name;
    }

    /** True when two different mappings may share a key, per the {@link #SHARED} groups. */
    public static boolean sharesKey(String mappingName, String otherMappingName) {
        // A mapping never counts as sharing with itself. Two entries with the same name and the
        // same default are therefore reported by duplicates().
        if (mappingName.equals(otherMappingName)) {
            return false;
        }
        for (Set<String> group : SHARED) {
            if (group.contains(mappingName) && group.contains(otherMappingName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default keys bound by more than one of the given entries outside the {@link #SHARED}
     * groups, each reported as {@code key=[names]}. Unbound entries are skipped.
     */
    public static List<String> duplicates(List<Entry> entries) {
        // Keyed on the raw code, with mouse buttons kept apart from keyboard keys.
        Map<String, List<Entry>> byKey = new LinkedHashMap<>();
        for (Entry e : entries) {
            // Unbound defaults are skipped, so the many unbound keys never show up as a collision.
            if (e.key() != UNBOUND) {
                // For example, the key is "21" for a keyboard default and "mouse.2" for a mouse
                // default.
                byKey.computeIfAbsent((e.mouse() ? "mouse." : "") + e.key(), k -> new ArrayList<>())
                        .add(e);
            }
        }

        List<String> out = new ArrayList<>();

        for (Map.Entry<String, List<Entry>> e : byKey.entrySet()) {
            List<Entry> group = e.getValue();
            // A key used by a single entry is never reported.
            if (group.size() > 1 && !shared(group)) {
                // For example, two unshared entries named a and b on code 40 are reported as
                // "40=[a, b]".
                out.add(e.getKey() + "=" + group.stream()
                        .map(Entry::name)
                        .toList());
            }
        }
        return out;
    }

    /** True when every member of a collision group may share its key with every other. */
    private static boolean shared(List<Entry> group) {
        // Every pair must be allowed. In a group of three, one disallowed pair reports the whole
        // group.
        for (int i = 0; i < group.size(); i++) {
            for (int j = i + 1; j < group.size(); j++) {
                if (!sharesKey(
                        group.get(i).mappingName(), group.get(j).mappingName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Own entries are never mouse defaults. MOUSE_CENTER uses the full constructor instead.
     */
    private static Entry own(String name, int key, boolean flightStick) {
        return new Entry(name, key, true, flightStick);
    }

    private static Entry other(String name, int key) {
        return new Entry(name, key, false, false);
    }

    /**
     * One declared default key.
     *
     * @param name without the {@code key.propwash.} prefix
     * @param key default key code, or {@link KeyDefaults#UNBOUND}
     * @param own {@code false} for other modules' bindings and the command actions
     * @param flightStick moves the sticks or throttle
     * @param mouse the default is a mouse button
     */
    public record Entry(String name, int key, boolean own, boolean flightStick, boolean mouse) {
        /**
         * Defaults mouse to false, that is, a keyboard key.
         */
        public Entry(String name, int key, boolean own, boolean flightStick) {
            this(name, key, own, flightStick, false);
        }

        public String mappingName() {
            return KeyDefaults.mappingName(name);
        }
    }
}
