// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

import java.util.Objects;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A reference to an entity by UUID that caches the entity once resolved. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private @Nullable T entity;

    private EntityReference(UUID uuid, @Nullable T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> @Nullable EntityReference<T> of(@Nullable T entity) {
        return entity == null ? null : new EntityReference<>(entity.getUUID(), entity);
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity other) {
        return uuid.equals(other.getUUID());
    }

    /** The entity, looked up in {@code level} when not cached; null if absent or of another class. */
    public @Nullable T getEntity(Level level, Class<? extends T> type) {
        T cached = entity;
        if (cached != null && !cached.isRemoved() && cached.level() == level) {
            return cached;
        }
        Entity found = level.getEntity(uuid);
        if (type.isInstance(found)) {
            entity = type.cast(found);
            return entity;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> r && r.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }
}
