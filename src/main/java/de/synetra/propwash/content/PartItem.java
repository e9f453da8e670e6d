/*
 * Defines the item that stands for a part and builds its tooltip and damage bar. appendHoverText
 * resolves the stack's part reference. When the part is active and found, it feeds the lines from
 * status, which describe this particular stack, into the help page from help, which layers
 * category and part texts. The bar reads the stored condition through PartCondition and shows only
 * once it drops below full.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.creative.CreativeModule;
import de.synetra.propwash.creative.CreativeSpec;
import de.synetra.propwash.drone.bind.BindTooltips;
import de.synetra.propwash.join.JoinText;
import de.synetra.propwash.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * An item that stands for one part.
 */
public class PartItem extends Item {

    /**
     * Fallback summary key for parts that PartNames.own rejects and whose summary key has no
     * translation; it takes the category name and the namespace.
     */
    public static final String ADDON_SUMMARY = "propwash.parts.help.addon_summary";

    public PartItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack itemStack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> builder,
            TooltipFlag tooltipFlag
    ) {
        PartRef ref = itemStack.get(CoreComponents.PART.get());
        // A stack with no part reference gets no extra lines at all.
        if (ref == null) {
            return;
        }
        // An inactive key stops here with the unavailable notice, so it is never resolved or
        // reported missing.
        if (!PartAvailability.activeKey(ref.key())) {
            // The part is not active, so say so instead of reporting it missing.
            builder.accept(JoinText.unavailable().copy().withStyle(ChatFormatting.RED));
            return;
        }
        // status runs only when the part resolves; an unresolved reference falls back to the
        // missing-part line naming its key.
        ref.resolve().ifPresentOrElse(
                part -> help(part, status(itemStack, part)).appendTo(builder),
                () -> builder.accept(Component.translatable("propwash.parts.missing_part", ref.key())
                        .withStyle(ChatFormatting.RED))
        );
    }

    /**
     * Lines about this stack's own state: condition, stored angle, tune, binding, paint and camera.
     */
    protected List<Component> status(ItemStack stack, PartInfo part) {
        List<Component> lines = new ArrayList<>();
        // All condition lines depend on the part being below full health; the recycle and repair
        // hints appear only when it is also broken.
        if (PartCondition.worn(stack)) {
            lines.add(PartCondition.line(PartCondition.of(stack)));
            if (PartCondition.broken(stack) && Recycling.recyclable(part)) {
                lines.add(Component.translatable("propwash.content.tooltip.recycle")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            if (PartCondition.broken(stack) && PropRepairs.isProp(stack)) {
                lines.add(Component.translatable("propwash.content.tooltip.repair")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        FlightTune tune = stack.get(CoreComponents.FLIGHT_TUNE.get());
        Float uptilt = DroneAssembly.frameUptilt(stack);
        if (uptilt != null) {
            lines.add(Component.translatable("propwash.content.tooltip.camera_angle_stored",
                    Numbers.of(uptilt, 0)).withStyle(ChatFormatting.AQUA));
        }
        // Null and EMPTY tunes are skipped, and so is a tune made only of the camera uptilt, which
        // the uptilt line above already covers.
        if (tune != null && !tune.equals(FlightTune.EMPTY)
                && !DroneAssembly.onlyCameraUptilt(tune)) {
            lines.add(Component.translatable("propwash.content.tooltip.tune_stored")
                    .withStyle(ChatFormatting.AQUA));
        }
        if (part instanceof StackType stack_ && stack_.creative()) {
            // Creative controllers tell whether they carry a stored spec.
            CreativeSpec spec = stack.get(CreativeModule.SPEC.get());
            // The stored count adds the spec's values and base entries, so 3 values and 2 base
            // entries read as 5.
            lines.add((spec == null || spec.isEmpty()
                    ? Component.translatable("propwash.creative.tooltip.controller_plain")
                    : Component.translatable("propwash.creative.tooltip.controller_stored",
                            spec.values().size() + spec.base().size()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        Optional<Component> bind = BindTooltips.line(stack);
        // A binding line from BindTooltips takes precedence; only without one does a stored drone
        // ID fall back to the generic binding notice.
        if (bind.isPresent()) {
            lines.add(bind.get());
        } else if (stack.has(CoreComponents.DRONE_ID.get())) {
            lines.add(Component.translatable("propwash.content.tooltip.binding_stored")
                    .withStyle(ChatFormatting.AQUA));
        }
        DronePaint paint = PaintItems.paint(stack);
        if (!paint.isDefault()) {
            lines.add(Component.translatable("propwash.paint.tooltip.frame", paint.count())
                    .withStyle(ChatFormatting.GOLD));
        }
        if (part instanceof AccessoryType cap && cap.isFlashbackCam()) {
            lines.add(flashbackLine());
        }
        // The test passes only when camera() is present and reports its own battery, so the get()
        // below finds a value.
        if (part instanceof AccessoryType cap
                && cap.camera().map(ActionCamSpec::ownBattery).orElse(false)) {
            // Only cameras with their own battery report a charge.
            float charge = DroneAssembly.cameraCharge(stack);
            lines.add(cameraChargeLine(cap.camera().get(), charge));
        }
        return lines;
    }

    /**
     * Whether Flashback is loaded, for cameras that record for it.
     */
    public static Component flashbackLine() {
        // Flashback support is checked by mod ID on every call, giving a green found line or a
        // gold missing one.
        boolean found = Services.PLATFORM.isModLoaded("flashback");
        return Component.translatable(found
                        ? "propwash.content.tooltip.flashback_found"
                        : "propwash.content.tooltip.flashback_missing")
                .withStyle(found ? ChatFormatting.GREEN : ChatFormatting.GOLD);
    }

    /**
     * An action cam's remaining charge: the percentage, and the minutes it can still record at 1080p.
     */
    public static Component cameraChargeLine(ActionCamSpec camera, float charge) {
        // Charge is clamped to 0..1 before scaling the 1080p recording time: 90 minutes at half
        // charge gives 45, and an overfull charge never exceeds the full time.
        long minutes = Math.round(camera.recordMinutes(1080) * Math.max(0f, Math.min(1f, charge)));
        return Component.translatable("propwash.content.tooltip.camera_charge",
                        Batteries.percent(charge), minutes)
                .withStyle(de.synetra.propwash.content.BatteryItem.chargeColor(charge));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return PartCondition.worn(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar spans 13 steps scaled by condition and rounded, so 0.5 gives 7; the clamp keeps
        // the width in range.
        return Mth.clamp(Math.round(13.0F * PartCondition.of(stack)), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return PartCondition.barColor(PartCondition.of(stack));
    }

    /**
     * The help page for a part, with the given status lines.
     */
    public static ItemHelp.Builder help(PartInfo part, List<Component> status) {
        PartCategory category = PartCategory.of(part);
        String categoryPrefix = "propwash.help.category." + category.key();
        String partPrefix = PartNames.helpPrefix(part.id());

        // A third-party part without its own summary gets a generic one naming its category and namespace.
        String reportedSummary = partPrefix + ".summary";
        // Parts PartNames.own accepts, or any part whose summary key has a translation, use their
        // own summary; otherwise the generic add-on summary names the category and namespace.
        ItemHelp.Builder help = PartNames.own(part.id()) || Language.getInstance().has(reportedSummary)
                ? ItemHelp.summary(reportedSummary)
                : ItemHelp.summary(ADDON_SUMMARY,
                        Component.translatable(category.translationKey()),
                        part.id().getNamespace());
        if (!(part instanceof StackType stack && stack.creative())) {
            // Creative controllers skip the category description.
            help.what(categoryPrefix);
        }
        // The call order sets the page layout: status lines, then the part's own description, then
        // category and part usage, then fit and spec lines, which are supplied through callbacks.
        return help
                .status(status)
                .what(partPrefix)
                .use(categoryPrefix)
                .use(partPrefix)
                .fits(out -> PartTooltips.fits(part, out))
                .specs(out -> PartTooltips.specs(part, out));
    }
}
