package de.synetra.propwash.video;

import de.synetra.propwash.build.VideoSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Kanaltabellen je Bildsystem und Zuordnung freier Kanaele.
 * <p>
 * Analog hat 16 Kanaele, Digital 8.
 */
public final class VideoChannels {

    /** Noch nicht zugeordnet. */
    public static final int UNASSIGNED = -1;

    /**
     * Indices are stored in drone tunes, so reordering this list moves saved drones to other
     * frequencies. R8 (7) and F8 (15) are both 5880 MHz and so block each other.
     */
    private static final List<Channel> ANALOG = List.of(
        // R1 bis R8
        new Channel("R1", 5658),
        new Channel("R2", 5695),
        new Channel("R3", 5732),
        new Channel("R4", 5769),
        new Channel("R5", 5806),
        new Channel("R6", 5843),
        new Channel("R7", 5880),
        new Channel("R8", 5917),
        // F1 bis F8
        new Channel("F1", 5740),
        new Channel("F2", 5760),
        new Channel("F3", 5780),
        new Channel("F4", 5800),
        new Channel("F5", 5820),
        new Channel("F6", 5840),
        new Channel("F7", 5860),
        new Channel("F8", 5880)
    );

    private static final List<Channel> DIGITAL = List.of(
        new Channel("CH1", 5669),
        new Channel("CH2", 5705),
        new Channel("CH3", 5741),
        new Channel("CH4", 5769),
        new Channel("CH5", 5805),
        new Channel("CH6", 5840),
        new Channel("CH7", 5876),
        new Channel("CH8", 5912)
    );

    /** Reihenfolge, in der freie Kanaele automatisch vergeben werden. */
    private static final int[] ANALOG_AUTO_ORDER = {
        0, 1, 9, 11, 6, 7, 2, 3, 4, 5, 8, 10, 12, 13, 14, 15 };
    /**
     * Each auto order must list every valid index once. A missing index is never picked
     * automatically.
     */
    private static final int[] DIGITAL_AUTO_ORDER = {0, 1, 2, 3, 4, 5, 6, 7};

    /** Groesste Kanalzahl aller Tabellen. */
    public static final int MAX_COUNT = ANALOG.size();

    private VideoChannels() {
    }

    /** Kanaltabelle dieses Bildsystems. Alles ausser Digital nutzt die analoge. */
    public static VideoSystem tableOf(VideoSystem system) {
        // Only two tables exist, so the result is always ANALOG or DIGITAL.
        return system == VideoSystem.DIGITAL ? VideoSystem.DIGITAL : VideoSystem.ANALOG;
    }

    /** Kanalliste dieses Bildsystems. */
    public static List<Channel> table(VideoSystem system) {
        return tableOf(system) == VideoSystem.DIGITAL ? DIGITAL : ANALOG;
    }

    /** Anzahl vergebbarer Stellen. */
    public static int count(VideoSystem system) {
        return table(system).size();
    }

    /** Ob die Nummer in der Liste steht. */
    public static boolean valid(VideoSystem system, int index) {
        return index >= 0 && index < count(system);
    }

    /** Auf eine gueltige Stelle bringen. {@link #UNASSIGNED} bleibt. */
    public static int clamp(VideoSystem system, int index) {
        // Negative becomes UNASSIGNED and too large becomes the last index. For example analog 20
        // becomes 15, digital 12 becomes 7.
        if (index < 0) {
            return UNASSIGNED;
        }
        return Math.min(index, count(system) - 1);
    }

    /**
     * Kanal zu Nummer. Nummern ausserhalb der Liste werden auf den naechsten Rand geklemmt.
     */
    public static Channel channel(VideoSystem system, int index) {
        List<Channel> table = table(system);
        // Clamps at both ends, unlike `label` and `frequencyMhz`, which return "" and 0 for
        // invalid indices.
        return table.get(Math.max(0, Math.min(table.size() - 1, index)));
    }

    public static String label(VideoSystem system, int index) {
        return valid(system, index) ? channel(system, index).label() : "";
    }

    public static int frequencyMhz(VideoSystem system, int index) {
        return valid(system, index) ? channel(system, index).mhz() : 0;
    }

    /** Frequenz mit der Tabelle in den oberen Bits, damit gleiche Frequenzen verschiedener Tabellen sich unterscheiden. */
    public static long frequencyKey(VideoSystem system, int index) {
        // Table ordinal `o` gives `o * 2^32 + MHz`, so CH4 and R4, both 5769 MHz, get different
        // keys.
        return ((long) tableOf(system).ordinal() << 32) | frequencyMhz(system, index);
    }

    /** Kopie der Auto Reihenfolge fuer diese Tabelle. */
    public static int[] autoOrder(VideoSystem system) {
        // Cloned so callers cannot change the shared order.
        return (tableOf(system) == VideoSystem.DIGITAL ? DIGITAL_AUTO_ORDER : ANALOG_AUTO_ORDER).clone();
    }

    /** Waehlt eine Stelle deren Frequenz in der Umgebung frei ist. */
    public static int pickFree(VideoSystem system, int preferred, IntPredicate frequencyTaken) {
        // Keeps the preferred index if its frequency is free, else takes the first free one in
        // auto order. If everything is taken it returns `current` or the first auto entry, so the
        // result is never UNASSIGNED and may collide.
        final int current = clamp(system, preferred);
        if (current >= 0 && !frequencyTaken.test(frequencyMhz(system, current))) {
            return current;
        }
        for (int index : autoOrder(system)) {
            if (!frequencyTaken.test(frequencyMhz(system, index))) {
                return index;
            }
        }
        // Kein einziger freier Kanal.
        return current >= 0 ? current : autoOrder(system)[0];
    }

    /**
     * Verteilt alle Nutzer einer Tabelle gemeinsam. Manuell abgestimmte behalten ihren Kanal, die uebrigen bekommen der Reihe nach einen freien.
     *
     * @param preferred gewuenschte Stelle je Position
     * @param manual    je Position, ob manuell abgestimmt
     * @return gewaehlte Stelle je Position
     */
    public static List<Integer> assignAll(VideoSystem system, List<Integer> preferred, List<Boolean> manual) {
        // Two passes. Manual channels are reserved first, so automatic picks avoid them regardless
        // of list position. Two manual drones on one frequency both keep it.
        final List<Integer> result = new ArrayList<>(preferred.size());
        final List<Integer> taken = new ArrayList<>();
        for (int i = 0; i < preferred.size(); i++) {
            final int wanted = clamp(system, preferred.get(i));
            result.add(wanted);
            // Manuell abgestimmte Kanaele stehen fest.
            if (manual.get(i) && wanted >= 0) {
                taken.add(frequencyMhz(system, wanted));
            }
        }
        for (int i = 0; i < preferred.size(); i++) {
            if (manual.get(i) && result.get(i) >= 0) {
                continue;
            }
            final int pick = pickFree(system, result.get(i), f -> taken.contains(f));
            result.set(i, pick);
            taken.add(frequencyMhz(system, pick));
        }
        return result;
    }

    /**
     * Ein Kanal.
     *
     * @param label Bezeichnung wie R5
     * @param mhz   Mittenfrequenz
     */
    public record Channel(String label, int mhz) {
    }
}
