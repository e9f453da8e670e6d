// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.flag;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** A set of enabled game features. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());

    private final Set<FeatureFlag> flags;

    private FeatureFlagSet(Set<FeatureFlag> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public static FeatureFlagSet of(FeatureFlag flag, FeatureFlag... more) {
        Set<FeatureFlag> all = Arrays.stream(more).collect(Collectors.toSet());
        all.add(flag);
        return new FeatureFlagSet(Set.copyOf(all));
    }

    public boolean isEmpty() {
        return flags.isEmpty();
    }

    public boolean contains(FeatureFlag flag) {
        return flags.contains(flag);
    }

    /**
     * Any two sets join in this stub. Minecraft's bit-mask flag sets throw when the two sets
     * belong to different flag universes.
     */
    public FeatureFlagSet join(FeatureFlagSet other) {
        Set<FeatureFlag> all = new java.util.HashSet<>(flags);
        all.addAll(other.flags);
        return new FeatureFlagSet(Set.copyOf(all));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
