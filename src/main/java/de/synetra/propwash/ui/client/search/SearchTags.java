package de.synetra.propwash.ui.client.search;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Out-of-band search metadata for settings controls, keyed weakly by widget instance.
 *
 * <p>The index derives labels from the controls themselves; a tag overrides that with an
 * explicit label and extra keywords, or hides a control from the search results.
 */
public final class SearchTags {

    /** What the index reads for one control. */
    public record Tag(@Nullable Component label, List<Component> keywords, boolean hidden) {}

    /**
     * Weak keys: a tag lives only as long as its widget. Widgets created by each probe build need
     * no untagging.
     */
    private static final Map<AbstractWidget, Tag> TAGS = new WeakHashMap<>();

    private SearchTags() {
    }

    /**
     * Tags {@code widget} with an explicit search label plus searchable keywords (aliases).
     *
     * @param label   the label the index uses for this control.
     * @param aliases further search terms.
     * @return {@code widget}, for call-site chaining.
     */
    public static <T extends AbstractWidget> T label(T widget, Component label, Component... aliases) {
        // Replaces any earlier tag on the same widget, including a hide.
        TAGS.put(widget, new Tag(label, List.of(aliases), false));
        return widget;
    }

    /** Marks a control as hidden: it yields no search result of its own. */
    public static <T extends AbstractWidget> T hide(T widget) {
        // No label, so SettingsIndex.label() and locate() still fall back to the widget's own text
        // for a hidden control.
        TAGS.put(widget, new Tag(null, List.of(), true));
        return widget;
    }

    /** The tag for {@code widget}, or null when it was never tagged. */
    public static @Nullable Tag of(AbstractWidget widget) {
        return TAGS.get(widget);
    }
}
