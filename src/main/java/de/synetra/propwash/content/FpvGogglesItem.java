/*
 * A goggles item bound to one video system. Its tooltip is built through `ItemHelp`, using a help
 * id from the lower-cased system name. The tooltip lists the video types the goggles receive, or a
 * creative-only notice, plus the names of the received systems. On each inventory tick the
 * bound-drone component is stripped from the stack.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.core.CoreComponents;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/** FPV-Brille für ein bestimmtes Videosystem. */
public class FpvGogglesItem extends Item {
    private final VideoSystem system;

    public FpvGogglesItem(VideoSystem system, Properties properties) {
        super(properties);
        this.system = system;
    }

    public VideoSystem system() {
        return this.system;
    }

    public String helpId() {
        // `Locale.ROOT` keeps the id independent of the default locale, so translation keys match
        // on every system.
        return "goggles_" + system.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void appendHoverText(ItemStack itemStack, Item.TooltipContext context,
            TooltipDisplay display, Consumer<Component> builder, TooltipFlag tooltipFlag) {
        // The per-system description key uses the same lower-cased name as `helpId`.
        String key = "propwash.content.goggles." + system.name().toLowerCase(Locale.ROOT);
        ItemHelp.summary("propwash.help." + this.helpId() + ".summary")
                .what("propwash.help.goggles")
                .whatLine(Component.translatable(key + ".description")
                        .withStyle(ChatFormatting.DARK_GRAY))
                .use("propwash.help.goggles")
                .fits(this::fits)
                .specs(out -> out.accept(Component.translatable(
                                "propwash.content.goggles.receives",
                                this.receivedSystems())
                        .withStyle(ChatFormatting.GRAY)))
                .appendTo(builder);
    }

    /** Brillen tragen keine Kopplung an eine Drohne; eine vorhandene wird entfernt. */
    @Override
    public void inventoryTick(ItemStack itemStack, ServerLevel level, Entity owner,
            @Nullable EquipmentSlot slot) {
        // Goggles never keep a drone binding: any such component is removed on each tick.
        if (itemStack.has(CoreComponents.BOUND_DRONE.get())) {
            itemStack.remove(CoreComponents.BOUND_DRONE.get());
        }
    }

    private void fits(Consumer<Component> out) {
        // The creative goggles show their own two lines and skip the per-type list.
        if (system == VideoSystem.CREATIVE) {
            out.accept(ItemHelp.line("propwash.help.goggles_creative.fits"));
            out.accept(Component.translatable("propwash.content.goggles.creative_only")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // One compatible line for each `VideoType` whose system these goggles receive.
        for (VideoType video : VideoType.values()) {
            if (system.receives(video.system)) {
                out.accept(Component.translatable("propwash.content.goggles.compatible",
                        Component.translatable(video.translationKey()).withStyle(ChatFormatting.WHITE))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** Name der empfangbaren Videosysteme; die Kreativbrille empfängt alle. */
    private Component receivedSystems() {
        // The creative goggles show the "all" name instead of a single system name.
        if (this.system == VideoSystem.CREATIVE) {
            return Component.translatable("propwash.content.video_system.all")
                    .withStyle(ChatFormatting.WHITE);
        }
        return PartTooltips.videoSystemName(this.system).copy().withStyle(ChatFormatting.WHITE);
    }
}
