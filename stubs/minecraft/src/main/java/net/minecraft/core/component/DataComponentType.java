// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jspecify.annotations.Nullable;

/** The type of one piece of item data, with how it is saved and synced. */
public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Nullable Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) {
            throw new IllegalStateException(this + " is not a persistent component");
        }
        return codec;
    }

    @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    default boolean ignoreSwapAnimation() {
        return false;
    }

    class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean cacheEncoding;
        private boolean ignoreSwapAnimation;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> cacheEncoding() {
            this.cacheEncoding = true;
            return this;
        }

        public Builder<T> ignoreSwapAnimation() {
            this.ignoreSwapAnimation = true;
            return this;
        }

        /**
         * Unlike the game's builder, which derives a missing stream codec from the persistent
         * codec, fails when both are missing and wraps the codec in an encoding cache after
         * cacheEncoding, this stub passes the codecs through as set: the stream codec may stay
         * null and cacheEncoding has no effect.
         */
        public DataComponentType<T> build() {
            return new SimpleType<>(codec, streamCodec, ignoreSwapAnimation);
        }
    }

    /** The plain implementation the builder produces. */
    final class SimpleType<T> implements DataComponentType<T> {
        private final @Nullable Codec<T> codec;
        private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private final boolean ignoreSwapAnimation;
        private @Nullable String name;

        SimpleType(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec,
                boolean ignoreSwapAnimation) {
            this.codec = codec;
            this.streamCodec = streamCodec;
            this.ignoreSwapAnimation = ignoreSwapAnimation;
        }

        @Override
        public @Nullable Codec<T> codec() {
            return codec;
        }

        @Override
        public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            return streamCodec;
        }

        @Override
        public boolean ignoreSwapAnimation() {
            return ignoreSwapAnimation;
        }

        /** Gives the type a readable name for toString (vanilla types are named by DataComponents). */
        SimpleType<T> named(String name) {
            this.name = name;
            return this;
        }

        @Override
        public String toString() {
            return name != null ? name : "DataComponentType@" + Integer.toHexString(hashCode());
        }
    }
}
