// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import org.jspecify.annotations.Nullable;

/** The synced values of an entity, by accessor id, with the changes not yet sent to the clients. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** A new accessor id for the class: one past the last id of the class or its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        Integer own = NEXT_ID.get(owner);
        if (own != null) {
            id = own;
        } else {
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer inherited = NEXT_ID.get(c);
                if (inherited != null) {
                    id = inherited;
                    break;
                }
            }
        }
        NEXT_ID.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= itemsById.length || itemsById[id] == null) {
            throw new IllegalArgumentException("Data value id not defined: " + id);
        }
        return (DataItem<T>) itemsById[id];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** The values changed since the last call, for the clients tracking the entity; null when none changed. */
    public @Nullable List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        isDirty = false;
        List<DataValue<?>> values = pack(item -> item.dirty);
        for (DataItem<?> item : itemsById) {
            item.dirty = false;
        }
        return values;
    }

    /** The values that differ from the defined ones, for a client that starts tracking the entity. */
    public List<DataValue<?>> getNonDefaultValues() {
        return pack(item -> !Objects.equals(item.value, item.initialValue));
    }

    private List<DataValue<?>> pack(Predicate<DataItem<?>> which) {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (which.test(item)) {
                values.add(item.value());
            }
        }
        return values;
    }

    /** Sets the values a client received and tells the entity of each. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = itemsById[value.id()];
            assign(item, value.value());
            entity.onSyncedDataUpdated(item.accessor);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, Object value) {
        item.value = (T) value;
    }

    /** One stored value. */
    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** One value as it is sent: its id, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    /** Collects the values an entity defines, then builds the data. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int size = 0;
            synchronized (SynchedEntityData.class) {
                for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                    Integer next = NEXT_ID.get(c);
                    if (next != null) {
                        size = next;
                        break;
                    }
                }
            }
            this.itemsById = new DataItem<?>[size];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= itemsById.length) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + itemsById.length + ")");
            }
            if (itemsById[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.length; i++) {
                if (itemsById[i] == null) {
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
