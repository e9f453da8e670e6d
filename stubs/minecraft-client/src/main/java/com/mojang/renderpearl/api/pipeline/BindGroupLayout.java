// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Named uniforms a pipeline binds. */
public final class BindGroupLayout {
    private final List<Entry> entries;

    private BindGroupLayout(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Entry> entries() {
        return entries;
    }

    public record Entry(String name, UniformType type) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(new ArrayList<>(entries));
        }
    }
}
