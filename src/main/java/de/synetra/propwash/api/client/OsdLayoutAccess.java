package de.synetra.propwash.api.client;

import de.synetra.propwash.apiimpl.client.ClientApiImpl;

/** Direkter Client-Zugriff auf die aktuelle OSD-Vorlage. */
public interface OsdLayoutAccess {

    /**
     * The layout in use now, as opposed to defaults().
     */
    OsdLayoutSpec current();

    OsdLayoutSpec defaults();

    /** Uebernimmt die Vorlage; false, wenn das nicht moeglich ist. */
    boolean apply(OsdLayoutSpec layout);

    /**
     * Runs the same check ClientApiImpl uses, so callers can test a layout before apply.
     */
    default boolean validate(OsdLayoutSpec layout) {
        return ClientApiImpl.validOsd(layout);
    }
}
