package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoSystem;

import org.jspecify.annotations.Nullable;

/**
 * The video settings tab's visibility and lifecycle rules, keyed on the worn
 * goggles' system.
 */
public final class VideoTabRules {
    private VideoTabRules() {}

    /** Configuration requires worn goggles of any system. */
    public static boolean showsSettings(@Nullable VideoSystem worn) {
        return worn != null;
    }

    /**
     * Creative settings appear only while creative goggles are worn.
     */
    public static boolean showsCreative(@Nullable VideoSystem worn) {
        return worn == VideoSystem.CREATIVE;
    }

    /**
     * Seeds a fresh editing draft: defaults with the current creative settings
     * preserved when they are hidden, so a reset can never erase them.
     *
     * @return a private copy safe to edit and discard
     */
    public static VideoConfig defaults(VideoConfig current, @Nullable VideoSystem worn) {
        // Without goggles nothing is shown, so the draft is an unchanged copy of the current
        // settings.
        if (!showsSettings(worn)) {
            return current.copy();
        }

        VideoConfig draft = new VideoConfig();
        if (!showsCreative(worn)) {
            // Hidden creative settings carry over from the current config instead of taking
            // defaults.
            draft.keepCreative(current);
        }
        return draft;
    }

    /**
     * Produces a private validated snapshot to save. Hidden configuration
     * returns a copy of the stored value; hidden creative settings keep their
     * stored values.
     */
    public static VideoConfig saved(
            VideoConfig stored,
            VideoConfig draft,
            @Nullable VideoSystem worn
    ) {
        if (!showsSettings(worn)) {
            // Nothing was editable, so the stored value is saved unchanged and the draft is
            // ignored.
            return stored.copy();
        }

        VideoConfig saved = draft.copy();
        if (!showsCreative(worn)) {
            saved.keepCreative(stored);
        }
        // Validation runs only on a draft the user could edit.
        saved.validate();
        return saved;
    }
}
