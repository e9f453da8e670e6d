package de.synetra.propwash.example;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.mixin.MixinStart;
import de.synetra.propwash.input.StickPositions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** For the client tests that need the mod's mixins (frame hooks, sound engine access). */
public final class WithMixins {
    private WithMixins() {
    }

    /** Runs the static method {@code job} of {@code type} in a new start of the game with the mod's mixins applied. */
    public static void run(Class<?> type, String job) throws Throwable {
        ClassLoader loader = MixinStart.loader(false);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Method method = Class.forName(type.getName(), true, loader).getMethod(job);
            method.setAccessible(true);
            method.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** One game loop step: a tick of the host (the client's level ticks the flown drone's copy), then a rendered frame. */
    public static void step(ExampleHost host) {
        host.tick();
        host.client.renderFrame();
    }

    /** Arms the flown drone as a pilot does (arm switch off, then on, throttle low), then gives it {@code throttle}. */
    public static void arm(ExampleHost host, float throttle) {
        for (int i = 0; i < 6; i++) {
            PilotSession.INSTANCE.setTestInput(StickPositions.IDLE, i > 2, null);
            step(host);
        }
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, throttle), true, null);
    }
}
