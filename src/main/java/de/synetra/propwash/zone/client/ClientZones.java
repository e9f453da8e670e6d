package de.synetra.propwash.zone.client;

import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZonesS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Die zuletzt vom Server gemeldeten Zonen einer Dimension.
 *
 * <p>{@link #zones()} gibt sie nur zurück, solange der Client in genau dieser
 * Dimension ist. {@link #version()} steigt bei jeder Änderung.
 */
public final class ClientZones {

    public static final ClientZones INSTANCE = new ClientZones();

    private List<Zone> zones = List.of();
    private String dimension = "";
    private boolean editable;
    private boolean known;
    private int version;

    private ClientZones() {}

    /** Die Kennung der Dimension als Text. */
    public static String dimension(Level level) {
        return level.dimension().identifier().toString();
    }

    public void accept(ZonesS2C payload) {
        // The first packet after start or clear always counts as a change because known is false,
        // even when its list is empty.
        boolean changed = !payload.zones().equals(zones)
                || !payload.dimension().equals(dimension)
                || payload.editable() != editable
                || !known;
        // Fields are replaced even when nothing changed, so the stored list is always the latest
        // packet's.
        zones = payload.zones();
        dimension = payload.dimension();
        editable = payload.editable();
        known = true;
        if (changed) {
            version++;
        }
    }

    public void clear() {
        zones = List.of();
        dimension = "";
        editable = false;
        known = false;
        // Bumps unconditionally so anything keyed on version drops its cached state on disconnect.
        version++;
    }

    /** Nur die Zonen der Dimension, in der gerade geflogen wird. */
    public List<Zone> zones() {
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level, or in a dimension other than the synced one, the client sees no
        // zones.
        if (mc.level == null || !dimension(mc.level).equals(dimension)) {
            return List.of();
        }
        return zones;
    }

    /** Alle Zonen der zuletzt gemeldeten Dimension. */
    public List<Zone> all() {
        return zones;
    }

    /** Die Dimension, aus der die Zonen stammen. */
    public String syncedDimension() {
        return dimension;
    }

    /** Darf der Client sie bearbeiten? Der Server sagt es, nicht die Ansicht. */
    public boolean editable() {
        // False until the server has answered, whatever the stored flag says.
        return known && editable;
    }

    /** Hat der Server in dieser Sitzung schon geantwortet? */
    public boolean known() {
        return known;
    }

    /** Steigt bei jedem Paket, das etwas ändert, und beim Leeren. */
    public int version() {
        return version;
    }

    /** Die Zone mit dieser Kennung aus der zuletzt gemeldeten Dimension. */
    public @Nullable Zone get(int id) {
        // Scans all synced zones regardless of the dimension the client is in; the first id match
        // wins, and null means no match.
        for (Zone zone : zones) {
            if (zone.id() == id) {
                return zone;
            }
        }
        return null;
    }

    /** Der Name der Zone mit dieser Kennung, falls bekannt. */
    public @Nullable String name(int id) {
        Zone zone = get(id);
        return zone == null ? null : zone.name();
    }
}
