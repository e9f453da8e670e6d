package de.synetra.propwash.example;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.PilotMode;
import de.synetra.propwash.drone.QuadcopterEntity;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.phys.Vec3;

/** For the client tests: key presses on the client's window and a drone the player flies. */
public final class Piloted {
    private Piloted() {
    }

    /** Presses and releases the key with SDL scancode {@code key}, then runs one tick. */
    public static void press(ExampleHost host, int key) {
        long window = host.client.getWindow().handle();
        host.client.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(key, key, 0));
        host.client.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(key, key, 0));
        host.tick();
    }

    /** Clicks with the left button on the last drawn text {@code text}, then runs one tick. */
    public static void click(ExampleHost host, String text) {
        var drawn = host.client.extractGui().entries().stream().filter(e -> text.equals(e.text())).toList().getLast();
        Window window = host.client.getWindow();
        double scale = (double) window.getScreenWidth() / window.getGuiScaledWidth();
        host.client.mouseHandler.onMove(window.handle(), (drawn.x0() + 2) * scale, (drawn.y0() + 4) * scale);
        host.client.mouseHandler.onButton(window.handle(), new MouseButtonInfo(1, 0), 1);
        host.client.mouseHandler.onButton(window.handle(), new MouseButtonInfo(1, 0), 0);
        host.tick();
    }

    /**
     * Turns the player to look at {@code target}, clicks with the right button, then runs two ticks:
     * the server acts on the click, the client gets its answer.
     */
    public static void use(ExampleHost host, Vec3 target) {
        Vec3 to = target.subtract(host.client.player.getEyePosition());
        host.client.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        host.client.player.setXRot((float) Math.toDegrees(-Math.atan2(to.y, to.horizontalDistance())));
        host.client.mouseHandler.onButton(host.client.getWindow().handle(), new MouseButtonInfo(3, 0), 1);
        host.client.mouseHandler.onButton(host.client.getWindow().handle(), new MouseButtonInfo(3, 0), 0);
        host.tick();
        host.tick();
    }

    /**
     * A drone at height {@code y} on the server with the player as its pilot, and its copy on the
     * client (same id, as the game syncs it) flown through its camera, ticked once so the client's
     * pilot session starts. The server releases its drone after ten ticks without a bound remote.
     */
    public static QuadcopterEntity fly(ExampleHost host, double y) {
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), host.level);
        drone.setPos(0, y, 0);
        host.level.addFreshEntity(drone);
        drone.setPilot(host.player);
        drone.setPilotMode(PilotMode.FPV);
        QuadcopterEntity copy = new QuadcopterEntity(DroneModule.DRONE.get(), host.client.level);
        copy.setId(drone.getId());
        copy.setPos(0, y, 0);
        host.client.level.addFreshEntity(copy);
        copy.setPilot(host.client.player);
        copy.setPilotMode(PilotMode.FPV);
        copy.tick();
        return copy;
    }

    /**
     * One tick and one frame start (which the mod's GameRenderer mixin fires; the mixins are not
     * applied in this class loader, so the input poll its SDLEventHandler mixin runs is left out).
     */
    public static void frame(ExampleHost host) {
        host.tick();
        ClientBus.FRAME_START.fire(l -> l.onFrame(host.client, host.client.getDeltaTracker()));
    }
}
