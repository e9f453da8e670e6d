package de.synetra.propwash.drone.coating;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side seal application: the durability cost, the wax feedback, and the overlay line that
 * tells the player how many uses the spray has left.
 */
public final class DroneCoating {

    private DroneCoating() {
    }

    /**
     * Applies one seal. Returns {@code false} when nothing was done, so a failed attempt is free.
     */
    public static boolean coat(ServerPlayer player, QuadcopterEntity drone, ItemStack spray) {
        // Checked before the spray, so a coated drone costs nothing and the player is told why.
        if (drone.waterproof()) {
            player.sendOverlayMessage(
                    Component.translatable("propwash.drone.coating.already").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // A spent spray is refused silently, with no durability taken.
        if (CoatingRules.usedUp(spray.getDamageValue())) return false;

        drone.setWaterproof(true);
        // This can break the spray and empty the stack, which the uses-left count below allows
        // for.
        spray.hurtAndBreak(CoatingRules.COST, player, EquipmentSlot.MAINHAND);

        ServerLevel level = player.level();
        level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                SoundEvents.HONEYCOMB_WAX_ON, SoundSource.PLAYERS, 0.8F, 1.3F);
        // Wax particles at the top of the drone's bounding box.
        level.sendParticles(ParticleTypes.WAX_ON, drone.getX(), drone.getY() + drone.getBbHeight(), drone.getZ(),
                12, 0.2, 0.1, 0.2, 0.5);

        // A broken spray reports zero uses rather than reading a damage value off an empty stack.
        int left = spray.isEmpty() ? 0 : CoatingRules.usesLeft(spray.getDamageValue());
        // The message depends on the WATERPROOF_DRONES world rule; both versions carry the uses
        // left.
        Component status = WorldRules.on(level.getServer(), WorldRuleSpecs.WATERPROOF_DRONES)
                ? Component.translatable("propwash.drone.coating.done_rule", left)
                : Component.translatable("propwash.drone.coating.done", left);
        player.sendOverlayMessage(status.withStyle(ChatFormatting.AQUA));
        return true;
    }
}
