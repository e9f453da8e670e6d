package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

/** Maps a widget to the rectangle it occupies on screen. */
public interface WidgetViews {
    /** The widget's rectangle on screen, or {@code null} when it has none. */
    @Nullable ScreenRectangle widgetView(AbstractWidget widget);
}
