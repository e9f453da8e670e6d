// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import java.util.function.BooleanSupplier;

/** A key mapping that latches on press when its toggle option says so. */
public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int defaultValue, KeyMapping.Category category, BooleanSupplier needsToggle) {
        super(name, defaultValue, category);
        this.needsToggle = needsToggle;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) {
                super.setDown(!isDown());
            }
        } else {
            super.setDown(down);
        }
    }
}
