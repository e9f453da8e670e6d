package de.synetra.propwash.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import org.junit.jupiter.api.Test;

class ZoneDraftTest {

    private static final ZoneDraft.Row WIDTH = new ZoneDraft.Row(ZoneDraft.Kind.WIDTH);
    private static final ZoneDraft.Row DEPTH = new ZoneDraft.Row(ZoneDraft.Kind.DEPTH);
    private static final ZoneDraft.Row GRAVITY = new ZoneDraft.Row(ZoneDraft.Kind.RULE, WorldRuleSpecs.GRAVITY_SCALE);
    private static final ZoneDraft.Row PROP_WASH = new ZoneDraft.Row(ZoneDraft.Kind.RULE, WorldRuleSpecs.PROP_WASH);

    private static Zone stored() {
        return ZoneDraft.fresh(Zone.OVERWORLD, "Pad", 10.3, 64.0, -5.6).withId(7);
    }

    /** ZoneTest steps one rule row in the editor; these reach the size grid, its floor and reset. */
    @Test
    void changeStepsOnTheGridAndResetRestoresTheOriginal() {
        ZoneDraft draft = new ZoneDraft(stored());
        assertFalse(draft.changed());

        draft.change(WIDTH, 2, false, PhysicsRules.DEFAULT);
        // Width grows around the same centre.
        assertEquals(18, draft.zone().box().sizeX(), 1e-9);
        assertEquals(10, draft.zone().box().centerX(), 1e-9);
        draft.change(WIDTH, -1, true, PhysicsRules.DEFAULT);
        assertEquals(17.5, draft.zone().box().sizeX(), 1e-9);
        // Stepping far below the minimum stops at the smallest size.
        draft.change(WIDTH, -100, false, PhysicsRules.DEFAULT);
        assertEquals(ZoneLimits.MIN_SIZE, draft.zone().box().sizeX(), 1e-9);
        assertTrue(draft.changed());

        draft.reset(WIDTH);
        assertEquals(stored(), draft.zone());
        assertFalse(draft.changed());
    }

    /** A switch rule's parity and a reset that inherits from the world again. */
    @Test
    void switchRuleTogglesByParityAndResetInheritsAgain() {
        ZoneDraft draft = new ZoneDraft(stored());
        PhysicsRules world = new PhysicsRules(50, 100, 1, true, true, true, true, true, true, 100, true);

        draft.change(GRAVITY, 3, false, world);
        draft.change(PROP_WASH, 1, false, world);
        assertEquals(0, draft.zone().value(WorldRuleSpecs.PROP_WASH, -1));
        draft.change(PROP_WASH, 2, false, world);
        assertEquals(0, draft.zone().value(WorldRuleSpecs.PROP_WASH, -1), "an even count leaves a switch");

        draft.reset(GRAVITY);
        assertFalse(draft.zone().overrides(WorldRuleSpecs.GRAVITY_SCALE));
        assertTrue(draft.zone().overrides(WorldRuleSpecs.PROP_WASH));
    }

    /** The selection's wrap and the rows a cylinder hides. */
    @Test
    void selectionWrapsAndLeavesTheDepthOfACylinder() {
        ZoneDraft draft = new ZoneDraft(stored());
        ZoneDraft.Row first = draft.rows().getFirst();
        assertEquals(first, draft.selected());
        draft.moveSelection(-1);
        assertEquals(draft.rows().getLast(), draft.selected());
        draft.moveSelection(1);
        assertEquals(first, draft.selected());

        draft.select(DEPTH);
        assertEquals(DEPTH, draft.selected());
        draft.change(first, 1, false, PhysicsRules.DEFAULT);
        assertEquals(ZoneShape.CYLINDER, draft.zone().shape());
        assertFalse(draft.rows().contains(DEPTH));
        assertEquals(WIDTH, draft.selected());
        // A row the draft does not show is not selected.
        draft.select(DEPTH);
        assertEquals(WIDTH, draft.selected());
        // A cylinder's width is its diameter on both axes.
        draft.change(WIDTH, 4, false, PhysicsRules.DEFAULT);
        assertEquals(20, draft.zone().box().sizeZ(), 1e-9);
    }
}
