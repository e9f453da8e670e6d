package de.synetra.propwash.rescue.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.drone.client.FpvView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the home point as two ground rings and a vertical pole using gizmos,
 * tinted while a rescue is active and skipped beyond 256 blocks from the camera.
 */
public final class HomeMarker {

    /** Outer ring radius. */
    private static final float RADIUS = 0.75F;

    /** Just above ground to avoid z-fighting. */
    private static final double SURFACE_LIFT = 0.02;

    /** Pole height above the home point. */
    private static final double POLE_HEIGHT = 3.0;

    /**
     * ARGB colour. The top byte is alpha, so the idle marker is translucent.
     */
    private static final int IDLE_COLOR = 0xB040FF90;
    /** Near-opaque amber tint while a rescue is active. */
    private static final int ACTIVE_TINT = 0xE0FFC040;

    private static final int OPAQUE = 0xFF000000;

    /** 256 blocks render range, squared for the per-frame distance test. */
    private static final double MAX_DISTANCE_SQ = 256.0 * 256.0;

    private HomeMarker() {}

    public static void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelState) {
        final Vec3 home = RescueState.INSTANCE.home();
        if (home == null || Minecraft.getInstance().gui.hud.isHidden()) return;       // hidden with the HUD
        if (FpvView.spectating()) return;                        // no marker while spectating

        final Vec3 camera = levelState.cameraRenderState.pos;
        // The squared distance is compared with the squared range, so no square root is needed. A
        // null camera position draws nothing.
        if (camera == null || camera.distanceToSqr(home) > MAX_DISTANCE_SQ) return;

        final int color = RescueState.INSTANCE.active() ? ACTIVE_TINT : IDLE_COLOR;
        // With a shader pack active, draw the marker fully opaque.
        final int solid = IrisCompat.shaderPackActive(Util.getNanos()) ? color | OPAQUE : color;
        final Vec3 top = home.add(0.0, SURFACE_LIFT, 0.0);
        // Both rings share the lifted centre: an outer one of radius 0.75 and an inner one of 0.3.
        Gizmos.circle(top, RADIUS, GizmoStyle.stroke(solid, 2.5F));
        Gizmos.circle(top, 0.3F, GizmoStyle.stroke(solid, 2.0F));
        Gizmos.line(top, top.add(0.0, POLE_HEIGHT, 0.0), solid, 2.0F);
    }
}
