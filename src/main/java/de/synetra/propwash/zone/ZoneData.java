package de.synetra.propwash.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Die Zonen des Servers über alle Dimensionen, nach Id geordnet und mit der
 * Welt gespeichert.
 *
 * <p>{@link #version()} zählt jede Änderung seit dem Laden; sie wird nicht
 * gespeichert und dient nur dem Abgleich mit den Spielern.</p>
 */
public final class ZoneData extends SavedData {

    /**
     * The next id is stored alongside the zones, so the id of a deleted zone is never handed out
     * again after a reload.
     */
    private static final Codec<ZoneData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("next_id", 1).forGetter(data -> data.nextId),
            Zone.CODEC.listOf().optionalFieldOf("zones", List.of()).forGetter(data -> List.copyOf(data.zones.values()))
    ).apply(instance, ZoneData::of));

    public static final SavedDataType<ZoneData> TYPE = new SavedDataType<>(
            Constants.id("zones"),
            ZoneData::new,
            CODEC,
            null
    );

    /** Keyed by id; the TreeMap keeps lists and saves in ascending id order. */
    private final Map<Integer, Zone> zones = new TreeMap<>();

    /** The id the next new zone gets. */
    private int nextId = 1;

    private int version;

    /**
     * Zones without a real id are dropped on load. The counter ends above every loaded id, even
     * when the stored counter is lower.
     */
    private static ZoneData of(final int nextId, final List<Zone> list) {
        final ZoneData data = new ZoneData();
        for (final Zone zone : list) {
            if (zone.id() > Zone.NEW) {
                // With duplicate ids in a save, the later entry wins.
                data.zones.put(zone.id(), zone);
                data.nextId = Math.max(data.nextId, zone.id() + 1);
            }
        }
        data.nextId = Math.max(data.nextId, nextId);
        return data;
    }

    public static ZoneData get(final MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Die Zone mit dieser Id, sonst {@code null}. */
    public @Nullable Zone get(final int id) {
        return this.zones.get(id);
    }

    /** Die Zonen einer Dimension, nach Id geordnet. */
    public List<Zone> in(final String dimension) {
        final List<Zone> out = new ArrayList<>();
        for (final Zone zone : this.zones.values()) {
            if (zone.dimension().equals(dimension)) {
                out.add(zone);
            }
        }
        // Unmodifiable, so a caller holding the list can't change the store.
        return List.copyOf(out);
    }

    /** Zählt jede Änderung seit dem Laden. */
    public int version() {
        return this.version;
    }

    /**
     * Speichert eine Zone: mit {@link Zone#NEW} als neue Zone unter der nächsten
     * freien Id, sonst unter ihrer Id, wobei eine bestehende ersetzt wird.
     *
     * @return die gespeicherte Zone mit ihrer Id
     */
    public Zone put(final Zone zone) {
        // Ids only grow, so a new zone never takes the id of a deleted one.
        final Zone stored = zone.id() == Zone.NEW ? zone.withId(this.nextId++) : zone;
        this.zones.put(stored.id(), stored);
        this.version++;
        this.setDirty();
        return stored;
    }

    /** Löscht eine Zone; {@code null}, wenn es die Id nicht gibt. */
    public @Nullable Zone remove(final int id) {
        final Zone removed = this.zones.remove(id);
        // An unknown id changes nothing: no new version, nothing to save.
        if (removed != null) {
            this.version++;
            this.setDirty();
        }
        return removed;
    }
}
