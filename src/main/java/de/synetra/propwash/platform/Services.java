package de.synetra.propwash.platform;

import java.util.ServiceLoader;

/**
 * Holds the loader's {@link IPlatformHelper} and {@link INetworkHelper}. Each loader ships its
 * own implementations and names them in {@code META-INF/services}.
 */
public final class Services {

    /**
     * Resolved once, when this class is first initialised.
     */
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    private Services() {
    }

    /** The first implementation of {@code type} that the service loader finds. */
    public static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
