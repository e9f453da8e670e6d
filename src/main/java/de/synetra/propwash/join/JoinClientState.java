package de.synetra.propwash.join;

import de.synetra.propwash.network.JoinInfoPayload;
import de.synetra.propwash.network.PartsManifestPayload;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Clientseitiger Zustand des Beitritts: Versionsinfo und Teile-Manifest des Servers, aus denen die
 * Add-on-Sitzung und der Beitrittsbericht berechnet werden.
 */
public final class JoinClientState {
    /** Ersatz, wenn der Server keine Versionsinfo geschickt hat. */
    private static final JoinInfo UNKNOWN_SERVER = new JoinInfo("", 0, "", List.of());
    /**
     * Starts with no referent, so current returns false for every non-null listener until begin
     * runs. The weak reference does not keep a closed connection alive.
     */
    private static volatile WeakReference<Object> listener = new WeakReference<>(null);
    private static volatile @Nullable JoinInfo serverInfo;

    /** Das Teile-Manifest des Servers. */
    private static volatile @Nullable PartsManifestPayload serverParts;
    private JoinClientState() {}

    /** Neue Verbindung: vorige Daten werden verworfen (ein Listener = eine Verbindung). */
    public static void begin(Object configListener) {
        // The listener is set before the data is reset, so packets checked with current already
        // match the new connection.
        listener = new WeakReference<>(configListener);
        serverInfo = null;
        serverParts = null;
        // Sitzung des vorigen Servers zurücksetzen
        AddonSession.clear();
    }

    /** Gehört dieser Listener zur aktuellen Verbindung? */
    public static boolean current(Object configListener) {
        return listener.get() == configListener;
    }

    /** Versionsinfo des Servers merken und die eigene zurückgeben. */
    public static JoinInfoPayload onServerInfo(JoinInfoPayload payload) {
        // This has to arrive before the manifest to count. Otherwise onServerParts uses
        // UNKNOWN_SERVER, and every namespace except propwash and minecraft that is missing from
        // the server's parts counts as unknown.
        serverInfo = payload.info();
        return JoinCheck.localPayload();
    }

    /** Manifest des Servers merken, die Add-on-Sitzung berechnen und das eigene Manifest zurückgeben. */
    public static PartsManifestPayload onServerParts(PartsManifestPayload payload) {
        // Stored for report, which recomputes the comparison from it later.
        serverParts = payload;
        PartsManifestPayload local = PartsManifestPayload.local();
        JoinInfo server = serverInfo;
        // Activated before the local manifest goes back, so filtering applies from this point in
        // the join.
        AddonSession.activate(
                ClientOnlyAddons.compute(
                        server == null ? UNKNOWN_SERVER : server,
                        LocalJoinInfo.get(),
                        JoinCheck.parts(payload), JoinCheck.parts(local)
                )
        );
        return local;
    }

    /** Beitrittsbericht; ohne Versionsinfo des Servers {@code null}. */
    public static @Nullable JoinReport report() {
        JoinInfo server = serverInfo;
        if (server == null) {
            return null;
        }
        PartsManifestPayload parts = serverParts;
        // Without a server manifest both part lists are null, and the report covers only the
        // version info.
        return JoinReport.compute(
                server, LocalJoinInfo.get(),
                parts == null ? null : JoinCheck.parts(parts),
                parts == null ? null : JoinCheck.parts(PartsManifestPayload.local())
        );
    }
}
