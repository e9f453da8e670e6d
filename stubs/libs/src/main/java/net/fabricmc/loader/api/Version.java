// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String string) {
        return new Version() {
            @Override
            public String getFriendlyString() {
                return string;
            }

            @Override
            public int compareTo(Version o) {
                return compareVersions(string, o.getFriendlyString());
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Version v && v.getFriendlyString().equals(string);
            }

            @Override
            public int hashCode() {
                return string.hashCode();
            }

            @Override
            public String toString() {
                return string;
            }
        };
    }

    /** Compares dotted numeric parts; non-numeric parts compare as text. */
    private static int compareVersions(String a, String b) {
        // Splits on '+' and '-' as on dots, so build metadata counts and "1.0.0-beta" sorts after
        // "1.0.0", unlike Fabric Loader's semantic versions.
        String[] pa = a.split("[.+-]");
        String[] pb = b.split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }
}
