package de.synetra.propwash.zone;

import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Der Bearbeitungsstand des Zonen-Editors, unabhängig von jedem Bildschirm:
 * die Zeilen, die Auswahl, die Schrittweiten und das Zurücksetzen einzelner
 * Werte auf die Ausgangszone.
 *
 * <p>Jede Änderung läuft über die {@code with…}-Methoden von {@link Zone}, der
 * Entwurf ist also immer eine normalisierte Zone.</p>
 */
public final class ZoneDraft {

    /** Seitenlänge einer neuen Zone in Blöcken. */
    public static final double DEFAULT_SIZE = 16;

    /** Höhe einer neuen Zone in Blöcken. */
    public static final double DEFAULT_HEIGHT = 8;

    /** Blöcke pro Schritt für Lage und Maße, mit Strg ein halber. */
    public static final double BLOCK_STEP = 1;
    public static final double FINE_BLOCK_STEP = 0.5;

    /** Zehntelsekunden pro Schritt des Übergangs, mit Strg eine. */
    public static final int TRANSITION_STEP = 5;
    public static final int FINE_TRANSITION_STEP = 1;

    /**
     * Measured in grid cells, so a value a hair off a grid line still counts as on it.
     */
    private static final double GRID_EPSILON = 1.0e-4;

    /** Was eine Zeile bearbeitet. */
    public enum Kind {
        SHAPE, X, Y, Z, WIDTH, HEIGHT, DEPTH, PRIORITY, RACE_LEGAL, TRANSITION,
        /** Eine Physikregel; welche, sagt {@link Row#spec()}. */
        RULE;

        /** Ob die Zeile Form, Lage oder Größe der Zone betrifft. */
        public boolean geometry() {
            return this == SHAPE || this == X || this == Y || this == Z
                    || this == WIDTH || this == HEIGHT || this == DEPTH;
        }
    }

    /** Eine Zeile des Editors; {@code spec} nur bei {@link Kind#RULE}. */
    public record Row(Kind kind, @Nullable RuleSpec spec) {

        public Row(final Kind kind) {
            this(kind, null);
        }

        /** Schlüsselteil für Übersetzungen, etwa {@code race_legal} oder der Regelname. */
        public String key() {
            return kind == Kind.RULE && spec != null ? spec.name() : kind.name().toLowerCase(Locale.ROOT);
        }
    }

    private final Zone original;
    private Zone zone;
    private Row selected = new Row(Kind.SHAPE);

    /** Ein Entwurf, der von {@code zone} ausgeht. */
    public ZoneDraft(final Zone zone) {
        this.original = zone;
        this.zone = zone;
    }

    /**
     * Eine neue Zone mit Standardmaßen, deren Grundfläche auf der Position steht.
     * The centre is rounded to a block edge, so the 16-block footprint lines up with whole blocks.
     */
    public static Zone fresh(final String dimension, final String name, final double x, final double y,
            final double z) {
        return Zone.create(dimension, name, ZoneShape.BOX, ZoneBox.around(
                Math.round(x), Math.floor(y), Math.round(z), DEFAULT_SIZE, DEFAULT_HEIGHT, DEFAULT_SIZE));
    }

    /** Die Zone, von der der Entwurf ausging. */
    public Zone original() {
        return original;
    }

    /** Der aktuelle Entwurf. */
    public Zone zone() {
        return zone;
    }

    /** Ob der Entwurf eine Zone anlegt, die es auf dem Server noch nicht gibt. */
    public boolean isNew() {
        return original.id() == Zone.NEW;
    }

    /** Ob es etwas zu speichern gibt; eine neue Zone hat das immer. */
    public boolean changed() {
        return isNew() || !zone.equals(original);
    }

    /**
     * Die Zeilen in Anzeigereihenfolge: Form und Maße, dann die Zoneneinstellungen,
     * dann jede Physikregel. Ein Zylinder hat keine Tiefe, seine Breite ist der Durchmesser.
     */
    public List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(Kind.SHAPE));
        rows.add(new Row(Kind.X));
        rows.add(new Row(Kind.Y));
        rows.add(new Row(Kind.Z));
        rows.add(new Row(Kind.WIDTH));
        rows.add(new Row(Kind.HEIGHT));
        // A cylinder's box is kept square, so a depth row would only repeat the width.
        if (zone.shape() != ZoneShape.CYLINDER) {
            rows.add(new Row(Kind.DEPTH));
        }
        rows.add(new Row(Kind.PRIORITY));
        rows.add(new Row(Kind.RACE_LEGAL));
        rows.add(new Row(Kind.TRANSITION));
        for (RuleSpec spec : PhysicsRules.SPECS) {
            rows.add(new Row(Kind.RULE, spec));
        }
        return List.copyOf(rows);
    }

    public Row selected() {
        return selected;
    }

    /** Wählt eine Zeile, sofern der Entwurf sie zeigt. */
    public void select(final Row row) {
        // A row the draft does not show leaves the selection where it was.
        if (rows().contains(row)) {
            selected = row;
        }
    }

    /** Verschiebt die Auswahl, am Ende geht es von vorn weiter. */
    public void moveSelection(final int delta) {
        List<Row> rows = rows();
        // Wraps both ways: -1 from the first row lands on the last.
        selected = rows.get(Math.floorMod(rows.indexOf(selected) + delta, rows.size()));
    }

    public void setName(final String name) {
        zone = zone.withName(name);
    }

    /**
     * Ändert eine Zeile um {@code notches} Schritte; {@code fine} (Strg) verkleinert
     * die Schritte von Lage, Maßen, Übergang und Regeln. Eine Regel ohne eigenen
     * Wert beginnt beim Wert der Welt aus {@code world}.
     */
    public void change(final Row row, final int notches, final boolean fine, final PhysicsRules world) {
        if (notches == 0) {
            return;
        }
        ZoneBox box = zone.box();
        double step = fine ? FINE_BLOCK_STEP : BLOCK_STEP;
        switch (row.kind()) {
            case SHAPE -> {
                ZoneShape[] shapes = ZoneShape.values();
                zone = zone.withShape(shapes[Math.floorMod(zone.shape().ordinal() + notches, shapes.length)]);
                // The depth row disappears with a cylinder; a selection on it moves to the width.
                if (!rows().contains(selected)) {
                    selected = new Row(Kind.WIDTH);
                }
            }
            // X and Z move the centre, Y moves the floor, each onto the step grid.
            case X -> zone = zone.withBox(box.moved(onGrid(box.centerX(), step, notches) - box.centerX(), 0, 0));
            case Y -> zone = zone.withBox(box.moved(0, onGrid(box.minY(), step, notches) - box.minY(), 0));
            case Z -> zone = zone.withBox(box.moved(0, 0, onGrid(box.centerZ(), step, notches) - box.centerZ()));
            case WIDTH -> zone = zone.withBox(sized(box, Kind.WIDTH, onGrid(box.sizeX(), step, notches)));
            case HEIGHT -> zone = zone.withBox(sized(box, Kind.HEIGHT, onGrid(box.sizeY(), step, notches)));
            case DEPTH -> zone = zone.withBox(sized(box, Kind.DEPTH, onGrid(box.sizeZ(), step, notches)));
            // Priority and transition are clamped by the Zone constructor.
            case PRIORITY -> zone = zone.withPriority(zone.priority() + notches);
            case RACE_LEGAL -> {
                // An odd count flips the switch, an even one leaves it.
                if (Math.floorMod(notches, 2) == 1) {
                    zone = zone.withRaceLegal(!zone.raceLegal());
                }
            }
            case TRANSITION -> zone = zone.withTransition((int) Math.round(onGrid(zone.transitionTenths(),
                    fine ? FINE_TRANSITION_STEP : TRANSITION_STEP, notches)));
            case RULE -> {
                RuleSpec spec = row.spec();
                if (spec == null) {
                    return;
                }
                // An inherited rule starts from the world value, so the first step changes what
                // actually applies instead of the default.
                int current = zone.overrides(spec) ? zone.value(spec, spec.defaultValue()) : world.value(spec);
                if (spec.kind() == RuleSpec.Kind.BOOL) {
                    if (Math.floorMod(notches, 2) == 1) {
                        zone = zone.withOverride(spec, current != 0 ? 0 : 1);
                    }
                    return;
                }
                // withOverride clamps into the rule's range.
                zone = zone.withOverride(spec, (int) Math.round(onGrid(current, fine ? 1 : spec.step(), notches)));
            }
        }
    }

    /**
     * Setzt eine Zeile auf den Wert der Ausgangszone zurück. Eine Regel verliert
     * stattdessen ihren eigenen Wert und folgt wieder der Welt.
     */
    public void reset(final Row row) {
        ZoneBox box = zone.box();
        ZoneBox from = original.box();
        switch (row.kind()) {
            case SHAPE -> {
                zone = zone.withShape(original.shape());
                if (!rows().contains(selected)) {
                    selected = new Row(Kind.WIDTH);
                }
            }
            case X -> zone = zone.withBox(box.moved(from.centerX() - box.centerX(), 0, 0));
            case Y -> zone = zone.withBox(box.moved(0, from.minY() - box.minY(), 0));
            case Z -> zone = zone.withBox(box.moved(0, 0, from.centerZ() - box.centerZ()));
            case WIDTH -> zone = zone.withBox(sized(box, Kind.WIDTH, from.sizeX()));
            case HEIGHT -> zone = zone.withBox(sized(box, Kind.HEIGHT, from.sizeY()));
            case DEPTH -> zone = zone.withBox(sized(box, Kind.DEPTH, from.sizeZ()));
            case PRIORITY -> zone = zone.withPriority(original.priority());
            case RACE_LEGAL -> zone = zone.withRaceLegal(original.raceLegal());
            case TRANSITION -> zone = zone.withTransition(original.transitionTenths());
            case RULE -> {
                if (row.spec() != null) {
                    zone = zone.without(row.spec());
                }
            }
        }
    }

    /**
     * Rückt die Zone in ganzen Blöcken so nahe wie möglich an die Position: die Mitte
     * der Grundfläche zur Position, der Boden zur Höhe. Whole-block moves keep the box on
     * its own grid, so a half-block edge stays a half-block edge.
     */
    public void centerOn(final double x, final double y, final double z) {
        ZoneBox box = zone.box();
        zone = zone.withBox(box.moved(
                Math.round(x - box.centerX()), Math.round(y - box.minY()), Math.round(z - box.centerZ())));
    }

    /**
     * The box with one size replaced, clamped to the zone limits. Width and depth keep the centre,
     * height keeps the floor; a cylinder's width sets its diameter on both axes.
     */
    private ZoneBox sized(final ZoneBox box, final Kind kind, final double size) {
        double clamped = Math.max(ZoneLimits.MIN_SIZE, Math.min(ZoneLimits.MAX_SIZE, size));
        double sx = box.sizeX();
        double sy = box.sizeY();
        double sz = box.sizeZ();
        switch (kind) {
            case WIDTH -> {
                sx = clamped;
                if (zone.shape() == ZoneShape.CYLINDER) {
                    sz = clamped;
                }
            }
            case HEIGHT -> sy = clamped;
            default -> sz = clamped;
        }
        return ZoneBox.around(box.centerX(), box.minY(), box.centerZ(), sx, sy, sz);
    }

    /** Move a value by grid notches, from the value's own cell so a drifted value lands on the grid. */
    static double onGrid(final double value, final double step, final int notches) {
        // Up floors the cell and down ceils it: 7 with step 5 goes up to 10 and down to 5.
        double cells = value / step;
        double base = notches > 0 ? Math.floor(cells + GRID_EPSILON) : Math.ceil(cells - GRID_EPSILON);
        return (base + notches) * step;
    }
}
