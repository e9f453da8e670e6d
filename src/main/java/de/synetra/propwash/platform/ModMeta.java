package de.synetra.propwash.platform;

/** Loader-neutral metadata of an installed mod. */
public record ModMeta(String id, String name, String version, String homepage) {
}
