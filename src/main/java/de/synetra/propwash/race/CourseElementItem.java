/*
 * A GateItem fixed at MEDIUM size that places one CourseElement kind. useOn turns down any click
 * that is not on a floor, returning FAIL with an overlay message sent from the server side; other
 * clicks go on to GateItem. placement resolves the geometry through GatePlacement.resolveElement
 * using the kind. stackOn always fails. The tooltip is built from the kind's itemId, key and
 * default sizes.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Item placing a course element; it only goes on the floor and never stacks onto
 * an existing one.
 */
public class CourseElementItem extends GateItem {
    /**
     * Set at construction; it drives the placement geometry and the tooltip keys.
     */
    private final CourseElement kind;

    public CourseElementItem(Item.Properties properties, CourseElement kind) {
        // MEDIUM is only the size handed to the superclass; placement uses the kind to work out
        // the geometry.
        super(properties, GateSize.MEDIUM);
        this.kind = kind;
    }

    public CourseElement kind() {
        return kind;
    }

    /** Course elements only go on the floor. */
    @Override
    public boolean allowed(GatePlacement.Click click) {
        return click.surface() == GateMount.Surface.FLOOR;
    }

    @Override
    public GateGeometry placement(GatePlacement.Click click, GatePlacement.Preference size) {
        return GatePlacement.resolveElement(click, size, kind);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The floor check runs before super, so a click on any other surface never reaches
        // GateItem placement.
        if (!allowed(click(context))) {
            Player player = context.getPlayer();
            // The message is sent only on the server side, while both sides return FAIL.
            if (player != null && !context.getLevel().isClientSide()) {
                player.sendOverlayMessage(Component.translatable("propwash.race.element.floor_only"));
            }
            return InteractionResult.FAIL;
        }
        return super.useOn(context);
    }

    @Override
    public InteractionResult stackOn(GateEntity existing, Player player, ItemStack carried) {
        // Stacking is refused on both sides; only the server sends the no_stack message.
        if (!existing.level().isClientSide()) {
            player.sendOverlayMessage(Component.translatable("propwash.race.element.no_stack"));
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // For example, FLAG gives help keys starting with "propwash.help.race_flag".
        String id = "propwash.help." + kind.itemId();
        ItemHelp.summary(id + ".summary")
                .what(id)
                .use("propwash.help.course_element")
                .args("propwash.help.course_element.use.2", Component.keybind("key.propwash.gate_rotate"), Component.keybind("key.propwash.gate_rotate"))
                .args("propwash.help.course_element.use.5", Component.keybind("key.propwash.gate_edit_cursor"))
                .specs(out -> {
                    // The per-kind tooltip key gets the kind's default width and height as
                    // arguments, passed through GateMounting.degrees.
                    out.accept(Component.translatable(
                                    "propwash.race.element.tooltip." + kind.key(),
                                    GateMounting.degrees((float) kind.defaultWidth()),
                                    GateMounting.degrees((float) kind.defaultHeight()))
                            .withStyle(ChatFormatting.GRAY));
                })
                .appendTo(tooltip);
    }
}
