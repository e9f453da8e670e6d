// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.core.registries.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Codecs of holder sets: "#namespace:tag", one id, or a list of ids. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * Unlike the game's holder set codec, this one never consults a registry or registry ops, so
     * any well-formed id or tag decodes here, while the game rejects ids that are not registered.
     */
    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> registryKey) {
        Codec<HolderSet<E>> tagOrId = Codec.STRING.comapFlatMap(text -> {
            if (text.startsWith("#")) {
                Identifier tag = Identifier.tryParse(text.substring(1));
                return tag == null ? DataResult.error(() -> "Not a tag id: " + text)
                        : DataResult.success(new HolderSet.Named<>(null, TagKey.create(registryKey, tag)));
            }
            Identifier id = Identifier.tryParse(text);
            return id == null ? DataResult.error(() -> "Not an id: " + text)
                    : DataResult.success(HolderSet.direct(reference(registryKey, id)));
        }, set -> set.unwrapKey().map(tag -> "#" + tag.location())
                .orElseGet(() -> set.size() == 1 ? idOf(set.get(0)).toString() : null));
        Codec<HolderSet<E>> list = Identifier.CODEC.listOf().xmap(
                ids -> HolderSet.direct(ids.stream().map(id -> reference(registryKey, id)).toList()),
                set -> set.stream().map(RegistryCodecs::idOf).toList());
        return Codec.either(tagOrId, list).xmap(
                either -> either.map(a -> a, b -> b),
                set -> set.unwrapKey().isPresent() || set.size() == 1 ? Either.left(set) : Either.right(set));
    }

    private static <E> Holder<E> reference(ResourceKey<? extends Registry<E>> registryKey, Identifier id) {
        return Holder.Reference.createStandAlone((HolderOwner<E>) null, ResourceKey.create(registryKey, id));
    }

    private static <E> Identifier idOf(Holder<E> holder) {
        return holder.unwrapKey().map(ResourceKey::identifier)
                .orElseThrow(() -> new IllegalStateException("Can't write an unregistered holder: " + holder));
    }
}
