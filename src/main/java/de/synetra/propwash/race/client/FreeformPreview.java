/*
 * Works out where a held freeform gate would be placed from the block the crosshair hits, and
 * shows that result in two places: as a preview in the world and as a two-line hint at the bottom
 * of the screen. `plan` is the single entry point, and `visible`, `submit` and `extractHud` each
 * call it on their own. `lastKey` and `lastPlan` are static state shared by all callers, so
 * repeated calls with an unchanged key reuse one plan instead of rebuilding it. `forget` clears
 * that cache. `STATE` is one render state that every preview frame writes into again.
 */
package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.FreeformBlocks;
import de.synetra.propwash.race.FreeformFill;
import de.synetra.propwash.race.FreeformGateItem;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.ui.client.theme.ThemeDraw;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 自由形式的放置预览：举着 {@link FreeformGateItem}、准心对着方块时，在目标处预览放置结果。
 *
 * <p>放置规划按「点击方块 + 朝向 + 瞄准结果 + 上限 + 时间段」缓存，时间段按
 * {@link #REFRESH_TICKS} 划分，键不变时复用上次的结果。
 */
public final class FreeformPreview {

    /** 预览缓存的刷新间隔（tick）。 */
    public static final long REFRESH_TICKS = 10;

    /** 提示条离屏幕底边的距离。 */
    private static final int HINT_BOTTOM = 76;
    /**
     * Inner padding of the hint box. It counts twice in the width and once in the height.
     */
    private static final int HINT_PAD = 6;
    /** 槽位预览的内缩。 */
    private static final float SEED_INSET = 0.04F;

    /** 预览的渲染状态，常驻复用。 */
    private static final GateRenderState STATE = new GateRenderState();

    /**
     * Cached aim key and plan. They are replaced together, only when the key changes or no plan is
     * stored.
     */
    private static @Nullable Key lastKey;
    private static FreeformGateItem.@Nullable Plan lastPlan;

    /**
     * Two keys are equal only when every component matches. `bucket` is the game time divided by
     * `REFRESH_TICKS`, so times 120 to 129 share bucket 12 and the plan is rebuilt at least every
     * 10 ticks even if the aim holds still. The level is part of the key, so a plan never carries
     * over to another world.
     */
    private record Key(BlockPos clicked, Direction face, int axis, int variant, int limit,
            long bucket, ClientLevel level) {
    }

    private FreeformPreview() {
    }

    /** 清空缓存的预览。 */
    public static void forget() {
        lastKey = null;
        lastPlan = null;
    }

    /** 此刻是否画着预览。 */
    public static boolean visible() {
        // Runs the full `plan` lookup, so calling it can also fill or refresh the cache.
        return plan(Minecraft.getInstance()) != null;
    }

    /**
     * 此刻举着自由形式框、准心对着方块时的放置规划；否则 null。画预览和 HUD 提示共用同
     * 一份。
     */
    public static FreeformGateItem.@Nullable Plan plan(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // No plan while the HUD is hidden, in spectator mode, while piloting or editing a gate, or
        // when the freeform item is not held.
        if (player == null || level == null || minecraft.gui.hud.isHidden() || player.isSpectator()
                || PilotSession.INSTANCE.isActive() || GateEditor.active()
                || !GateMountKeys.holdingFreeform(player)) {
            return null;
        }
        // Only a real block hit counts. A miss or an entity hit gives null.
        if (!(minecraft.hitResult instanceof BlockHitResult ray)
                || ray.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // The aim is computed on every call, even when the cache hits, because its axis and
        // variant are part of the cache key.
        boolean reversed = FreeformGateItem.reversed(player, true);
        Vec3 view = player.getViewVector(1F);
        FreeformFill.Aim aim = FreeformBlocks.aim(level, ray.getBlockPos(), ray.getDirection(), view,
                reversed);
        // The position is copied as immutable so the stored key does not change along with the hit
        // result.
        Key key = new Key(ray.getBlockPos().immutable(), ray.getDirection(), aim.axis(),
                aim.variant(), FreeformBlocks.limit(level), level.getGameTime() / REFRESH_TICKS,
                level);
        // A null plan is never reused. If `FreeformGateItem.plan` returns null, it is tried again
        // on the next call.
        if (!key.equals(lastKey) || lastPlan == null) {
            lastKey = key;
            lastPlan = FreeformGateItem.plan(level, ray.getBlockPos(), ray.getDirection(),
                    view, reversed);
        }
        return lastPlan;
    }

    /**
     * 把预览提交进这一帧。有几何时画填充框，可放时为白色、不可放时为红色；没有几何时只在
     * 被包围的那一格画一个淡红标记。
     */
    static void submit(SubmitNodeCollector collector, PoseStack poseStack,
            LevelRenderState levelState) {
        Minecraft minecraft = Minecraft.getInstance();
        FreeformGateItem.Plan plan = plan(minecraft);
        GateRenderer renderer = GateRenderer.current();
        Vec3 camera = levelState.cameraRenderState.pos;
        // Skips drawing when there is no plan, no gate renderer, no camera position or no level.
        if (plan == null || renderer == null || camera == null || minecraft.level == null) {
            return;
        }
        GateGeometry geometry = plan.geometry();
        // A plan can only be shown as placeable if the player is also allowed to build. Otherwise
        // the preview turns red.
        boolean mayPlace = plan.ok()
                && minecraft.player != null && minecraft.player.mayBuild();
        if (geometry != null) {
            // 可放时白色，否则红色
            int color = mayPlace ? 0xFFFFFFFF : 0xFFFF3B30;
            // `fill` writes into the shared `STATE`, so the lighting, outline, age and distance
            // fields are set only after it runs.
            renderer.fill(STATE, geometry.at(0, 0, 0), null, GateRenderer.Marking.NONE, 0,
                    color, mayPlace ? 0.55F : 0.8F);
            STATE.lightCoords = LightCoordsUtil.FULL_BRIGHT; // 全亮，不吃环境亮度
            STATE.outlineColor = 0; // 不描边
            // The age includes the partial tick so the animation moves smoothly between ticks.
            STATE.ageInTicks = minecraft.level.getGameTime() + minecraft.getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false);
            STATE.distanceToCameraSq = camera.distanceToSqr(geometry.x(), geometry.y(),
                    geometry.z());
            // Level geometry is drawn relative to the camera, so the frame is moved by its world
            // position minus the camera position.
            poseStack.pushPose();
            poseStack.translate(geometry.x() - camera.x,
                    geometry.y() - camera.y, geometry.z() - camera.z);
            FreeformGateRenderer.submit(renderer, STATE, poseStack, collector);
            poseStack.popPose();
            return;
        }
        // 没有几何：只给被包围的那格点个淡红标记。
        FreeformFill.Aim aim = plan.aim();
        // The same red as a blocked frame, but with alpha 0.35 so the marker stays faint.
        int color = ARGB.color(0.35F, 0xFFFF3B30);
        poseStack.pushPose();
        poseStack.translate(aim.seedX() - camera.x, aim.seedY() - camera.y,
                aim.seedZ() - camera.z);
        // The lambda runs later when the collector draws, using the pose at the time it was
        // submitted.
        collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(),
                (pose, vertices) -> cell(pose, vertices, color));
        poseStack.popPose();
    }

    /** 在当前变换原点上画一个内缩的单格方框。 */
    private static void cell(PoseStack.Pose pose, VertexConsumer vertices, int color) {
        // Six faces of a cube running from `i` to `1 - i` on each axis (0.04 to 0.96). In order
        // they are the faces at low z, high z, low x, high x, low y and high y.
        float i = SEED_INSET;
        float x = 1 - i;
        GateRenderer.quad(pose, vertices, i, i, i, color, x, i, i, color, x, x, i, color, i, x, i, color);
        GateRenderer.quad(pose, vertices, i, i, x, color, x, i, x, color, x, x, x, color, i, x, x, color);
        GateRenderer.quad(pose, vertices, i, i, i, color, i, i, x, color, i, x, x, color, i, x, i, color);
        GateRenderer.quad(pose, vertices, x, i, i, color, x, i, x, color, x, x, x, color, x, x, i, color);
        GateRenderer.quad(pose, vertices, i, i, i, color, x, i, i, color, x, i, x, color, i, i, x, color);
        GateRenderer.quad(pose, vertices, i, x, i, color, x, x, i, color, x, x, x, color, i, x, x, color);
    }

    /** 画一条两行的小提示条，屏幕底边居中。 */
    static void extractHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        FreeformGateItem.Plan plan = plan(minecraft);
        if (plan == null || minecraft.player == null) {
            return;
        }
        Font font = minecraft.font;
        // Status line: "not allowed" when the player can't build, the gate description only when
        // the plan is placeable and has geometry, and otherwise the plan's problem text.
        boolean mayEdit = minecraft.player.mayBuild();
        boolean placeable = plan.ok() && mayEdit;
        // 两行：状态（可放时为门的描述，否则为问题说明），以及操作键提示。
        Component status = !mayEdit
                ? Component.translatable("propwash.race.mount.not_allowed")
                : placeable && plan.geometry() != null
                        ? GateMounting.describe(plan.geometry())
                        : FreeformGateItem.problem(plan);
        Component keys = Component.translatable(
                "propwash.race.freeform.hint", GateMountKeys.keyName(),
                GateMounting.variantName(
                        CourseElement.FREEFORM,
                        GateMountKeys.preference().variant(CourseElement.FREEFORM)));
        // The box width comes from the wider of the two lines. For example, a 100-pixel line gives
        // 100 + 12 + 2 = 114.
        int textWith = Math.max(font.width(status), font.width(keys));
        int width = textWith + 2 * HINT_PAD + 2;
        int centerX = graphics.guiWidth() / 2;
        int bottom = graphics.guiHeight() - HINT_BOTTOM;
        // Two text lines of 9 pixels each plus padding: 18 + 6 + 2 = 26 pixels, drawn upward from
        // `bottom`.
        int height = 9 * 2 + HINT_PAD + 2;
        int top = bottom - height;
        int accent = placeable ? 0xFFFFBB00 : 0xFFE53935;
        ThemeDraw.notice(graphics, centerX - width / 2, top, centerX + width / 2, bottom, accent, 1F);
        // The text sits 1 pixel right of center. The second line starts one 9-pixel line plus 1
        // below the first.
        graphics.centeredText(font, status, centerX + 1, top + 4, placeable
                ? 0xFFE8E8E8 : 0xFFFF8A80);
        graphics.centeredText(font, keys, centerX + 1, top + 5 + 9, 0xFFB0B0B0);
    }
}
