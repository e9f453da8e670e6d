package de.synetra.propwash.build;

import de.synetra.propwash.api.part.Mounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Schraubenraster für Motor und Stack, je Id einmal angelegt und danach wiederverwendet.
 */
public final class MountSize {

    private MountSize() {}

    /** Schraubenraster eines Motors. */
    public static final class Motor {
        /**
         * INTERNED must be declared before the constants below: static fields initialize top to
         * bottom, and of() would otherwise find it still null. The LinkedHashMap keeps the order
         * in which ids were first requested.
         */
        private static final Map<Identifier, Motor> INTERNED = new LinkedHashMap<>();

        /** Die mitgelieferten Motor-Raster. */
        public static final Motor M08 = Motor.of(Mounts.MOTOR_M08);
        public static final Motor M14 = Motor.of(Mounts.MOTOR_M14);
        public static final Motor M22 = Motor.of(Mounts.MOTOR_M22);
        public static final Motor M28 = Motor.of(Mounts.MOTOR_M28);

        private final Identifier id;

        private Motor(Identifier id) {
            this.id = id;
        }

        /** Das Raster zu einer Id; eine unbekannte Id wird neu angelegt. */
        public static Motor of(Identifier id) {
            Objects.requireNonNull(id, "id");
            synchronized (INTERNED) {
                // computeIfAbsent under the map's lock ensures one instance per id, even across
                // threads. Entries are never removed, so every distinct id ever requested stays in
                // the map.
                return INTERNED.computeIfAbsent(id, Motor::new);
            }
        }

        /**
         * Nur die bisher angelegten Raster, als Kopie.
         */
        public static Motor[] values() {
            synchronized (INTERNED) {
                // The copy is taken under the lock, so callers can iterate it without holding the
                // lock and without seeing later additions.
                return new ArrayList<>(INTERNED.values()).toArray(new Motor[0]);
            }
        }

        public Identifier id() {
            return id;
        }

        /** Der Schlüssel des Rasters aus dem Teile-Index. */
        public String key() {
            return PartIndex.keyOf(id);
        }

        /**
         * Der Anzeigename: der Id-Pfad in Großbuchstaben.
         */
        public String name() {
            // Locale.ROOT keeps the upper-cased name independent of the default locale.
            return id.getPath().toUpperCase(Locale.ROOT);
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /** Schraubenraster eines Stacks. */
    public static final class Stack {
        /**
         * As for Motor, INTERNED must come before the constants that call of().
         */
        private static final Map<Identifier, Stack> INTERNED = new LinkedHashMap<>();

        /** Die mitgelieferten Stack-Raster. */
        public static final Stack WHOOP_AIO = Stack.of(Mounts.STACK_WHOOP_AIO);
        public static final Stack S20 = Stack.of(Mounts.STACK_S20);
        public static final Stack S30 = Stack.of(Mounts.STACK_S30);

        private final Identifier id;

        private Stack(Identifier id) {
            this.id = id;
        }

        /** Das Raster zu einer Id; eine unbekannte Id wird neu angelegt. */
        public static Stack of(Identifier id) {
            Objects.requireNonNull(id, "id");
            synchronized (INTERNED) {
                return INTERNED.computeIfAbsent(id, Stack::new);
            }
        }

        /**
         * Nur die bisher angelegten Raster, als Kopie.
         */
        public static Stack[] values() {
            synchronized (INTERNED) {
                return new ArrayList<>(INTERNED.values()).toArray(new Stack[0]);
            }
        }

        public Identifier id() {
            return id;
        }

        /** Der Schlüssel wie oben für Motoren. */
        public String key() {
            return PartIndex.keyOf(id);
        }

        /** Der Anzeigename wie oben für Motoren. */
        public String name() {
            return id.getPath().toUpperCase(Locale.ROOT);
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /** Die Motor-Raster zu einer Liste von Ids. */
    static List<Motor> motors(Iterable<Identifier> ids) {
        List<Motor> out = new ArrayList<>();
        // Order is preserved and repeated ids produce the same instance more than once; the
        // caller's set removes those repeats.
        for (var id : ids) out.add(Motor.of(id));
        return out;
    }

    /** Wie {@link #motors}, aber für Stacks. */
    static List<Stack> stacks(Iterable<Identifier> ids) {
        List<Stack> out = new ArrayList<>();
        for (var id : ids) out.add(Stack.of(id));
        return out;
    }
}
