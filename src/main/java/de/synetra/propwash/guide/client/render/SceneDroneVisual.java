/*
 * Keeps one reusable DroneRenderState for a scene actor. prepare() must run each frame before
 * lift(), visualRadius() or submit(). prepare() refills the state only when the build, the
 * resource generation or the configured visual scale changes, and otherwise rewrites just
 * orientation, flags, rotor angles, props and LEDs. submit() positions and scales the drone. A
 * fully assembled actor is sent as one packed model; otherwise every part slot is drawn at its own
 * offset.
 */
package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.client.render.DroneAssembly;
import de.synetra.propwash.drone.client.render.DroneLayout;
import de.synetra.propwash.drone.client.render.DroneRenderConfig;
import de.synetra.propwash.drone.client.render.DroneRenderResources;
import de.synetra.propwash.drone.client.render.DroneRenderState;
import de.synetra.propwash.drone.client.render.DroneVisualScale;
import de.synetra.propwash.drone.client.render.DroneVisuals;
import de.synetra.propwash.drone.client.render.PropDamage;
import de.synetra.propwash.drone.client.render.Shape;
import de.synetra.propwash.guide.scene.ActorState;
import de.synetra.propwash.guide.scene.DronePart;
import de.synetra.propwash.guide.scene.ScenePos;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The drone inside a scene stage: while the actor is still assembling, each part
 * is drawn at its own offset; once fully assembled the packed
 * {@link DroneRenderState} is submitted as a whole.
 */
final class SceneDroneVisual {
    /**
     * These are created lazily on first use and are shared by every instance through the static
     * fields.
     */
    private static @Nullable RenderType solidType;
    private static @Nullable RenderType translucentType;

    private final DroneRenderState state = new DroneRenderState();
    private @Nullable DroneBuild build;
    /**
     * The MIN_VALUE generation and the NaN scale guarantee that the first prepare refills the
     * state, because NaN never compares equal to any configured scale.
     */
    private int generation = Integer.MIN_VALUE;
    private float configScale = Float.NaN;
    private float lift;

    /** Stage block scale, remembered from the last prepare for lift/radius queries. */
    private float stageScale = 1f;
    /** Scene fit factor for the build, cached alongside {@link #lift}. */
    private float fit = 1f;

    void prepare(DroneBuild build, float stageScale, ActorState actor, float timeTicks) {
        this.stageScale = stageScale;
        DroneRenderResources resources = DroneRenderResources.INSTANCE;
        DroneRenderConfig config = DroneRenderConfig.get();
        // Refill only when build, resource generation or visual scale changed; the
        // per-frame rotor/LED writes below are cheap.
        if (!build.equals(this.build) || resources.generation() != generation || config.visualScale != configScale) {
            DroneVisuals.fillPreview(state, build);
            this.build = build;
            generation = resources.generation();
            configScale = config.visualScale;
            DroneAssembly assembly = resources.assembly(build);
            // The hull's half height, in millimetres, is converted to blocks using the state's
            // visual scale.
            lift = assembly.hull().halfHeight(state.pivot) * DroneVisualScale.blocksPerMillimetre(state.visualScale);
            // A non-finite or negative lift falls back to 0.08 blocks, so a bad hull measurement
            // cannot push the drone away or into the floor.
            if (!Float.isFinite(lift) || lift < 0f) {
                lift = 0.08f;
            }
            fit = DroneVisuals.sceneFit(build);
            // A zero, negative or non-finite fit becomes 1 because lift(), visualRadius() and
            // submit() all multiply by it.
            if (!Float.isFinite(fit) || fit <= 0f) {
                fit = 1f;
            }
        }
        // Orientation from the actor's yaw, pitch and roll.
        state.orientation.identity()
                .rotateY((float) Math.PI - (float) Math.toRadians(actor.yaw()))
                .rotateX((float) Math.toRadians(-actor.pitch()))
                .rotateZ((float) Math.toRadians(actor.roll()));
        // Full-bright: the stage has no world lighting.
        state.lightCoords = LightCoordsUtil.FULL_BRIGHT;
        // These fields are reassigned every frame because the state object is reused between
        // frames and builds.
        state.outlineColor = 0;
        state.hidden = false;
        state.isInvisible = false;
        state.armed = actor.armed();
        // The battery counts as missing whenever the actor's battery part is not attached, even
        // while assembly is still running.
        state.batteryMissing = !actor.part(DronePart.BATTERY).attached();

        // The assembly is fetched outside the refill branch as well, because prop and blur shapes
        // are chosen anew each frame.
        DroneAssembly assembly = resources.assembly(build);
        DroneLayout layout = resources.layout(build.frame());
        // Rotor angles follow scene time, not the wall clock.
        float signed = actor.armed() ? Math.clamp(actor.throttle(), -1f, 1f) : 0f;
        // The signed throttle keeps its sign only for spin direction; motor output, blur and LEDs
        // use its magnitude.
        float throttle = Math.abs(signed);
        // Scene time is converted at 20 ticks per second.
        float seconds = timeTicks / 20f;
        boolean leds = config.armLeds;
        for (int slot = 0; slot < 4; slot++) {
            if (actor.armed()) {
                // Angular speed runs from 8π rad/s at zero throttle to 42π rad/s at full throttle;
                // throttle 0.5 gives 8π + 17π = 25π.
                float rate = 8 * (float) Math.PI + 34f * (float) Math.PI * throttle;
                // Counter-clockwise slots spin positive and the others negative, and a negative
                // throttle flips both.
                float direction = (layout.counterClockwise(slot) ? 1f : -1f) * (signed < 0f ? -1f : 1f);
                // The 0.35 + 0.7·slot phase keeps the four props out of step, for example 1.75 rad
                // for slot 2; Java's % keeps the dividend's sign, so the angle lies in (−2π, 2π).
                state.rotorAngle[slot] = (float) ((0.35f + slot * 0.7f + direction * rate * seconds) % (2.0 * Math.PI));
            } else {
                // Disarmed props rest at the same per-slot phase they start from when armed.
                state.rotorAngle[slot] = 0.35f + slot * 0.7f;
            }
            state.motorOutput[slot] = throttle;
            PropDamage damage = PropDamage.of(actor.propCondition(slot));
            // A broken prop is never blurred, so its damaged shape stays visible even at high
            // throttle.
            boolean blur = actor.armed() && throttle > config.propBlurThreshold && damage != PropDamage.BROKEN;
            state.propBlur[slot] = blur;
            state.props[slot].set(blur ? assembly.blur(slot) : assembly.prop(slot, damage));

            // LEDs only while armed and enabled in the config.
            int color = leds && actor.armed() ? ledColor(slot, throttle) : 0;
            // A colour of 0 means the LED is off, and the motor glow is then forced to 0 as well.
            state.ledColor[slot] = color;
            state.motorGlowColor[slot] = color == 0 ? 0 : motorGlowColor(color, throttle);
        }
    }

    /** Lift above the stage floor, scaled by stage scale and fit. */
    float lift() {
        // This value is only meaningful after prepare(), which stores both the stage scale and the
        // fit.
        return lift * stageScale * fit;
    }

    float visualRadius() {
        return state.visualRadius * fit;
    }

    /**
     * Submits the drone at the actor's position and presence: exploded parts
     * while assembly runs, the packed model once fully assembled.
     */
    void submit(ActorState actor, PoseStack ps, SubmitNodeCollector collector) {
        ScenePos pos = actor.position();
        // Presence scales the whole drone, and it also scales the lift offset on the next line, so
        // the drone settles toward the floor as it shrinks.
        float scale = actor.presence() * stageScale * fit;
        ps.translate(pos.x(), pos.y() + lift * scale, pos.z());
        ps.scale(scale, scale, scale);
        if (actor.fullyAssembled()) {
            DroneVisuals.submit(state, ps, collector);
            return;
        }
        submitExploded(actor, ps, collector);
    }

    private void submitExploded(ActorState actor, PoseStack ps, SubmitNodeCollector collector) {
        DroneRenderState s = state;
        int light = LightCoordsUtil.FULL_BRIGHT;
        int overlay = OverlayTexture.NO_OVERLAY;

        // Every push in this method is matched by a pop, including the extra ones inside the VIDEO
        // and PROPS cases.
        ps.pushPose();
        ps.translate(0f, s.originY, 0f);
        ps.rotate(s.orientation);

        for (DronePart part : DronePart.values()) {
            ActorState.PartState partState = actor.part(part);
            for (int slot = 0; slot < part.slots(); slot++) {
                if (!partState.slotVisible(slot)) {
                    continue;
                }
                ScenePos offset = partState.offset(slot);
                if (part.perSlot()) {
                    // Per-slot offsets point outward toward the slot's motor.
                    Vector3fc motorPosition = s.motors[slot].position;
                    // Math.signum mirrors a shared offset outward: an x offset of 0.2 with a motor
                    // at x = −30 becomes −0.2, and a motor coordinate of exactly 0 zeroes that
                    // axis.
                    offset = new ScenePos(offset.x() * Math.signum(motorPosition.x()), offset.y(),
                            offset.z() * Math.signum(motorPosition.z()));
                }

                ps.pushPose();
                ps.translate(offset.x(), offset.y(), offset.z());
                ps.scale(s.poseScale, s.poseScale, s.poseScale);
                // After poseScale, the pivot is subtracted in millimetres multiplied by 0.0078125
                // (1/128), the same factor that translate() applies.
                ps.translate(-s.pivot.x * 0.0078125f, -s.pivot.y * 0.0078125f,
                        -s.pivot.z * 0.0078125f);
                switch (part) {
                    case FRAME -> {
                        submitSlot(s.frame, ps, collector, light, overlay);
                        // LED geometry goes out with the frame in the solid type, with the colour
                        // argument fixed at opaque white.
                        if (!s.leds.isEmpty()) {
                            Shape leds = s.leds;
                            collector.submitCustomGeometry(ps, solidType(),
                                    (pose, buffer) -> leds.emit(pose, buffer, light, overlay, 0xFFFFFFFF));
                        }
                    }
                    case STACK -> submitSlot(s.stack, ps, collector, light, overlay);
                    case BATTERY -> submitSlot(s.battery, ps, collector, light, overlay);
                    case VIDEO -> {
                        submitSlot(s.transmitter, ps, collector, light, overlay);
                        // The camera tilts about its own mount point.
                        ps.pushPose();
                        // The camera is moved to its mount position before the tilt is applied, so
                        // it rotates about that point rather than the drone origin.
                        translate(ps, s.video.position);
                        ps.rotate(Axis.XP, (float) Math.toRadians(s.cameraTiltDegrees));
                        submitAtOrigin(s.video, ps, collector, light, overlay);
                        ps.popPose();
                    }
                    case MOTORS -> submitSlot(s.motors[slot], ps, collector, light, overlay);
                    case PROPS -> {
                        DroneRenderState.PartSlot prop = s.props[slot];
                        ps.pushPose();
                        translate(ps, prop.position);
                        // Each prop spins about the Y axis through its own position, using the
                        // angle written in prepare().
                        ps.rotate(Axis.YP, s.rotorAngle[slot]);
                        submitAtOrigin(prop, ps, collector, light, overlay);
                        ps.popPose();
                    }
                    // Parts not listed here are skipped, although their slots are still visited.
                    default -> {
                    }
                }
                ps.popPose();
            }
        }

        ps.popPose();
    }

    private static void submitSlot(DroneRenderState.PartSlot slot, PoseStack ps, SubmitNodeCollector collector, int light, int overlay) {
        // The pose push is skipped when the slot has no item and no geometry.
        if (!slot.useItem && slot.solid.isEmpty() && slot.translucent.isEmpty()) {
            return; // nothing to draw
        }
        ps.pushPose();
        translate(ps, slot.position);
        submitAtOrigin(slot, ps, collector, light, overlay);
        ps.popPose();
    }

    private static void translate(PoseStack ps, Vector3fc mm) {
        ps.translate(mm.x() * 0.0078125f, mm.y() * 0.0078125f, mm.z() * 0.0078125f);
    }

    private static void submitAtOrigin(DroneRenderState.PartSlot slot, PoseStack ps, SubmitNodeCollector collector, int light, int overlay) {
        // An item model and custom shapes are not exclusive; a slot can submit all three.
        if (slot.useItem) {
            slot.item.submit(ps, collector, light, overlay, 0);
        }
        Shape solid = slot.solid;
        if (!solid.isEmpty()) {
            collector.submitCustomGeometry(ps, solidType(), (pose, buffer) -> solid.emit(pose, buffer, light, overlay, 0xFFFFFFFF));
        }
        Shape translucent = slot.translucent;
        if (!translucent.isEmpty()) {
            collector.submitCustomGeometry(ps, translucentType(), (pose, buffer) -> translucent.emit(pose, buffer, light, overlay, 0xFFFFFFFF));
        }
    }

    /**
     * Front motors light white, rear motors red; brightness rises with throttle.
     */
    static int ledColor(int slot, float throttle) {
        // Alpha grows from 0.60 to 1.00 with throttle; at throttle 0.5 the intensity is 0.8, which
        // rounds to alpha 204.
        int base = DroneLayout.isFront(slot) ? 0xFFE8F6FF : 0xFFFF2A2A;
        float intensity = 0.60f + 0.40f * Math.clamp(throttle, 0f, 1f);
        int alpha = Math.round(255f * intensity);
        return (alpha << 24) | (base & 0x00FFFFFF);
    }

    /**
     * Motor glow colour: the LED colour with its alpha scaled by throttle.
     */
    static int motorGlowColor(int ledColor, float throttle) {
        // The LED alpha is scaled by 0.30 to 0.85; an LED alpha of 204 at throttle 0.5 gives 0.8 ×
        // 0.575 = 0.46, which rounds to 117.
        float base = (ledColor >>> 24) / 255f * (0.30f + 0.55f * Math.clamp(throttle, 0f, 1f));
        int alpha = Math.round(base * 255f);
        return (alpha << 24) | (ledColor & 0x00FFFFFF);
    }

    private static RenderType solidType() {
        // The render type is built once and then reused for every later submission.
        if (solidType == null) {
            solidType = RenderTypes.entitySolid(DroneRenderResources.WHITE_TEXTURE);
        }
        return solidType;
    }

    private static RenderType translucentType() {
        if (translucentType == null) {
            translucentType = RenderTypes.entityTranslucent(DroneRenderResources.WHITE_TEXTURE);
        }
        return translucentType;
    }
}
