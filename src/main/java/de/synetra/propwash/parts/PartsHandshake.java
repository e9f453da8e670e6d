package de.synetra.propwash.parts;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.network.PartsManifestPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;

/**
 * The parts handshake in the configuration phase: the server's and the client's part
 * manifests are compared, and on a mismatch a message shows exactly what is missing.
 */
public final class PartsHandshake {
    /** The configuration task's type, named after the manifest payload. */
    public static final ConfigurationTask.Type TASK_TYPE =
        new ConfigurationTask.Type(PartsManifestPayload.TYPE.id().toString());

    /** At most this many part IDs in the message in total, the rest as "(+n more)". */
    public static final int MAX_LISTED = 8;

    public static final String TITLE_KEY = "propwash.parts.handshake.title";
    public static final String MISSING_CLIENT_KEY = "propwash.parts.handshake.missing_client";
    public static final String MISSING_SERVER_KEY = "propwash.parts.handshake.missing_server";
    public static final String DIFFERENT_KEY = "propwash.parts.handshake.different";
    public static final String BUILTIN_KEY = "propwash.parts.handshake.builtin";
    public static final String MORE_KEY = "propwash.parts.handshake.more";
    public static final String HINT_KEY = "propwash.parts.handshake.hint";

    /** The "kind" for chemistries in the manifest: they belong to no {@link de.synetra.propwash.api.part.PartKind}. */
    public static final String CHEMISTRY = "chemistry";

    // Only a manifest built from a frozen index is cached; an unfrozen index can still change.
    private static volatile PartsManifestPayload cached;

    private PartsHandshake() {}

    /**
     * This side's manifest: the fingerprint plus one entry per non-builtin chemistry
     * and part.
     */
    public static PartsManifestPayload localManifest() {
        // The volatile field is read once into a local. Two threads may both build a manifest
        // before one is cached; after the freeze both builds come from the same index.
        var manifest = cached;
        if (manifest != null) return manifest;
        var entries = new ArrayList<PartsManifestPayload.Entry>();
        for (var chemistry : PartIndex.registeredChemistries()) {
            if (!PartIndex.isBuiltinChemistry(chemistry.id())) {
                entries.add(new PartsManifestPayload.Entry(CHEMISTRY, chemistry.id(),
                    PartIndex.hashOf(chemistry.definition())));
            }
        }
        for (var part : PartIndex.registered()) {
            if (!part.builtin()) {
                entries.add(new PartsManifestPayload.Entry(part.definition().kind().key(), part.id(),
                    PartIndex.hashOf(part.definition())));
            }
        }
        manifest = new PartsManifestPayload(PartIndex.fingerprint(), entries);
        // Cached only once frozen; before that the index can still gain parts, and every call
        // rebuilds.
        if (PartIndex.isFrozen()) cached = manifest;
        return manifest;
    }

    /**
     * Compares the sides. Pure function. If the fingerprints differ but no entry does,
     * the built-in parts are reported as different.
     *
     * @param server The manifest the server sent.
     * @param client The local manifest.
     */
    public static Diff compare(PartsManifestPayload server, PartsManifestPayload client) {
        // Equal fingerprints end the comparison without looking at any entry.
        if (server.fingerprint().equals(client.fingerprint())) return Diff.NONE;

        var serverEntries = index(server);
        var clientEntries = index(client);
        var missingOnClient = new ArrayList<Identifier>();
        var different = new ArrayList<Identifier>();
        for (var entry : serverEntries.entrySet()) {
            var other = clientEntries.get(entry.getKey());
            if (other == null) {
                missingOnClient.add(entry.getValue().id());
            } else if (!other.hash().equals(entry.getValue().hash())) {
                different.add(entry.getValue().id());
            }
        }
        var missingOnServer = new ArrayList<Identifier>();
        for (var entry : clientEntries.entrySet()) {
            if (!serverEntries.containsKey(entry.getKey())) missingOnServer.add(entry.getValue().id());
        }
        // Fingerprints differ but every entry matches. Built-in parts never enter the manifest, so
        // the difference is put down to them.
        boolean builtins = missingOnClient.isEmpty() && missingOnServer.isEmpty() && different.isEmpty();
        return new Diff(missingOnClient, missingOnServer, different, builtins);
    }

    private static Map<String, PartsManifestPayload.Entry> index(PartsManifestPayload manifest) {
        var map = new LinkedHashMap<String, PartsManifestPayload.Entry>();
        // The key joins kind and id, so the same id under two kinds counts as two entries. A
        // repeated key keeps the last entry. LinkedHashMap keeps the sent order, which is the
        // order ids are listed in the message.
        for (var entry : manifest.entries()) map.put(entry.kind() + "|" + entry.id(), entry);
        return map;
    }

    /** Builds the disconnect message: what is missing on whose side, as translatable text. */
    public static Component message(Diff diff) {
        MutableComponent text = Component.translatableWithFallback(TITLE_KEY,
            "Your Propwash parts differ from the server's.");
        // One shared budget for all three lines, so MAX_LISTED caps the total. With 5 missing on
        // the client and 6 on the server, 5 and then 3 are listed, followed by "(+3 more)".
        int[] budget = {MAX_LISTED};
        line(text, MISSING_CLIENT_KEY, "Missing on your side: %s", diff.missingOnClient(), budget);
        line(text, MISSING_SERVER_KEY, "Missing on the server: %s", diff.missingOnServer(), budget);
        line(text, DIFFERENT_KEY, "Different values: %s", diff.different(), budget);
        if (diff.builtinsDiffer()) {
            text.append("\n").append(Component.translatableWithFallback(BUILTIN_KEY,
                "The built-in parts differ (another Propwash FPV version?)"));
        }
        text.append("\n").append(Component.translatableWithFallback(HINT_KEY,
            "Install the same Propwash addons in the same versions as the server."));
        return text;
    }

    private static void line(MutableComponent text, String key, String fallback,
                             List<Identifier> ids, int[] budget) {
        // An empty list adds no line at all.
        if (ids.isEmpty()) return;
        var shown = new ArrayList<String>();
        for (var id : ids) {
            // Once the budget is spent, a line still appears with an empty list, followed only by
            // its "(+n more)" count.
            if (budget[0] <= 0) break;
            shown.add(id.toString());
            budget[0]--;
        }
        var listed = String.join(", ", shown);
        text.append("\n").append(Component.translatableWithFallback(key, fallback, listed));
        int hidden = ids.size() - shown.size();
        if (hidden > 0) {
            text.append(" ").append(Component.translatableWithFallback(MORE_KEY, "(+%s more)", String.valueOf(hidden)));
        }
    }

    /** Logs the mismatch for the server operator. */
    public static void logMismatch(Diff diff) {
        Constants.LOG.info("Propwash-Bauteile passen nicht: fehlen beim Client {}, fehlen auf dem Server {}, andere Werte {}, eingebaute anders: {}",
            diff.missingOnClient(), diff.missingOnServer(), diff.different(), diff.builtinsDiffer());
    }

    /** The result of a comparison. */
    public record Diff(List<Identifier> missingOnClient, List<Identifier> missingOnServer,
                       List<Identifier> different, boolean builtinsDiffer) {
        public static final Diff NONE = new Diff(List.of(), List.of(), List.of(), false);

        /**
         * The copies make a Diff unmodifiable. List.copyOf throws on a null list or a null
         * element.
         */
        public Diff {
            missingOnClient = List.copyOf(missingOnClient);
            missingOnServer = List.copyOf(missingOnServer);
            different = List.copyOf(different);
        }

        public boolean matches() {
            // True only for an empty result. NONE always matches.
            return missingOnClient.isEmpty() && missingOnServer.isEmpty() && different.isEmpty() && !builtinsDiffer;
        }
    }
}
