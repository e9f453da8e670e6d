/*
 * Works out which drone tune the client is editing. While the pilot session has a drone, it uses
 * that drone's build and tune; otherwise it uses a drone item in the main hand, then one in the
 * off hand. current and defaults both build a full value map from TuneMapping, the frame's camera
 * uptilt and the LED defaults. apply merges an edit, updates the live drone locally when piloting,
 * and sends the edit to the server.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.drone.net.TuneC2S;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// The tune being edited: the piloted drone's live tune in the air, or the drone item in the
/// hand.
public final class TuneAccess {
    public static final TuneAccess INSTANCE = new TuneAccess();

    private TuneAccess() {}

    public boolean available() {
        return PilotSession.INSTANCE.isActive() || heldHand() != null;
    }

    public FlightTune current() {
        Subject target = target();
        // With no piloted drone and no drone item in either hand, every query falls back to the
        // empty tune.
        if (target == null) {
            return FlightTune.EMPTY;
        }
        // Overrides and defaults composed.
        Map<String, Float> values = TuneMapping.effective(
                target.tune().values(), AirframeSpec.of(target.build()));
        // Camera uptilt falls back to the frame's default.
        values.putIfAbsent("camera.uptiltDeg", CameraMount.defaultUptilt(target.build().frame()));
        // LED settings fall back to their defaults.
        LedSettings.DEFAULT.values().forEach(values::putIfAbsent);
        return new FlightTune(values);
    }

    public FlightTune defaults() {
        Subject target = target();
        if (target == null) {
            return FlightTune.EMPTY;
        }
        Map<String, Float> values = TuneMapping.defaults(AirframeSpec.of(target.build()));
        // Unlike current, which only fills gaps, put and putAll overwrite here, so the frame
        // uptilt and LED defaults replace whatever TuneMapping.defaults returned for those keys.
        values.put("camera.uptiltDeg", CameraMount.defaultUptilt(target.build().frame()));
        values.putAll(LedSettings.DEFAULT.values());
        return new FlightTune(values);
    }

    public boolean apply(FlightTune tune) {
        Subject target = target();
        if (target == null || tune == null) {
            return false;
        }

        // The merged result only updates the local drone; both packets carry the edit exactly as
        // passed in.
        FlightTune result = new FlightTune(TuneMapping.applyEdit(
                target.tune().values(), tune.values(), AirframeSpec.of(target.build())));

        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        if (drone != null) {
            PilotSession.INSTANCE.applyTuneLocally(result);
            // While piloting, the drone's entity id selects the target and the hand flag is false.
            ClientNet.sendToServer(new TuneC2S(drone.getId(), false, tune));
            return true;
        }

        InteractionHand hand = heldHand();
        if (hand == null) {
            return false;
        }
        // Without a drone, the id is -1 and the flag says whether the drone stack is in the off
        // hand; the send's result becomes the return value.
        return ClientNet.sendToServer(new TuneC2S(-1, hand == InteractionHand.OFF_HAND, tune));
    }

    private @Nullable Subject target() {
        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        if (drone != null) {
            return new Subject(drone.build(), drone.tune());
        }

        InteractionHand hand = heldHand();
        LocalPlayer player = Minecraft.getInstance().player;
        if (hand == null || player == null) {
            return null;
        }

        ItemStack stack = player.getItemInHand(hand);
        // A stack without these components reads as the FREESTYLE build with an empty tune, so
        // defaults still resolve.
        return new Subject(
                stack.getOrDefault(CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE),
                stack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY));
    }

    private @Nullable InteractionHand heldHand() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        // The main hand is checked first, so with a drone in each hand the main one is edited.
        if (ContentIds.is(player.getMainHandItem(), ContentIds.DRONE)) {
            return InteractionHand.MAIN_HAND;
        }
        if (ContentIds.is(player.getOffhandItem(), ContentIds.DRONE)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    private record Subject(DroneBuild build, FlightTune tune) {}
}
