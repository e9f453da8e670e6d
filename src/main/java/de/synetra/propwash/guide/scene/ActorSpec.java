package de.synetra.propwash.guide.scene;

import de.synetra.propwash.build.DroneBuild;

import java.util.Objects;

/**
 * Was ein {@link ActorState Darsteller} ist: eine Drohne, ein Pilot, ein Gate, ein Item, ein Block oder
 * der Sender.
 */
public sealed interface ActorSpec {

    /** Eine Drohne nach ihrem {@link DroneBuild Bauplan}, fertig zusammengesetzt oder noch in Teilen. */
    record Drone(DroneBuild build, boolean assembled, float scale) implements ActorSpec {
        public static final float STAGE_SCALE = 1.6f;

        /** {@code scale} muss endlich und positiv sein. */
        public Drone {
            Objects.requireNonNull(build, "build");
            // Writing !(scale > 0f) also rejects NaN, and isFinite rejects infinity.
            if (!(scale > 0f) || !Float.isFinite(scale)) {
                throw new IllegalArgumentException("scale must be positive");
            }
        }

        public Drone(DroneBuild build, boolean assembled) {
            this(build, assembled, 1f);
        }
    }

    /**
     * Der Pilot: {@link #headItem()} und {@link #handItem()} sind die Items, die er trägt; fehlende
     * Angaben werden zum leeren String.
     */
    record Pilot(String headItem, String handItem) implements ActorSpec {
        public Pilot {
            // Null is turned into "" here, so ActorState can copy these fields without null
            // checks.
            headItem = headItem == null ? "" : headItem;
            handItem = handItem == null ? "" : handItem;
        }
    }

    /**
     * Ein Gate-Element. {@link #element} wählt zwischen dem Rahmen ("gate") und anderen Elementen, etwa
     * einem freien Wandstück ("freeform"); {@link #variant} wählt dessen Form, {@link #region} gilt nur
     * für freeform.
     *
     * <p>{@link #openingWidth()} / {@link #openingHeight()} überschreiben die Standardgröße der Öffnung.
     * Null heißt Standard.
     */
    record Gate(String size, String mount, boolean flipped, float openingWidth, float openingHeight,
                String element, int variant, String region) implements ActorSpec {

        /** Montage: auf dem Boden stehen. */
        public static final String STANDING = "standing";
        /** Element: der Rahmen selbst. */
        public static final String GATE = "gate";
        /** Element: ein freies Stück einer Wand statt des Rahmens. */
        public static final String FREEFORM = "freeform";
        /** Rahmenstärke je Seite; die äußeren Maße rechnen zwei davon zur Öffnung hinzu. */
        public static final float FRAME = 0.5f;

        /**
         * Normalisiert die Felder: leere Angaben fallen auf Standardwerte zurück, nicht-positive oder
         * nicht-endliche Öffnungsmaße auf 0. Nur der Rahmen behält Montage und Spiegelung, nur ein
         * {@link #FREEFORM}-Element seine Region.
         */
        public Gate {
            region = region == null ? "" : region;
            Objects.requireNonNull(size, "size");
            mount = mount == null || mount.isBlank() ? STANDING : mount;
            // NaN fails isFinite, so it also becomes 0, which means standard size.
            openingWidth = Float.isFinite(openingWidth) && openingWidth > 0f ? openingWidth : 0f;
            openingHeight = Float.isFinite(openingHeight) && openingHeight > 0f ? openingHeight : 0f;
            // The element is defaulted before the GATE check below, so a null or blank element
            // counts as the frame and keeps its mount and flip.
            element = element == null || element.isBlank() ? GATE : element;
            // Non-frame elements lose any given mount and flip, even if the caller set them.
            if (!GATE.equals(element)) {
                mount = STANDING;
                flipped = false;
            }
            // This runs after the region's null default, so every non-freeform element ends with
            // region "".
            if (!FREEFORM.equals(element)) {
                region = "";
            }
        }

        /** Ein Element ohne Region. */
        public Gate(String size, String mount, boolean flipped, float openingWidth, float openingHeight,
                    String element, int variant) {
            this(size, mount, flipped, openingWidth, openingHeight, element, variant, "");
        }

        /** Ein Rahmen mit eigenem Öffnungsmaß. */
        public Gate(String size, String mount, boolean flipped, float openingWidth, float openingHeight) {
            this(size, mount, flipped, openingWidth, openingHeight, GATE, 0);
        }

        /** Ein Rahmen in Standardgröße. */
        public Gate(String size, String mount, boolean flipped) {
            this(size, mount, flipped, 0f, 0f);
        }

        /** Ein auf dem Boden stehender Rahmen in Standardgröße. */
        public Gate(String size) {
            this(size, STANDING, false);
        }

        /** Ein freies Stück Wand. */
        public static Gate freeform(String region, int variant) {
            // A freeform piece is always "medium", standing, unflipped and at standard opening.
            return new Gate("medium", STANDING, false, 0f, 0f, FREEFORM, variant, region);
        }

        /** Ist dies ein freies Wandstück? */
        public boolean isFreeform() {
            return FREEFORM.equals(element);
        }

        /** Ein benanntes Element mit dem angegebenen Öffnungsmaß. */
        public static Gate element(String element, int variant, float openingWidth, float openingHeight) {
            // Mount and flip are fixed here. If element is "gate", the result is a standing,
            // unflipped frame.
            return new Gate("medium", STANDING, false, openingWidth, openingHeight, element, variant);
        }

        /** Ist dies ein anderes Element als der Rahmen? */
        public boolean isElement() {
            return !GATE.equals(element);
        }

        /** Hat der Cue ein eigenes Öffnungsmaß? */
        public boolean customSize() {
            // This is true if either side is set. The unset side still uses the standard value in
            // outerWidth/outerHeight.
            return openingWidth > 0f || openingHeight > 0f;
        }

        /** Äußere Breite: das Öffnungsmaß samt Rahmen, sonst {@code standard}. */
        public float outerWidth(float standard) {
            // The 1 is two FRAME widths written as a literal: an opening of 3 gives 4. Changing
            // FRAME does not update it.
            return openingWidth > 0f ? openingWidth + 1f : standard;
        }

        /** Äußere Höhe: das Öffnungsmaß samt Rahmen, sonst {@code standard}. */
        public float outerHeight(float standard) {
            // Same rule as outerWidth: an opening height of 2 gives an outer height of 3.
            return openingHeight > 0f ? openingHeight + 1f : standard;
        }

        /** Steht das Gate auf dem Boden? */
        public boolean standing() {
            return STANDING.equals(mount);
        }
    }

    /** Ein gerendertes Item; {@code spin} lässt es sich drehen, {@code scale} setzt seine Größe. */
    record Item(String itemId, float scale, boolean spin) implements ActorSpec {
        public Item {
            // scale is not validated here, unlike Drone and Remote.
            Objects.requireNonNull(itemId, "itemId");
        }
    }

    /** Ein Blockzustand als Darsteller. */
    record Block(BlockSpec block) implements ActorSpec {
        public Block {
            Objects.requireNonNull(block, "block");
        }
    }

    /** Der Sender als Gerät; {@code scale} muss endlich und positiv sein. */
    record Remote(float scale) implements ActorSpec {
        public Remote {
            // The same check as Drone: NaN, zero, negative and infinite values are rejected.
            if (!(scale > 0f) || !Float.isFinite(scale)) {
                throw new IllegalArgumentException("scale must be positive");
            }
        }
    }
}
