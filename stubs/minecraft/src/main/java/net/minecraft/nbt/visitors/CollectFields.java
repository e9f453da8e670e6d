// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Copies only the selected fields out of a visited tag. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
    }

    /**
     * Unlike the game's version, which streams parse events and skips unselected data, this stub
     * is handed the whole loaded root and copies selected fields from it.
     */
    @Override
    public void visitRoot(Tag root) {
        CompoundTag collected = new CompoundTag();
        if (root instanceof CompoundTag compound) {
            for (FieldSelector selector : selectors) {
                CompoundTag source = compound;
                CompoundTag target = collected;
                for (String step : selector.path()) {
                    source = source == null ? null : source.getCompound(step).orElse(null);
                    if (source == null) {
                        break;
                    }
                    CompoundTag next = target.getCompound(step).orElse(null);
                    if (next == null) {
                        next = new CompoundTag();
                        target.put(step, next);
                    }
                    target = next;
                }
                Tag value = source == null ? null : source.get(selector.name());
                if (value != null && value.getType() == selector.type()) {
                    target.put(selector.name(), value.copy());
                }
            }
        }
        result = collected;
    }

    public Tag getResult() {
        return result;
    }
}
