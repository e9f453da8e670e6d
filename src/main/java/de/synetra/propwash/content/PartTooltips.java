/*
 * Turns drone part data into tooltip lines, handing each styled Component to a caller-supplied
 * consumer in the order it should appear. append writes a category header and then calls specs and
 * fits. specs dispatches on the concrete part type to a per-type writer and then adds weight and
 * data lines. fits picks a compatibility test per type and lists the matching frames, batteries or
 * goggles. Most lines go through line or help, which show the label in gray and the value in
 * white; the remaining public helpers format single values for other callers.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryFit;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.MountSize;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.core.PartCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PartTooltips {

    private static final String PREFIX = "propwash.content.tooltip.";
    /**
     * Keys for values with units; package-private rather than private, so other classes in this
     * package can build the same keys.
     */
    static final String PREFIX_UNIT = "propwash.content.tooltip.unit.";

    private PartTooltips() {}

    /** Header line plus the part's specs ({@link #specs}) and its fitment ({@link #fits}). */
    public static void append(PartInfo part, Consumer<Component> out) {
        final PartCategory category = PartCategory.of(part);
        // Accessories put the mount they need into the header argument, and every other category
        // puts its required count there, so the argument is typed Object to carry either.
        final Object needs = part instanceof AccessoryType accessory
                ? accessoryMountName(accessory.mount)
                : category.requiredCount();
        out.accept(Component.translatable(PREFIX + "category." + category.key(), needs)
                .withStyle(ChatFormatting.DARK_AQUA));
        specs(part, out);
        fits(part, out);
    }

    /** Spec lines for a part, followed by its weight and data lines. */
    public static void specs(PartInfo part, Consumer<Component> out) {
        // The empty default branch means a part type without its own writer still gets the weight
        // and data lines below.
        switch (part) {
            case FrameType f -> frame(f, out);
            case StackType s -> stack(s, out);
            case MotorType m -> motor(m, out);
            case PropType p -> prop(p, out);
            case BatteryType b -> battery(b, out);
            case VideoType v -> video(v,  out);
            case AccessoryType a -> accessory(a, out);
            default -> {}
        }
        out.accept(line("weight", grams(part.massGrams())));
        PartDataLines.append(part, out);
    }

    /** Fitment lines only. */
    public static void fits(PartInfo part, Consumer<Component> out) {
        switch (part) {
            case FrameType f -> frameBatteries(f, out);
            // The guarded creative case must come before the unguarded StackType case, because
            // Java rejects a guarded pattern that an earlier unguarded pattern of the same type
            // dominates.
            case StackType s when s.creative() -> out.accept(help("fits.frames", Component.translatable("propwash.help.fits.every_frame")));
            case StackType s -> fits(s::fits, out);
            // A motor fits a frame when the frame's motor mount set contains the motor's mount.
            case MotorType m -> fits(f -> f.motorMounts.contains(m.mount), out);
            // Both bounds are inclusive: a frame allowing 76 to 127 mm accepts 76 and 127 mm props
            // and rejects a 130 mm one.
            case PropType p -> fits(f -> f.maxPropMm >= p.diameterMm && f.minPropMm <= p.diameterMm, out);
            case BatteryType b -> batteryFrames(b, out);
            case VideoType v -> videoGoggles(v, out);
            case AccessoryType a -> fits(f -> f.accessoryMounts.contains(a.mount), out);
            default -> {}
        }
    }

    public static void frameBatteries(FrameType frame, Consumer<Component> out) {
        final List<Component> ok = new ArrayList<>();
        // OK and WEAK are separate queries, so a battery that falls under neither result is left
        // out of both lists.
        for (BatteryType battery : BatteryFit.fitting(frame, BatteryFit.Result.OK)) {
            ok.add(Component.translatable(battery.translationKey()));
        }
        final List<Component> weak = new ArrayList<>();
        for (BatteryType battery : BatteryFit.fitting(frame, BatteryFit.Result.WEAK)) {
            weak.add(Component.translatable(battery.translationKey()));
        }
        // Each line is emitted only when its list is non-empty, so a frame with no fitting
        // batteries prints nothing, unlike fits(Predicate), which prints a warning.
        if (!ok.isEmpty()) out.accept(help("fits.batteries", ItemHelp.joined(ok)));
        if (!weak.isEmpty()) out.accept(help("fits.weak", ItemHelp.joined(weak)));
    }

    public static void batteryFrames(BatteryType battery, Consumer<Component> out) {
        final List<Component> ok = new ArrayList<>();
        for (FrameType frame : BatteryFit.framesFor(battery, BatteryFit.Result.OK)) {
            ok.add(frameShortName(frame));
        }
        final List<Component> weak = new ArrayList<>();
        for (FrameType frame : BatteryFit.framesFor(battery, BatteryFit.Result.WEAK)) {
            weak.add(frameShortName(frame));
        }
        if (!ok.isEmpty()) out.accept(help("fits.frames", ItemHelp.joined(ok)));
        if (!weak.isEmpty()) out.accept(help("fits.weak", ItemHelp.joined(weak)));
    }

    public static void videoGoggles(VideoType video, Consumer<Component> out) {
        final List<Component> goggles = new ArrayList<>();
        // Goggles are listed in enum declaration order whenever that system can receive the
        // transmitter's system; Locale.ROOT keeps the lower-casing independent of the user's
        // locale.
        for (VideoSystem system : VideoSystem.values()) if (system.receives(video.system)) {
            goggles.add(Component.translatable("item.propwash.goggles_" + system.name().toLowerCase(java.util.Locale.ROOT)));
        }
        // Emitted even when no system receives this one, in which case the joined value is empty.
        out.accept(help("fits.goggles", ItemHelp.joined(goggles)));
    }

    public static Component batteryFitReason(FrameType frame, BatteryType battery) {
        final BatteryFit.Result result = BatteryFit.check(frame, battery);
        // The rule is looked up for every result but only the CELLS_LOW, CELLS_HIGH and TOO_HEAVY
        // branches read it; OK yields an empty component.
        final BatteryFit.Rule rule = BatteryFit.rule(frame);
        return switch (result) {
            case OK -> Component.empty();
            case WEAK -> Component.translatable(BatteryFit.weakReason(frame, battery) == BatteryFit.WeakReason.CAPACITY
                    ? "propwash.build.battery_fit.weak_capacity"
                    : "propwash.build.battery_fit.weak_cells");
            // The low-cell message gets the battery's cells plus both bounds, while the high-cell
            // message below gets only the maximum.
            case CELLS_LOW -> Component.translatable("propwash.build.battery_fit.cells_low", battery.cells, rule.minCells(), rule.maxCells());
            case CELLS_HIGH -> Component.translatable("propwash.build.battery_fit.cells_high", battery.cells, rule.maxCells());
            case TOO_HEAVY -> Component.translatable("propwash.build.battery_fit.too_heavy", Numbers.of(battery.massGrams(), 0), Numbers.of(rule.maxMassGrams(), 0));
        };
    }

    private static Component help(String key, Component value) {
        // Styles a copy so the caller's component keeps its own style; the outer text is gray and
        // the value white, matching line().
        return Component.translatable("propwash.help." + key, value.copy().withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY);
    }

    /** Remaining charge: green above half, yellow above a fifth, red below. */
    public static Component charge(float fraction) {
        // Clamps to 0..1 so the shown percentage stays within 0 to 100; a NaN input passes through
        // both calls, fails every comparison below and becomes red at 0 percent.
        final float clamped = Math.max(0f, Math.min(1f, fraction));
        // The thresholds are strict: 0.51 is green, exactly 0.5 is yellow, exactly 0.2 is red;
        // 0.37 gives yellow and rounds to 37.
        final ChatFormatting color = clamped > 0.5f ? ChatFormatting.GREEN
                : clamped > 0.2f ? ChatFormatting.YELLOW : ChatFormatting.RED;
        return Component.translatable(PREFIX + "charge",
                Component.translatable(PREFIX_UNIT + "percent", Math.round(clamped * 100f)).withStyle(color))
                .withStyle(ChatFormatting.GRAY);
    }

    public static Component videoSystemName(VideoSystem system) {
        return Component.translatable("propwash.content.video_system." + system.name().toLowerCase(Locale.ROOT));
    }

    public static Component frameShortName(FrameType frame) { return PartNames.frameShort(frame); }

    public static Component accessoryMountName(AccessoryMount mount) {
        return Component.translatable("propwash.content.mount.accessory." + mount.key());
    }

    public static Component motorMountName(MountSize.Motor mount) { return PartNames.motorMount(mount); }
    public static Component stackMountName(MountSize.Stack mount) { return PartNames.stackMount(mount); }

    public static Component cells(int min, int max) {
        // Equal bounds print one cell count, e.g. 6 and 6 gives the single form, while 4 and 6
        // gives the range form.
        return min == max
                ? Component.translatable("propwash.content.tooltip.cells_single", min)
                : Component.translatable("propwash.content.tooltip.cells_range", min, max);
    }

    public static Component grams(double grams) {
        return Component.translatable(PREFIX_UNIT + "grams", Numbers.of(grams, 1));
    }

    private static void frame(FrameType part, Consumer<Component> out) {
        out.accept(line("wheelbase", Component.translatable(PREFIX_UNIT + "mm", part.wheelbaseMm)));
        out.accept(line("max_prop", inches(part.maxPropMm)));
        final MutableComponent mounts = Component.empty();
        boolean first = true;
        // Mounts are listed in enum declaration order, not in the set's order, and a comma goes
        // between entries only; an empty set still emits the line with an empty value.
        for (MountSize.Motor mount : MountSize.Motor.values()) if (part.motorMounts.contains(mount)) {
            if (!first) mounts.append(", ");
            mounts.append(motorMountName(mount));
            first = false;
        }
        out.accept(line("motor_mount", mounts));
        final MutableComponent stacks = Component.empty();
        boolean firstStack = true;
        // Same joining as the motor mounts, with its own first-entry flag.
        for (MountSize.Stack mount : MountSize.Stack.values()) if (part.stackMounts.contains(mount)) {
            if (!firstStack) stacks.append(", ");
            stacks.append(stackMountName(mount));
            firstStack = false;
        }
        out.accept(line("stack_mount", stacks));
        if (part.ducted) {
            out.accept(Component.translatable(PREFIX + "ducted").withStyle(ChatFormatting.GRAY));
        }
    }

    private static void stack(StackType part, Consumer<Component> out) {
        out.accept(line("esc_current", Component.translatable(PREFIX_UNIT + "amps_per_motor", Numbers.of(part.escCurrentPerMotor, 0))));
        out.accept(line("cells", cells(part.minCells, part.maxCells)));
        out.accept(line("format", stackMountName(part.mount)));
    }

    private static void motor(MotorType part, Consumer<Component> out) {
        out.accept(line("motor", Component.translatable(PREFIX + "motor_spec", part.statorLabel, part.kv)));
        out.accept(line("cells", cells(part.minCells, part.maxCells)));
        out.accept(line("max_current", Component.translatable(PREFIX_UNIT + "amps", Numbers.of(part.maxCurrent, 0))));
    }

    private static void prop(PropType part, Consumer<Component> out) {
        out.accept(line("diameter", Component.translatable(
                PREFIX_UNIT + "mm_inches", part.diameterMm, Numbers.of(part.diameterMm / 25.4, 1))));
        out.accept(line("pitch", Component.translatable(PREFIX_UNIT + "inches", Numbers.of(part.pitchInch, 1))));
        out.accept(line("blades", Component.literal(String.valueOf(part.blades))));
    }

    private static void battery(BatteryType part, Consumer<Component> out) {
        out.accept(line("battery", Component.translatable(
                PREFIX + "battery_spec", part.cells, part.capacityMah, part.cRating)));
        out.accept(line("chemistry", PartNames.chemistry(part.chemistry)));
        out.accept(line("voltage", Component.translatable(
                PREFIX_UNIT + "volts", Numbers.of(part.cells * part.chemistry.fullCellVoltage, 1))));
        out.accept(line("continuous_current", Component.translatable(PREFIX_UNIT + "amps", Numbers.of(part.maxContinuousCurrent(), 0))));
    }

    private static void video(VideoType part, Consumer<Component> out) {
        out.accept(line("video_system", videoSystemName(part.system)));
        out.accept(line("latency", Component.translatable(PREFIX_UNIT + "ms", part.latencyMs)));
        out.accept(line("range", Component.translatable(PREFIX_UNIT + "blocks", part.rangeBlocks)));
        out.accept(line("image_quality", Component.translatable(PREFIX_UNIT + "percent", Math.round(part.imageQuality * 100.0))));
    }

    private static void accessory(AccessoryType part, Consumer<Component> out) {
        out.accept(line("accessory_mount", accessoryMountName(part.mount)));
        // A flashback cam and a camera each add a recording line, so a part that is both shows
        // two.
        if (part.isFlashbackCam()) {
            out.accept(line("recording", Component.translatable(PREFIX + "recording_flashback")));
        }
        part.camera().ifPresent(camera -> {
            out.accept(line("recording", Component.translatable(
                    PREFIX + "recording_format", camera.maxHeight(), camera.maxFps())));
            out.accept(line("stabilization", Component.translatable(
                    PREFIX + "stabilization." + (camera.horizonLevelling() ? "horizon"
                            : camera.stabilization() ? "electronic" : "none"))));
            out.accept(line("sensor", Component.translatable(
                    PREFIX_UNIT + "sensor", Numbers.of(1.0 / camera.sensorInches(), 1))));
            out.accept(line("fov", Component.translatable(PREFIX_UNIT + "degrees", Numbers.of(camera.fovDegrees(), 0))));
            out.accept(line("image_quality", Component.translatable(PREFIX_UNIT + "percent", Math.round(camera.imageQuality() * 100.0))));
            out.accept(line("low_light_noise", Component.translatable(PREFIX_UNIT + "percent", Math.round(camera.lowLightNoise() * 100.0))));
            if (camera.ownBattery()) {
                // Recording time is given twice, at 1080 and at the camera's maximum height,
                // followed by that height.
                out.accept(line("own_battery", Component.translatable(PREFIX + "record_time",
                        Numbers.of(camera.recordMinutes(1080), 0),
                        Numbers.of(camera.recordMinutes(camera.maxHeight()), 0),
                        camera.maxHeight())));
            }
        });
        if (part.isLight()) {
            out.accept(line("leds", Component.literal(String.valueOf(part.ledCount))));
        }
        if (part.isGripper()) {
            out.accept(line("payload", Component.translatable(PREFIX + "payload_value",
                    Math.round(400.0), 4)));
        }
        // Only parts with a positive draw on the flight battery get a power line.
        if (part.flightBatteryWatts > 0.0) {
            out.accept(line("flight_power", Component.translatable(
                    PREFIX_UNIT + "watts", Numbers.of(part.flightBatteryWatts, 1))));
        }
    }

    /** Names every frame the predicate accepts, or prints the "fits nothing" warning. */
    public static void fits(Predicate<FrameType> predicate, Consumer<Component> out) {
        final List<Component> names = new ArrayList<>();
        // Frames are checked in FrameType.values() order, which fixes the order of the listed
        // names.
        for (FrameType frame : FrameType.values()) {
            if (predicate.test(frame)) names.add(frameShortName(frame));
        }
        // With no matching frame the red warning replaces the fits line, and the method returns
        // without emitting anything else.
        if (names.isEmpty()) {
            out.accept(Component.translatable(PREFIX + "fits_none").withStyle(ChatFormatting.RED));
            return;
        }
        final MutableComponent joined = Component.empty();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) joined.append(", ");
            joined.append(names.get(i));
        }
        out.accept(line("fits", joined));
    }

    /**
     * The integer argument is divided by a double, so 130 mm gives about 5.118 rather than being
     * truncated.
     */
    private static Component inches(int mm) {
        return Component.translatable(PREFIX_UNIT + "inches", Numbers.of(mm / 25.4, 1));
    }

    /**
     * Builds a tooltip-prefixed key with the value as its only argument, styled like help() but
     * under a different key namespace.
     */
    private static Component line(String key, Component value) {
        return Component.translatable(PREFIX + key, value.copy().withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.GRAY);
    }
}
