package de.synetra.propwash.ui.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.ui.HintMemory;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * First-use hints — shown a limited number of times, then silent.
 *
 * <p>Memory is kept per player key in its own config. Decisions are pure
 * in {@link HintMemory}; only the wiring and the config lifecycle live here.
 *
 * <p>Hints come in two flavours:
 * <ul>
 *   <li><b>Times-seen hints</b> hide themselves after their show budget,
 *       via {@link #fresh}/{@link #shown}.</li>
 *   <li><b>Settable hints</b> are marked via {@link #learned} once the
 *       thing they describe has been done.</li>
 * </ul>
 * {@link #forget} wipes one hint for the current player.
 */
public final class FirstUseHints {

    public static final String NAME = "hints";

    /**
     * There is one config file for all players. Entries inside it are separated by playerKey().
     */
    public static final JsonConfig<HintMemory.Seen> CONFIG = JsonConfig.create(
            NAME, HintMemory.Seen.class, HintMemory.Seen::new, HintMemory::sanitize);

    private FirstUseHints() {}

    /** Loads the config on first use. */
    private static HintMemory.Seen seen() {
        // Every accessor goes through here, so callers never have to load the config first.
        if (!CONFIG.isLoaded()) {
            CONFIG.load();
        }
        return CONFIG.get();
    }

    /**
     * Inside a world this is the player entity's UUID. Outside one it is the profile UUID, or
     * "local" when there is none. Hints recorded under one key do not count for another.
     */
    public static String playerKey() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            return minecraft.player.getUUID().toString();
        }
        // Without a player object (e.g. title screen): the account UUID,
        // otherwise "local"
        UUID profile = minecraft.getUser().getProfileId();
        return profile == null ? "local" : profile.toString();
    }

    // ---- Times-seen hints ----------------------------------------------

    public static int count(String hint) {
        return HintMemory.count(seen(), playerKey(), hint);
    }

    public static boolean fresh(String hint, int times) {
        // times is the show budget. The same value should be passed to shown() for the same hint.
        return HintMemory.fresh(seen(), playerKey(), hint, times);
    }

    /** Registers a display and saves if anything changed. */
    public static void shown(String hint, int times) {
        // The config is written only when HintMemory reports a change. Calls made after the budget
        // is used up cost no disk write.
        if (HintMemory.shown(seen(), playerKey(), hint, times)) {
            CONFIG.save();
        }
    }

    // ---- Settable hints --------------------------------------------------

    /** Marks a settable hint as learned once its action has happened; saves if anything changed. */
    public static void learned(String hint, int times) {
        if (HintMemory.learned(seen(), playerKey(), hint, times)) {
            CONFIG.save();
        }
    }

    /** Forgets one hint for the current player so it can show again. */
    public static void forget(String hint) {
        if (HintMemory.forget(seen(), playerKey(), hint)) {
            CONFIG.save();
        }
    }
}
