/*
 * Starts drone piloting from a held remote and explains its range in the tooltip. A main-hand use
 * on the server passes the player and the stack to DronePiloting.useRemote. The tooltip adds the
 * binding status and the exit keybind, plus range lines that depend on RadioLink's free range flag
 * and server limit suppliers.
 */
package de.synetra.propwash.drone;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The remote: using it in the main hand hands over to {@link DronePiloting} on the server. */
public class RemoteItem extends Item {

    public static final String HELP = "remote";

    public RemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes, so only the main hand can start piloting.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client consumes the use without acting, and the server does the work.
        if (level.isClientSide()) return InteractionResult.CONSUME;
        if (player instanceof ServerPlayer serverPlayer) {
            DronePiloting.useRemote(serverPlayer, player.getItemInHand(hand));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(
            ItemStack itemStack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag tooltipFlag) {
        String prefix = "propwash.help.remote";
        ItemHelp.builder(HELP)
                .status(ItemHelp.boundStatus(itemStack))
                .args(prefix + ".use.4", Component.keybind("key.propwash.drone_exit"))
                .specs(out -> {
                    // With free range the server limit, if any, replaces the normal range.
                    if (RadioLink.LOCAL_FREE_RANGE.getAsBoolean()) {
                        // An infinite limit means no server limit is set, which is the default
                        // supplier's value.
                        double limit = RadioLink.SERVER_LIMIT.getAsDouble();
                        // A finite limit is shown rounded to whole blocks. After that the normal
                        // range is also listed for comparison.
                        out.accept(Double.isFinite(limit)
                                ? ItemHelp.line(prefix + ".range_free_server", (int) Math.round(limit))
                                : ItemHelp.line(prefix + ".range_free_now"));
                        out.accept(ItemHelp.line(prefix + ".range_normal", RadioLink.displayRange()));
                    } else {
                        // displayRange is the start range capped by the server limit and rounded.
                        // With a limit of 500 it shows 500, and with no limit it shows 800.
                        out.accept(ItemHelp.line(prefix + ".range", RadioLink.displayRange()));
                        out.accept(ItemHelp.line(prefix + ".range_free"));
                    }
                })
                .appendTo(builder);
    }
}
