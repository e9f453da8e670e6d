/*
 * Enumerates the bando families, each pairing a terrain kind with a largest allowed slope, and
 * maps them to and from lower-case keys derived from the constant names.
 */
package de.synetra.propwash.bando.plan;

import java.util.Locale;
import java.util.Optional;

/**
 * Familie einer Bando-Variante: Geländeart und größte zulässige Hangneigung.
 */
public enum BandoFamily
{
    FIELD(Terrain.LAND, 7),
    DESERT(Terrain.LAND, 12),
    SNOW(Terrain.LAND, 7),
    JUNGLE(Terrain.LAND, 12),
    /**
     * COAST is the only family with SHORE terrain, and its slope limit is 0.
     */
    COAST(Terrain.SHORE, 0),
    MOUNTAIN(Terrain.LAND, 22),
    SWAMP(Terrain.WETLAND, 8);

    /** Geländeart der Familie. */
    public enum Terrain { LAND, SHORE, WETLAND }

    private final Terrain terrain;
    private final int maxSlope;

    BandoFamily(Terrain terrain, int maxSlope)
    {
        this.terrain = terrain;
        this.maxSlope = maxSlope;
    }

    public String key()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    public Terrain terrain()
    {
        return terrain;
    }

    public int maxSlope()
    {
        return maxSlope;
    }

    /**
     * Linear search comparing lower-cased keys, so "field" matches but "FIELD" does not; an
     * unknown or null key yields an empty Optional.
     */
    public static Optional<BandoFamily> byKey(String key)
    {
        for (BandoFamily family : values())
        {
            if (family.key().equals(key)) return Optional.of(family);
        }
        return Optional.empty();
    }
}
