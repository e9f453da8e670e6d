package de.synetra.propwash.blackbox.client;

import de.synetra.propwash.blackbox.BlackboxConfig;
import de.synetra.propwash.blackbox.BlackboxRecorder;
import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.rescue.client.RescueController;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.nio.file.Path;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Drives one blackbox recorder from the client's frame callback, on the client thread.
 *
 * <p>The recorder is attached to the pilot's current {@code DroneSim}. Recording is gated by:
 *
 * <ul>
 *   <li>the <b>key latch</b>, toggled by the blackbox key while no switch is bound;</li>
 *   <li>a <b>radio switch</b> bound to {@code BLACKBOX}, which owns recording while it is bound;</li>
 *   <li>the <b>enabled</b> flag of the config, passed on to the recorder.</li>
 * </ul>
 */
public final class BlackboxSession {

    public static final BlackboxSession INSTANCE = new BlackboxSession();

    /** Token shared by this class's toasts, so a new one replaces the previous one instead of stacking. */
    public static final Object TOAST_TOKEN = new Object();

    /** Timeout passed to {@link BlackboxRecorder#flush} on a detach. */
    static final long FLUSH_TIMEOUT_NANOS = 500_000_000L;

    /** Display time of the blackbox toasts. */
    static final long TOAST_MILLIS = 2_500L;

    /** Frames between craft-name refreshes. */
    static final int NAME_REFRESH_FRAMES = 40;

    private @Nullable BlackboxRecorder recorder;
    private @Nullable DroneSim attached;
    private boolean keyLatch = true;
    private String craftName = "";
    private int nameFrames;

    private BlackboxSession() {
    }

    /** {@code <game dir>/propwash/blackbox/} — the recorder's output directory. */
    public static Path directory(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath().resolve("propwash").resolve("blackbox");
    }

    /**
     * Created lazily once and kept, so every drone attached later reuses this same recorder.
     */
    public BlackboxRecorder recorder(Minecraft minecraft) {
        BlackboxRecorder r = recorder;
        if (r == null) {
            r = new BlackboxRecorder(directory(minecraft), true);
            recorder = r;
        }
        return r;
    }

    /** The recorder if one has been created, else null — never allocates one. */
    public @Nullable BlackboxRecorder recorderIfCreated() {
        return recorder;
    }

    void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        PilotSession session = PilotSession.INSTANCE;
        DroneSim sim = session.sim();
        // Detach first, so the previous sim's session is ended and flushed before the new sim gets
        // the listener.
        if (sim != attached) {
            detach();
            if (sim != null) {
                BlackboxRecorder r = recorder(minecraft);
                sim.setFcListener(r);
                attached = sim;
                // Each newly attached drone starts with the latch on and refreshes its craft name
                // on the first frame.
                keyLatch = true;
                nameFrames = 0;
            }
        }
        if (attached == null) {
            // Clicks made while no drone is attached are discarded, so they cannot toggle the
            // latch once one attaches.
            InputKeys.drain(BlackboxKeys.TOGGLE);
            return;
        }

        BlackboxRecorder r = recorder(minecraft);
        BlackboxConfig config = BlackboxClient.CONFIG.get();
        // Read once per frame; every click in the loop below sees the same binding state.
        boolean bound = switchBound();
        while (BlackboxKeys.TOGGLE.consumeClick()) {
            if (!config.enabled) {
                // The module is off: say so instead of toggling the latch.
                toast(minecraft, Component.translatable("propwash.blackbox.toast.off"), 0xFFB0B0B0);
                continue;
            }
            if (bound) {
                // The bound switch owns recording; the key latch is left alone.
                toast(minecraft, Component.translatable("propwash.blackbox.toast.switch",
                        Component.translatable(SwitchFunction.BLACKBOX.translationKey())), 0xFFB0B0B0);
                continue;
            }
            keyLatch = !keyLatch;
            toast(minecraft, Component.translatable(keyLatch ? "propwash.blackbox.toast.resumed"
                    : "propwash.blackbox.toast.paused"), keyLatch ? 0xFF5BC85B : 0xFFF0A030);
        }
        // A bound switch decides recording, and the key latch is ignored until the switch is
        // unbound.
        boolean gate = bound ? RadioState.INSTANCE.isActive(SwitchFunction.BLACKBOX) : keyLatch;

        // Refresh the craft name periodically instead of every frame.
        if (--nameFrames <= 0) {
            nameFrames = NAME_REFRESH_FRAMES;
            craftName = craftName(session.drone());
        }

        boolean rescue = RescueController.INSTANCE.active();
        int extra = 0;
        if (rescue) {
            extra |= 0x80; // rescue active
        }
        if (RadioState.INSTANCE.isActive(SwitchFunction.BEEPER)) {
            extra |= 0x800; // beeper
        }
        // Link strength is clamped to 0..1 and scaled to 0..1023, e.g. 0.5 gives round(511.5) =
        // 512 and 1.3 gives 1023.
        int rssi = Math.round(Math.max(0f, Math.min(1f, session.linkStrength())) * 1023f);
        r.configure(config.enabled, config.rate, bound, gate, rssi, extra, rescue, craftName,
                config.maxBytes());
    }

    void onDisconnect(Minecraft minecraft) {
        detach();
    }

    private void detach() {
        DroneSim old = attached;
        BlackboxRecorder r = recorder;
        // The listener is cleared only if it is still this recorder, so one that was set elsewhere
        // stays in place.
        if (old != null && r != null && old.fcListener() == r) {
            old.setFcListener(null);
        }
        attached = null;
        // Runs on a disconnect even when nothing was attached, so any buffered data is still
        // flushed, waiting up to 500 ms.
        if (r != null) {
            r.sessionEnded();
            r.flush(FLUSH_TIMEOUT_NANOS);
        }
    }

    /** The manual recording latch toggled by the blackbox key. */
    public boolean keyLatch() {
        return keyLatch;
    }

    /** True while a blackbox switch is bound on the connected device. */
    public static boolean switchBound() {
        RadioState radio = RadioState.INSTANCE;
        String guid = radio.deviceGuid();
        // Only the profile of a connected device counts.
        if (!radio.connected() || guid == null || guid.isEmpty()) {
            return false;
        }
        DeviceProfile profile = InputConfig.get().profile(guid);
        if (profile == null) {
            return false;
        }
        SwitchAssignment binding = profile.binding(SwitchFunction.BLACKBOX);
        return binding != null && binding.bound();
    }

    /** The drone's custom name cleaned by {@link CraftNames}; empty when it has none. */
    static String craftName(@Nullable QuadcopterEntity drone) {
        return drone != null && drone.getCustomName() != null
                ? CraftNames.clean(drone.getCustomName().getString())
                : "";
    }

    /** Replaces the previous toast instead of stacking, so smashing the key leaves one message. */
    private static void toast(Minecraft minecraft, Component message, int accent) {
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN, message,
                null, accent, TOAST_MILLIS);
    }
}
