/*
 * Generates a repeatable sequence from a 64-bit seed: setSeed scrambles the seed with
 * xor-shift-multiply rounds and nextLong steps the xorshift state. The state and setState methods
 * expose that state so it can be saved and restored.
 */
package de.synetra.propwash.sim;

/**
 * Seedable xorshift64* generator.
 */
final class SimRandom {
    private static final double SQRT3 = Math.sqrt(3.0);
    private static final double INV_2_53 = 1.0 / 9007199254740992.0;

    private long state;

    SimRandom(long seed) {
        setSeed(seed);
    }

    void setSeed(long seed) {
        long s = seed ^ 0x9e3779b97f4a7c15L;
        s = (s ^ (s >>> 30)) * 0xbf58476d1ce4e5b9L;
        s = (s ^ (s >>> 27)) * 0x94d049bb133111ebL;
        s ^= s >>> 31;
        // An all-zero xorshift state would stay zero forever, so zero is replaced by a fixed
        // constant here and in setState.
        state = s == 0L ? 0x2545f4914f6cdd1dL : s;
    }

    long state() {
        return state;
    }

    void setState(long state) {
        this.state = state == 0L ? 0x2545f4914f6cdd1dL : state;
    }

    long nextLong() {
        long x = state;
        x ^= x >>> 12;
        x ^= x << 25;
        x ^= x >>> 27;
        state = x;
        return x * 0x2545f4914f6cdd1dL;
    }

    double nextDouble() {
        return (nextLong() >>> 11) * INV_2_53;
    }

    /** Mean zero, variance one, bounded normal approximation. */
    double gauss() {
        // Four uniforms sum to mean 2 and variance 1/3; scaling by √3 gives variance 1, with
        // results bounded to ±2√3 ≈ ±3.46.
        return (nextDouble() + nextDouble() + nextDouble() + nextDouble() - 2.0) * SQRT3;
    }
}
