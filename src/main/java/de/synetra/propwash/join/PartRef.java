package de.synetra.propwash.join;

/** One part of an addon: kind key, id and definition hash. */
public record PartRef(String kind, String id, String hash) {
    /** The namespace of the part id, "minecraft" when the id has none. */
    public String namespace() {
        // An id without a colon takes the default namespace: "foo" gives "minecraft", "abc:foo"
        // gives "abc".
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }

    /** Key of the form {@code kind|id}. */
    public String key() {
        // Uses '|' between kind and id, the same separator as the fingerprint lines.
        return kind + "|" + id;
    }
}
