package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.client.DeviceInfo;
import de.synetra.propwash.input.client.RawInput;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.ConfigTabHost;

import org.jspecify.annotations.Nullable;

/**
 * Base for the input config-screen tabs, carrying the {@link InputEditSession}
 * they edit and the device signature that drives a rebuild when hardware
 * attaches or reorders. The session is fetched lazily from the live
 * {@link #host} and fetched again when the host changes.
 */
abstract class InputTab extends ConfigTab {

    private @Nullable InputEditSession session;
    /** The host the session was built against, rebuilt alongside it. */
    private @Nullable ConfigTabHost sessionHost;

    /** Devices seen when the tab was last rebuilt, to detect hot-plug. */
    private String deviceSignature = "";
    /** A {@link #rebuild()} deferred to the next tick. */
    private boolean pendingRebuild;

    /** The edit session behind this tab, fetched on first use or when the host changes. */
    protected final InputEditSession session() {
        InputEditSession fresh = session;
        // The host is compared by identity, so a replaced host gets a fresh session.
        if (fresh == null || sessionHost != host) {
            fresh = InputEditSession.of(host);
            session = fresh;
            sessionHost = host;
        }
        return fresh;
    }

    /** The draft being edited, shared by every tab through the session. */
    protected final InputConfig working() {
        return session().working();
    }

    protected final boolean dirty() {
        return session().dirty();
    }

    /** The connected device's state, or null when none is live. */
    protected final @Nullable RawInput raw() {
        return TransmitterInput.INSTANCE.raw();
    }

    /** The draft profile for {@code raw}'s device, created on first touch. */
    protected final @Nullable DeviceProfile profile(@Nullable RawInput raw) {
        if (raw == null) {
            return null;
        }
        DeviceInfo device = raw.device();
        // Looking up a profile here creates one in the draft if the device has none yet.
        return working().profileOrCreate(device.guid(), device.name(), device.gamepadByDefault(), raw.axisCount());
    }

    /** Notes a change: marks the draft dirty and notifies the host. */
    protected final void markChanged() {
        session().markDirty();
        if (host != null) {
            host.changed();
        }
    }

    /** Asks the host to rebuild the tab. */
    protected final void rebuild() {
        if (host != null) {
            host.rebuild();
        }
    }

    /** Rebuilds on the next tick instead of right away. */
    protected final void rebuildLater() {
        pendingRebuild = true;
    }

    /** Whether this tab shows a live response, and so requests a preview from the transmitter. */
    protected boolean requestsPreview() {
        return false;
    }

    @Override
    public void tick() {
        // A preview is requested on every tick for as long as the tab wants one.
        if (requestsPreview()) {
            TransmitterInput.INSTANCE.requestPreview(working().selectedGuid);
        }

        // A deferred rebuild wins, and the stale and signature checks wait for a later tick.
        if (pendingRebuild) {
            pendingRebuild = false;
            rebuild();
            return;
        }

        // A reload or a hot-plug rebuilds the tab so its widgets bind to the
        // current devices and the current draft under them.
        if (session().reloadIfStale()) {
            rebuild();
            return;
        }
        // The signature always contains '|', so it never equals the initial empty value. The first
        // tick rebuilds unless rememberSignature already ran.
        String signature = signature();
        if (!signature.equals(deviceSignature)) {
            deviceSignature = signature;
            rebuild();
        }
    }

    /** Records the present devices, so {@link #tick} can tell something arrived. */
    protected final void rememberSignature() {
        deviceSignature = signature();
    }

    /**
     * Joins each device's id and guid in listing order, then the open device's guid. A reorder or
     * a change of open device alters the string and triggers a rebuild.
     */
    private static String signature() {
        StringBuilder sb = new StringBuilder();
        for (DeviceInfo device : TransmitterInput.INSTANCE.devices()) {
            sb.append(device.id()).append(':').append(device.guid()).append(';');
        }
        // The open device is part of the signature too.
        DeviceInfo open = TransmitterInput.INSTANCE.openDevice();
        sb.append('|').append(open == null ? "" : open.guid());
        return sb.toString();
    }

    /** Commits the session's draft. */
    @Override
    public void save() {
        // Reads the field rather than session(), so saving never creates a session just to commit
        // it.
        InputEditSession current = session;
        if (current != null) {
            current.save();
        }
    }
}
