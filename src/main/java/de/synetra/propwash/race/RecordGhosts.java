package de.synetra.propwash.race;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.Constants;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * One recorded ghost round per (course, frame), kept server-side with the record board.
 *
 * <p>Every stored ghost carries a revision from a counter shared by all courses, and the
 * record holder's name and time, alongside the raw replay bytes.</p>
 */
public final class RecordGhosts extends SavedData {

    /**
     * Decoding copies the buffer's remaining bytes into a fresh array. Encoding wraps the stored
     * array without copying it.
     */
    private static final Codec<byte[]> BYTES = Codec.BYTE_BUFFER.xmap(
            buffer -> {
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            },
            ByteBuffer::wrap
    );

    /** One stored ghost: its header and the replay bytes. */
    public record Stored(
            int course,
            String frame,
            int layout,
            int revision,
            String holder,
            long nanos,
            byte[] data
    ) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("course").forGetter(Stored::course),
                Codec.STRING.fieldOf("frame").forGetter(Stored::frame),
                Codec.INT.fieldOf("layout").forGetter(Stored::layout),
                Codec.INT.fieldOf("revision").forGetter(Stored::revision),
                Codec.STRING.fieldOf("holder").forGetter(Stored::holder),
                Codec.LONG.fieldOf("nanos").forGetter(Stored::nanos),
                BYTES.fieldOf("data").forGetter(Stored::data)
        ).apply(instance, Stored::new));
    }

    private static final Codec<RecordGhosts> CODEC = Stored.CODEC.listOf()
            .xmap(RecordGhosts::of, ghosts -> List.copyOf(ghosts.ghosts.values()));

    public static final SavedDataType<RecordGhosts> TYPE = new SavedDataType<>(
            Constants.id("race_ghosts"),
            RecordGhosts::new,
            CODEC,
            null
    );

    private static RecordGhosts of(final List<Stored> stored) {
        final RecordGhosts ghosts = new RecordGhosts();
        for (final Stored record : stored) {
            // With duplicate keys in a save, the later entry wins. The counter is restored to the
            // highest revision seen, so the next put outranks every loaded ghost.
            ghosts.ghosts.put(key(record.course, record.frame), record);
            ghosts.revision = Math.max(ghosts.revision, record.revision);
        }
        return ghosts;
    }

    /** Course id × frame: the same frame under two courses shares nothing. */
    private final Map<String, Stored> ghosts = new TreeMap<>();

    /** The revision counter — monotonic across courses. */
    private int revision;

    public static RecordGhosts get(final MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private static String key(final int course, final String frame) {
        return course + "/" + frame;
    }

    /** The stored ghost for a frame, if there is one. */
    public @Nullable Stored get(final int course, final String frame) {
        return this.ghosts.get(key(course, frame));
    }

    /**
     * Stores the ghost for {@code frame} on a course under a fresh revision, replacing
     * any earlier one.
     */
    public Stored put(
            final int course,
            final String frame,
            final int layout,
            final String holder,
            final long nanos,
            final byte[] data
    ) {
        // Pre-increment: on fresh data the first ghost gets revision 1, and each put after that
        // gets a higher number than any stored.
        final Stored stored = new Stored(course, frame, layout, ++this.revision, holder, nanos, data);
        this.ghosts.put(key(course, frame), stored);
        this.setDirty();
        return stored;
    }

    /** Forgets a course's ghosts. */
    public void removeCourse(final int course) {
        // Removing from the values view removes the map entries. Dirty only when one matched.
        if (this.ghosts.values().removeIf(stored -> stored.course() == course)) {
            this.setDirty();
        }
    }
}
