/*
 * Looks up optional dev bootstrap classes by name and calls their public static no-argument init
 * method. If a class is absent, nothing happens, unless one of the system properties
 * propwash.selftest, propwash.smoketest or propwash.serversmoke is true. In that case an error is
 * logged and startup continues. If a class is present but its init cannot be found or invoked,
 * startup stops with an IllegalStateException.
 */
package de.synetra.propwash.core;

import de.synetra.propwash.Constants;

/**
 * Lädt optionale Dev-Erweiterungen per Reflexion. Fehlen sie im Klassenpfad,
 * passiert nichts; wurden Entwicklertests angefordert, wird ein Fehler geloggt.
 */
public final class DevExtensions {

    public static final String COMMON = "de.synetra.propwash.dev.DevBootstrap";
    public static final String CLIENT = "de.synetra.propwash.dev.client.DevClientBootstrap";

    private DevExtensions() {
    }

    /** Ob Entwicklertests per Systemeigenschaft angefordert wurden. */
    public static boolean requested() {
        return Boolean.getBoolean("propwash.selftest")
                || Boolean.getBoolean("propwash.smoketest")
                || Boolean.getBoolean("propwash.serversmoke");
    }

    /** Ob die Dev-Erweiterungen im Klassenpfad liegen. */
    public static boolean present() {
        // Checks only the common class, so a classpath that has the common bootstrap but lacks the
        // client one still reports present.
        return find("de.synetra.propwash.dev.DevBootstrap") != null;
    }

    public static void common() {
        run("de.synetra.propwash.dev.DevBootstrap");
    }

    public static void client() {
        run("de.synetra.propwash.dev.client.DevClientBootstrap");
    }

    private static void run(String className) {
        Class<?> bootstrap = find(className);
        if (bootstrap == null) {
            if (requested()) {
                Constants.LOG.error("Propwash-Entwicklertests angefordert, aber {} fehlt im Klassenpfad (Release-Jar enthält sie nicht)", className);
            }
            return;
        }
        try {
            // getMethod requires init to be public, and invoke(null) requires it to be static. An
            // exception thrown inside init arrives wrapped in InvocationTargetException and is
            // rethrown here.
            bootstrap.getMethod("init").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Propwash-Entwicklertests konnten nicht starten: " + className, e);
        }
    }

    private static Class<?> find(String className) {
        try {
            // initialize=true runs the class's static initialisers right away. Because
            // LinkageError is caught, a class with unresolvable dependencies or a failing static
            // initialiser counts as absent.
            return Class.forName(className, true, DevExtensions.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
