// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A vertex layout, known here by its name. */
public final class VertexFormat {
    private final String name;

    public VertexFormat(String name, List<String> elements, int vertexSize) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    /** How vertices are assembled into primitives. */
    public enum Mode {
        LINES,
        DEBUG_LINES,
        TRIANGLES,
        TRIANGLE_STRIP,
        QUADS
    }
}
