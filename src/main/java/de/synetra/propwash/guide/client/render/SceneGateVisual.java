/*
 * Prepares a reusable gate render state for one guide-scene gate actor and hands it to the entity
 * render dispatcher. geometry() turns the gate spec and the actor's pose into gate geometry.
 * prepare() fills the state in one of two ways: it passes that geometry to the current
 * GateRenderer, or, when none is current, sets size, rotation and the frame and light item models
 * itself. submit() only positions and scales the pose and dispatches whatever the last prepare()
 * left, so prepare() must run first. Item stacks for the models are cached per packed key and
 * reused across frames.
 */
package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.ActorState;
import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.FreeformRegion;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.race.GateTilt;
import de.synetra.propwash.race.RaceModule;
import de.synetra.propwash.race.client.GateRenderState;
import de.synetra.propwash.race.client.GateRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.AABB;

/** Renders one scene gate through the race-module gate renderer. */
final class SceneGateVisual {
    /**
     * One state object is reused for every prepare() call, so any field that call does not
     * overwrite keeps its old value; this is why the lists and labels are cleared below.
     */
    private final GateRenderState state = new GateRenderState();
    /**
     * Passed to the dispatcher as is; nothing here writes camera data into it.
     */
    private final CameraRenderState camera = new CameraRenderState();
    /**
     * Keyed by the packed size, base, lights and colour bits built in stack(), so each frame
     * reuses the same ItemStack for a given combination.
     */
    private final Map<Integer, ItemStack> stacks = new HashMap<>();

    /** Gate geometry for the given actor; freeform gates fall back to a single region when the
     * stored region cannot be decoded. */
    static GateGeometry geometry(ActorSpec.Gate gate, ActorState actor, double x, double y, double z) {
        if (gate.isFreeform()) {
            // Freeform geometry takes no yaw or tilt from the actor, only the position and the
            // variant.
            FreeformRegion region = FreeformRegion.decode(gate.region());
            return GateGeometry.freeform(x, y, z,
                region == null ? FreeformRegion.single(2) : region, gate.variant());
        }
        if (gate.isElement()) {
            CourseElement kind = CourseElement.byKey(gate.element());
            // The authored opening size is used when set, otherwise the element's default.
            double width = kind.outerWidth(gate.openingWidth() > 0f
                ? gate.openingWidth() : kind.defaultWidth());
            double height = kind.outerHeight(gate.openingHeight() > 0f
                ? gate.openingHeight() : kind.defaultHeight());
            // Element gates ignore the actor's pitch and roll: their tilt is always NONE.
            return GateGeometry.element(x, y, z, actor.yaw(), kind, gate.variant(),
                width, height, GateTilt.NONE);
        }
        GateSize size = GateSize.byKey(gate.size());
        GateMount mount = GateMount.byKey(gate.mount());
        // Only pitch and roll come from the actor; yaw is passed separately and the first tilt
        // component is fixed at zero.
        GateTilt tilt = new GateTilt(0f, actor.pitch(), actor.roll());
        // The short overload is used only for an untilted gate of standard size; otherwise the
        // outer width and height come from the gate, with the size's own dimensions passed into
        // outerWidth and outerHeight.
        if (tilt.none() && !gate.customSize()) {
            return GateGeometry.of(x, y, z, actor.yaw(), size, mount, gate.flipped());
        }
        return GateGeometry.of(x, y, z, actor.yaw(), size, mount, gate.flipped(),
            gate.outerWidth(size.width()), gate.outerHeight(size.height()), tilt);
    }

    /**
     * Overload for callers with no animation clock; time is fixed at 0.
     */
    void prepare(ActorSpec.Gate actor, ActorState state, GateStacking.Base base, boolean flagged) {
        prepare(actor, state, base, flagged, 0f);
    }

    void prepare(ActorSpec.Gate actor, ActorState state, GateStacking.Base base, boolean flagged,
                 float timeTicks) {
        Minecraft client = Minecraft.getInstance();
        ItemModelResolver models = client.getItemModelResolver();
        GateRenderState s = this.state;
        GateSize size = GateSize.byKey(actor.size());
        GateMount mount = GateMount.byKey(actor.mount());
        // Lit gates get the opaque colour 0xFF33FF66; unlit ones get -1, which is 0xFFFFFFFF,
        // opaque white. The same value tints the light model through its stack.
        int color = state.lit() ? 0xFF33FF66 : -1;
        s.entityType = RaceModule.GATE.get();
        // Full block and sky light, so the gate never picks up world darkness.
        s.lightCoords = LightCoordsUtil.FULL_BRIGHT;
        // Reset outline, name tag and shadow every call, because the shared state may still hold
        // them from an earlier frame.
        s.outlineColor = 0;
        s.nameTag = null;
        s.shadowPieces.clear();

        GateRenderer renderer = GateRenderer.current();
        if (renderer != null && actor.isFreeform()) {
            // Freeform geometry is built at the origin; placement comes from the scene projection.
            s.distanceToCameraSq = 0d;
            // Only this freeform path sets ageInTicks, so timeTicks has no effect on other gates.
            // The last fill argument is 0.7 when lit and 0 otherwise.
            s.ageInTicks = timeTicks;
            renderer.fill(s, geometry(actor, state, 0d, 0d, 0d), null,
                GateRenderer.Marking.NONE, 0, color, state.lit() ? 0.7f : 0f);
            return;
        }
        if (renderer != null) {
            // A non-freeform gate with a current renderer is filled entirely by it, using the
            // base, the flag and the client level; the return skips the manual setup below.
            renderer.fill(s, geometry(actor, state, 0d, 0d, 0d), size, base, flagged,
                GateRenderer.Marking.NONE, 0, color, client.level);
            return;
        }
        // Fallback when no GateRenderer is current: the state is filled field by field.
        s.size = size;
        s.yaw = state.yaw();
        s.mount = mount;
        // The normalized flip is stored and also used for the rotation geometry, so both agree.
        s.flipped = GateMount.normalizeFlip(mount, actor.flipped());
        // Rotation is taken from geometry at the origin; the world placement comes from the
        // translate in submit().
        GateRenderer.rotation(s.rotation,
            GateGeometry.of(0d, 0d, 0d, state.yaw(), size, mount, s.flipped));
        s.lightColor = color;
        s.marking = GateRenderer.Marking.NONE;
        s.label = null;
        s.labelWidth = 0;
        s.plate.clear();
        s.hanger.clear();
        s.startFrame.clear();
        s.banner.clear();
        s.startModelled = false;
        s.base = base;
        s.covered = flagged;
        // The BAR frame is resolved first and fit() measures that model, so the scale always comes
        // from the BAR frame. For any other base the frame is then re-resolved, and modelled stays
        // true only if that model is non-empty too.
        models.updateForTopItem(s.frame, stack(size, false, GateStacking.Base.BAR, 0),
            ItemDisplayContext.NONE, client.level, null, 0);
        s.modelled = !s.frame.isEmpty() && fit(size);
        if (base != GateStacking.Base.BAR) {
            models.updateForTopItem(s.frame, stack(size, false, base, 0),
                ItemDisplayContext.NONE, client.level, null, 0);
            s.modelled &= !s.frame.isEmpty();
        }
        // The light model is resolved even for an unmodelled gate; the next block clears it in
        // that case.
        models.updateForTopItem(s.lights, stack(size, true, base, s.lightColor),
            ItemDisplayContext.NONE, client.level, null, 0);
        // Clearing both leaves the dispatcher with empty models rather than an unfitted frame.
        if (!s.modelled) {
            s.frame.clear();
            s.lights.clear();
        }
    }

    /** Fits the frame model into the gate size; models deeper than wide are treated as turned. */
    private boolean fit(GateSize size) {
        // Returns false for a box with no height or no horizontal extent and then leaves the
        // earlier fit fields untouched. For example, a box 0.2 wide, 1.0 deep and 2 high has depth
        // above 0.3 and so is rotated; face is 1.0, and a gate size of 3 by 4 gives fitScale =
        // min(3/1, 4/2) = 2.
        AABB box = this.state.frame.getModelBoundingBox();
        double width = box.getXsize();
        double height = box.getYsize();
        double depth = box.getZsize();
        if (height <= 1.0E-4 || Math.max(width, depth) <= 1.0E-4) return false;
        boolean rotate = depth > width * 1.5d;
        double face = rotate ? depth : width;
        GateRenderState s = this.state;
        s.fitScale = (float) Math.min(size.width() / face, size.height() / height);
        // X and Z are centred on the box while Y is anchored at its bottom, so the model stands on
        // the gate's base.
        s.fitX = (float) ((box.minX + box.maxX) * 0.5d);
        s.fitBottom = (float) box.minY;
        s.fitZ = (float) ((box.minZ + box.maxZ) * 0.5d);
        s.fitRotate = rotate;
        return true;
    }

    private ItemStack stack(GateSize size, boolean lights, GateStacking.Base base, int color) {
        int rgb = color & 0xFFFFFF;
        // The key packs size into bits 28 and up, base into bits 26 and 27, the lights flag into
        // bit 25 and the rgb into the low 24 bits. For size 1, base 2 and lit rgb 0x33FF66 this
        // gives 0x1A33FF66. Frame stacks leave out colour, so there is one entry per size and
        // base.
        int key = size.ordinal() << 28 | base.ordinal() << 26
            | (lights ? 0x0200_0000 : 0) | (lights ? rgb : 0);
        return stacks.computeIfAbsent(key, k -> {
            // A paper stack whose ITEM_MODEL component selects the frame or lights model id.
            ItemStack stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.ITEM_MODEL, lights
                ? GateRenderer.lightsModelId(size, base) : GateRenderer.frameModelId(size, base));
            if (lights) {
                // The colour is the only entry in the colours list of the custom model data; frame
                // stacks carry none.
                stack.set(DataComponents.CUSTOM_MODEL_DATA,
                    new CustomModelData(List.of(), List.of(), List.of(), List.of(rgb)));
            }
            return stack;
        });
    }

    /** Presence shrink in gate-local units, then one ordinary module-entity dispatch. */
    void submit(ActorState actor, PoseStack pose, SubmitNodeCollector collector) {
        // Translating first and then scaling by presence shrinks the gate about its own origin;
        // the dispatcher gets zero offsets because the pose is already in place.
        ScenePos p = actor.position();
        float presence = actor.presence();
        pose.translate(p.x(), p.y(), p.z());
        pose.scale(presence, presence, presence);
        Minecraft.getInstance().getEntityRenderDispatcher().submit(
            this.state, this.camera, 0d, 0d, 0d, pose, collector);
    }
}
