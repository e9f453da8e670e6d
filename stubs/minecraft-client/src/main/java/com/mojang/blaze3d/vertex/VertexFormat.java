// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named list of vertex attributes. */
public final class VertexFormat {
    private final String name;
    private final List<String> elements;
    private final int vertexSize;

    public VertexFormat(String name, List<String> elements, int vertexSize) {
        this.name = name;
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public List<String> getElementAttributeNames() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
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
