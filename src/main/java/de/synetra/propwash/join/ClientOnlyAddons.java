package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Netto-Differenz eines Joins: welche reinen Client-Add-ons Teile beigetragen haben, die der Server nicht
 * kennt. Diese werden für die Sitzung inaktiv, nicht abgelehnt.
 */
public record ClientOnlyAddons(List<AddonInfo> addons, Set<String> namespaces, int parts) {
    public static final ClientOnlyAddons NONE = new ClientOnlyAddons(List.of(), Set.of(), 0);

    public ClientOnlyAddons {
        // Copies make the record immutable; List.copyOf and Set.copyOf throw on null elements.
        addons = List.copyOf(addons);
        namespaces = Set.copyOf(namespaces);
    }

    public boolean isEmpty() {
        // Emptiness depends only on the namespaces; compute returns NONE whenever none are
        // inactive.
        return namespaces.isEmpty();
    }

    /** Ist dieser Namensraum in dieser Sitzung inaktiv? */
    public boolean covers(String namespace) {
        return namespaces.contains(namespace);
    }

    public boolean covers(PartRef part) {
        return namespaces.contains(part.namespace());
    }

    /** Inaktive Namensräume, sortiert. */
    public List<String> sortedNamespaces() {
        return List.copyOf(new TreeSet<>(namespaces));
    }

    /**
     * Anzeigenamen der inaktiven Add-ons; Namensräume, die keinem dieser Add-ons gehören, folgen als Rest.
     */
    public List<String> names() {
        List<String> out = new ArrayList<>();
        Set<String> named = new HashSet<>();
        for (AddonInfo addon : addons) {
            out.add(addon.displayName());
            named.add(addon.modId());
            named.addAll(addon.namespaces());
        }
        // Namespaces that belong to a listed add-on, by ID or declared namespace, are not
        // repeated; the rest follow in sorted order.
        for (String namespace : sortedNamespaces()) {
            if (!named.contains(namespace)) {
                out.add(namespace);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Einen Join von beiden Seiten betrachtet. Inaktiv wird ein Namensraum, dessen Teile nur im Manifest
     * des Clients stehen und den der Server weder über seine Teile noch über ein Add-on kennt.
     */
    public static ClientOnlyAddons compute(
            JoinInfo server, JoinInfo client, List<PartRef> serverParts, List<PartRef> clientParts
    ) {
        Set<String> serverKeys = new HashSet<>();
        Set<String> serverNamespaces = new HashSet<>();
        for (PartRef part : serverParts) {
            serverKeys.add(part.key());
            serverNamespaces.add(part.namespace());
        }
        Map<String, Integer> extra = new TreeMap<>();
        for (PartRef part : clientParts) {
            // Parts are matched by key, so a client part counts as extra only when the server has
            // no part with the same key. Counts are kept per namespace.
            if (!serverKeys.contains(part.key())) {
                extra.merge(part.namespace(), 1, Integer::sum);
            }
        }
        Map<String, AddonInfo> addons = new TreeMap<>();
        Set<String> namespaces = new TreeSet<>();
        int parts = 0;
        for (var entry : extra.entrySet()) {
            String namespace = entry.getKey();
            if (!unknownToServer(server, serverNamespaces, namespace)) {
                continue;
            }
            // The owner is looked up on the client side, because the server may not know the
            // add-on at all.
            var owner = client.owner(namespace);
            // Hat auch der Server das besitzende Add-on, bleibt der Namensraum aktiv
            if (owner.isPresent() && server.addon(owner.get().modId()).isPresent()) {
                continue;
            }
            namespaces.add(namespace);
            // Only extra parts of namespaces made inactive here are counted. Namespaces added in
            // the loop below add no parts. Example: "a" has 3 extra parts and "b" has 2 but is
            // known to the server, so parts is 3.
            parts += entry.getValue();
            owner.ifPresent(entryOwner -> addons.put(entryOwner.modId(), entryOwner));
        }
        // Die übrigen Namensräume eines inaktiven Add-ons werden mit inaktiv, soweit der Server sie nicht kennt
        for (AddonInfo addon : addons.values()) {
            // The add-on's ID is also treated as a namespace of its own.
            if (unknownToServer(server, serverNamespaces, addon.modId())) {
                namespaces.add(addon.modId());
            }
            for (String namespace : addon.namespaces()) {
                if (unknownToServer(server, serverNamespaces, namespace)) {
                    namespaces.add(namespace);
                }
            }
        }
        if (namespaces.isEmpty()) {
            return NONE;
        }
        return new ClientOnlyAddons(new ArrayList<>(addons.values()), namespaces, parts);
    }

    /**
     * Propwash und Minecraft selbst gelten nie als unbekannt, ebenso Namensräume, die der Server über
     * Teile oder ein Add-on kennt.
     */
    private static boolean unknownToServer(JoinInfo server, Set<String> serverNamespaces, String namespace) {
        // The comparison is exact, with no case folding.
        return !"propwash".equals(namespace) && !"minecraft".equals(namespace)
                && !serverNamespaces.contains(namespace) && server.owner(namespace).isEmpty();
    }
}
