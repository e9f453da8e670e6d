package de.synetra.propwash.race.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Where a gate sits inside its world course template: the variant, its slot, its local position and yaw,
 * and the local position of the course's board.
 */
public record WorldCourseMarker(String variant, int slot, Vec3 local, float localYaw, BlockPos board) {
    /**
     * These field names are the stored keys, and all five are required. Renaming one stops
     * existing markers from decoding.
     */
    public static final Codec<WorldCourseMarker> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("Variant").forGetter(WorldCourseMarker::variant),
            Codec.INT.fieldOf("Slot").forGetter(WorldCourseMarker::slot),
            Vec3.CODEC.fieldOf("Local").forGetter(WorldCourseMarker::local),
            Codec.FLOAT.fieldOf("LocalYaw").forGetter(WorldCourseMarker::localYaw),
            BlockPos.CODEC.fieldOf("Board").forGetter(WorldCourseMarker::board))
            .apply(i, WorldCourseMarker::new));

    /** Locates the course site from the gate's world position and yaw. */
    public WorldCourseSite site(Vec3 worldPosition, float worldYaw) {
        // The gate's local position is solved against its world position. The board stays local
        // here and is mapped through the returned site.
        return WorldCourseSite.locate(local.x, local.y, local.z, localYaw, worldPosition.x, worldPosition.y, worldPosition.z, worldYaw);
    }
}
