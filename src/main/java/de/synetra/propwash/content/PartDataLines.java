/*
 * Adds the tooltip lines that describe a part definition's data. append stops at a one-line notice
 * for a missing part. Otherwise it dispatches on the definition's runtime type to one helper per
 * kind, then adds a durability check for every present part. Most helpers emit a line only when a
 * value departs from its default, so a stock part shows little. Every line goes through line,
 * which greys the label and whitens the value.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.BatteryDefinition;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.MotorThermal;
import de.synetra.propwash.api.part.Mounts;
import de.synetra.propwash.api.part.PartBasics;
import de.synetra.propwash.api.part.PropDefinition;
import de.synetra.propwash.api.part.PropMaterial;
import de.synetra.propwash.api.part.StackDefinition;
import de.synetra.propwash.api.part.VideoDefinition;
import de.synetra.propwash.api.part.VideoLink;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.sim.PropFailure;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.vtx.VtxTable;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The tooltip lines for the data a {@link PartInfo} carries, each grey with its value in white.
 */
public final class PartDataLines {

    public static final String PREFIX = "propwash.parts.tooltip.";

    private PartDataLines() {
    }

    /** Every data line a part carries. */
    public static void append(PartInfo part, Consumer<Component> out) {
        // A missing part has no definition to read, so this returns before the type switch.
        if (part.missing()) {
            // Name the missing part instead of showing nothing.
            out.accept(Component.translatable("propwash.parts.missing_part", part.id().toString())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Pattern switch on the definition's type; a definition of any other type adds nothing
        // here but still reaches the durability check.
        switch (part.definition()) {
            case FrameDefinition frame -> frame(frame, out);
            // The ESC burst rating is optional and shown, in whole amps per motor, only when
            // present.
            case StackDefinition stack -> stack.escBurstAmps()
                    .ifPresent(amps -> out.accept(line("esc_burst",
                            Component.translatable("propwash.content.tooltip.unit.amps_per_motor",
                                    Numbers.of(amps, 0)))));
            case MotorDefinition motor -> motor(motor, out);
            case PropDefinition prop -> prop(prop, out);
            case BatteryDefinition battery -> battery(battery, out);
            case VideoDefinition video -> video(video, out);
            default -> {
            }
        }
        durability(part, out);
    }

    private static void frame(FrameDefinition frame, Consumer<Component> out) {
        // The prop range appears only for a positive minimum; millimetres become inches at one
        // decimal, so 130 mm reads 5.1.
        if (frame.minPropMm() > 0) {
            out.accept(line("prop_range", Component.translatable("propwash.parts.tooltip.range_inches",
                    Numbers.of(frame.minPropMm() / 25.4, 1), Numbers.of(frame.maxPropMm() / 25.4, 1))));
        }
        // The shape line is shown only for frames whose geometry has explicit arms.
        if (frame.geometry().hasExplicitArms()) {
            out.accept(line("shape", Component.translatable("propwash.parts.tooltip.shape." + frame.shape().key())));
        }
        if (batteryUnderInsteadOfOnTop(frame)) {
            out.accept(line("battery_mount", Component.translatable("propwash.parts.tooltip.battery_mount.under")));
        }
    }

    /**
     * Whether the frame carries its pack underneath although its wheelbase would put it on top
     * by default.
     */
    static boolean batteryUnderInsteadOfOnTop(FrameDefinition frame) {
        // True only for a pack mounted underneath on a frame whose wheelbase would default to on
        // top; a pack on top, or one underneath where that is the default, adds no line.
        return !frame.geometry().batteryOnTop()
                && AirframeGeometry.defaultBatteryOnTop(frame.wheelbaseMm());
    }

    private static void motor(MotorDefinition motor, Consumer<Component> out) {
        // A prop mount is named only when it is not the universal one.
        if (!motor.propMount().equals(Mounts.PROP_UNIVERSAL)) {
            out.accept(line("prop_mount", PartNames.propMount(motor.propMount())));
        }
        MotorThermal thermal = motor.thermal();
        // Either limit differing from the default thermal model is enough to show both, in whole
        // degrees.
        if (thermal.derateStartC() != MotorThermal.DEFAULT.derateStartC()
                || thermal.maxTempC() != MotorThermal.DEFAULT.maxTempC()) {
            out.accept(line("thermal", Component.translatable("propwash.parts.tooltip.thermal_limits",
                    Numbers.of(thermal.derateStartC(), 0), Numbers.of(thermal.maxTempC(), 0))));
        }
    }

    private static void prop(PropDefinition prop, Consumer<Component> out) {
        if (prop.material() != PropMaterial.POLYCARBONATE) {
            out.accept(line("material", Component.translatable("propwash.parts.tooltip.material." + prop.material().key())));
        }
        // Stiffness is judged against the material's own default, not a global one, and shown to
        // two decimals.
        if (prop.stiffness() != prop.material().defaultStiffness()) {
            out.accept(line("stiffness", Component.translatable("propwash.parts.tooltip.factor",
                    Numbers.of(prop.stiffness(), 2))));
        }
        // The failure mode line is added for every prop, whatever its values.
        out.accept(line("failure", Component.translatable("propwash.parts.tooltip.failure."
                + PropFailure.of(prop).mode().key())));
        if (!prop.mount().equals(Mounts.PROP_UNIVERSAL)) {
            out.accept(line("prop_mount", PartNames.propMount(prop.mount())));
        }
        // The reverse-thrust ratio reads as a whole percent: 0.35 becomes 35.
        prop.reverseThrust().ifPresent(ratio -> out.accept(line("reverse_thrust",
                Component.translatable("propwash.parts.tooltip.percent", Math.round(ratio * 100.0)))));
    }

    private static void battery(BatteryDefinition battery, Consumer<Component> out) {
        if (!battery.connector().isEmpty()) {
            out.accept(line("connector", Component.literal(battery.connector())));
        }
        battery.packSize().ifPresent(size -> out.accept(line("pack_size", Component.translatable(
                "propwash.parts.tooltip.size_mm", Numbers.of(size.lengthMm(), 0), Numbers.of(size.widthMm(), 0),
                Numbers.of(size.heightMm(), 0)))));
    }

    private static void video(VideoDefinition video, Consumer<Component> out) {
        // Camera field of view is listed for every video part, in whole degrees.
        out.accept(line("camera_fov", Component.translatable("propwash.content.tooltip.unit.degrees",
                Numbers.of(FovMath.declaredHorizontalDegrees(video), 0))));
        // The table is built from the link type, rated power, declared levels and the part's mass;
        // only its count and its minimum, maximum and rated milliwatts are read here.
        VtxTable table = VtxTable.of(video.link() == VideoLink.DIGITAL, video.vtxPowerMw(),
                video.vtxLevelsMw(), 1.0, video.basics().massGrams());
        // More than one level shows the span plus the rated power; a single level shows only the
        // rated value.
        if (table.count() > 1) {
            out.accept(line("vtx_power", Component.translatable("propwash.parts.tooltip.vtx_levels",
                    table.minMw(), table.maxMw(), table.ratedMw())));
        } else {
            out.accept(line("vtx_power",
                    Component.translatable("propwash.parts.tooltip.milliwatts", table.ratedMw())));
        }
    }

    private static void durability(PartInfo part, Consumer<Component> out) {
        PartBasics basics = part.definition().basics();
        // Props are compared against their material's default durability, everything else against 1.
        double standard = part.definition() instanceof PropDefinition prop
                ? prop.material().defaultDurability() : 1.0;
        // The comparison is exact, so any durability other than the standard gets a two-decimal
        // factor line.
        if (basics.durability() != standard) {
            out.accept(line("durability", Component.translatable("propwash.parts.tooltip.factor",
                    Numbers.of(basics.durability(), 2))));
        }
    }

    private static Component line(String key, Component value) {
        // copy gives a mutable component, so the white style goes on the copy and the caller's
        // value keeps its own; the outer grey then colours the label text.
        return Component.translatable(PREFIX + key, value.copy().withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.GRAY);
    }
}
