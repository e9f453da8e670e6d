package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.ui.client.config.ConfigTabHost;

import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Shared edit state of the Input tabs: a working copy of the config and a dirty flag, one session per {@link ConfigTabHost}. Weak keys let a session go with its host.
 */
final class InputEditSession {
    private static final Map<ConfigTabHost, InputEditSession> SESSIONS = new WeakHashMap<>();

    /** The draft the tabs edit. */
    private InputConfig working = InputConfig.get().copy();
    /** Revision of the config the draft was taken from. */
    private int revision = InputConfig.revision();

    private boolean dirty;

    private InputEditSession() {
    }

    /** The draft shared by every tab of {@code host}; a null host gets a fresh session of its own. */
    static InputEditSession of(@Nullable ConfigTabHost host) {
        // A null host's session isn't stored, so it is never shared or found again.
        if (host == null) return new InputEditSession();
        return SESSIONS.computeIfAbsent(host, h -> new InputEditSession());
    }

    InputConfig working() {
        return working;
    }

    boolean dirty() {
        return dirty;
    }

    /** Marks the draft as having unsaved edits. */
    void markDirty() {
        dirty = true;
    }

    /**
     * Replaces the draft with the live config when that changed since the draft was taken and nothing is unsaved. Returns whether it reloaded.
     */
    boolean reloadIfStale() {
        // Unsaved edits are never overwritten by a change made elsewhere; the draft only follows
        // the live config while clean.
        if (dirty || revision == InputConfig.revision()) return false;
        working = InputConfig.get().copy();
        revision = InputConfig.revision();
        return true;
    }

    /**
     * Merges the draft's receiver and switch settings into a copy of the live config and commits it. No-op when clean.
     */
    void save() {
        if (!dirty) return;
        // Merges into a fresh copy of the live config, so settings outside receiver and switches
        // come from the live config rather than the possibly older draft.
        InputConfig merged = InputConfig.get().copy();
        merged.mergeReceiverFrom(working);
        merged.mergeSwitchesFrom(working);
        // dirty is cleared only after commit returns, so if commit throws, the edits still count
        // as unsaved.
        InputConfig.commit(merged);
        dirty = false;
        // The committed save isn't a foreign change: re-base so the next check doesn't "reload" our own write.
        revision = InputConfig.revision();
        // Let the input scanner pick up the committed settings.
        TransmitterInput.INSTANCE.rescanSoon();
    }
}
