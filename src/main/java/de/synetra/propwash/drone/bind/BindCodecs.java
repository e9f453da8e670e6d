package de.synetra.propwash.drone.bind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Die Feldschemata der Bindung für Speicherung und Paket — zentral, damit sie sich nicht auseinanderziehen. */
public final class BindCodecs {

    /** Persistiert die Bindung; ein fehlender Pilot steht für ein zurückgesetztes Binding. */
    public static final Codec<ReceiverBind> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("pilot").forGetter(b -> Optional.ofNullable(b.pilot())))
            .apply(i, pilot -> new ReceiverBind(pilot.orElse(null))));

    /**
     * Same single optional UUID as CODEC. An empty optional decodes to a bind with a null pilot,
     * which equals CLEARED as a record.
     */
    public static final StreamCodec<ByteBuf, ReceiverBind> STREAM_CODEC =
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC)
                    .map(pilot -> new ReceiverBind(pilot.orElse(null)), bind -> Optional.ofNullable(bind.pilot()));

    /**
     * Holds only constants and is never instantiated.
     */
    private BindCodecs() {
    }
}
