package de.synetra.propwash.race.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A world course template placed whole at its origin, turned by a rotation about the origin block.
 *
 * <p>The template's gates carry their {@link WorldCourseMarker}, so they find their course on their
 * own once placed; the piece only places blocks and entities.
 */
public final class WorldCoursePiece extends TemplateStructurePiece {
    /**
     * The key the rotation is saved under. Renaming it makes reloaded pieces fall back to no
     * rotation.
     */
    private static final String ROTATION = "Rot";

    public WorldCoursePiece(StructureTemplateManager manager, Identifier template, BlockPos origin, Rotation rotation) {
        super(WorldCourses.PIECE.get(), 0, manager, template, template.toString(), settings(rotation), origin);
    }

    /** Reloads a saved piece; template name and position are read by the super class. */
    public WorldCoursePiece(StructureTemplateManager manager, CompoundTag tag) {
        super(WorldCourses.PIECE.get(), tag, manager, id -> settings(rotation(tag)));
    }

    /**
     * The settings a course is placed with. The structure sizes its ground samples with the same
     * settings, so the tested area is the area the blocks land on.
     */
    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().setRotation(rotation);
    }

    private static Rotation rotation(CompoundTag tag) {
        String name = tag.getStringOr(ROTATION, Rotation.NONE.name());
        for (Rotation rotation : Rotation.values()) {
            if (rotation.name().equals(name)) return rotation;
        }
        // An unknown name places the course unturned rather than failing the chunk.
        return Rotation.NONE;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putString(ROTATION, this.placeSettings.getRotation().name());
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                    BoundingBox box) {
        // Course templates carry no data markers: gates and board are placed as saved.
    }
}
