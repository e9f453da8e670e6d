// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

/** One baked model face: four corners with packed texture coordinates, its facing and material. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int index) {
        return switch (index) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    public long packedUV(int index) {
        return switch (index) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    /** The quad's sprite, how it is tinted and which render type draws it in an item. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, RenderType itemRenderType) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
