/*
 * Places a built quadcopter item in the world as a drone entity and builds its tooltip. On the
 * server, useOn creates the entity and loads build and state from the stack. It then positions the
 * entity with placement, turns it to the player's yaw, checks for collisions, adds it to the level
 * and uses up one item. appendHoverText reads the build, battery, tune, wear, paint, binding and
 * coating data from the stack into status lines. It then passes the specs and camera detail lines
 * to the ItemHelp builder, and what the specs section shows depends on the world's part
 * compatibility rule.
 */
package de.synetra.propwash.drone;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.BatteryItem;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.ItemHelp;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.content.PartItem;
import de.synetra.propwash.content.PartTooltips;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.bind.BindTooltips;
import de.synetra.propwash.drone.coating.CoatingComponents;
import de.synetra.propwash.drone.tag.DroneTags;
import de.synetra.propwash.join.JoinText;
import de.synetra.propwash.join.SessionItems;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.video.FovMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A built quadcopter as an item. Using it on a block places a {@link QuadcopterEntity};
 * the build comes from the item components.
 */
public class QuadcopterItem extends Item {

    /** Gap between the bounding box and the clicked surface. */
    private static final double SURFACE_GAP = 0.01;

    public QuadcopterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        // Only the server creates and spawns the entity. On the client the method returns SUCCESS
        // below without touching the stack.
        if (level instanceof ServerLevel serverLevel) {
            QuadcopterEntity drone =
                    DroneModule.DRONE.get().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
            // If the entity type cannot create an entity, the use fails and the stack stays as it
            // is.
            if (drone == null) return InteractionResult.FAIL;
            // Copy build and state from the item.
            drone.loadFromStack(stack);
            // Reuse the item's drone id unless an entity with that id already exists.
            UUID id = stack.get(CoreComponents.DRONE_ID.get());
            // The stored id is reused only when it is set and no entity in any dimension already
            // holds it. A second copy of the stack placed while the first drone exists keeps the
            // fresh UUID of its new entity.
            if (id != null && serverLevel.getEntityInAnyDimension(id) == null) {
                drone.setUUID(id);
            }

            Player player = context.getPlayer();
            // Without a player, the context's own rotation supplies the yaw.
            float yRot = player != null ? player.getYRot() : context.getRotation();
            // The offset from the clicked face depends on the entity's own bounding box width and
            // height.
            Vec3 pos = placement(context, drone.getBbWidth(), drone.getBbHeight());
            // snapTo sets the position and the yaw with zero pitch. The attitude then uses π minus
            // the yaw in radians, so yaw 0 gives a turn of π about Y and yaw 90 gives π/2.
            drone.snapTo(pos.x, pos.y, pos.z, yRot, 0.0F);
            // Align the attitude with the placement yaw.
            drone.setAttitude(new Quaternionf().rotationY((float) (Math.PI - Math.toRadians(yRot))));

            // Refuse placement into occupied space.
            if (!level.noCollision(drone, drone.getBoundingBox())) return InteractionResult.FAIL;

            // The placer tag is set before the entity enters the level, and it is skipped when no
            // player is involved.
            if (player != null) {
                DroneTags.placedBy(drone, player);
            }
            // If the level refuses the entity, the stack is not consumed.
            if (!level.addFreshEntity(drone)) return InteractionResult.FAIL;

            // The event is raised at the block containing the drone's position, not at the clicked
            // block.
            level.gameEvent(player, GameEvent.ENTITY_PLACE, BlockPos.containing(pos));
            stack.consume(1, player);
            return InteractionResult.SUCCESS;
        }
        // On the client the use counts as handled, while the spawn itself happens on the server.
        return InteractionResult.SUCCESS;
    }

    /**
     * Where the drone lands: on top of an upper face, below a lower face, and
     * otherwise beside the clicked face at about half its height.
     */
    static Vec3 placement(UseOnContext context, double width, double height) {
        Vec3 click = context.getClickLocation();
        Direction face = context.getClickedFace();
        // The entity position is the bottom centre of its box, so moving half the width plus the
        // gap away from a side face keeps the box out of the block. With width 0.5, half is 0.26,
        // and a click at z 10.0 on a NORTH face gives z 9.74.
        double half = width / 2.0 + SURFACE_GAP;
        return switch (face) {
            // On an upper face the box sits 0.01 above the surface.
            case UP -> new Vec3(click.x, click.y + SURFACE_GAP, click.z);
            // On a lower face the whole height is subtracted, so the top of the box ends 0.01
            // below the surface.
            case DOWN -> new Vec3(click.x, click.y - height - SURFACE_GAP, click.z);
            // Side faces centre the box vertically on the click height. The switch covers all six
            // directions, so it needs no default branch.
            case NORTH -> new Vec3(click.x, click.y - height / 2.0, click.z - half);
            case SOUTH -> new Vec3(click.x, click.y - height / 2.0, click.z + half);
            case WEST -> new Vec3(click.x - half, click.y - height / 2.0, click.z);
            case EAST -> new Vec3(click.x + half, click.y - height / 2.0, click.z);
        };
    }

    @Override
    public void appendHoverText(ItemStack itemStack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag tooltipFlag) {
        // A stack without a build component is described as the FREESTYLE build.
        DroneBuild build = itemStack.getOrDefault(
                CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE);
        // A missing battery flag counts as installed, so such a stack shows a charge line rather
        // than the no-battery line.
        boolean installed = itemStack.getOrDefault(
                CoreComponents.BATTERY_INSTALLED.get(), Boolean.TRUE);
        // A custom name replaces the frame name in the summary.
        Component custom = itemStack.get(DataComponents.CUSTOM_NAME);
        Component name = custom != null ? custom : PartTooltips.frameShortName(build.frame());

        List<Component> status = new ArrayList<>();
        // Parts not available in the current session come first in red.
        List<String> unavailable = SessionItems.unavailable(build);
        if (!unavailable.isEmpty()) {
            status.add(JoinText.unavailableParts(unavailable).copy().withStyle(ChatFormatting.RED));
        }
        if (installed) {
            float charge = Batteries.charge(itemStack);
            status.add(Component.translatable(
                            "propwash.drone.tooltip.battery_type",
                            Component.translatable(build.battery().translationKey()),
                            Batteries.percent(charge))
                    .withStyle(BatteryItem.chargeColor(charge)));
        } else {
            status.add(Component.translatable("propwash.help.status.no_battery").withStyle(ChatFormatting.RED));
        }
        // Only a camera accessory whose spec has its own battery adds a charge line, read from the
        // stack's camera charge.
        build.accessories()
                .camera()
                .flatMap(AccessoryType::camera)
                .filter(ActionCamSpec::ownBattery)
                .ifPresent(camera -> status.add(
                        PartItem.cameraChargeLine(camera, DroneAssembly.cameraCharge(itemStack))));
        FlightTune tune = itemStack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
        // The camera tilt is not counted as a tune value.
        int tuned = tune.values().size() - (tune.values().containsKey("camera.uptiltDeg") ? 1 : 0);
        // With three tune values, one of them "camera.uptiltDeg", tuned is 2. With only that key
        // it is 0, and no line is added.
        if (tuned > 0) {
            status.add(Component.translatable("propwash.drone.tooltip.tuned", tuned)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // A stack without wear data counts as PRISTINE, and a condition summary appears only once
        // a part is no longer new.
        PartWear wear = itemStack.getOrDefault(CoreComponents.PART_WEAR.get(), PartWear.PRISTINE);
        if (!wear.isNew()) status.add(PartCondition.summary(wear));
        DronePaint paint = PaintItems.paint(itemStack);
        if (!paint.isDefault()) status.add(Component.translatable("propwash.paint.tooltip.drone", paint.count())
                .withStyle(ChatFormatting.GOLD));
        // Part compatibility is a world rule; warn when the build only works because it is lifted.
        if (!build.liftedProblems(WorldRules.partCompatibility()).isEmpty()) {
            // Here a single gold status line flags a build that only passes because the rule is
            // lifted, while specs lists each such issue.
            status.add(Component.translatable("propwash.drone.tooltip.unrealistic_status")
                    .withStyle(ChatFormatting.GOLD));
        }
        BindTooltips.line(itemStack).ifPresent(status::add);
        if (CoatingComponents.coated(itemStack)) {
            status.add(Component.translatable("propwash.drone.tooltip.waterproof").withStyle(ChatFormatting.AQUA));
        }

        // The specs consumer fills detail lines in a fixed order: parts and flight numbers, then
        // camera, frame batteries and wear details.
        ItemHelp.summary("propwash.help.drone.summary", name)
                .status(status)
                .what("propwash.help.drone")
                .use("propwash.help.drone")
                .specs(out -> {
                    specs(build, installed, out);
                    camera(build, tune, out);
                    PartTooltips.frameBatteries(build.frame(), out);
                    PartCondition.detailLines(wear).forEach(out);
                })
                .appendTo(builder);
    }

    // Parts, buildability under the current compatibility rule, and flight numbers.
    private static void specs(DroneBuild build, boolean installed, Consumer<Component> builder) {
        // Example for creative builds: two edited values plus one replaced base entry give 3 edits
        // and the edited text, while zero edits give the plain text.
        if (build.isCreative()) {
            // Edited values plus replaced base entries.
            int edits = build.creative().values().size()
                    + build.creative().base().size();
            builder.accept((edits == 0
                            ? Component.translatable("propwash.creative.tooltip.drone_plain")
                            : Component.translatable("propwash.creative.tooltip.drone_edited", edits))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        builder.accept(Component.translatable("propwash.drone.tooltip.frame", Component.translatable(build.frame().translationKey()))
                .withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable(
                        "propwash.drone.tooltip.power",
                        Component.translatable(build.motor().translationKey()),
                        Component.translatable(build.prop().translationKey()))
                .withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable(
                        "propwash.drone.tooltip.electronics",
                        Component.translatable(build.stack().translationKey()),
                        Component.translatable(build.battery().translationKey()))
                .withStyle(ChatFormatting.GRAY));
        // The video line names both the video part and its video system, which is resolved through
        // DronePiloting.
        builder.accept(Component.translatable(
                        "propwash.drone.tooltip.video",
                        Component.translatable(build.video().translationKey()),
                        DronePiloting.videoSystemName(build.video().system))
                .withStyle(ChatFormatting.GRAY));

        // Not buildable, buildable only with lifted rules, or fine.
        PartCompatibility rule = WorldRules.partCompatibility();
        // An unbuildable build lists only its problems in red and returns early, so no lifted
        // warnings and no flight numbers follow.
        if (!build.buildable(rule)) {
            builder.accept(Component.translatable("propwash.drone.tooltip.not_buildable").withStyle(ChatFormatting.RED));
            for (DroneBuild.Issue issue : build.problems(rule)) {
                builder.accept(Component.literal(" - ")
                        .append(Component.translatable(issue.translationKey()))
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }
        // These are issues that the current rule lets pass; they are shown as a gold warning but
        // do not block the flight numbers.
        List<DroneBuild.Issue> lifted = build.liftedProblems(rule);
        if (!lifted.isEmpty()) {
            builder.accept(Component.translatable("propwash.drone.tooltip.unrealistic").withStyle(ChatFormatting.GOLD));
            for (DroneBuild.Issue issue : lifted) {
                builder.accept(Component.literal(" - ")
                        .append(Component.translatable(issue.translationKey()))
                        .withStyle(ChatFormatting.GOLD));
            }
        }

        // The analysis supplies the full mass, thrust to weight and mixed flight time, while the
        // dry mass comes from the build's flight data.
        BuildAnalysis analysis = BuildAnalysis.of(build);
        String dry = format("%.0f", build.flight().dryMassGrams());
        // With a battery, the dry mass and full mass both appear, along with thrust to weight and
        // flight time to one decimal.
        if (installed) {
            builder.accept(Component.translatable("propwash.drone.tooltip.weights", dry, format("%.0f", analysis.massGrams()))
                    .withStyle(ChatFormatting.DARK_AQUA));
            builder.accept(Component.translatable(
                            "propwash.drone.tooltip.stats",
                            format("%.1f", analysis.thrustToWeight()),
                            format("%.1f", analysis.mixedFlightTimeMin()))
                    .withStyle(ChatFormatting.DARK_AQUA));
        } else {
            // Without a battery only the dry mass is shown.
            builder.accept(Component.translatable("propwash.drone.tooltip.mass_without_battery", dry)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    // Horizontal field of view and camera uptilt.
    private static void camera(DroneBuild build, FlightTune tune, Consumer<Component> builder) {
        // The uptilt comes from CameraMount with the tune values, and the field of view comes from
        // the build's flight video data. Both are rounded to whole degrees.
        float uptilt = CameraMount.uptilt(build, tune.values());
        builder.accept(Component.translatable(
                        "propwash.drone.tooltip.camera",
                        format("%.0f", FovMath.cameraHorizontalDegrees(build.flight().video())),
                        format("%.0f", uptilt))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator for every client language, so 3.14159 with
     * "%.1f" gives "3.1".
     */
    private static String format(String pattern, double value) {
        return String.format(Locale.ROOT, pattern, value);
    }
}
