/*
 * Compares two version strings by their dotted numeric core, then by pre-release suffix, and
 * returns empty when either one cannot be parsed. parse strips whitespace and build metadata and
 * splits off the pre-release text after the first dash. It then turns each core segment into a
 * long. compare pads the shorter core with zeros, then applies the pre-release rules, passing two
 * non-empty suffixes to comparePre.
 */
package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

/**
 * Numeric dotted-core version ordering, so "0.10.0" sorts after "0.9.0".
 */
public final class VersionOrder {
    private VersionOrder() {
    }

    /**
     * Orders the numeric core of two versions (SemVer precedence below the
     * numeric core: "0.10.0-dev" < "0.10.0"). Returns empty when either
     * argument is not dotted-numeric.
     */
    public static OptionalInt compare(String a, String b) {
        Parsed left = parse(a);
        Parsed right = parse(b);
        if (left == null || right == null) {
            return OptionalInt.empty();
        }
        // Missing trailing segments count as zero, so "1.2" and "1.2.0" share the same core.
        int length = Math.max(left.numbers().size(), right.numbers().size());
        for (int i = 0; i < length; i++) {
            long x = i < left.numbers().size() ? left.numbers().get(i) : 0L;
            long y = i < right.numbers().size() ? right.numbers().get(i) : 0L;
            if (x != y) {
                return OptionalInt.of(Long.compare(x, y));
            }
        }
        // Equal cores with equal suffixes, including both empty, compare as 0.
        if (left.pre().equals(right.pre())) {
            return OptionalInt.of(0);
        }
        // No pre-release sorts after any pre-release; pre-releases compare
        // by SemVer dot-identifier rules.
        if (left.pre().isEmpty()) {
            return OptionalInt.of(1);
        }
        if (right.pre().isEmpty()) {
            return OptionalInt.of(-1);
        }
        return OptionalInt.of(comparePre(left.pre(), right.pre()));
    }

    /** Dot-separated identifiers, numeric before alphanumeric. */
    private static int comparePre(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        int length = Math.min(left.length, right.length);
        for (int i = 0; i < length; i++) {
            // Up to 9 digits always fits an int; longer digit runs are compared as text instead.
            boolean leftNumeric = left[i].matches("\\d{1,9}");
            boolean rightNumeric = right[i].matches("\\d{1,9}");
            int result;
            if (leftNumeric && rightNumeric) {
                result = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            } else if (leftNumeric != rightNumeric) {
                // A numeric identifier sorts before an alphanumeric one, so "alpha.1" <
                // "alpha.beta".
                result = leftNumeric ? -1 : 1;
            } else {
                result = left[i].compareTo(right[i]);
            }
            if (result != 0) {
                return Integer.signum(result);
            }
        }
        // When all shared identifiers match, the longer list sorts later: "alpha" < "alpha.1".
        return Integer.compare(left.length, right.length);
    }

    private static Parsed parse(String version) {
        if (version == null) {
            return null;
        }
        String core = version.strip();
        // Build metadata never affects precedence.
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        String pre = "";
        // Only the first dash splits, so "1.0-rc-1" gives the pre-release "rc-1".
        int dash = core.indexOf('-');
        if (dash >= 0) {
            pre = core.substring(dash + 1);
            core = core.substring(0, dash);
        }
        // For example, "-dev" leaves an empty core and is rejected.
        if (core.isEmpty()) {
            return null;
        }
        List<Long> numbers = new ArrayList<>();
        for (String part : core.split("\\.")) {
            // At most 18 digits keeps Long.parseLong from overflowing; an empty segment, as in
            // "1..2", fails the match and rejects the version.
            if (!part.matches("\\d{1,18}")) {
                return null;
            }
            numbers.add(Long.parseLong(part));
        }
        return new Parsed(numbers, pre);
    }

    private record Parsed(List<Long> numbers, String pre) {
    }
}
