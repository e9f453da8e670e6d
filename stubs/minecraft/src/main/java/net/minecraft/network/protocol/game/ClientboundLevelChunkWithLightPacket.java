// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** A whole chunk for a client that starts to track it: its blocks other than air, then its block entities' data. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final List<Packet<ClientGamePacketListener>> blockEntities = new ArrayList<>();

    /**
     * Unlike the game's packet, which carries the serialized chunk sections and light data, this
     * stub keeps a map from each non-air block's position to its state and has no light.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.pos = chunk.getPos();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int bottom = chunk.getSectionYFromSectionIndex(i) * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = sections[i].getBlockState(x, y, z);
                        if (!state.isAir()) blocks.put(new BlockPos(pos.getBlockX(x), bottom + y, pos.getBlockZ(z)), state);
                    }
                }
            }
        }
        for (BlockPos at : chunk.getBlockEntitiesPos()) {
            BlockEntity blockEntity = chunk.getBlockEntity(at);
            // Each block entity is kept as its own update packet, skipped when null; the game's
            // packet stores the block entities' update tags instead.
            Packet<ClientGamePacketListener> data = blockEntity.getUpdatePacket();
            if (data != null) blockEntities.add(data);
        }
    }

    public ChunkPos pos() {
        return pos;
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    public List<Packet<ClientGamePacketListener>> blockEntities() {
        return blockEntities;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
