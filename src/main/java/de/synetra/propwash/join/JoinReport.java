package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * What differs between the add-on lists of server and client – one line per add-on,
 * plus parts under namespaces that no add-on on either side claims.
 *
 * <p>Each line gets a {@link Relevance}: {@link Relevance#REQUIRED REQUIRED} when its
 * parts differ, otherwise {@link Relevance#LIKELY LIKELY} or only
 * {@link Relevance#INFO INFO}, depending on whether the pack as a whole is
 * {@link #blocking blocking}.
 */
public record JoinReport(
    @Nullable PropwashLine propwash,
    List<AddonLine> addons,
    List<UnknownParts> unknown,
    boolean partsChecked
) {

    /** The dependency id under which Propwash itself shows up in the report. */
    public static final String PROPWASH_ID = "propwash";

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the caller's lists never
     * reach the report. List.copyOf also throws on a null list or a null element.
     */
    public JoinReport {
        addons = List.copyOf(addons);
        unknown = List.copyOf(unknown);
    }

    /**
     * This is true even when every line is only INFO. Use actionable() to ask whether the player
     * has to do anything.
     */
    public boolean hasDifferences() {
        return propwash != null || !addons.isEmpty() || !unknown.isEmpty();
    }

    /** Is there anything the player should act on? */
    public boolean actionable() {
        // Version differences alone never block. They make the report actionable only through a
        // line that is not INFO.
        return blocking() || !lines(true).isEmpty();
    }

    /** Does a difference count as "Required" in the pack view – does a conflict exist at all? */
    public boolean blocking() {
        // A Propwash mismatch blocks by itself. Unknown groups holding only inactive parts and
        // add-on lines with only inactive parts never block.
        if (propwash != null) return true;
        for (UnknownParts group : unknown) if (group.blocking()) return true;
        for (AddonLine line : addons) if (line.partsDiffer()) return true;
        return false;
    }

    /** How much a line matters, viewed as a whole. */
    public Relevance relevance(AddonLine line) {
        // Without a parts comparison no line can be REQUIRED. Every line is LIKELY except
        // removals, which are always INFO.
        if (!partsChecked) return line.action() == Action.REMOVE ? Relevance.INFO : Relevance.LIKELY;
        if (line.partsDiffer()) return Relevance.REQUIRED;
        // While nothing blocks, version differences are LIKELY. Once anything blocks, they drop to
        // INFO, so the relevance of one line depends on the whole report.
        return !blocking() && line.action() != Action.REMOVE ? Relevance.LIKELY : Relevance.INFO;
    }

    /** The lines that belong to the given part of the pack view. */
    public List<AddonLine> lines(boolean actionable) {
        List<AddonLine> out = new ArrayList<>();
        for (AddonLine line : addons) {
            // lines(true) and lines(false) split the add-on lines into two disjoint sets that
            // together cover all of them.
            if ((relevance(line) != Relevance.INFO) == actionable) out.add(line);
        }
        return out;
    }

    /** Returns this report with the Propwash line filled in – supplied by the caller, who knows it. */
    public JoinReport withPropwash(PropwashLine line) {
        // The add-on lines, unknown groups and partsChecked are reused unchanged, including the
        // order in which the lines were already sorted.
        return new JoinReport(line, addons, unknown, partsChecked);
    }

    /** Parts that this side knows but the connected server doesn't have (inactive while playing there). */
    public int inactiveParts() {
        int count = 0;
        // This sums the inactive parts counted per add-on and the inactive part ids of each
        // unknown namespace.
        for (AddonLine line : addons) count += line.inactive();
        for (UnknownParts group : unknown) count += group.inactive().size();
        return count;
    }

    /** Compares the metas and – when present – the parts index of both sides. */
    public static JoinReport compute(JoinInfo server, JoinInfo client, @Nullable List<PartRef> serverParts, @Nullable List<PartRef> clientParts) {
        PropwashLine propwash = null;
        // A protocol mismatch takes precedence. Built-in fingerprints are compared only when the
        // protocols match and neither fingerprint is empty.
        if (server.protocol() != client.protocol()) {
            propwash = new PropwashLine(server.propwashVersion(), server.protocol(), client.propwashVersion(), client.protocol(), PropwashLine.Kind.PROTOCOL);
        } else if (!server.builtinFingerprint().isEmpty() && !client.builtinFingerprint().isEmpty() && !server.builtinFingerprint().equals(client.builtinFingerprint())) {
            propwash = new PropwashLine(server.propwashVersion(), server.protocol(), client.propwashVersion(), client.protocol(), PropwashLine.Kind.BUILTINS);
        }

        // When the parts are not compared, the counters stay empty and every line comes only from
        // the add-on lists of both sides.
        boolean partsChecked = serverParts != null && clientParts != null && propwash == null; // Parts are only compared when Propwash itself matches
        // Both maps are TreeMaps, so namespaces and add-on ids come out in sorted order regardless
        // of the order of the parts.
        Map<String, Counter> counters = new TreeMap<>();
        Map<String, UnknownBuilder> unknown = new TreeMap<>();
        if (partsChecked) {
            // Client-only parts that clientOnly covers count as INACTIVE, which does not block.
            // All other client-only parts count as MISSING_ON_SERVER.
            ClientOnlyAddons clientOnly = ClientOnlyAddons.compute(server, client, serverParts, clientParts);
            // If a key appears twice, the later part replaces the earlier one but keeps the first
            // one's position in iteration order.
            Map<String, PartRef> serverByKey = index(serverParts);
            Map<String, PartRef> clientByKey = index(clientParts);
            // The server pass records only missing and differing parts. The client pass below
            // records only extra parts, so each key is counted once.
            for (PartRef part : serverByKey.values()) {
                PartRef other = clientByKey.get(part.key());
                if (other == null) count(server, client, part, counters, unknown, Side.MISSING_ON_CLIENT);
                else if (!other.hash().equals(part.hash())) count(server, client, part, counters, unknown, Side.DIFFERENT);
            }
            for (PartRef part : clientByKey.values()) {
                if (!serverByKey.containsKey(part.key())) {
                    count(server, client, part, counters, unknown, clientOnly.covers(part) ? Side.INACTIVE : Side.MISSING_ON_SERVER);
                }
            }
        }

        // Every add-on that at least one side knows or whose parts differ – missing from the report only when everything matches
        TreeSet<String> ids = new TreeSet<>();
        // An id enters the set if either side lists the add-on or if any of its parts were
        // counted.
        for (AddonInfo addon : server.addons()) ids.add(addon.modId());
        for (AddonInfo addon : client.addons()) ids.add(addon.modId());
        ids.addAll(counters.keySet());
        // Propwash is reported only through the separate PropwashLine, never as an add-on line.
        ids.remove(PROPWASH_ID);

        List<AddonLine> lines = new ArrayList<>();
        for (String id : ids) {
            Optional<AddonInfo> onServer = server.addon(id);
            Optional<AddonInfo> onClient = client.addon(id);
            // Add-ons without any part difference get an all-zero counter.
            Counter counter = counters.getOrDefault(id, new Counter());
            AddonLine line = line(id, onServer.orElse(null), onClient.orElse(null), counter);
            // A null line means the add-on matches in version and parts.
            if (line != null) lines.add(line);
        }
        List<UnknownParts> groups = new ArrayList<>();
        for (UnknownBuilder builder : unknown.values()) groups.add(builder.build());
        // Relevance depends on blocking(), which needs the complete line list. That is why this
        // unsorted report is built first and then used as the sort key.
        JoinReport base = new JoinReport(propwash, lines, groups, partsChecked);
        // At the top what must happen, and what only the host decides – allowed differences land at the very bottom
        List<AddonLine> ordered = new ArrayList<>(lines);
        // Relevance sorts in the order REQUIRED, LIKELY, INFO, and the action in declaration order
        // from INSTALL to REMOVE. List.sort is stable, so full ties keep the id order of the
        // TreeSet.
        ordered.sort(Comparator.<AddonLine>comparingInt(line -> base.relevance(line).ordinal())
            .thenComparingInt(line -> line.action().ordinal())
            .thenComparing(line -> line.inactive() == 0) // at the same status the one with inactive parts comes first
            .thenComparing(line -> line.name().toLowerCase(Locale.ROOT)));
        return new JoinReport(propwash, ordered, groups, partsChecked);
    }

    /** The line for one add-on, or null when both sides match in version and parts. */
    private static @Nullable AddonLine line(String id, @Nullable AddonInfo server, @Nullable AddonInfo client, Counter counter) {
        // The name comes from the server, else from the client, else it is the raw id.
        String name = server != null ? server.displayName() : (client != null ? client.displayName() : id);
        // The server's homepage wins unless it is empty. Otherwise the client's is used, and ""
        // when neither side lists the add-on.
        String homepage = server != null && !server.homepage().isEmpty() ? server.homepage() : (client != null ? client.homepage() : "");
        String serverVersion = server == null ? null : server.version();
        String clientVersion = client == null ? null : client.version();

        // With neither side listing the add-on, REMOVE results only from extra or inactive parts
        // when nothing is missing on the client. For example, 2 extra and 0 missing gives REMOVE,
        // while 2 extra and 1 missing gives INSTALL.
        Action action;
        if (server != null && client == null) {
            action = Action.INSTALL;
        } else if (server == null && client != null) {
            action = Action.REMOVE;
        } else if (server == null) {
            // Neither side lists the add-on, only its parts differ: extra parts on this side alone mean remove
            action = (counter.missingOnServer <= 0 && counter.inactive <= 0 || counter.missingOnClient != 0) ? Action.INSTALL : Action.REMOVE;
        } else if (!server.version().equals(client.version())) {
            // An older version on this side is an update, anything else a switch to the server's version
            OptionalInt order = VersionOrder.compare(client.version(), server.version());
            // An empty result means the versions are not comparable, which gives SWITCH. A client
            // version newer than the server's also gives SWITCH.
            action = order.isPresent() && order.getAsInt() < 0 ? Action.UPDATE : Action.SWITCH;
        } else if (counter.any()) {
            // Same version, but the parts differ
            action = Action.REINSTALL;
        } else {
            // Inactive parts alone never lead to a line when both sides list the same version,
            // because any() ignores them.
            return null; // Matching in everything that matters – nothing to report
        }
        // providesParts decides between the two REMOVE notes in JoinText.
        boolean providesParts = (server != null && !server.namespaces().isEmpty()) || (client != null && !client.namespaces().isEmpty());
        return new AddonLine(id, name, serverVersion, clientVersion, homepage, action, counter.missingOnClient, counter.missingOnServer, counter.different, counter.inactive, providesParts || counter.any() || counter.inactive > 0);
    }

    private static void count(JoinInfo server, JoinInfo client, PartRef part, Map<String, Counter> counters, Map<String, UnknownBuilder> unknown, Side side) {
        String namespace = part.namespace();
        // The server's owner of a namespace wins. The client's owner is used only when no server
        // add-on claims it.
        Optional<AddonInfo> owner = server.owner(namespace).or(() -> client.owner(namespace));
        if (owner.isEmpty()) {
            UnknownBuilder builder = unknown.computeIfAbsent(namespace, UnknownBuilder::new);
            switch (side) {
                case MISSING_ON_CLIENT -> builder.missingOnClient.add(part.id());
                case MISSING_ON_SERVER -> builder.missingOnServer.add(part.id());
                case DIFFERENT -> builder.different.add(part.id());
                case INACTIVE -> builder.inactive.add(part.id());
            }
            return;
        }
        // Counts go to the owner's modId, so an add-on listed on only one side can still carry
        // part counts from the other side.
        Counter counter = counters.computeIfAbsent(owner.get().modId(), id -> new Counter());
        switch (side) {
            case MISSING_ON_CLIENT -> counter.missingOnClient++;
            case MISSING_ON_SERVER -> counter.missingOnServer++;
            case DIFFERENT -> counter.different++;
            case INACTIVE -> counter.inactive++;
        }
    }

    private static Map<String, PartRef> index(List<PartRef> parts) {
        Map<String, PartRef> out = new LinkedHashMap<>();
        for (PartRef part : parts) out.put(part.key(), part);
        return out;
    }

    /** Where a differing part sits: missing or extra on this side, other content, or an inactive extra part. */
    private enum Side {
        MISSING_ON_CLIENT, MISSING_ON_SERVER, DIFFERENT, INACTIVE
    }

    /** The Propwash line of the report. */
    public record PropwashLine(String serverVersion, int serverProtocol, String clientVersion, int clientProtocol, Kind kind) {

        /** What about Propwash differs – the protocol or only the built-in parts. */
        public enum Kind {
            PROTOCOL, BUILTINS
        }
    }

    /** How much a difference matters for the join – the basis of the pack view. */
    public enum Relevance {
        /** Must be fixed to match the server. */
        REQUIRED,
        /** Probably matters, but Propwash doesn't require it. */
        LIKELY,
        /** Only informing: Propwash allows this difference. */
        INFO
    }

    /** One add-on, at most one line per id. */
    public record AddonLine(String modId, String name, @Nullable String serverVersion, @Nullable String clientVersion, String homepage, Action action, int missingOnClient, int missingOnServer, int different, int inactive, boolean providesParts) {

        /** Is at least one part of this add-on missing on one side or different in content? */
        public boolean partsDiffer() {
            // Inactive parts are excluded here, so they can never make a line REQUIRED.
            return missingOnClient + missingOnServer + different > 0;
        }
    }

    /** What has to happen for matching. */
    public enum Action {
        /** Install on your own side – the server has one, you don't. */
        INSTALL,
        /** Update to exactly the server version – the server uses the newer one. */
        UPDATE,
        /** Switch to exactly the server version – different version, other than a clean update. */
        SWITCH,
        /** Reinstall because of changed data – version matches, content differs nonetheless. */
        REINSTALL,
        /** Remove from your side – you have one, the server doesn't. */
        REMOVE
    }

    /** Parts carry a foreign prefix that neither side knows as an add-on. */
    public record UnknownParts(String namespace, List<String> missingOnClient, List<String> missingOnServer, List<String> different, List<String> inactive) {

        public UnknownParts {
            missingOnClient = List.copyOf(missingOnClient);
            missingOnServer = List.copyOf(missingOnServer);
            different = List.copyOf(different);
            inactive = List.copyOf(inactive);
        }

        public int size() {
            // The total includes the inactive ids, even though they do not block.
            return missingOnClient.size() + missingOnServer.size() + different.size() + inactive.size();
        }

        /** Does anything in here block the join? Inactive extra parts don't. */
        public boolean blocking() {
            return !missingOnClient.isEmpty() || !missingOnServer.isEmpty() || !different.isEmpty();
        }
    }

    private static final class Counter {
        int missingOnClient;
        int missingOnServer;
        int different;
        int inactive;

        boolean any() {
            return missingOnClient + missingOnServer + different > 0;
        }
    }

    private static final class UnknownBuilder {
        final String namespace;
        final List<String> missingOnClient = new ArrayList<>();
        final List<String> missingOnServer = new ArrayList<>();
        final List<String> different = new ArrayList<>();
        final List<String> inactive = new ArrayList<>();

        UnknownBuilder(String namespace) {
            this.namespace = namespace;
        }

        UnknownParts build() {
            // Each list is sorted, so the shown ids do not depend on the order of the parts lists.
            // String.compareTo is case-sensitive.
            return new UnknownParts(namespace, sorted(missingOnClient), sorted(missingOnServer), sorted(different), sorted(inactive));
        }

        private static List<String> sorted(List<String> ids) {
            List<String> copy = new ArrayList<>(ids);
            copy.sort(String::compareTo);
            return copy;
        }
    }
}
