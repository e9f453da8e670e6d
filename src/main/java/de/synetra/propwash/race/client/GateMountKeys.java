package de.synetra.propwash.race.client;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.platform.client.ClientServices;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.CourseElementItem;
import de.synetra.propwash.race.CourseToolItem;
import de.synetra.propwash.race.FreeformGateItem;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateItem;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GatePlacement;
import de.synetra.propwash.race.GateTilt;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * The mount-change key and what the client knows about the surface you look at. Route decisions
 * live in {@link GateKeyRoute}; this class reads the world and sends.
 */
public final class GateMountKeys {

    /** The raw registration key (translation {@code key.propwash.gate_rotate}). */
    public static final String NAME = "gate_rotate";
    /** Its mapping id, the translation key of the binding. */
    public static final String MAPPING = "key.propwash.gate_rotate";
    /** Default binding. */
    public static final int DEFAULT_KEY = KeyDefaults.GATE_ROTATE.key();

    /** The key, once registered. */
    private static @Nullable KeyMapping rotate;

    /** Local placement preference, sent to the server on every change. */
    private static GatePlacement.Preference preference = GatePlacement.Preference.DEFAULT;
    /** Surface of the block face last seen under the crosshair. */
    private static GateMount.Surface lastSurface = GateMount.Surface.FLOOR;

    private GateMountKeys() {}

    /** Registers the key and hands {@link GateMounting} the client's preference. */
    static void register() {
        // Guarded so a second call never registers the key twice; the preference hook below is
        // still reinstalled each call.
        if (rotate == null) rotate = ClientRegistrar.keyMapping(NAME, DEFAULT_KEY);
        // The lambda ignores its argument and reads the field when called, so later setPreference
        // calls reach GateMounting without registering again.
        GateMounting.setClientPreference(p -> preference);
    }

    /** The key, once registered. */
    public static @Nullable KeyMapping mapping() {
        return rotate;
    }

    /**
     * The bound key as a current translation, for hint rows: follows the remap and survives
     * switching the game's language.
     */
    public static Component keyName() {
        return Component.keybind(MAPPING);
    }

    /** The held preference. */
    public static GatePlacement.Preference preference() {
        return preference;
    }

    /** Stores a new preference and sends it to the server. */
    public static void setPreference(GatePlacement.Preference next) {
        preference = next;
        // Every call sends, even when the new preference equals the old one; the server copy
        // follows each change.
        ClientNet.sendToServer(new RacePayloads.GatePreferenceC2S(next));
    }

    /** Surface used for a stored rotation while you are not looking at anything. */
    public static GateMount.Surface lastSurface() {
        return lastSurface;
    }

    /** Resets local preference state. */
    static void reset() {
        // Local only: nothing is sent to the server here.
        preference = GatePlacement.Preference.DEFAULT;
        lastSurface = GateMount.Surface.FLOOR;
    }

    /** Hand holding a gate, or {@code null}. */
    public static @Nullable InteractionHand gateHand(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        // The main hand wins when both hands hold a gate.
        if (main.getItem() instanceof GateItem) return InteractionHand.MAIN_HAND;
        return player.getOffhandItem().getItem() instanceof GateItem ? InteractionHand.OFF_HAND : null;
    }

    /** Catalogued element in hand, or {@code null}. */
    public static @Nullable CourseElement heldElement(LocalPlayer player) {
        InteractionHand hand = gateHand(player);
        return hand != null && player.getItemInHand(hand).getItem() instanceof CourseElementItem item
                ? item.kind()
                : null;
    }

    /** {@code true} while a freeform gate is in hand. */
    public static boolean holdingFreeform(LocalPlayer player) {
        InteractionHand hand = gateHand(player);
        return hand != null && player.getItemInHand(hand).getItem() instanceof FreeformGateItem;
    }

    /** {@code true} while a course tool occupies a hand. */
    public static boolean holdingCourseTool(LocalPlayer player) {
        return CourseToolItem.isCourseTool(player.getMainHandItem())
                || CourseToolItem.isCourseTool(player.getOffhandItem());
    }

    /** Per-tick read of the mount key, the face under the crosshair, and the editor. */
    static void tick(Minecraft client) {
        KeyMapping key = rotate;
        if (key == null) return;
        // All queued clicks are drained before any early return. Several presses in one tick act
        // once, and presses made with no player are dropped rather than replayed later.
        boolean pressed = false;
        while (key.consumeClick()) pressed = true;
        LocalPlayer player = client.player;
        if (player == null) return;

        GateEditor editor = GateEditor.current();
        if (editor != null) {
            // While an editor is open, presses act only with no screen up. The return skips
            // surface tracking, so lastSurface keeps its value from before editing.
            if (pressed && client.gui.screen() == null) {
                editor.rotateKey(client.options.keyShift.isDown() || player.isShiftKeyDown());
            }
            return;
        }

        HitResult hit = client.hitResult;
        // Tracked every tick, not just on a press. The key then still uses the last face seen
        // after the crosshair moves to air or an entity. Without a preview click, the face's
        // vertical step picks the surface.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            GatePlacement.Click clicked = GatePreview.click(player, blockHit);
            lastSurface = clicked != null
                    ? clicked.surface()
                    : GatePlacement.surface(blockHit.getDirection().getStepY());
        }
        if (!pressed) return;

        GateEntity gate = hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof GateEntity found
                ? found
                : null;
        // Either the bound sneak key or the player's sneak state counts.
        boolean sneaking = client.options.keyShift.isDown() || player.isShiftKeyDown();
        GateKeyRoute.Context context = new GateKeyRoute.Context(
                client.gui.screen() != null,
                PilotSession.INSTANCE.isActive(),
                hands(player),
                gate != null,
                sneaking,
                sharedWithFlightMode());
        switch (GateKeyRoute.route(context)) {
            case ROTATE_GATE, NEXT_MOUNT_GATE -> {
                // The route already saw whether a gate was hit; the null check also lets the
                // compiler narrow gate.
                if (gate != null) {
                    ClientNet.sendToServer(new RacePayloads.GateRotateC2S(gate.getId(), sneaking, step()));
                }
            }
            case NEED_TOOL -> RaceHud.message(
                        Component.translatable("propwash.race.mount.need_tool"), 0xFFFFFF);
            case TURN, NEXT_MOUNT -> {
                // Checked before heldElement, so a freeform gate never reaches the element or
                // surface branches. Sneak makes no difference here.
                if (holdingFreeform(player)) {
                    // Freeform gates only cycle their variant.
                    setPreference(preference.nextVariant(CourseElement.FREEFORM));
                    // The HUD line appears only while GatePreview is not visible.
                    if (!GatePreview.visible()) {
                        RaceHud.message(
                                Component.translatable(
                                        "propwash.race.freeform.preference",
                                        GateMounting.variantName(
                                                CourseElement.FREEFORM,
                                                preference.variant(CourseElement.FREEFORM))),
                                0xFFFFFF);
                    }
                    return;
                }
                CourseElement element = heldElement(player);
                if (element != null) {
                    // Element poses live in the floor channel; one key serves every surface.
                    setPreference(sneaking
                            ? preference.nextVariant(element)
                            : preference.turnedBy(GateMount.Surface.FLOOR, step()));
                    if (!GatePreview.visible()) {
                        // floorTurn counts quarter turns plus fine degrees: turn 2 with fine 5
                        // gives 185 degrees before GateTilt.wrap.
                        float degrees = GateTilt.wrap(
                                preference.floorTurn() * 90.0F + preference.floorFine());
                        RaceHud.message(
                                Component.translatable(
                                        "propwash.race.element.pose",
                                        GateMounting.elementName(element),
                                        GateMounting.variantName(element, preference.variant(element)),
                                        Component.translatable(
                                                "propwash.race.element.turn",
                                                GateMounting.signedDegrees(degrees))),
                                0xFFFFFF);
                    }
                    return;
                }
                // The last surface seen decides which mount the key changes.
                GateMount.Surface surface = lastSurface;
                // Sneak cycles the mount for that surface; otherwise the surface's turn advances
                // by one step.
                setPreference(sneaking ? preference.nextMount(surface) : preference.turnedBy(surface, step()));
                if (!GatePreview.visible()) {
                    RaceHud.message(
                            GateMounting.describe(
                                    preference.mount(surface), preference.turn(surface), preference.fine(surface)),
                            0xFFFFFF);
                }
            }
            default -> {}
        }
    }

    /** Degrees per press: the configured step, validated. */
    public static float step() {
        // Read on every press, so a config change applies on the next press.
        return GatePlacement.validStep(RaceConfig.CONFIG.get().gateRotateStep);
    }

    /** What both hands show, for {@link GateKeyRoute}. */
    public static GateKeyRoute.Hands hands(LocalPlayer player) {
        return new GateKeyRoute.Hands(
                gateHand(player) != null,
                holdingCourseTool(player),
                ContentIds.isRemote(player.getMainHandItem()) || ContentIds.isRemote(player.getOffhandItem()));
    }

    /** Whether the mount key and flight mode are bound to the same key and modifier. */
    public static boolean sharedWithFlightMode() {
        KeyMapping mount = rotate;
        KeyMapping flightMode = InputKeys.FLIGHT_MODE;
        // Both must be bound: two unbound mappings could have equal save strings and would
        // otherwise count as shared.
        return mount != null
                && !mount.isUnbound()
                && !flightMode.isUnbound()
                && mount.saveString().equals(flightMode.saveString())
                && ClientServices.PLATFORM.sameKeyModifier(mount, flightMode);
    }
}
