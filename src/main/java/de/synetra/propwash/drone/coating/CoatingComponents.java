package de.synetra.propwash.drone.coating;

import com.mojang.serialization.Codec;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;

/**
 * The coating's data component, and the small helpers the rest of the drone leans on so the "is
 * this drone wrapped up" question has exactly one answer.
 *
 * <p>It is an {@link Integer} for {@link CoatingRules#signature electronics}, not a boolean: a coat
 * only counts for the electronics it was applied over.
 */
public final class CoatingComponents {

    /**
     * The electronics signature the drone was sealed over, or absent when it is bare. Persistent and network-synchronised.
     */
    public static final RegHolder<DataComponentType<Integer>> COATING = PropwashRegistries.component(
            "waterproof_coating",
            b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.INT)
    );

    private CoatingComponents() {
    }

    /**
     * Registers the component. Called once from {@link CoatingModule#init() module init}.
     */
    static void bootstrap() {
        // The static above registers it.
    }

    /**
     * {@code true} when {@code drone} carries a live coat, one matching the electronics fitted now rather than the ones it was sealed over.
     */
    public static boolean coated(ItemStack drone) {
        // An empty stack never counts as coated, even if it still holds the component.
        if (drone.isEmpty()) return false;
        DroneBuild build = drone.get(CoreComponents.DRONE_BUILD.get());
        // A coat recorded over other electronics, or on a stack with no build, reads as bare.
        return CoatingRules.matches(drone.get(COATING.get()), build);
    }

    /**
     * Seals or strips {@code drone}, recording the {@code build} the coat was applied over. Passing {@code false}
     * removes the component entirely rather than storing it.
     */
    public static void coat(ItemStack drone, DroneBuild build, boolean coated) {
        if (drone.isEmpty()) return;
        // A null build cannot yield a signature, so it strips instead of sealing.
        if (coated && build != null) {
            drone.set(COATING.get(), CoatingRules.signature(build));
        } else {
            drone.remove(COATING.get());
        }
    }

    /**
     * Carries a drone's live coat onto a part stack, or strips the part stack when the drone has none.
     */
    public static void toPart(ItemStack drone, ItemStack stackPart) {
        if (stackPart.isEmpty()) return;
        // Only a coat still valid for the drone's current build is carried over; a stale one is
        // removed from the part as well.
        if (coated(drone)) {
            stackPart.set(COATING.get(), drone.get(COATING.get()));
        } else {
            stackPart.remove(COATING.get());
        }
    }

    /**
     * Carries a part stack's coat onto the reassembled {@code drone}, validating it against the
     * {@code build} that is actually fitted.
     */
    public static void fromPart(ItemStack stackPart, ItemStack drone, DroneBuild build) {
        if (drone.isEmpty()) return;
        // An empty part, or one with no coat, gives null, which strips the drone.
        Integer coating = stackPart.isEmpty() ? null : stackPart.get(COATING.get());
        // The part's stored signature must match the build fitted now, so changing electronics in
        // between loses the coat.
        coat(drone, build, CoatingRules.matches(coating, build));
    }
}
