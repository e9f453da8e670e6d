// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** The synced values of an entity, by accessor id, with dirty tracking. */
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

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values since the last call, then clears the dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        List<DataValue<?>> result = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                result.add(item.value());
            }
        }
        isDirty = false;
        return result;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> result = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(item.value());
            }
        }
        return result;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = itemsById[value.id()];
            assign(item, value);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        if (!Objects.equals(value.serializer(), item.accessor.serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.id());
        }
        item.value = (T) value.value();
    }

    /** One stored value. */
    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public boolean isDirty() {
            return dirty;
        }

        public boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    /** A value on the wire: id, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        @SuppressWarnings("unchecked")
        public void write(RegistryFriendlyByteBuf buf) {
            int serializerId = EntityDataSerializers.getSerializedId(serializer);
            if (serializerId < 0) {
                throw new IllegalStateException("Unknown serializer type " + serializer);
            }
            buf.writeByte(id);
            buf.writeVarInt(serializerId);
            ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) serializer.codec()).encode(buf, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int serializerId = buf.readVarInt();
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
            if (serializer == null) {
                throw new IllegalStateException("Unknown serializer type " + serializerId);
            }
            return read(buf, id, serializer);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buf));
        }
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
            if (EntityDataSerializers.getSerializedId(accessor.serializer()) < 0) {
                // A loader's own serializer registry may not have passed it on; give it an id here.
                EntityDataSerializers.registerSerializer(accessor.serializer());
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
