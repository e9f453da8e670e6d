/*
 * Holds a generated bando as flat byte arrays: a material ordinal and a meta byte per cell in an
 * x-fastest grid, one fill material per column, and the chest position. Reads outside the grid
 * return EMPTY or meta 0, and writes outside are dropped, so neighbour scans need no bounds checks
 * of their own. The set methods keep the chest record consistent by forgetting it when its cell is
 * overwritten, and hasChest also checks that the cell still holds CHEST. The count methods and
 * fingerprint read the whole grid to summarise a finished plan.
 */
package de.synetra.propwash.bando.plan;

import java.util.Arrays;

/**
 * Fertiger Bando-Plan: ein Blockgitter mit Material und Meta je Zelle, einer
 * Füllung je Spalte und der Kistenposition.
 */
public final class BandoPlan
{
    private final BandoVariant variant;
    private final long seed;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /** Bodenebene. */
    private final int ground;
    /** x-schnellstes Gitter: (y * sizeZ + z) * sizeX + x. */
    private final byte[] mats;
    private final byte[] metas;
    /** Füllung je Spalte, Index z * sizeX + x. */
    private final byte[] fill;

    /** Kistenposition, {@code -1} solange unvergeben. */
    private int chestX = -1;
    private int chestY = -1;
    private int chestZ = -1;
    private int chestFacing;

    public BandoPlan(BandoVariant variant, long seed, int sizeX, int sizeY, int sizeZ, int ground)
    {
        // Rejects empty dimensions and a ground level outside 0..sizeY-1, so the ground layer
        // always exists while ground + 1 may lie outside the grid.
        if (sizeX < 1 || sizeY < 1 || sizeZ < 1 || ground < 0 || ground >= sizeY)
        {
            throw new IllegalArgumentException("Ungültige Plangröße " + sizeX + "×" + sizeY + "×" + sizeZ
                    + " Boden " + ground);
        }
        this.variant = variant;
        this.seed = seed;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.ground = ground;
        this.mats = new byte[sizeX * sizeY * sizeZ];
        this.metas = new byte[sizeX * sizeY * sizeZ];
        this.fill = new byte[sizeX * sizeZ];
    }

    public BandoVariant variant()
    {
        return variant;
    }

    public long seed()
    {
        return seed;
    }

    public int sizeX()
    {
        return sizeX;
    }

    public int sizeY()
    {
        return sizeY;
    }

    public int sizeZ()
    {
        return sizeZ;
    }

    public int ground()
    {
        return ground;
    }

    public boolean inside(int x, int y, int z)
    {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    private int index(int x, int y, int z)
    {
        return (y * sizeZ + z) * sizeX + x;
    }

    public Mat mat(int x, int y, int z)
    {
        // Materials are stored by ordinal and decoded with Mat.byId, so set and mat must use the
        // same encoding.
        return inside(x, y, z) ? Mat.byId(mats[index(x, y, z)]) : Mat.EMPTY;
    }

    public int meta(int x, int y, int z)
    {
        return inside(x, y, z) ? metas[index(x, y, z)] : 0;
    }

    public boolean blocksFlight(int x, int y, int z)
    {
        return mat(x, y, z).blocksFlight();
    }

    public void set(int x, int y, int z, Mat material)
    {
        set(x, y, z, material, 0);
    }

    /** Schreibt einen Block; wird die Kistenzelle überschrieben, geht die Kistenposition verloren. */
    public void set(int x, int y, int z, Mat material, int meta)
    {
        if (!inside(x, y, z)) return;
        int i = index(x, y, z);
        mats[i] = (byte) material.ordinal();
        metas[i] = (byte) meta;
        // Only overwriting the chest cell with a different material forgets the position: with the
        // chest at 3,2,5, set(3,2,5,AIR) resets chestX, chestY and chestZ to -1.
        if (material != Mat.CHEST && chestX == x && chestY == y && chestZ == z)
        {
            chestX = chestY = chestZ = -1;
        }
    }

    /** Schreibt nur in freie Zellen. */
    public void setIfFree(int x, int y, int z, Mat material, int meta)
    {
        Mat cur = mat(x, y, z);
        // AIR counts as free just like EMPTY, so cleared cells can be filled again, but nothing
        // already built is overwritten.
        if (cur == Mat.EMPTY || cur == Mat.AIR) set(x, y, z, material, meta);
    }

    public Mat fill(int x, int z)
    {
        return x < 0 || z < 0 || x >= sizeX || z >= sizeZ ? Mat.EMPTY : Mat.byId(fill[z * sizeX + x]);
    }

    public void setFill(int x, int z, Mat material)
    {
        if (x < 0 || z < 0 || x >= sizeX || z >= sizeZ) return;
        fill[z * sizeX + x] = (byte) material.ordinal();
    }

    // === Kiste ===

    public boolean hasChest()
    {
        // Needs both a recorded position and CHEST still in that cell; chestFacing is never reset
        // and means something only while this is true.
        return chestX >= 0 && mat(chestX, chestY, chestZ) == Mat.CHEST;
    }

    public int chestX()
    {
        return chestX;
    }

    public int chestY()
    {
        return chestY;
    }

    public int chestZ()
    {
        return chestZ;
    }

    public int chestFacing()
    {
        return chestFacing;
    }

    public void placeChest(int x, int y, int z, int facing)
    {
        // Clearing the old chest to AIR keeps at most one chest, and that set also resets the
        // stale coordinates before the new ones are stored.
        if (hasChest())
        {
            set(chestX, chestY, chestZ, Mat.AIR);
        }
        set(x, y, z, Mat.CHEST, facing & 3);
        this.chestX = x;
        this.chestY = y;
        this.chestZ = z;
        // Facing is masked to 0..3, so 5 becomes 1 and -1 becomes 3. If the target lies outside
        // the grid, the block write is dropped but the position is still stored; hasChest then
        // stays false because that cell reads as EMPTY.
        this.chestFacing = facing & 3;
    }

    // === Statistik ===

    /** Anzahl der Blöcke einer Sorte. */
    public int count(Mat material)
    {
        int n = 0;
        byte id = (byte) material.ordinal();
        for (byte m : mats) if (m == id) n++;
        return n;
    }

    /** Alle gesetzten Blöcke (ohne Luft). */
    public int placedBlocks()
    {
        int n = 0;
        for (byte m : mats)
        {
            // EMPTY and AIR are both skipped, so cells that were cleared to AIR do not count as
            // placed.
            Mat mat = Mat.byId(m);
            if (mat != Mat.EMPTY && mat != Mat.AIR) n++;
        }
        return n;
    }

    /** 31er-Polynomhash über Material, Meta und Füllung. */
    public long fingerprint()
    {
        // Starts from a fixed odd constant and folds in each cell's material and then its meta, in
        // grid order. The column fill array's Arrays.hashCode is added last, so any change to the
        // encoding or the index order changes the result.
        long h = 1125899906842597L;
        for (int i = 0; i < mats.length; i++)
        {
            h = h * 31 + mats[i];
            h = h * 31 + metas[i];
        }
        h = h * 31 + Arrays.hashCode(fill);
        return h;
    }
}
