package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * <p>Controls with a split row (label kept left, value pinned right) implement this so the layout
 * can measure the label and value parts separately.</p>
 */
public interface LabeledValue {

	/** The left-aligned part of the split layout. */
	Component themeLabel();

	/** The right-aligned part of the split layout. */
	Component themeValue();

	/** Whether the control shows a value that differs from its default; none by default. */
	default boolean themeModified() {
		return false;
	}

	/** Split-layout label width that keeps both the label and the value readable. */
	default int themeLabelWidth(final int width) {
		// The value's text width plus 8 px is passed as the room reserved for the right-hand side.
		return ThemedWidgets.labelWidth(Minecraft.getInstance().font, themeLabel(), width,
				Minecraft.getInstance().font.width(themeValue()) + 8);
	}
}
