/*
 * Handles a client's import request on the server and answers it. onImport takes the player and
 * the server tick from the payload context, handle decides the result, and the result goes back
 * tagged with the client's request id. handle first charges the shared rate limiter, then decodes
 * the request, then checks a workbench target, and only then applies the import through
 * BuildAccessImpl.
 */
package de.synetra.propwash.apiimpl;

import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.api.build.ImportTarget;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;

import net.minecraft.server.level.ServerPlayer;

/**
 * Serverseitige Verarbeitung der Import-Anfragen von Clients: Ratenbegrenzung, Prüfung der
 * Anfrage und des Ziels, dann Anwenden über {@link BuildAccessImpl}.
 */
public final class ImportNet {

    /**
     * One limiter shared by all players, keyed by UUID, with the default of 2 requests per 20
     * ticks.
     */
    public static final ImportRateLimit RATE = new ImportRateLimit();

    private ImportNet() {
    }

    static void onImport(ImportPayloads.ImportC2S payload, ServerPayloadContext ctx) {
        ServerPlayer player = ctx.player();
        ImportResult result = handle(player, payload, ctx.server().getTickCount());
        PropwashNet.sendToPlayer(player, ImportPayloads.ImportResultS2C.of(payload.requestId(), result));
    }

    public static ImportResult handle(ServerPlayer player, ImportPayloads.ImportC2S payload, long tick) {
        // Auch ungültige Anfragen zählen gegen die Ratenbegrenzung
        boolean admitted = RATE.tryAcquire(player.getUUID(), tick);
        ImportRequest request;
        try {
            request = payload.request().toRequest();
        } catch (IllegalArgumentException e) {
            // A request that fails to decode reports INVALID only when it was admitted; one over
            // the limit reports BUSY instead.
            return ImportResult.of(admitted ? ImportStatus.INVALID : ImportStatus.BUSY);
        }
        if (!admitted) {
            // Unlike the decode failure, these results are passed through BuildAccessImpl.imported
            // together with the decoded request.
            return BuildAccessImpl.imported(player, request, ImportResult.of(ImportStatus.BUSY));
        }
        if (request.target() == ImportTarget.WORKBENCH && !workbenchOpen(player, payload.containerId())) {
            return BuildAccessImpl.imported(player, request, ImportResult.of(ImportStatus.NO_TARGET));
        }
        return BuildAccessImpl.INSTANCE.applyImport(player, request);
    }

    /** Ob der Spieler genau diese Werkbank offen hat und sie noch benutzen darf. */
    public static boolean workbenchOpen(ServerPlayer player, int containerId) {
        // The menu's id must equal the id sent in the payload, so a request aimed at a different
        // or since-closed workbench gets NO_TARGET.
        return player.containerMenu instanceof DroneWorkbenchMenu menu
                && menu.containerId == containerId
                && menu.stillValid(player);
    }
}
