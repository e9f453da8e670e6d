package de.synetra.propwash.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.JsonOps;

import java.util.List;

import org.junit.jupiter.api.Test;

class ZoneDataTest {

    private static Zone zone(String dimension, String name) {
        return Zone.create(dimension, name, ZoneShape.BOX, ZoneBox.blocks(0, 0, 0, 3, 3, 3));
    }

    @Test
    void putAssignsIdsThatDeletedZonesNeverGiveBack() {
        ZoneData data = new ZoneData();
        Zone a = data.put(zone(Zone.OVERWORLD, "A"));
        Zone b = data.put(zone("minecraft:the_nether", "B"));
        assertEquals(1, a.id());
        assertEquals(2, b.id());
        assertEquals(2, data.version());
        assertTrue(data.isDirty());
        assertEquals(List.of(a), data.in(Zone.OVERWORLD));

        // Putting a stored id replaces that zone.
        Zone renamed = data.put(a.withName("A2"));
        assertEquals(renamed, data.get(1));
        assertEquals(3, data.version());

        assertEquals(b, data.remove(2));
        assertNull(data.get(2));
        assertEquals(4, data.version());
        // An unknown id changes nothing.
        data.setDirty(false);
        assertNull(data.remove(2));
        assertEquals(4, data.version());
        assertFalse(data.isDirty());

        assertEquals(3, data.put(zone(Zone.OVERWORLD, "C")).id());
    }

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
