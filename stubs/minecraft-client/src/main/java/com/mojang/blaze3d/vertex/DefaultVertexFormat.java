// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The vertex formats the game ships. */
public final class DefaultVertexFormat {
    /**
     * This stub's VertexFormat keeps only the name, dropping these elements and sizes; the game's
     * formats keep their elements and vertex size.
     */
    public static final VertexFormat POSITION = new VertexFormat("position", List.of("Position"), 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"), 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"), 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color",
            List.of("Position", "UV0", "Color"), 24);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap",
            List.of("Position", "Color", "UV0", "UV2"), 28);
    public static final VertexFormat BLOCK = new VertexFormat("block",
            List.of("Position", "Color", "UV0", "UV2", "Normal"), 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"), 36);
    public static final VertexFormat ENTITY = NEW_ENTITY;
    public static final VertexFormat PARTICLE = new VertexFormat("particle",
            List.of("Position", "UV0", "Color", "UV2"), 28);

    private DefaultVertexFormat() {
    }
}
