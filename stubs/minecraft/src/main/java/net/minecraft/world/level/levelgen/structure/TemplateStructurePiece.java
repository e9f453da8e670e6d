// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places a stored template at a position, clipped to the chunk being generated. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, Identifier templateId,
                                  String templateName, StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, manager.getOrCreate(templateId).getBoundingBox(placeSettings, templatePosition));
        this.templateName = templateName;
        this.template = manager.getOrCreate(templateId);
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    /** Reads the template name ("Template") and position ("TX", "TY", "TZ"). */
    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
                                  Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new BlockPos(tag.getIntOr("TX", 0), tag.getIntOr("TY", 0), tag.getIntOr("TZ", 0));
        Identifier id = makeTemplateLocation();
        this.template = manager.getOrCreate(id);
        this.placeSettings = settings.apply(id);
        this.boundingBox = template.getBoundingBox(placeSettings, templatePosition);
    }

    protected Identifier makeTemplateLocation() {
        return Identifier.parse(templateName);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TX", templatePosition.getX());
        tag.putInt("TY", templatePosition.getY());
        tag.putInt("TZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
        placeSettings.setBoundingBox(chunkBox);
        boundingBox = template.getBoundingBox(placeSettings, templatePosition);
        // When placing succeeds, the game then passes each data-mode structure block's metadata to
        // handleDataMarker; this stub ignores placeInWorld's result and never calls
        // handleDataMarker.
        template.placeInWorld(level, templatePosition, referencePos, placeSettings, random, 2);
    }

    protected abstract void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                             BoundingBox box);

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        templatePosition = templatePosition.offset(dx, dy, dz);
    }

    public Rotation getRotation() {
        return placeSettings.getRotation();
    }

    public StructureTemplate template() {
        return template;
    }

    public BlockPos templatePosition() {
        return templatePosition;
    }

    public StructurePlaceSettings placeSettings() {
        return placeSettings;
    }
}
