// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects the boxes of one model part. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int x, int y) {
        this.xTexOffs = x;
        this.yTexOffs = y;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new CubeDefinition(x, y, z, width, height, depth, xTexOffs, yTexOffs, mirror));
        return this;
    }

    /**
     * This stub drops the name, while the game keeps it with the box's definition.
     */
    public CubeListBuilder addBox(String name, float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth);
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }

    /** One box in model pixels. */
    public record CubeDefinition(float x, float y, float z, float width, float height, float depth,
                                 int xTexOffs, int yTexOffs, boolean mirror) {
    }
}
