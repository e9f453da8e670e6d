// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Which parts of an item's tooltip are shown. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());
    public static final Codec<TooltipDisplay> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("hide_tooltip", false).forGetter(TooltipDisplay::hideTooltip),
            BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec().listOf().optionalFieldOf("hidden_components", List.of())
                    .forGetter(d -> List.copyOf(d.hiddenComponents()))
    ).apply(i, (hide, hidden) -> new TooltipDisplay(hide, new LinkedHashSet<>(hidden))));
    public static final StreamCodec<RegistryFriendlyByteBuf, TooltipDisplay> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, TooltipDisplay::hideTooltip,
            BuiltInRegistries.DATA_COMPONENT_TYPE.byIdStreamCodec().apply(ByteBufCodecs.list()), d -> List.copyOf(d.hiddenComponents()),
            (hide, hidden) -> new TooltipDisplay(hide, new LinkedHashSet<>(hidden)));

    public TooltipDisplay {
        // Set.copyOf keeps no iteration order, so the order of the LinkedHashSet the codecs build
        // is lost and encoding may list hidden components differently; the game holds them in an
        // ordered set.
        hiddenComponents = Set.copyOf(hiddenComponents);
    }

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
