package de.synetra.propwash.bando.plan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Prüfungen eines fertigen Plans:
 * <ul>
 *   <li>Hält alles, was hält? — {@link #ungrounded}: Zusammenhang gegen den Boden</li>
 *   <li>Kommt man durch? — {@link #throughGaps}: gerahmte, freie Durchflüge</li>
 *   <li>Kommt man ans Zeug? — Kiste frei, Kiste erreichbar ({@link #chestOpen},
 *       {@link #chestReachable})</li>
 * </ul>
 */
public final class BandoChecks
{
    /**
     * The six face neighbours. chestReachable moves only along these and never diagonally.
     */
    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Halbe Länge der Strecke, die vor und hinter einer Öffnung frei sein muss. */
    private static final int REACH = 4;

    /** Größter Abstand, in dem ein Rahmenbauteil neben einer Öffnung gesucht wird. */
    private static final int FRAME = 6;

    private BandoChecks()
    {
    }

    /** Anzahl der nicht geerdeten, tragenden Zellen. */
    public static int ungrounded(BandoPlan plan)
    {
        return ungroundedCells(plan, 0).size();
    }

    /**
     * Die nicht geerdeten Zellen mit Position, als {@code "Mat@x,y,z"}; bei
     * {@code limit > 0} höchstens so viele.
     */
    public static List<String> ungroundedCells(BandoPlan plan, int limit)
    {
        // Coast plans get no grounding from the floor level. Only a filled column under the bottom
        // layer grounds them.
        boolean land = plan.variant().family() != BandoFamily.COAST;
        int sx = plan.sizeX();
        int sy = plan.sizeY();
        int sz = plan.sizeZ();
        boolean[] seen = new boolean[sx * sy * sz];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int y = 0; y < sy; y++)
        {
            for (int z = 0; z < sz; z++)
            {
                for (int x = 0; x < sx; x++)
                {
                    Mat m = plan.mat(x, y, z);
                    if (!m.holdsUp()) continue;
                    // A load-bearing cell is grounded if it is on land at or below ground level,
                    // sits in the bottom layer over a filled column, or is on land right above
                    // ground level with an empty floor cell below.
                    boolean ground = (land && y <= plan.ground())
                            || (y == 0 && plan.fill(x, z) != Mat.EMPTY)
                            || (land && y == plan.ground() + 1
                                    && plan.mat(x, y - 1, z) == Mat.EMPTY);
                    if (ground)
                    {
                        // Same x-fastest index as BandoPlan: (y * sizeZ + z) * sizeX + x.
                        seen[(y * sz + z) * sx + x] = true;
                        queue.add(new int[]{x, y, z});
                    }
                }
            }
        }
        while (!queue.isEmpty())
        {
            int[] c = queue.poll();
            Mat from = plan.mat(c[0], c[1], c[2]);
            boolean roof = from == Mat.ROOF_STEP;              // Dachstufen tragen auch schräg
            boolean rigged = from.kind() == Mat.Kind.ATTACHED;  // Angebautes trägt nicht ins Tragwerk
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dz = -1; dz <= 1; dz++)
                    {
                        // The count of changed coordinates: 1 is a face neighbour, 2 an edge
                        // diagonal and 3 a corner.
                        int axes = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
                        // Ecken nie, Kantendiagonalen nur von einer Dachstufe aus mit Höhenversatz
                        if (axes == 0 || axes == 3 || (axes == 2 && (!roof || dy == 0))) continue;
                        int x = c[0] + dx, y = c[1] + dy, z = c[2] + dz;
                        if (!plan.inside(x, y, z)) continue;
                        int i = (y * sz + z) * sx + x;
                        Mat to = plan.mat(x, y, z);
                        if (seen[i] || !to.holdsUp()) continue;
                        // Attached parts pass support on to other cells but never into structure.
                        if (rigged && to.kind() == Mat.Kind.STRUCTURE) continue;
                        // An edge diagonal may only continue into roof or roof step cells.
                        if (axes == 2 && to != Mat.ROOF_STEP && to != Mat.ROOF) continue;
                        seen[i] = true;
                        queue.add(new int[]{x, y, z});
                    }
                }
            }
        }
        List<String> loose = new ArrayList<>();
        for (int y = 0; y < sy; y++)
        {
            for (int z = 0; z < sz; z++)
            {
                for (int x = 0; x < sx; x++)
                {
                    if (plan.mat(x, y, z).holdsUp() && !seen[(y * sz + z) * sx + x])
                    {
                        loose.add(plan.mat(x, y, z) + "@" + x + "," + y + "," + z);
                    }
                }
            }
        }
        // A limit of 0 or less returns every loose cell. Otherwise the result is a subList view of
        // the full list.
        return limit > 0 && loose.size() > limit ? loose.subList(0, limit) : loose;
    }

    /** Durchflüge über alle drei Achsen — die Summe aus {@link #verticalGaps} und den seitlichen. */
    public static int throughGaps(BandoPlan plan)
    {
        int n = 0;
        for (int axis = 0; axis < 3; axis++) n += gaps(plan, axis);
        return n;
    }

    /** Nur die senkrechten Durchflüge. */
    public static int verticalGaps(BandoPlan plan)
    {
        return gaps(plan, 0);
    }

    /**
     * Durchflüge in einer Achse: ein 2×2-Querschnitt, der auf mindestens drei Seiten
     * innerhalb von {@link #FRAME} Blöcken von Tragwerk gerahmt ist und {@link #REACH}
     * Blöcke davor und dahinter frei bleibt. Benachbarte Treffer zählen als ein Durchflug.
     */
    private static int gaps(BandoPlan plan, int axis)
    {
        int g = plan.ground();
        int[] size = {plan.sizeX(), plan.sizeY(), plan.sizeZ()};
        // Axis 0 scans along y (vertical), axis 1 along x and axis 2 along z. u and v are the two
        // remaining axes of the cross-section.
        int along = axis == 1 ? 0 : (axis == 0 ? 1 : 2);
        int u = along == 0 ? 1 : 0;
        int v = along == 2 ? 1 : 2;
        int from = along == 1 ? g + 1 : 0;             // vertikal: über dem Boden
        int lowU = u == 1 ? g + 1 : 0;                 // horizontal: über dem Boden
        int lowV = v == 1 ? g + 1 : 0;
        // Querschnitte, die offen UND gerahmt sind ...
        List<int[]> openings = new ArrayList<>();
        // Stops one short of the edge because the 2×2 section covers a and a + 1, and likewise b
        // and b + 1.
        for (int a = lowU; a < size[u] - 1; a++)
        {
            for (int b = lowV; b < size[v] - 1; b++)
            {
                for (int t = from; t < size[along]; t++)
                {
                    if (!framed(plan, along, u, v, a, b, t)) continue;
                    // Checks 2 * REACH + 1 = 9 slices around t. For example, t = 10 checks 6 to
                    // 14.
                    if (!clear(plan, along, u, v, a, b, t - REACH, t + REACH, g)) continue;
                    openings.add(new int[]{a, b, t});
                }
            }
        }
        // ... zusammengefasst: Treffer mit höchstens 2 Blöcken Abstand je Achse bilden eine Gruppe.
        boolean[] done = new boolean[openings.size()];
        int clusters = 0;
        for (int i = 0; i < openings.size(); i++)
        {
            if (done[i]) continue;
            clusters++;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(i);
            done[i] = true;
            while (!queue.isEmpty())
            {
                int[] c = openings.get(queue.poll());
                for (int j = 0; j < openings.size(); j++)
                {
                    int[] o = openings.get(j);
                    if (!done[j] && Math.abs(o[0] - c[0]) <= 2 && Math.abs(o[1] - c[1]) <= 2
                            && Math.abs(o[2] - c[2]) <= 2)
                    {
                        done[j] = true;
                        queue.add(j);
                    }
                }
            }
        }
        return clusters;
    }

    /** Der 2×2-Querschnitt ist von t0 bis t1 frei; senkrecht darf er nicht bis zum Boden reichen. */
    private static boolean clear(BandoPlan plan, int along, int u, int v, int a, int b,
            int t0, int t1, int g)
    {
        int[] p = new int[3];
        for (int t = t0; t <= t1; t++)
        {
            // For vertical runs, any slice at or below ground level fails, so an opening too close
            // to the ground never counts.
            if (along == 1 && t <= g) return false;
            p[along] = t;
            for (int da = 0; da < 2; da++)
            {
                for (int db = 0; db < 2; db++)
                {
                    p[u] = a + da;
                    p[v] = b + db;
                    if (plan.blocksFlight(p[0], p[1], p[2])) return false;
                }
            }
        }
        return true;
    }

    /** Tragwerk auf mindestens drei der vier Seiten in derselben Ebene? */
    private static boolean framed(BandoPlan plan, int along, int u, int v, int a, int b, int t)
    {
        int[] p = new int[3];
        p[along] = t;
        int sides = 0;
        for (int side = 0; side < 4; side++)
        {
            boolean found = false;
            for (int d = 1; d <= FRAME && !found; d++)
            {
                for (int k = 0; k < 2 && !found; k++)       // beide Zellen der Öffnungsbreite
                {
                    // Sides 0 and 1 search along u, starting just beyond the two-cell width (a - d
                    // and a + 1 + d). Sides 2 and 3 do the same along v. k covers both cells
                    // across the width.
                    p[u] = side == 0 ? a - d : side == 1 ? a + 1 + d : a + k;
                    p[v] = side == 2 ? b - d : side == 3 ? b + 1 + d : b + k;
                    // Cells outside the plan read as EMPTY, so a search past the plan edge finds
                    // no frame.
                    found = plan.mat(p[0], p[1], p[2]).kind() == Mat.Kind.STRUCTURE;
                }
            }
            if (found) sides++;
        }
        return sides >= 3;
    }

    /** Frei vor der Kiste UND über ihr. */
    public static boolean chestOpen(BandoPlan plan)
    {
        // A plan without a chest passes.
        if (!plan.hasChest()) return true;
        int x = plan.chestX();
        int y = plan.chestY();
        int z = plan.chestZ();
        int f = plan.chestFacing();
        // Both the cell above the chest and the cell in front of it, along its facing, must not
        // block flight.
        return !plan.blocksFlight(x, y + 1, z)
                && !plan.blocksFlight(x + Meta.dx(f), y, z + Meta.dz(f));
    }

    /** Flood-Fill von der obersten Ebene bis zum Feld vor der Kiste. */
    public static boolean chestReachable(BandoPlan plan)
    {
        // A plan without a chest passes.
        if (!plan.hasChest()) return true;
        int sx = plan.sizeX();
        int sy = plan.sizeY();
        int sz = plan.sizeZ();
        boolean[] seen = new boolean[sx * sy * sz];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int x = 0; x < sx; x++)
        {
            for (int z = 0; z < sz; z++)
            {
                // The search starts from every non-blocking cell of the top layer.
                if (!plan.blocksFlight(x, sy - 1, z))
                {
                    seen[((sy - 1) * sz + z) * sx + x] = true;
                    queue.add(new int[]{x, sy - 1, z});
                }
            }
        }
        int fx = plan.chestX() + Meta.dx(plan.chestFacing());
        int fz = plan.chestZ() + Meta.dz(plan.chestFacing());
        int fy = plan.chestY();
        while (!queue.isEmpty())
        {
            int[] c = queue.poll();
            // The search succeeds only on reaching the cell in front of the chest. If that cell is
            // outside the plan or blocks flight, the result is false.
            if (c[0] == fx && c[1] == fy && c[2] == fz) return true;
            for (int[] d : FACES)
            {
                int x = c[0] + d[0], y = c[1] + d[1], z = c[2] + d[2];
                if (!plan.inside(x, y, z)) continue;
                int i = (y * sz + z) * sx + x;
                if (seen[i]) continue;
                if (plan.blocksFlight(x, y, z)) continue;
                // bis zur Bodenhöhe nur durch gesetzte Zellen, nicht durch leere
                if (y <= plan.ground() && plan.mat(x, y, z) == Mat.EMPTY) continue;
                seen[i] = true;
                queue.add(new int[]{x, y, z});
            }
        }
        return false;
    }
}
