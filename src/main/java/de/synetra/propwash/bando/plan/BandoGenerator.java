package de.synetra.propwash.bando.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Erzeugt aus {@code (Variante, Seed)} einen Plan.
 * <p>
 * Ablauf: Bau der Variante, Setzen, Hof (nicht am Ufer), Kiste mit Wahrscheinlichkeit
 * {@link #CHEST_CHANCE}, Verankerung (nicht an der Küste), Verfestigung.
 */
public final class BandoGenerator
{
    /** Wahrscheinlichkeit, dass eine Kiste gesetzt wird. */
    public static final double CHEST_CHANCE = 0.55;

    /** Größte erlaubte Kantenlänge eines Plans auf jeder Achse. */
    public static final int MAX_SIZE = 64;

    /** Hofradius um bebaute Bodenzellen. */
    public static final int YARD = 3;

    private static final long CHEST_SALT = 0x5DEECE66DL;

    private BandoGenerator()
    {
    }

    public static BandoPlan generate(BandoVariant variant, long seed)
    {
        List<int[]> cages = new ArrayList<>();
        // A switch expression over the enum must cover every constant, so a new variant fails to
        // compile until it is added here.
        BandoPlan plan = switch (variant)
        {
            case BARN -> FieldBandos.barn(seed, cages);
            case WAREHOUSE -> FieldBandos.warehouse(seed, cages);
            case FACTORY -> DesertBandos.factory(seed, cages);
            case WATER_TOWER -> DesertBandos.waterTower(seed, cages);
            case REFINERY -> DesertBandos.refinery(seed, cages);
            case COLLAPSED_HALL -> RuinBandos.collapsedHall(seed, cages);
            case CONCRETE_FRAME -> RuinBandos.concreteFrame(seed, cages);
            case PIER -> CoastBandos.pier(seed, cages);
            case PLATFORM -> CoastBandos.platform(seed, cages);
            case MINE_HEAD -> RuinBandos.mineHead(seed, cages);
            case SUNKEN_WAREHOUSE -> RuinBandos.sunkenWarehouse(seed, cages);
        };
        // Checked before any random draw, so an oversized variant fails with its dimensions.
        if (plan.sizeX() > MAX_SIZE || plan.sizeY() > MAX_SIZE || plan.sizeZ() > MAX_SIZE)
        {
            throw new IllegalStateException(variant + " zu groß: "
                    + plan.sizeX() + "×" + plan.sizeY() + "×" + plan.sizeZ());
        }

        // Ein Zufallsstrom für Setzen, Hof und Kiste.
        Random rng = new Random(seed ^ 0x5DEECE66DL);
        Kit kit = new Kit(plan, rng);
        kit.settle(variant.family() != BandoFamily.COAST);
        // Yard is skipped only for SHORE terrain.
        if (variant.family().terrain() != BandoFamily.Terrain.SHORE) yard(plan, rng);
        if (rng.nextDouble() < CHEST_CHANCE) placeChest(kit, cages, rng);

        // Verankerung und Verfestigung zum Schluss.
        if (variant.family() != BandoFamily.COAST) kit.anchor();
        kit.solidify();
        return plan;
    }

    /**
     * Legt Hof auf leere Bodenzellen in der Nähe bebauter Bodenzellen, sofern darüber
     * kein Tragwerk steht.
     */
    static void yard(BandoPlan p, Random rng)
    {
        int g = p.ground();
        int sx = p.sizeX();
        int sz = p.sizeZ();
        boolean[] near = new boolean[sx * sz];
        for (int z = 0; z < sz; z++)
        {
            for (int x = 0; x < sx; x++)
            {
                // nur bebaute Bodenzellen oder Tragwerk darüber markieren ihre Umgebung
                Mat floor = p.mat(x, g, z);
                Mat above = p.mat(x, g + 1, z);
                // Empty or air floor with no structure above marks nothing.
                if ((floor == Mat.EMPTY || floor == Mat.AIR) && above.kind() != Mat.Kind.STRUCTURE)
                {
                    continue;
                }
                for (int dz = -YARD; dz <= YARD; dz++)
                {
                    for (int dx = -YARD; dx <= YARD; dx++)
                    {
                        int nx = x + dx;
                        int nz = z + dz;
                        if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) continue;
                        // dx² + dz² ≤ 10 gives a rounded square. (3, 1) gives 10 and counts, (3,
                        // 2) gives 13 and does not.
                        if (dx * dx + dz * dz <= 10) near[nz * sx + nx] = true;
                    }
                }
            }
        }
        for (int z = 0; z < sz; z++)
        {
            for (int x = 0; x < sx; x++)
            {
                if (!near[z * sx + x] || p.mat(x, g, z) != Mat.EMPTY) continue;
                rng.nextDouble(); // hält den Zufallsstrom je Kandidat gleich
                // Skipped only after the draw, so structure above a candidate does not shift later
                // draws.
                if (p.mat(x, g + 1, z).kind() == Mat.Kind.STRUCTURE) continue;
                p.set(x, g, z, Mat.YARD);
            }
        }
    }

    /** Versucht die Kiste an den gemischten Plätzen, mit kleinem Versatz und allen vier Richtungen. */
    private static void placeChest(Kit kit, List<int[]> cages, Random rng)
    {
        List<int[]> order = new ArrayList<>(cages);
        // The shuffle uses the shared stream, so the chest location follows from the seed.
        Collections.shuffle(order, rng);
        for (int[] cage : order)
        {
            for (int[] spot : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}})
            {
                for (int step = 0; step < 4; step++)
                {
                    // & 3 wraps the facing into 0..3. The cage's own facing is tried first, then
                    // each rotation. For example, facing 3 with step 2 gives 1.
                    int facing = (cage[3] + step) & 3;
                    // The first accepted spot ends the search. If none is accepted, the plan has
                    // no chest.
                    if (kit.chest(cage[0] + spot[0], cage[1], cage[2] + spot[1], facing)) return;
                }
            }
        }
    }
}
