/*
 * Builds one VTx power table per video part from its definition's link type, power values and
 * power levels, the part's supply power and its mass. It caches the table and reads the configured
 * power or gain for a tune through VtxPowerSettings.
 */
package de.synetra.propwash.video;

import de.synetra.propwash.api.part.VideoDefinition;
import de.synetra.propwash.api.part.VideoLink;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.sim.EnergyModel;
import de.synetra.propwash.video.vtx.VtxPowerSettings;
import de.synetra.propwash.video.vtx.VtxTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VTx Leistungstabellen je Videobaustein.
 */
public final class VtxTables {

    /**
     * Each table is built on the first request for its VideoType and reused afterwards.
     */
    private static final Map<VideoType, VtxTable> CACHE = new ConcurrentHashMap<>();

    private VtxTables() {}

    /** Tabelle zu diesem Videobaustein. Je Baustein gecacht. */
    public static VtxTable of(VideoType video) {
        return CACHE.computeIfAbsent(video, VtxTables::create);
    }

    private static VtxTable create(VideoType video) {
        VideoDefinition d = video.definition();
        return VtxTable.of(
            d.link() == VideoLink.DIGITAL,
            d.vtxPowerMw(),
            d.vtxLevelsMw(),
            EnergyModel.videoSupplyW(video),
            video.massGrams()
        );
    }

    /**
     * Eingestellte Sendeleistung in mW.
     */
    public static int configuredMw(Map<String, Float> tune, VideoType video) {
        VtxTable table = of(video);
        VtxPowerSettings.Selection selection = VtxPowerSettings.selection(tune, table);
        // Returns the power of the selected level index, whether or not the selection is auto.
        return table.levelMw(selection.index());
    }

    /** Verstaerkung der eingestellten Stufe in dB. Auto liefert 0. */
    public static double configuredGainDb(Map<String, Float> tune, VideoType video) {
        VtxTable table = of(video);
        VtxPowerSettings.Selection selection = VtxPowerSettings.selection(tune, table);
        // An auto selection reports 0 dB instead of the gain of its index, while configuredMw
        // still uses that index.
        return selection.auto() ? 0d : table.gainDb(selection.index());
    }
}
