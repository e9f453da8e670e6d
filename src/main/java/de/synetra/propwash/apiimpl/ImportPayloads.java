/*
 * Defines the two custom packets of the import exchange. ImportC2S carries a request id, the open
 * workbench's container id and the wire-encoded request to the server. ImportResultS2C carries the
 * result back under the same request id. The result is flattened for the wire, with the status as
 * an ordinal, the applied layers as a bit mask and the part ids as strings, and result() rebuilds
 * it on the client while skipping or replacing values it cannot read.
 */
package de.synetra.propwash.apiimpl;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.build.ImportLayer;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Netzwerknachrichten für Import-Anfragen und ihre Ergebnisse.
 *
 * @see ImportWire
 */
public final class ImportPayloads {

    /** Höchstzahl übertragener fehlender Teile und Farben. */
    public static final int MAX_MISSING = 64;

    private ImportPayloads() {
    }

    /**
     * Import-Anfrage des Clients.
     *
     * @param containerId {@code containerId} der offenen Werkbank oder {@link #NO_CONTAINER}
     */
    public record ImportC2S(int requestId, int containerId, ImportWire request) implements CustomPacketPayload {

        public static final int NO_CONTAINER = -1;

        public static final Type<ImportC2S> TYPE = new Type<>(Constants.id("api_import"));

        /**
         * On the wire the fields come in this order: request id and container id as var-ints, then
         * the request through ImportWire's codec; decoding passes them to the canonical
         * constructor in the same order.
         */
        public static final StreamCodec<ByteBuf, ImportC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ImportC2S::requestId,
                ByteBufCodecs.VAR_INT, ImportC2S::containerId,
                ImportWire.CODEC, ImportC2S::request,
                ImportC2S::new);

        @Override
        public Type<ImportC2S> type() {
            return TYPE;
        }
    }

    /**
     * Ergebnis eines Imports an den anfragenden Client.
     *
     * @param status       {@link ImportStatus#ordinal()}
     * @param applied      Bitmaske der angewendeten Ebenen
     * @param missingParts IDs fehlender Teile als Text
     * @param missingDyes  fehlende Farben mit Anzahl
     */
    public record ImportResultS2C(
            int requestId,
            int status,
            int applied,
            List<String> missingParts,
            Map<String, Integer> missingDyes) implements CustomPacketPayload {

        public static final Type<ImportResultS2C> TYPE = new Type<>(Constants.id("api_import_result"));

        /**
         * The part list allows at most MAX_MISSING strings of up to 256 characters, and the dye
         * map at most MAX_MISSING entries with keys of up to 64 characters; the list codec rejects
         * longer collections, which is why of trims to MAX_MISSING.
         */
        public static final StreamCodec<ByteBuf, ImportResultS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ImportResultS2C::requestId,
                ByteBufCodecs.VAR_INT, ImportResultS2C::status,
                ByteBufCodecs.VAR_INT, ImportResultS2C::applied,
                ByteBufCodecs.<ByteBuf>stringUtf8(256).apply(ByteBufCodecs.list(MAX_MISSING)), ImportResultS2C::missingParts,
                ByteBufCodecs.map(LinkedHashMap::new,
                        ByteBufCodecs.stringUtf8(64), ByteBufCodecs.VAR_INT, MAX_MISSING),
                ImportResultS2C::missingDyes,
                ImportResultS2C::new);

        /**
         * Copies both collections so the record does not share them with the caller; List.copyOf
         * also rejects null elements, and LinkedHashMap keeps the dye order.
         */
        public ImportResultS2C {
            missingParts = List.copyOf(missingParts);
            missingDyes = new LinkedHashMap<>(missingDyes);
        }

        /** Baut die Nachricht aus einem Ergebnis; fehlende Teile und Farben werden auf {@link #MAX_MISSING} gekürzt. */
        public static ImportResultS2C of(int requestId, ImportResult result) {
            // Example: with 70 missing parts, the first 64 in the result's iteration order are
            // sent and the remaining 6 are dropped.
            List<String> parts = new ArrayList<>();
            for (Identifier id : result.missingParts()) {
                if (parts.size() >= MAX_MISSING) {
                    break;
                }
                parts.add(id.toString());
            }
            Map<String, Integer> dyes = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> entry : result.missingDyes().entrySet()) {
                if (dyes.size() >= MAX_MISSING) {
                    break;
                }
                dyes.put(entry.getKey(), entry.getValue());
            }
            // Sending the ordinal ties the wire status to the declaration order of ImportStatus,
            // so both sides need the same constants in the same order.
            return new ImportResultS2C(requestId, result.status().ordinal(),
                    ImportWire.mask(result.applied()), parts, dyes);
        }

        /**
         * Das Ergebnis auf Clientseite. Unbekannter Status ergibt {@link ImportStatus#INVALID},
         * unlesbare IDs werden übersprungen, eine ungültige Ebenenmaske ergibt keine Ebenen.
         */
        public ImportResult result() {
            ImportStatus[] statuses = ImportStatus.values();
            // A status outside 0 to values().length - 1 yields a bare INVALID result, and the
            // other fields are discarded.
            if (status < 0 || status >= statuses.length) {
                return ImportResult.of(ImportStatus.INVALID);
            }
            List<Identifier> parts = new ArrayList<>();
            for (String m : missingParts) {
                // tryParse returns null for a string it cannot parse, so that entry is skipped
                // instead of failing the whole result.
                Identifier id = Identifier.tryParse(m);
                if (id != null) {
                    parts.add(id);
                }
            }
            Set<ImportLayer> layers;
            try {
                // A mask that unmask rejects becomes an empty set, so the status and the missing
                // items still reach the client.
                layers = ImportWire.unmask(ImportLayer.class, this.applied);
            } catch (IllegalArgumentException e) {
                layers = Set.of();
            }
            return new ImportResult(statuses[status], layers, parts, missingDyes);
        }

        @Override
        public Type<ImportResultS2C> type() {
            return TYPE;
        }
    }
}
