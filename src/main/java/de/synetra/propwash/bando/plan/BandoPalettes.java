/*
 * Supplies fixed material palettes for each structure variant and turns seeds and coordinates into
 * repeatable block choices among them. Each palette maps Mat roles to weighted lists of
 * block-state strings. A caller takes a variant's palette with pick, asks it for a role's entries,
 * hashes a placement with hash, and passes both to pickIndex to get one entry. A role the palette
 * lacks falls back to the shared defaults, and a role marked none yields nothing. All palettes are
 * built once in static fields through chained set and none calls, and allStates collects every
 * state string these tables can emit.
 */
package de.synetra.propwash.bando.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The theme layer: every compound variant owns tuned {@link Palette}s that map
 * each {@link Mat} role to a weighted state distribution. The kit names
 * <i>what</i> goes where (walls, roof, beams); the palette decides the
 * <i>substance</i>. Palettes are immutable data.
 *
 * <p>Each variant ships one or more palettes and a structure settles on one of
 * them — {@link #pick(BandoVariant, long)} by its seed. Any {@link Mat} a palette
 * does not name falls back to {@link #defaults()}.
 */
public final class BandoPalettes {

    /** One weighted swatch: a blockstate string and its relative weight. */
    public record Entry(String state, int weight) {}

    /** A named palette mapping roles to weighted entries. */
    public static final class Palette {
        /**
         * Label given at construction, such as "barn_red"; no lookup in this class reads it.
         */
        private final String name;
        /**
         * An absent key means the role inherits DEFAULTS, and a key holding an empty list means
         * the role is suppressed, so entries treats the two cases differently. As an EnumMap it
         * iterates in Mat declaration order, which fixes the order in which allStates meets each
         * palette's states.
         */
        private final Map<Mat, List<Entry>> roles = new EnumMap<>(Mat.class);

        /**
         * Private, so palettes are created only by the static tables in BandoPalettes; other code
         * reaches them through of, pick and defaults.
         */
        private Palette(String name) {
            this.name = name;
        }

        /**
         * Returns the construction-time label unchanged.
         */
        public String name() {
            return name;
        }

        /** Assign a role's weighted states: {@code (state, weight)} pairs. */
        Palette set(Mat mat, Object... weighted) {
            // Gathers the decoded pairs before one immutable copy is stored, so a failed cast
            // partway through leaves the role's previous value untouched.
            List<Entry> entries = new ArrayList<>();
            // Steps two slots at a time, reading a state at i and its weight at i + 1. An odd
            // number of arguments throws ArrayIndexOutOfBoundsException on the last read, and a
            // misplaced type throws ClassCastException. Because every call runs inside a static
            // initializer, either error surfaces as a failure to initialise the class.
            for (int i = 0; i < weighted.length; i += 2) {
                // Integer literals in the varargs arrive boxed, so the cast and auto-unboxing
                // restore the int weight. A weight of zero is stored as given, and pickIndex never
                // lands on such an entry.
                entries.add(new Entry((String) weighted[i], (Integer) weighted[i + 1]));
            }
            // List.copyOf stores an unmodifiable list, so callers of entries cannot change the
            // palette through the returned list. Calling set again for the same role replaces the
            // earlier list rather than merging with it.
            roles.put(mat, List.copyOf(entries));
            // Returning this lets the tables below chain set and none calls on one new Palette
            // expression.
            return this;
        }

        /** Suppress a role entirely: it is explicitly empty rather than
         *  inheriting the {@link #defaults()}. */
        Palette none(Mat mat) {
            // Stores an empty list rather than removing the key, because entries only falls back
            // when the key is absent. For example, the factory palette's none(Mat.MOSS) makes
            // entries(Mat.MOSS) return an empty list instead of the default moss carpet. pickIndex
            // then returns -1 for that role.
            roles.put(mat, List.of());
            // Returns this so the call can close a chain, as in .none(Mat.MOSS).none(Mat.VINE).
            return this;
        }

        /** The weighted entries for a role — this palette's own, else the shared
         *  default, else empty. An explicitly-empty role yields nothing. */
        public List<Entry> entries(Mat mat) {
            // Looks up only this palette's own map first; a null result means the role was never
            // set or suppressed here.
            List<Entry> own = roles.get(mat);
            // Any present value wins, including an empty list from none. For example,
            // barn_spruce's own CARGO list (hay 3, stripped spruce 1) shadows the default hay-only
            // list.
            if (own != null) return own;
            // Reads DEFAULTS at call time rather than at construction, so palettes built during
            // static initialisation never depend on DEFAULTS already holding its entries. For
            // example, barn_spruce sets no FOUNDATION, so it gets the defaults' cobblestone 3,
            // stone bricks 2, polished andesite 1.
            List<Entry> fallback = DEFAULTS.roles.get(mat);
            // A role set neither here nor in DEFAULTS yields an empty list rather than null. For
            // example, barn_spruce asking for PIPE or TANK gets an empty list. When called on
            // DEFAULTS itself, the fallback is the same map, so a missing role also ends here.
            return fallback == null ? List.of() : fallback;
        }

        /** The role→entries map as defined (not default-filled). */
        public Map<Mat, List<Entry>> roles() {
            // Returns a read-only view over the live map rather than a copy. Roles the palette
            // inherits are absent from it, and roles suppressed with none appear with an empty
            // list.
            return Collections.unmodifiableMap(roles);
        }
    }

    /**
     * No instances: all access goes through the static methods and tables.
     */
    private BandoPalettes() {}

    /** The palettes for {@code variant}. */
    public static List<Palette> of(BandoVariant variant) {
        // A switch expression over an enum with no default must name every BandoVariant constant.
        // Adding a variant therefore fails to compile until it gets a case here and a palette
        // list. Each case returns the shared unmodifiable list, and the position of a palette in
        // that list is what pick indexes.
        return switch (variant) {
            case BARN -> BARN;
            case WAREHOUSE -> WAREHOUSE;
            // FACTORY, REFINERY, CONCRETE_FRAME and SUNKEN_WAREHOUSE hold one palette each, so
            // pick returns that palette for any seed. The other variants hold two.
            case FACTORY -> FACTORY;
            case WATER_TOWER -> WATER_TOWER;
            case REFINERY -> REFINERY;
            case COLLAPSED_HALL -> COLLAPSED_HALL;
            case CONCRETE_FRAME -> CONCRETE_FRAME;
            case PIER -> PIER;
            case PLATFORM -> PLATFORM;
            case MINE_HEAD -> MINE_HEAD;
            // Every list returned here has at least one palette, which pick relies on because
            // floorMod by a size of zero would throw ArithmeticException.
            case SUNKEN_WAREHOUSE -> SUNKEN_WAREHOUSE;
        };
    }

    /** The palette a structure uses: a deterministic pick from {@link #of},
     *  keyed off the bits of {@code seed} above bit 17. */
    public static Palette pick(BandoVariant variant, long seed) {
        // The options come from of, so the variant-to-list mapping and each list's order decide
        // the result. With one palette, index 0 is chosen whatever the seed.
        List<Palette> options = of(variant);
        // The unsigned shift drops the low 17 bits and always yields a non-negative value, so the
        // index lies in [0, size). For example, a seed of 0x60000 (393216) shifts down to 3, and
        // with two palettes that picks index 1. Changing the shift or reordering a variant's list
        // reassigns the palette for every existing seed.
        return options.get(Math.floorMod(seed >>> 17, options.size()));
    }

    // ── the fallback every palette inherits from ───────────────────────────

    /** Universal role fallbacks. A palette's own entries shadow these per role. */
    public static Palette defaults() {
        // Returns the shared DEFAULTS palette itself. Its roles() view lists only the roles it
        // sets; roles it lacks are also empty through its own entries, since that lookup falls
        // back to the same map.
        return DEFAULTS;
    }

    // ── full state set ─────────────────────────────────────────────────────

    /** Every block state any palette (or the universal defaults) can emit. */
    public static Set<String> allStates() {
        // LinkedHashSet drops duplicate strings and keeps first-seen order. For example,
        // cobblestone appears only at the point where the defaults' FOUNDATION list first adds it.
        // A new set is built on each call.
        Set<String> states = new LinkedHashSet<>();
        // Goes through entries on DEFAULTS for every Mat. Roles the defaults do not set, such as
        // FLOOR or WALL, contribute nothing because that lookup ends in an empty list.
        for (Mat m : Mat.values()) for (Entry e : DEFAULTS.entries(m)) states.add(e.state());
        // Walks variants in enum order and palettes in list order, but reads each palette's own
        // map rather than entries. Inherited defaults were already added above, and roles
        // suppressed with none add nothing because their lists are empty.
        for (BandoVariant v : BandoVariant.values())
            for (Palette p : of(v))
                for (List<Entry> es : p.roles.values()) for (Entry e : es) states.add(e.state());
        // The set can hold states that no generated structure ends up placing, since it lists
        // everything the tables name.
        return states;
    }

    // ── the deterministic weighted pick ────────────────────────────────────

    /** Index into a weighted list for a {@code hash}: the hash modulo total
     *  weight, walked cumulatively. Roughly {@code weight_i/total} of hashes land
     *  on entry {@code i}. Returns {@code -1} for an empty/zero-weight list. */
    public static int pickIndex(List<Entry> entries, long hash) {
        // Sums the weights in an int, once per call; nothing is cached between calls.
        int total = 0;
        for (Entry e : entries) total += e.weight();
        // An empty list, for example a role suppressed with none, returns -1, as does a list whose
        // weights sum to zero or less. The caller must check for -1 before indexing.
        if (total <= 0) return -1;
        // floorMod with a positive long divisor gives a value in [0, total) even for a negative
        // hash. The int cast is exact because that value is below an int total. Values from hash
        // are already non-negative, so this is then plain modulo.
        int r = (int) Math.floorMod(hash, (long) total);
        // Walks the running total so each entry owns a run of remainders as wide as its weight.
        // For example, barn_spruce's WALL weights 6, 2 and 1 give a total of 9. Remainders 0 to 5
        // pick planks, 6 to 7 pick dark oak, and 8 picks stripped wood. A hash of 43 leaves r = 7,
        // which falls to -1 at the second entry and returns index 1.
        for (int i = 0; i < entries.size(); i++) {
            r -= entries.get(i).weight();
            // An entry with weight zero never turns a non-negative r negative, so it is never
            // chosen.
            if (r < 0) return i;
        }
        // With positive weights the loop always returns, because r starts below the total. This
        // line returns the last index whenever the walk ends without r dropping below zero.
        return entries.size() - 1;
    }

    /** A seeded, non-negative 63-bit hash for one placement (murmur3-style
     *  finalizer) — the same (seed, x, y, z) always picks the same block, and a
     *  region of the surface shows a weighted <i>mix</i> rather than one
     *  repeated block. */
    public static long hash(long seed, int x, int y, int z) {
        // Combines the seed with each coordinate, each multiplied by its own 64-bit constant. Each
        // int coordinate is widened to long before the product, which wraps in 64 bits. Distinct
        // multipliers keep a swap of x and z from giving the same value in general.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        // The xor-shift and multiply rounds follow the 64-bit Murmur3 finalizer. They spread every
        // input bit over the whole word, so neighbouring coordinates produce unrelated remainders
        // in pickIndex rather than stripes.
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L;
        // The final xor-shift completes the finalizer's three shift steps; without it the high
        // bits of the last product would not feed back into the low bits that pickIndex's modulo
        // mostly reads.
        h ^= h >>> 33;
        // Clearing the sign bit keeps the result non-negative in 63 bits. The method keeps no
        // state, so identical (seed, x, y, z) always give the same value and hence the same block.
        return h & Long.MAX_VALUE;
    }

    // ══════════════════════════════ defaults ═══════════════════════════════

    private static final Palette DEFAULTS = new Palette("defaults")
            .set(Mat.WATER, "minecraft:water", 1)
            // Decoration roles: plain vanilla blocks for the functional pieces
            // (chests/ladders/chains) and organic scatter (vines, foliage, floats).
            .set(Mat.CHEST, "minecraft:chest", 1)
            .set(Mat.LADDER, "minecraft:ladder", 1)
            .set(Mat.CHAIN, "minecraft:iron_chain", 1)
            .set(Mat.VINE, "minecraft:vine", 1)
            .set(Mat.MOSS, "minecraft:moss_carpet", 1)
            .set(Mat.FLOAT, "minecraft:lily_pad", 1)
            // Persistent so it never decays to bare stems.
            .set(Mat.FOLIAGE, "minecraft:oak_leaves[persistent=true]", 1)
            .set(Mat.WINDOW, "minecraft:glass_pane", 1)
            // Structured tier — a neutral cool weathering mix.
            .set(Mat.FOUNDATION, "minecraft:cobblestone", 3,
                    "minecraft:stone_bricks", 2, "minecraft:polished_andesite", 1)
            .set(Mat.DEBRIS, "minecraft:cobblestone", 3,
                    "minecraft:polished_andesite", 2, "minecraft:mossy_cobblestone", 1)
            .set(Mat.DEBRIS_LOW, "minecraft:cobblestone_slab", 3,
                    "minecraft:andesite_slab", 2, "minecraft:smooth_stone_slab", 1)
            // Iron bars for open bracing and railings.
            .set(Mat.RAIL, "minecraft:iron_bars", 1)
            .set(Mat.BRACE, "minecraft:iron_bars", 1)
            // Generic cargo stand-in; gravel yard reads as a rubble lot.
            .set(Mat.CARGO, "minecraft:hay_block", 1)
            .set(Mat.YARD, "minecraft:gravel", 1);

    // ═════════════════════════════════ barn ═════════════════════════════════

    private static final List<Palette> BARN = List.of(
            // 0 spruce clapboard (planks walls, dark-oak roof).
            new Palette("barn_spruce")
                    .set(Mat.YARD, "minecraft:dirt_path", 4,       // trodden track, hard-packed lot
                            "minecraft:gravel", 2, "minecraft:packed_mud", 1)
                    .set(Mat.FLOOR, "minecraft:spruce_planks", 4,  // weathered plank floor
                            "minecraft:packed_mud", 2, "minecraft:dark_oak_planks", 1)
                    // spruce weather-boarding with the odd stripped board
                    .set(Mat.WALL, "minecraft:spruce_planks", 6,
                            "minecraft:dark_oak_planks", 2, "minecraft:stripped_spruce_wood", 1)
                    .set(Mat.WALL_ALT, "minecraft:spruce_planks", 1)
                    .set(Mat.COLUMN, "minecraft:stripped_spruce_log", 3, "minecraft:spruce_log", 1)  // frame posts
                    .set(Mat.BEAM, "minecraft:spruce_log", 3, "minecraft:stripped_spruce_log", 1)
                    .set(Mat.ROOF_STEP, "minecraft:dark_oak_stairs", 5,        // weathered shingle render
                            "minecraft:spruce_stairs", 2, "minecraft:mossy_cobblestone_stairs", 1)
                    .set(Mat.ROOF, "minecraft:dark_oak_slab", 1)
                    .set(Mat.TRIM, "minecraft:spruce_planks", 1)
                    .set(Mat.CATWALK, "minecraft:spruce_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:spruce_fence", 1)
                    .set(Mat.STACK, "minecraft:stone_bricks", 4,
                            "minecraft:cracked_stone_bricks", 2, "minecraft:mossy_stone_bricks", 1)
                    .set(Mat.DEBRIS, "minecraft:spruce_planks", 2, "minecraft:cobblestone", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:spruce_slab", 3, "minecraft:dark_oak_slab", 2)
                    .set(Mat.CARGO, "minecraft:hay_block", 3, "minecraft:stripped_spruce_wood", 1),
            // 1 red barn — mangrove/oak shell under deepslate shingle.
            new Palette("barn_red")
                    .set(Mat.YARD, "minecraft:dirt_path", 4, "minecraft:gravel", 1)
                    .set(Mat.FLOOR, "minecraft:oak_planks", 3, "minecraft:packed_mud", 2)
                    .set(Mat.WALL, "minecraft:mangrove_planks", 6,
                            "minecraft:stripped_mangrove_wood", 1, "minecraft:spruce_planks", 1)
                    .set(Mat.WALL_ALT, "minecraft:mangrove_planks", 1)
                    .set(Mat.COLUMN, "minecraft:stripped_dark_oak_log", 3, "minecraft:dark_oak_log", 1)
                    .set(Mat.BEAM, "minecraft:dark_oak_log", 2, "minecraft:stripped_dark_oak_log", 1)
                    .set(Mat.ROOF_STEP, "minecraft:deepslate_tile_stairs", 4,
                            "minecraft:cobbled_deepslate_stairs", 2, "minecraft:dark_oak_stairs", 1)
                    .set(Mat.ROOF, "minecraft:deepslate_tile_slab", 1)
                    .set(Mat.TRIM, "minecraft:white_terracotta", 1)
                    .set(Mat.CATWALK, "minecraft:oak_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:dark_oak_fence", 1)
                    .set(Mat.STACK, "minecraft:white_terracotta", 3,
                            "minecraft:light_gray_terracotta", 1, "minecraft:bricks", 1)
                    .set(Mat.DEBRIS, "minecraft:mangrove_planks", 2, "minecraft:cobblestone", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:mangrove_slab", 2, "minecraft:deepslate_tile_slab", 1)
                    .set(Mat.CARGO, "minecraft:hay_block", 1));

    // ══════════════════════════════ warehouse ══════════════════════════════

    private static final List<Palette> WAREHOUSE = List.of(
            // 0 oxidized industrial copper.
            new Palette("warehouse_copper")
                    .set(Mat.YARD, "minecraft:gravel", 3, "minecraft:dirt_path", 2, "minecraft:polished_andesite", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_stone", 4, "minecraft:polished_andesite", 5, "minecraft:cobblestone", 1)
                    // concrete and stone-brick walls, weathering copper panels as the alternate
                    .set(Mat.WALL, "minecraft:light_gray_concrete", 4, "minecraft:stone_bricks", 2, "minecraft:cracked_stone_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:waxed_weathered_cut_copper", 3,
                            "minecraft:waxed_exposed_cut_copper", 2, "minecraft:waxed_oxidized_cut_copper", 1)
                    .set(Mat.COLUMN, "minecraft:polished_basalt", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.ROOF, "minecraft:waxed_weathered_cut_copper_slab", 3,
                            "minecraft:waxed_oxidized_cut_copper_slab", 2, "minecraft:smooth_stone_slab", 1)
                    .set(Mat.ROOF_STEP, "minecraft:waxed_weathered_cut_copper_stairs", 1)
                    .set(Mat.TRIM, "minecraft:polished_basalt", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_weathered_copper_grate", 1)
                    .set(Mat.CARGO, "minecraft:stripped_spruce_wood", 2, "minecraft:hay_block", 1,
                            "minecraft:waxed_copper_grate", 1),
            // 1 brick and concrete.
            new Palette("warehouse_concrete")
                    .set(Mat.YARD, "minecraft:gravel", 2, "minecraft:dirt_path", 2, "minecraft:cobblestone", 1)
                    .set(Mat.FLOOR, "minecraft:gray_concrete", 2, "minecraft:polished_andesite", 5)
                    .set(Mat.WALL, "minecraft:bricks", 4, "minecraft:light_gray_concrete", 2)
                    .set(Mat.WALL_ALT, "minecraft:white_concrete", 2, "minecraft:light_gray_concrete", 2,
                            "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.COLUMN, "minecraft:light_gray_concrete", 3, "minecraft:polished_andesite", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.ROOF, "minecraft:smooth_stone_slab", 3, "minecraft:light_gray_concrete_slab", 2)
                    .set(Mat.ROOF_STEP, "minecraft:light_gray_concrete_stairs", 1)
                    .set(Mat.TRIM, "minecraft:light_gray_concrete", 1)
                    .set(Mat.CATWALK, "minecraft:smooth_stone_slab[type=top]", 1)
                    .set(Mat.CARGO, "minecraft:stripped_oak_wood", 2, "minecraft:hay_block", 1));

    // ═══════════════════════════════ factory ═══════════════════════════════

    private static final List<Palette> FACTORY = List.of(
            // 0 brick and exposed copper on a sandstone yard.
            new Palette("factory_rust")
                    .set(Mat.YARD, "minecraft:smooth_sandstone", 2, "minecraft:cut_sandstone", 1, "minecraft:sandstone", 2)
                    .set(Mat.FLOOR, "minecraft:smooth_sandstone", 3, "minecraft:cut_sandstone", 2, "minecraft:terracotta", 2)
                    .set(Mat.FOUNDATION, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.WALL, "minecraft:bricks", 4, "minecraft:terracotta", 2, "minecraft:brown_terracotta", 1, "minecraft:mud_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:waxed_exposed_cut_copper", 4, "minecraft:waxed_weathered_cut_copper", 1)
                    .set(Mat.COLUMN, "minecraft:polished_basalt", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.ROOF_STEP, "minecraft:waxed_exposed_cut_copper_stairs", 4, "minecraft:brick_stairs", 1)
                    .set(Mat.ROOF, "minecraft:waxed_exposed_cut_copper_slab", 1)
                    .set(Mat.TRIM, "minecraft:chiseled_sandstone", 1)
                    .set(Mat.STACK, "minecraft:bricks", 5, "minecraft:terracotta", 1, "minecraft:mud_bricks", 1)
                    .set(Mat.PIPE, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_exposed_copper_grate", 1)
                    .set(Mat.DEBRIS, "minecraft:bricks", 2, "minecraft:sandstone", 2, "minecraft:terracotta", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:sandstone_slab", 2, "minecraft:brick_slab", 2)
                    .set(Mat.CARGO, "minecraft:cauldron", 3, "minecraft:stripped_acacia_wood", 1)
                    // dry palette: no moss, vines or foliage
                    .none(Mat.MOSS).none(Mat.VINE).none(Mat.FOLIAGE));

    // ═════════════════════════════ water tower ═════════════════════════════

    private static final List<Palette> WATER_TOWER = List.of(
            // 0 timber tower with a wooden tank on dark-oak legs.
            new Palette("water_tower_wood")
                    .set(Mat.YARD, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_sandstone", 3, "minecraft:cut_sandstone", 1)
                    .set(Mat.FOUNDATION, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.COLUMN, "minecraft:stripped_dark_oak_log", 1)
                    .set(Mat.BEAM, "minecraft:dark_oak_log", 1)
                    .set(Mat.BRACE, "minecraft:dark_oak_fence", 1)
                    .set(Mat.TANK, "minecraft:stripped_spruce_wood", 3, "minecraft:spruce_planks", 2)
                    .set(Mat.ROOF, "minecraft:dark_oak_slab", 2, "minecraft:spruce_slab", 1)
                    .set(Mat.CATWALK, "minecraft:spruce_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:dark_oak_fence", 1)
                    .set(Mat.WALL, "minecraft:terracotta", 2, "minecraft:orange_terracotta", 1, "minecraft:bricks", 1)
                    .set(Mat.PIPE, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.CARGO, "minecraft:cauldron", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:sandstone_slab", 1)
                    .none(Mat.MOSS).none(Mat.VINE).none(Mat.FOLIAGE),
            // 1 copper-clad tank on basalt legs.
            new Palette("water_tower_steel")
                    .set(Mat.YARD, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_sandstone", 2, "minecraft:terracotta", 1)
                    .set(Mat.FOUNDATION, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.COLUMN, "minecraft:polished_basalt", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.TANK, "minecraft:waxed_exposed_cut_copper", 4, "minecraft:waxed_weathered_cut_copper", 1)
                    .set(Mat.ROOF, "minecraft:waxed_exposed_cut_copper_slab", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_exposed_copper_grate", 1)
                    .set(Mat.WALL, "minecraft:bricks", 2, "minecraft:terracotta", 1)
                    .set(Mat.PIPE, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.CARGO, "minecraft:cauldron", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:sandstone_slab", 1)
                    .none(Mat.MOSS).none(Mat.VINE).none(Mat.FOLIAGE));

    // ══════════════════════════════ refinery ═══════════════════════════════

    private static final List<Palette> REFINERY = List.of(
            // 0 sandstone yard with copper stacks and pipes.
            new Palette("refinery")
                    .set(Mat.YARD, "minecraft:smooth_sandstone", 2, "minecraft:sandstone", 2, "minecraft:terracotta", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_sandstone", 2, "minecraft:polished_andesite", 2, "minecraft:terracotta", 1)
                    .set(Mat.FOUNDATION, "minecraft:sandstone", 2, "minecraft:smooth_sandstone", 1)
                    .set(Mat.TANK, "minecraft:white_terracotta", 3, "minecraft:light_gray_concrete", 2, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.ROOF, "minecraft:smooth_stone_slab", 2, "minecraft:waxed_exposed_cut_copper_slab", 1)
                    .set(Mat.STACK, "minecraft:waxed_exposed_cut_copper", 3, "minecraft:polished_andesite", 1)
                    .set(Mat.TRIM, "minecraft:red_concrete", 1)
                    .set(Mat.COLUMN, "minecraft:polished_basalt", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.PIPE, "minecraft:waxed_exposed_cut_copper", 3, "minecraft:waxed_weathered_cut_copper", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_exposed_copper_grate", 1)
                    .set(Mat.WALL, "minecraft:bricks", 2, "minecraft:terracotta", 1)
                    .set(Mat.CARGO, "minecraft:cauldron", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:sandstone_slab", 1)
                    .none(Mat.MOSS).none(Mat.VINE).none(Mat.FOLIAGE));

    // ═══════════════════════════ collapsed hall ════════════════════════════

    private static final List<Palette> COLLAPSED_HALL = List.of(
            // 0 ice rink hall — spruce timber in the cold.
            new Palette("hall_rink")
                    .set(Mat.YARD, "minecraft:gravel", 2, "minecraft:polished_andesite", 1, "minecraft:cobblestone", 1)
                    .set(Mat.FLOOR, "minecraft:packed_ice", 3, "minecraft:polished_andesite", 1)
                    .set(Mat.WALL, "minecraft:stone_bricks", 3, "minecraft:cracked_stone_bricks", 2, "minecraft:polished_andesite", 1)
                    .set(Mat.WALL_ALT, "minecraft:spruce_planks", 2, "minecraft:stripped_spruce_wood", 1)
                    .set(Mat.COLUMN, "minecraft:polished_deepslate", 2, "minecraft:deepslate_bricks", 1)
                    .set(Mat.BEAM, "minecraft:stripped_spruce_log", 1)
                    .set(Mat.ROOF, "minecraft:spruce_slab", 2, "minecraft:deepslate_tile_slab", 2)
                    .set(Mat.ROOF_STEP, "minecraft:spruce_stairs", 1)
                    .set(Mat.TRIM, "minecraft:spruce_planks", 1)
                    .set(Mat.CATWALK, "minecraft:spruce_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:spruce_fence", 1)
                    .set(Mat.DEBRIS, "minecraft:snow[layers=8]", 2, "minecraft:packed_ice", 1, "minecraft:cobblestone", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:snow[layers=3]", 2, "minecraft:spruce_slab", 1, "minecraft:deepslate_tile_slab", 1)
                    .set(Mat.MOSS, "minecraft:snow[layers=1]", 1)
                    .set(Mat.CARGO, "minecraft:stripped_spruce_wood", 1)
                    .none(Mat.VINE).none(Mat.FOLIAGE),
            // 1 brick depot under snow.
            new Palette("hall_depot")
                    .set(Mat.YARD, "minecraft:gravel", 2, "minecraft:polished_andesite", 1)
                    .set(Mat.FLOOR, "minecraft:polished_andesite", 3, "minecraft:smooth_stone", 1)
                    .set(Mat.WALL, "minecraft:bricks", 3, "minecraft:stone_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:white_concrete", 2, "minecraft:light_gray_concrete", 1)
                    .set(Mat.COLUMN, "minecraft:polished_deepslate", 1)
                    .set(Mat.BEAM, "minecraft:stripped_spruce_log", 2, "minecraft:polished_basalt", 1)
                    .set(Mat.ROOF, "minecraft:deepslate_tile_slab", 1)
                    .set(Mat.ROOF_STEP, "minecraft:deepslate_tile_stairs", 1)
                    .set(Mat.TRIM, "minecraft:polished_deepslate", 1)
                    .set(Mat.CATWALK, "minecraft:spruce_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:iron_bars", 1)
                    .set(Mat.DEBRIS, "minecraft:snow[layers=8]", 2, "minecraft:bricks", 1, "minecraft:packed_ice", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:snow[layers=3]", 2, "minecraft:brick_slab", 1)
                    .set(Mat.MOSS, "minecraft:snow[layers=1]", 1)
                    .set(Mat.CARGO, "minecraft:stripped_spruce_wood", 1)
                    .none(Mat.VINE).none(Mat.FOLIAGE));

    // ═══════════════════════════ concrete frame ════════════════════════════

    private static final List<Palette> CONCRETE_FRAME = List.of(
            // 0 overgrown concrete frame.
            new Palette("frame_concrete")
                    .set(Mat.YARD, "minecraft:cobblestone", 2, "minecraft:mossy_cobblestone", 2, "minecraft:dirt_path", 2)
                    .set(Mat.FLOOR, "minecraft:light_gray_concrete", 4, "minecraft:gray_concrete", 1, "minecraft:mossy_cobblestone", 1, "minecraft:polished_andesite", 1)
                    .set(Mat.COLUMN, "minecraft:light_gray_concrete", 4, "minecraft:gray_concrete", 1, "minecraft:mossy_stone_bricks", 1)
                    .set(Mat.BEAM, "minecraft:light_gray_concrete", 4, "minecraft:cracked_stone_bricks", 1, "minecraft:mossy_stone_bricks", 1)
                    .set(Mat.WALL, "minecraft:stone_bricks", 2, "minecraft:mossy_stone_bricks", 2, "minecraft:cracked_stone_bricks", 1)
                    .set(Mat.ROOF_STEP, "minecraft:light_gray_concrete_stairs", 2, "minecraft:stone_brick_stairs", 1)
                    .set(Mat.FOLIAGE, "minecraft:jungle_leaves[persistent=true]", 3, "minecraft:azalea_leaves[persistent=true]", 1, "minecraft:flowering_azalea_leaves[persistent=true]", 1)
                    .set(Mat.DEBRIS, "minecraft:mossy_cobblestone", 2, "minecraft:cobblestone", 1, "minecraft:light_gray_concrete", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:light_gray_concrete_slab", 2, "minecraft:mossy_cobblestone_slab", 2)
                    .set(Mat.CARGO, "minecraft:mossy_cobblestone", 1));

    // ═════════════════════════════════ pier ═════════════════════════════════

    private static final List<Palette> PIER = List.of(
            // 0 dark timber over mortared stone.
            new Palette("pier_wood")
                    .set(Mat.FOUNDATION, "minecraft:stone_bricks", 3, "minecraft:mossy_stone_bricks", 2, "minecraft:cobblestone", 1)
                    .set(Mat.FLOOR, "minecraft:spruce_planks", 4, "minecraft:dark_oak_planks", 1, "minecraft:oak_planks", 1)
                    .set(Mat.COLUMN, "minecraft:spruce_log", 3, "minecraft:dark_oak_log", 1)
                    .set(Mat.BEAM, "minecraft:dark_oak_log", 2, "minecraft:spruce_log", 1)
                    .set(Mat.RAIL, "minecraft:spruce_fence", 3, "minecraft:oak_fence", 1)
                    .set(Mat.TRIM, "minecraft:lantern", 1)
                    .set(Mat.WALL, "minecraft:spruce_planks", 2, "minecraft:stripped_spruce_wood", 1)
                    .set(Mat.WALL_ALT, "minecraft:stripped_spruce_wood", 1)
                    .set(Mat.ROOF, "minecraft:dark_oak_slab", 1)
                    // cargo reads as dried kelp bales
                    .set(Mat.CARGO, "minecraft:dried_kelp_block", 2, "minecraft:stripped_spruce_wood", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:spruce_slab", 1),
            // 1 oak deck on stone piers.
            new Palette("pier_stone")
                    .set(Mat.FOUNDATION, "minecraft:stone_bricks", 2, "minecraft:mossy_stone_bricks", 2)
                    .set(Mat.FLOOR, "minecraft:oak_planks", 3, "minecraft:spruce_planks", 1)
                    .set(Mat.COLUMN, "minecraft:stone_bricks", 2, "minecraft:mossy_stone_bricks", 1)
                    .set(Mat.BEAM, "minecraft:stripped_oak_log", 1)
                    .set(Mat.RAIL, "minecraft:oak_fence", 1)
                    .set(Mat.TRIM, "minecraft:lantern", 1)
                    .set(Mat.WALL, "minecraft:oak_planks", 2, "minecraft:stripped_oak_wood", 1)
                    .set(Mat.WALL_ALT, "minecraft:white_terracotta", 1)
                    .set(Mat.ROOF, "minecraft:deepslate_tile_slab", 1)
                    .set(Mat.CARGO, "minecraft:dried_kelp_block", 2, "minecraft:stripped_oak_wood", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:oak_slab", 1));

    // ═══════════════════════════════ platform ═══════════════════════════════

    private static final List<Palette> PLATFORM = List.of(
            // 0 rusted copper gantry.
            new Palette("platform_rust")
                    .set(Mat.COLUMN, "minecraft:waxed_exposed_cut_copper", 3, "minecraft:waxed_weathered_cut_copper", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_stone", 2, "minecraft:polished_andesite", 2, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_exposed_copper_grate", 1)
                    .set(Mat.TRIM, "minecraft:red_concrete", 1)
                    .set(Mat.WALL_ALT, "minecraft:orange_concrete", 1)
                    .set(Mat.ROOF_STEP, "minecraft:andesite_stairs", 1)
                    .set(Mat.CARGO, "minecraft:cauldron", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:smooth_stone_slab", 1),
            // 1 warning-yellow columns.
            new Palette("platform_yellow")
                    .set(Mat.COLUMN, "minecraft:yellow_concrete", 3, "minecraft:waxed_exposed_cut_copper", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.FLOOR, "minecraft:smooth_stone", 3, "minecraft:polished_andesite", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_weathered_copper_grate", 1)
                    .set(Mat.TRIM, "minecraft:white_concrete", 1)
                    .set(Mat.WALL_ALT, "minecraft:blue_concrete", 1)
                    .set(Mat.ROOF_STEP, "minecraft:polished_andesite_stairs", 1)
                    .set(Mat.CARGO, "minecraft:cauldron", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:smooth_stone_slab", 1));

    // ═══════════════════════════════ mine head ══════════════════════════════

    private static final List<Palette> MINE_HEAD = List.of(
            // 0 timber-braced mine head.
            new Palette("mine_wood")
                    .set(Mat.YARD, "minecraft:gravel", 3, "minecraft:cobblestone", 1, "minecraft:polished_andesite", 1)
                    .set(Mat.FLOOR, "minecraft:cobblestone", 3, "minecraft:stone_bricks", 2, "minecraft:polished_andesite", 1)
                    .set(Mat.FOUNDATION, "minecraft:cobblestone", 2, "minecraft:stone_bricks", 2)
                    .set(Mat.COLUMN, "minecraft:stripped_dark_oak_log", 3, "minecraft:dark_oak_log", 1)
                    .set(Mat.BEAM, "minecraft:dark_oak_log", 1)
                    .set(Mat.BRACE, "minecraft:dark_oak_fence", 1)
                    .set(Mat.TRIM, "minecraft:polished_deepslate", 1)
                    .set(Mat.CATWALK, "minecraft:dark_oak_planks", 1)
                    .set(Mat.RAIL, "minecraft:dark_oak_fence", 1)
                    .set(Mat.WALL, "minecraft:cobblestone", 3, "minecraft:mossy_cobblestone", 1, "minecraft:stone_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:dark_oak_planks", 1)
                    .set(Mat.ROOF_STEP, "minecraft:dark_oak_stairs", 3, "minecraft:cobbled_deepslate_stairs", 1)
                    .set(Mat.ROOF, "minecraft:dark_oak_planks", 1)
                    .set(Mat.STACK, "minecraft:bricks", 1)
                    .set(Mat.DEBRIS, "minecraft:cobblestone", 2, "minecraft:polished_andesite", 1, "minecraft:polished_tuff", 1)
                    .set(Mat.CARGO, "minecraft:polished_tuff", 1, "minecraft:stripped_spruce_wood", 1),
            // 1 basalt-and-brick mine head.
            new Palette("mine_steel")
                    .set(Mat.YARD, "minecraft:gravel", 3, "minecraft:polished_andesite", 1)
                    .set(Mat.FLOOR, "minecraft:stone_bricks", 3, "minecraft:cracked_stone_bricks", 1)
                    .set(Mat.FOUNDATION, "minecraft:stone_bricks", 2, "minecraft:cobblestone", 1)
                    .set(Mat.COLUMN, "minecraft:polished_basalt", 1)
                    .set(Mat.BEAM, "minecraft:polished_basalt", 1)
                    .set(Mat.TRIM, "minecraft:red_terracotta", 1)
                    .set(Mat.CATWALK, "minecraft:waxed_weathered_copper_grate", 1)
                    .set(Mat.WALL, "minecraft:bricks", 3, "minecraft:stone_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:waxed_weathered_cut_copper", 1)
                    .set(Mat.ROOF_STEP, "minecraft:deepslate_tile_stairs", 1)
                    .set(Mat.ROOF, "minecraft:deepslate_tiles", 1)
                    .set(Mat.STACK, "minecraft:bricks", 1)
                    .set(Mat.DEBRIS, "minecraft:cobblestone", 2, "minecraft:polished_tuff", 1)
                    .set(Mat.CARGO, "minecraft:polished_tuff", 1));

    // ═══════════════════════════ sunken warehouse ═══════════════════════════

    private static final List<Palette> SUNKEN_WAREHOUSE = List.of(
            // mud and mangrove swamp warehouse.
            new Palette("swamp_mud")
                    .set(Mat.YARD, "minecraft:packed_mud", 3, "minecraft:mud_bricks", 1)
                    .set(Mat.FLOOR, "minecraft:mud_bricks", 2, "minecraft:packed_mud", 2)
                    .set(Mat.FOUNDATION, "minecraft:packed_mud", 1)
                    .set(Mat.WALL, "minecraft:mud_bricks", 3, "minecraft:packed_mud", 2, "minecraft:mossy_stone_bricks", 1)
                    .set(Mat.WALL_ALT, "minecraft:mangrove_planks", 1)
                    .set(Mat.COLUMN, "minecraft:stripped_mangrove_log", 2, "minecraft:mangrove_log", 1)
                    .set(Mat.BEAM, "minecraft:mangrove_log", 1)
                    .set(Mat.ROOF, "minecraft:waxed_weathered_cut_copper_slab", 2, "minecraft:mangrove_slab", 1, "minecraft:mud_brick_slab", 1)
                    .set(Mat.CATWALK, "minecraft:mangrove_slab[type=top]", 1)
                    .set(Mat.RAIL, "minecraft:mangrove_fence", 1)
                    .set(Mat.FOLIAGE, "minecraft:mangrove_leaves[persistent=true]", 1)
                    .set(Mat.DEBRIS, "minecraft:packed_mud", 1)
                    .set(Mat.DEBRIS_LOW, "minecraft:mud_brick_slab", 1)
                    .set(Mat.CARGO, "minecraft:mangrove_roots", 1));

}
