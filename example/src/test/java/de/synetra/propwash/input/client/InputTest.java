package de.synetra.propwash.input.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.input.CommandTrigger;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.MouseSticks;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchCommand;
import de.synetra.propwash.input.SwitchEvaluator;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.screen.ReceiverTab;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.input.client.screen.ModesTab;
import de.synetra.propwash.ui.client.ConfiguratorScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.system.MemoryStack;

/** The input poll each frame with a transmitter on SDL, and the parts it hands each frame to, as it calls them. */
class InputTest {
    static final int CONFIGURATOR_KEY = 14; // K

    @Test
    void aTransmitterFliesTheSticks() throws Throwable {
        WithMixins.run(InputTest.class, "transmitter");
    }

    public static void transmitter() throws Exception {
        ExampleHost host = Joined.start();
        // A gamepad attached in software, as SDL shows a plugged-in one, its right stick pushed fully right.
        int id;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc(stack);
            SDLJoystick.SDL_INIT_INTERFACE(desc);
            desc.type((short) SDLJoystick.SDL_JOYSTICK_TYPE_GAMEPAD).naxes((short) 6).nbuttons((short) 15).name(stack.UTF8("Test gamepad"));
            id = SDLJoystick.SDL_AttachVirtualJoystick(desc);
        }
        long pad = SDLJoystick.SDL_OpenJoystick(id);
        try {
            SDLJoystick.SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTX, Short.MAX_VALUE);
            for (int i = 0; i < 3; i++) {
                host.client.renderFrame();
            }
            assertEquals("Test gamepad", RadioState.INSTANCE.deviceName());
            assertTrue(RadioState.INSTANCE.sticks().roll() > 0.9f, RadioState.INSTANCE.sticks().toString());
        } finally {
            SDLJoystick.SDL_CloseJoystick(pad);
            SDLJoystick.SDL_DetachVirtualJoystick(id);
        }
    }

    @Test
    void switchCommandsRunAndTheSixthWithinTheBudgetIsRefused() throws Throwable {
        ModClassLoader.run("fabric", InputTest.class, "commands");
    }

    public static void commands() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.fly(host, 100);
        var commands = InputConfig.get().keyboard.commands;
        for (int slot = 0; slot < 6; slot++) {
            commands.put(DeviceProfile.key(SwitchFunction.command(slot)), new SwitchCommand("/propwash zone create S" + slot, ""));
            InputKeys.COMMANDS.get(slot).setKey(InputConstants.Type.KEYBOARD.getOrCreate(30 + slot));
        }
        KeyMapping.resetMapping();
        long window = host.client.getWindow().handle();
        for (int slot = 0; slot < 6; slot++) {
            host.client.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(30 + slot, 0, 0));
            SwitchCommandRunner.INSTANCE.onFrame(host.client, commands);
            host.client.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(30 + slot, 0, 0));
            SwitchCommandRunner.INSTANCE.onFrame(host.client, commands);
        }
        assertEquals(5, SwitchCommandRunner.INSTANCE.sent());
        assertEquals(CommandTrigger.Outcome.RATE_LIMITED, SwitchCommandRunner.INSTANCE.lastOutcome());
        // The server runs what was sent on its next tick, for this player.
        host.tick();
        String zones = Joined.run(host, "/propwash zone list");
        assertTrue(zones.contains("S4") && !zones.contains("S5"), zones);
        // The command editor (configurator, Modes, Commands) checks a slot's command against the server's tree.
        assertTrue(ConfiguratorScreen.openTab(null, ModesTab.ID));
        Piloted.click(host, "Commands");
        // What its Edit button runs (the button sits below the panel's visible part in this window).
        ((ModesTab) ConfiguratorScreen.active().activeTab()).editCommand(SwitchFunction.command(0));
        String drawn = host.client.extractGui().texts().toString();
        assertTrue(drawn.contains("/256 characters") && !drawn.contains("Unknown command"), drawn);
    }

    @Test
    void switchFunctionFiresInsideItsAxisRange() {
        DeviceProfile profile = new DeviceProfile();
        profile.setBinding(SwitchFunction.ARM, SwitchAssignment.axisRange(4, 0.5f, 1f));
        SwitchEvaluator evaluator = new SwitchEvaluator();
        float[] axes = new float[6];
        assertEquals(0, evaluator.evaluate(profile, axes, new boolean[0]) & SwitchEvaluator.bit(SwitchFunction.ARM));
        axes[4] = 0.8f;
        assertTrue(SwitchEvaluator.isSet(evaluator.evaluate(profile, axes, new boolean[0]), SwitchFunction.ARM));
    }

    @Test
    void keyboardFallbackFliesTheSticks() throws Throwable {
        ModClassLoader.run("fabric", InputTest.class, "keyboard");
    }

    public static void keyboard() throws Exception {
        ExampleHost host = Joined.start();
        host.client.keyboardHandler.keyPress(host.client.getWindow().handle(), KeyboardHandler.PRESS, new KeyEvent(82, 0, 0));
        KeyboardFlight keyboard = new KeyboardFlight();
        KeyboardFlight.Output out = null;
        for (int i = 0; i < 10; i++) out = keyboard.update(0.05f, true, true, InputConfig.get().keyboard, false, false, false);
        assertTrue(out.keysHeld() && out.sticks().pitch() > 0.3f, out.toString());
    }

    @Test
    void mouseFlightMovesTheSticksAsEachMouseModeSays() throws Throwable {
        WithMixins.run(InputTest.class, "mouse");
    }

    public static void mouse() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.fly(host, host.player.getY() + 5);
        Piloted.press(host, CONFIGURATOR_KEY);
        ((ConfiguratorScreen) host.client.gui.screen()).selectTab(ReceiverTab.ID);
        Piloted.click(host, "Auto"); // the device: Auto, Keyboard, Mouse & keyboard
        Piloted.click(host, "Keyboard");
        Piloted.click(host, "Save");
        assertEquals(StabMode.ACRO, PilotSession.INSTANCE.flightMode());
        moveMouse(host, false); // Auto flies rates in acro
        mouseMode(host, "Auto"); // to Hold
        moveMouse(host, true);
        Piloted.press(host, 90); // the angle mode's key
        mouseMode(host, "Hold"); // to Rate
        moveMouse(host, false);
        mouseMode(host, "Rate"); // to Auto, which holds in a self-levelling mode
        moveMouse(host, true);
    }

    /** Opens the configurator on its last tab, the Receiver tab, and moves the mouse's stick mode on from {@code shown}. */
    private static void mouseMode(ExampleHost host, String shown) {
        Piloted.press(host, CONFIGURATOR_KEY);
        Piloted.click(host, shown);
        Piloted.click(host, "Save");
    }

    /** The mouse moves right in the game window for ten frames, then rests for six: the roll stick follows and stays only where the mode holds. */
    private static void moveMouse(ExampleHost host, boolean holds) throws InterruptedException {
        int window = SDLVideo.SDL_GetWindowID(host.client.getWindow().handle());
        float moving = 0;
        for (int i = 0; i < 16; i++) {
            if (i < 10) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    SDL_Event event = SDL_Event.calloc(stack);
                    event.motion().type(SDLEvents.SDL_EVENT_MOUSE_MOTION).windowID(window).which(1).x(100 + 60 * i).y(300).xrel(60);
                    SDLEvents.SDL_PushEvent(event);
                }
            }
            Thread.sleep(5);
            WithMixins.step(host);
            moving = Math.max(moving, RadioState.INSTANCE.sticks().roll());
        }
        float resting = RadioState.INSTANCE.sticks().roll();
        assertTrue(moving > 0.05f, "moving: " + moving);
        assertEquals(holds, resting > 0, "resting: " + resting);
    }

    @Test
    void mouseFlightTurnsMotionIntoSticks() {
        // Motion to the right, read the way the mouse flight reads it (x on roll by default).
        var out = new MouseSticks().update(400f, 0f, 0.05f, new MouseSettings(), true, false);
        assertTrue(out.roll() > 0.1f && out.pitch() == 0f, out.toString());
    }

    @Test
    void theMouseFrameBeforeAnyTakeHasNoEvents() {
        assertEquals(0, MouseCapture.INSTANCE.lastFrame().events());
    }
}
