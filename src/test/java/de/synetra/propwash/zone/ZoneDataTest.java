package de.synetra.propwash.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.serialization.JsonOps;

import java.util.List;

import org.junit.jupiter.api.Test;

class ZoneDataTest {

    private static Zone zone(String dimension, String name) {
        return Zone.create(dimension, name, ZoneShape.BOX, ZoneBox.blocks(0, 0, 0, 3, 3, 3));
    }

    /** ZoneTest saves and deletes one zone; this reaches the id rule after a delete and an unknown id. */
    @Test
    void deletedIdsAreNeverGivenBackAndAnUnknownIdChangesNothing() {
        ZoneData data = new ZoneData();
        data.put(zone(Zone.OVERWORLD, "A"));
        data.put(zone("minecraft:the_nether", "B"));
        data.remove(2);
        data.setDirty(false);
        assertNull(data.remove(2));
        assertEquals(3, data.version());
        assertFalse(data.isDirty());
        assertEquals(3, data.put(zone(Zone.OVERWORLD, "C")).id());
    }

    /** No job test saves and loads the world's zones. */
    @Test
    void reloadKeepsZonesAndTheIdCounter() {
        ZoneData data = new ZoneData();
        Zone a = data.put(zone(Zone.OVERWORLD, "A").withPriority(5));
        data.put(zone(Zone.OVERWORLD, "B"));
        data.remove(2);

        var json = ZoneData.TYPE.codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        ZoneData loaded = ZoneData.TYPE.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(List.of(a), loaded.in(Zone.OVERWORLD));
        // The deleted zone's id stays used after the reload.
        assertEquals(3, loaded.put(zone(Zone.OVERWORLD, "C")).id());
    }
}
