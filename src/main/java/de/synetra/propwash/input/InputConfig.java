package de.synetra.propwash.input;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.synetra.propwash.config.JsonConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All persisted input state: selection, system devices, and per-device profiles. */
public final class InputConfig {

    /** Saved device profiles, the oldest are pruned beyond this. */
    public static final int MAX_PROFILES = 64;

    /** Pseudo guid of the keyboard. */
    public static final String KEYBOARD_GUID = "keyboard";

    /** Pseudo guid of the mouse. */
    public static final String MOUSE_GUID = "mouse";

    /** Current profile format version. */
    public static final int PROFILE_VERSION = 2;

    /** Root field of the pitch inversion. */
    public static final String INVERT_PITCH_KEY = "invertPitch";

    /** Retired mouse sub-block whose invertY carries that meaning forward. */
    public static final String LEGACY_MOUSE_BLOCK = "mouse";

    /** Retired mouse sub-block field carrying the remembered pitch inversion. */
    public static final String LEGACY_MOUSE_INVERT_KEY = "invertY";

    public static final JsonConfig<InputConfig> CONFIG = JsonConfig.create("input", InputConfig.class, InputConfig::new, InputConfig::sanitize, InputConfig::migrate);

    /**
     * Bumped on every commit; readers compare it with a stored value to notice a new config.
     */
    private static int revision;

    /** Guid of the selected device, or the keyboard or mouse pseudo guid. */
    public String selectedGuid = "";

    /** Fall back to the keyboard when no device layer is active. */
    public boolean keyboardFallback = true;

    /** Whether Apple game controller handling is enabled. */
    public boolean appleGameController = false;

    /** Whether 3D mode is unlocked. */
    public boolean mode3dUnlocked = false;

    /** Invert the pitch axis on every layer. */
    public boolean invertPitch = false;

    /** Default stick layout handed out when a new gamepad is first seen. */
    public StickMode stickMode = StickMode.DEFAULT;

    /** Profile format version of the stored data, see {@link #PROFILE_VERSION}. */
    public int profileVersion = 0;

    public KeyboardSettings keyboard = new KeyboardSettings();
    public MouseSettings mouse = new MouseSettings();

    /** Device profiles by identity key, insertion order is age order (oldest first). */
    public Map<String, DeviceProfile> profiles = new LinkedHashMap<>();

    /** Devices that must never open the setup. */
    public List<String> neverAsk = new ArrayList<>();

    public static InputConfig get() { return CONFIG.get(); }

    public static int revision() { return revision; }

    /** Replace the config with a pending copy and signal live readers. */
    public static void commit(InputConfig config) {
        CONFIG.set(config);
        revision++;
    }

    /**
     * Carry the retired mouse invertY into the root field, a boolean only; a
     * missing or malformed sub-block, or an existing root field, keeps the default.
     */
    public static void migrate(JsonObject json) {
        JsonElement mouse = json.get(LEGACY_MOUSE_BLOCK);
        if (mouse == null || !mouse.isJsonObject()) return;
        // invertY is removed from the mouse block even when the root field already exists. Only
        // true is carried, since false is the default.
        JsonElement legacy = mouse.getAsJsonObject().remove(LEGACY_MOUSE_INVERT_KEY);
        if (legacy == null || json.has(INVERT_PITCH_KEY)) return;
        if (legacy.isJsonPrimitive() && legacy.getAsJsonPrimitive().isBoolean() && legacy.getAsBoolean()) {
            json.add(INVERT_PITCH_KEY, new JsonPrimitive(true));
        }
    }

    /** The stick layout with corruption replaced by the default. */
    public StickMode stickMode() {
        return StickMode.orDefault(stickMode);
    }

    /**
     * Switch the default stick layout and remap the pad sticks of saved profiles;
     * profiles reported as custom keep their channels and are listed for the
     * caller to warn about.
     */
    public StickModeChange changeStickMode(StickMode next) {
        StickMode from = stickMode();
        // When the layouts match, no profile is remapped, but the normalised layout is still
        // stored.
        StickMode to = StickMode.orDefault(next);
        List<String> remapped = new ArrayList<>();
        List<String> custom = new ArrayList<>();
        if (from != to) {
            for (java.util.Map.Entry<String, DeviceProfile> e : profiles.entrySet()) {
                switch (ProfileDefaults.remapPadSticks(e.getValue(), from, to)) {
                    case REMAPPED -> remapped.add(e.getKey());
                    case CUSTOM -> custom.add(e.getKey());
                    default -> {}
                }
            }
        }
        stickMode = to;
        // The lists are copied into immutable ones before they are handed out.
        return new StickModeChange(from, to, List.copyOf(remapped), List.copyOf(custom));
    }

    /** Outcome of {@link #changeStickMode}. */
    public record StickModeChange(StickMode from, StickMode to, List<String> remapped, List<String> custom) {

        /** Whether this device was listed as custom and kept its channels. */
        public boolean customised(String guid) {
            return custom.contains(guid);
        }
    }

    public DeviceProfile profile(String guid) { return profiles.get(guid); }

    public boolean keyboardSelected() { return withoutDevice(selectedGuid); }

    public boolean mouseSelected() { return MOUSE_GUID.equals(selectedGuid); }

    /**
     * Whether the pitch inversion switch applies: only without a connected device,
     * when the mouse or keyboard is selected or the keyboard fallback is on.
     */
    public boolean pitchSwitchApplies(boolean deviceConnected) {
        return !deviceConnected && (mouseSelected() || keyboardFallback || keyboardSelected());
    }

    /** Whether the guid selects no device, keyboard and mouse are pseudo devices. */
    public static boolean withoutDevice(String guid) {
        // An empty or unknown guid counts as neither pseudo device.
        return KEYBOARD_GUID.equals(guid) || MOUSE_GUID.equals(guid);
    }

    /** Move a profile to the newest position, re-putting keeps an old one old. */
    public void touch(String guid) {
        // The profile is removed and put back because re-putting an existing LinkedHashMap key
        // keeps its old position.
        DeviceProfile profile = profiles.remove(guid);
        if (profile != null) profiles.put(guid, profile);
    }

    /** Whether the guid sits on the newest profile. */
    public boolean isNewest(String guid) {
        String last = null;
        // The last key is the newest. An empty map leaves null, so the result is false.
        for (String key : profiles.keySet()) last = key;
        return guid.equals(last);
    }

    /** Setup state of a device. */
    public SetupStatus setupStatus(String guid) {
        DeviceProfile profile = profiles.get(guid);
        // A completed setup outranks a never-ask entry.
        if (profile != null && profile.setupDone) return SetupStatus.COMPLETED;
        if (neverAsk.contains(guid)) return SetupStatus.NEVER;
        return profile == null ? SetupStatus.NEW : SetupStatus.INCOMPLETE;
    }

    /** Age position of a device's profile, -1 when it is missing or its setup not completed. */
    public int usageRank(String guid) {
        // Insertion order is age order.
        int rank = 0;
        for (java.util.Map.Entry<String, DeviceProfile> e : profiles.entrySet()) {
            // The rank counts every older profile, completed or not. Example: A done, B not, C
            // done gives C rank 2.
            if (e.getKey().equals(guid)) return e.getValue().setupDone ? rank : -1;
            rank++;
        }
        return -1;
    }

    /**
     * Mark a profile's first setup as completed, clear its never-ask entry and
     * make it the newest.
     *
     * @return false when the device has no profile
     */
    public boolean markSetupDone(String guid) {
        DeviceProfile profile = profiles.get(guid);
        if (profile == null) return false;
        profile.setupDone = true;
        neverAsk.remove(guid);
        touch(guid);
        return true;
    }

    /** Record that this device must not open the setup, capped like the profiles. */
    public void neverAskFor(String guid) {
        // The 64-character limit matches the key check in sanitize(). Pseudo devices are never
        // listed.
        if (guid == null || guid.isEmpty() || guid.length() > 64 || withoutDevice(guid)) return;
        // Remove then add moves the guid to the newest end, so the cap drops the oldest first.
        neverAsk.remove(guid);
        neverAsk.add(guid);
        while (neverAsk.size() > MAX_PROFILES) neverAsk.removeFirst();
    }

    /**
     * The profile for a guid, created from the current stick-layout default when
     * new. Age order stays with first sight, mark-setup-done commits the touch.
     */
    public DeviceProfile profileOrCreate(String guid, String name, boolean gamepad, int axisCount) {
        DeviceProfile profile = profiles.get(guid);
        if (profile == null) {
            profile = ProfileDefaults.create(name, gamepad, axisCount, stickMode());
            // A new profile goes to the newest position. An existing one is not touched.
            profiles.put(guid, profile);
        }
        return profile;
    }

    /** Deep copy for staging in the options screen. */
    public InputConfig copy() {
        InputConfig copy = new InputConfig();
        copy.selectedGuid = selectedGuid;
        copy.keyboardFallback = keyboardFallback;
        copy.appleGameController = appleGameController;
        copy.mode3dUnlocked = mode3dUnlocked;
        copy.invertPitch = invertPitch;
        copy.stickMode = stickMode;
        copy.profileVersion = profileVersion;
        copy.keyboard = keyboard.copy();
        copy.mouse = mouse.copy();
        copy.neverAsk = new ArrayList<>(neverAsk);
        for (java.util.Map.Entry<String, DeviceProfile> e : profiles.entrySet()) copy.profiles.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /** Overwrite the receiver half (selection, keyboard, mouse, stick layout, profile receivers) from the screen's copy. */
    public void mergeReceiverFrom(InputConfig source) {
        selectedGuid = source.selectedGuid;
        keyboardFallback = source.keyboardFallback;
        appleGameController = source.appleGameController;
        invertPitch = source.invertPitch;
        // Read through the accessor so corruption is replaced by the default.
        stickMode = source.stickMode();
        keyboard = source.keyboard.copy();
        mouse = source.mouse.copy();
        // Profiles missing from the source are kept. New ones are copied whole, switches included.
        for (java.util.Map.Entry<String, DeviceProfile> e : source.profiles.entrySet()) {
            DeviceProfile target = profiles.get(e.getKey());
            if (target == null) {
                profiles.put(e.getKey(), e.getValue().copy());
                continue;
            }
            // The name travels with the receiver half.
            target.name = e.getValue().name;
            target.copyReceiverFrom(e.getValue());
        }
    }

    /** Overwrite the switch half (bindings, 3D unlock) from the setup screen's copy. */
    public void mergeSwitchesFrom(InputConfig source) {
        mode3dUnlocked = source.mode3dUnlocked;
        for (java.util.Map.Entry<String, DeviceProfile> e : source.profiles.entrySet()) {
            DeviceProfile target = profiles.get(e.getKey());
            if (target == null) {
                profiles.put(e.getKey(), e.getValue().copy());
                continue;
            }
            target.copySwitchesFrom(e.getValue());
        }
    }

    /** Clamp edited values back into a usable range. */
    public void sanitize() {
        // Guids longer than 64 characters are rejected here, as they are for profile keys and
        // never-ask entries.
        if (selectedGuid == null || selectedGuid.length() > 64) selectedGuid = "";
        stickMode = stickMode();
        if (keyboard == null) keyboard = new KeyboardSettings();
        keyboard.sanitize();
        if (mouse == null) mouse = new MouseSettings();
        mouse.sanitize();
        // Validate each profile by itself, one corrupt entry must not erase all setups.
        List<java.util.Map.Entry<String, DeviceProfile>> valid = new ArrayList<>();
        if (profiles != null) {
            for (java.util.Map.Entry<String, DeviceProfile> e : profiles.entrySet()) {
                if (e.getKey() != null && !e.getKey().isEmpty() && e.getKey().length() <= 64 && e.getValue() != null) valid.add(e);
            }
        }
        // Beyond the cap the oldest profiles are dropped, the selection survives.
        int excess = valid.size() - MAX_PROFILES;
        java.util.Map<String, DeviceProfile> clean = new LinkedHashMap<>();
        for (java.util.Map.Entry<String, DeviceProfile> e : valid) {
            if (excess > 0 && !e.getKey().equals(selectedGuid)) {
                excess--;
                continue;
            }
            // Only retained profiles are sanitized, before any version migration.
            e.getValue().sanitize();
            clean.put(e.getKey(), e.getValue());
        }
        if (profileVersion < PROFILE_VERSION) {
            // Migration gets the stored version. Raising it afterwards makes each step run once.
            for (DeviceProfile profile : clean.values()) ProfileDefaults.migrate(profile, profileVersion);
        }
        profileVersion = PROFILE_VERSION;
        profiles = clean;
        List<String> never = new ArrayList<>();
        if (neverAsk != null) {
            for (String guid : neverAsk) {
                // Same rules as neverAskFor, plus duplicate removal.
                if (guid != null && !guid.isEmpty() && guid.length() <= 64 && !withoutDevice(guid) && !never.contains(guid)) never.add(guid);
            }
        }
        while (never.size() > MAX_PROFILES) never.removeFirst();
        neverAsk = never;
    }
}
