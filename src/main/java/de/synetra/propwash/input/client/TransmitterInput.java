package de.synetra.propwash.input.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import de.synetra.propwash.Constants;
import de.synetra.propwash.audio.client.LocatorBeeper;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.input.DeviceChooser;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.MfiHint;
import de.synetra.propwash.input.MouseAxis;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.MouseSticks;
import de.synetra.propwash.input.ProfileDefaults;
import de.synetra.propwash.input.RadioFrame;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SetupStatus;
import de.synetra.propwash.input.StickMapper;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchCommand;
import de.synetra.propwash.input.SwitchEvaluator;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.screen.InputLabels;
import de.synetra.propwash.input.client.screen.ReceiverWizardScreen;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGUID;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDLStdinc;
import org.lwjgl.sdl.SDLVersion;
import org.lwjgl.sdl.SDL_GUID;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Haelt Transmitter-Eingabegeraete ueber SDL3 offen und wertet sie nach dem im {@link InputConfig}
 * gespeicherten {@link DeviceProfile} aus. Ohne Geraet fliegen Tastatur oder Maus.
 *
 * <p>Die GUID ist der Profilschluessel, die Geraetenamen dienen nur der Anzeige.</p>
 */
public final class TransmitterInput {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final TransmitterInput INSTANCE = new TransmitterInput();

    /** Toast-Schluessel fuer Geraete-An-/Abgang. */
    public static final String TOAST_TOKEN = "propwash:input_device";

    /**
     * These caps bound the per-device arrays. With all caps reached, the button array has 64 + 4·4
     * = 80 slots.
     */
    private static final int MAX_AXES = 32;
    private static final int MAX_BUTTONS = 64;
    private static final int MAX_HATS = 4;
    /** Takt fuer das Enumerieren der Geraeteliste. */
    private static final long SCAN_INTERVAL_NANOS = 250_000_000L;
    /** Wie lange ein angeforderter Preview nach der letzten Anforderung Vorrang vor dem gespeicherten Geraet hat. */
    private static final long PREVIEW_TIMEOUT_NANOS = 1_000_000_000L;
    /** Wie lange nach {@link #requestCapture()} Sticks und Schalter in Ruhestellung gehalten werden. */
    private static final long CAPTURE_TIMEOUT_NANOS = 300_000_000L;
    /** Pause vor dem naechsten Oeffnungsversuch eines Geraets, das sich nicht oeffnen liess. */
    private static final long OPEN_RETRY_NANOS = 5_000_000_000L;
    /** Flankengesteuerte Funktionen, die nach einer Erfassung bis zum Loslassen gesperrt bleiben. */
    private static final int EDGE_FUNCTIONS = SwitchEvaluator.bit(SwitchFunction.ARM)
            | SwitchEvaluator.bit(SwitchFunction.RESCUE)
            | SwitchEvaluator.bit(SwitchFunction.FLIP_OVER)
            | SwitchEvaluator.bit(SwitchFunction.SET_HOME)
            | SwitchEvaluator.bit(SwitchFunction.RESET)
            | SwitchEvaluator.bit(SwitchFunction.RECORD)
            | SwitchEvaluator.bit(SwitchFunction.VTX_POWER)
            | commandBits();
    /** Flankenfunktionen ausser ARM; nach einer Umbelegung werden neu aktive davon gesperrt. */
    private static final int ONE_SHOT_FUNCTIONS = EDGE_FUNCTIONS & ~SwitchEvaluator.bit(SwitchFunction.ARM);
    /** Schwelle, ueber der eine Achsenaenderung als Bewegung zaehlt (-1..+1). */
    private static final float ACTIVITY_EPSILON = 0.01f;
    /**
     * Shared zero-length arrays. A length of 0 makes noteActivity treat the next device frame as a
     * change.
     */
    private static final float[] NO_AXES = new float[0];
    private static final boolean[] NO_BUTTONS = new boolean[0];

    private static final long TOAST_MILLIS = 4000L;

    private boolean initTried;
    private boolean available;
    /** Welcher macOS-Hinweis beim letzten Init geplant wurde. Null, solange nie initialisiert wurde. */
    private MfiHint.@Nullable Plan mfiPlan;
    /** Ob das SDL-Joystick-Subsystem beim Setzen des Hinweises noch nicht lief. */
    private boolean mfiBeforeInit;
    /** Wie oft {@code SDL_InitSubSystem(JOYSTICK|GAMEPAD)} aufgerufen wurde. */
    private int backendStarts;
    /** Ob zu diesem Backend-Start schon der "keine Controller"-Eintrag geschrieben wurde. */
    private boolean emptyLogged;
    /** Nach einem Fehler beim Abfragen der Geraete bleibt die Controller-Eingabe abgeschaltet. */
    private boolean deviceBroken;

    /**
     * 0 means the next poll scans immediately.
     */
    private long nextScanNanos;

    /** Aktuelle Geraeteliste. */
    private List<DeviceInfo> devices = List.of();
    /** Geraete-IDs aus dem letzten Scan, um An-/Abgang zu erkennen. */
    private Set<Integer> knownIds = new HashSet<>();
    /** Zeitpunkt, ab dem ein nicht zu oeffnendes Geraet erneut versucht wird. */
    private final Map<Integer, Long> openFailures = new HashMap<>();

    /** Geoeffnetes SDL-Joystick-Handle; im Gamepad-Modus gehoert es zum Gamepad. */
    private long joystick;
    /** Nur gesetzt, wenn das Geraet als Gamepad geoeffnet wurde. */
    private long gamepad;
    /**
     * This is non-null exactly while a device is held open. closeDevice and closeQuietly clear it
     * together with the handles.
     */
    private @Nullable DeviceInfo open;
    private int axisCount;
    private int buttonCount;
    private int hatCount;
    /** Rohwerte des geoeffneten Joysticks; Hats folgen als je vier Tasten hinter den echten Tasten. */
    private float[] joystickAxes = NO_AXES;
    /**
     * The length is buttonCount + 4·hatCount.
     */
    private boolean[] joystickButtons = NO_BUTTONS;
    /** Normalisierte Gamepad-Sicht mit sechs Achsen und fuenfzehn digitalen SDL-Tasten. */
    private final float[] gamepadAxes = new float[6];
    /**
     * The indices follow SDL's gamepad axis and button order. All 15 buttons and 6 axes are read
     * each frame.
     */
    private final boolean[] gamepadButtons = new boolean[15];

    /** Letzter gesehener Rohzustand &ndash; Vergleichsbasis fuer die Aktivitaetserkennung. */
    private float[] previousAxes = NO_AXES;
    private boolean[] previousButtons = NO_BUTTONS;

    /**
     * GUID des angeforderten Preview-Geraets und bis wann dessen Preview Vorrang hat.
     */
    private @Nullable String previewGuid;
    private long previewUntil;

    /** Wenn gesetzt, wird das offene Geraet nicht ausgewertet. */
    private boolean suppressDevice;

    /** Bis wann die Erfassung nach {@link #requestCapture()} laeuft. */
    private long captureUntil;
    /** Ob die Erfassung in diesem Frame aktiv ist. */
    private boolean capturing;
    /** Flankenfunktionen, die bis zum Loslassen unterdrueckt werden. */
    private int maskedSwitches;
    /** Switch-Bits des letzten ausgewerteten Frames. */
    private int lastSwitchBits;
    /** Geraet, dessen Schalterbelegung hinter {@link #appliedSwitches} steckt. */
    private @Nullable String switchesGuid;
    /** Zuletzt gesehene Schalterbelegung von {@link #switchesGuid}. */
    private Map<String, SwitchAssignment> appliedSwitches = Map.of();

    /** Geraet, das in der laufenden Sitzung zuletzt geflogen wurde. */
    private @Nullable String sessionGuid;

    /** Geraet, zu dem der Zustand von {@link #mapper} und {@link #evaluator} gehoert. */
    private @Nullable String stateGuid;
    /** Ob ein Fehler in der Auswertung schon gemeldet wurde; weitere werden nicht mehr protokolliert. */
    private boolean publishFailed;

    private final StickMapper mapper = new StickMapper();

    /**
     * Ob Gas als 3D-Gas verarbeitet wird.
     */
    private volatile boolean throttle3d;

    private final SwitchEvaluator evaluator = new SwitchEvaluator();
    /**
     * Geraet und Profil, fuer die der Schalterstand am Ende des letzten Frames ausgewertet wurde
     * (siehe {@link #followSwitches} und {@link #adoptSwitches}).
     */
    private @Nullable String evaluatedGuid;
    private @Nullable DeviceProfile evaluatedProfile;

    private final KeyboardFlight keyboard = new KeyboardFlight();
    private final MouseFlight mouse = new MouseFlight();
    /** Mausbewegung seit dem letzten Frame. */
    private MouseCapture.Frame mouseFrame = MouseCapture.Frame.EMPTY;
    /** Ob dieser Frame die Maus zum Fliegen nutzt. */
    private boolean mouseFlying;
    /** Ob das Mausrad in diesem Frame Gas stellt. */
    private boolean mouseWheel;
    /** Wenn gesetzt, gilt die Maus auch ohne gefangenen Cursor als eingefangen. */
    private boolean forceMouseCapture;

    /**
     * Stand des Beeper-Tastenschalters.
     */
    private boolean beeperLatch;
    /** Drohne, fuer die {@link #beeperLatch} zuletzt uebernommen wurde. */
    private @Nullable QuadcopterEntity beeperDrone;

    /**
     * Stand des LED-Tastenschalters. {@code true} heisst aus.
     */
    private boolean ledsOffLatch;
    /** Entprellte Tasten fuer Beeper und LEDs. */
    private final KeyRepeatFilter beeperKey = new KeyRepeatFilter();
    private final KeyRepeatFilter ledsKey = new KeyRepeatFilter();

    /**
     * Schalterbits, die das Geraet diesen Frame geliefert hat, ohne Tastenschalter.
     */
    private int deviceSwitchBits;

    /**
     * Simulierter Sender; ersetzt das echte Geraet, solange er gesetzt ist.
     */
    private @Nullable SimulatedRadio simulated;

    /** Befehlsschalter des zuletzt ausgewerteten Profils. */
    private Map<String, SwitchCommand> commands = Map.of();

    private TransmitterInput() {
    }

    /**
     * Zeitstempel des Frames, in dem {@link #onFrame()} zuletzt Eingaben gezogen hat.
     *
     * @return 0, solange noch kein Frame lief
     */
    public long pollNanos() {
        return physicsFrameNanos;
    }
    private long physicsFrameNanos;

    /**
     * Pollt die Eingabegeraete und publiziert den {@link RadioFrame} des aktuellen Frames.
     */
    public void onFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        long now = Util.getNanos();
        // Frame delta in seconds for the mapper and keyboard flight. It is 0 on the very first
        // frame and is otherwise clamped to 0..0.1. A 16.7 ms gap gives 0.0167, a 250 ms stall
        // gives 0.1, and a clock step backwards gives 0.
        float dt = physicsFrameNanos == 0L ? 0.0f : Math.min(0.1f, Math.max(0.0f, (now - physicsFrameNanos) / 1_000_000_000.0f));
        physicsFrameNanos = now;
        InputConfig config = InputConfig.get();
        boolean session = PilotSession.INSTANCE.isActive();

        // Ohne Sitzung bleibt kein Sitzungsgeraet gemerkt.
        if (!session) {
            sessionGuid = null;
        }
        // Key switches are updated before publish so that keySwitchBits() already reflects this
        // frame's presses.
        updateKeySwitches(minecraft);

        // Ein einmal kaputtes SDL-Subsystem nicht jeden Frame neu anfassen; die Ursache steht im Log.
        if (!deviceBroken) {
            // This runs before ensureInit, so after a restart clears initTried, the subsystem
            // starts again with the new hint in this same frame.
            restartIfOptionChanged(config, session);
        }
        if (!deviceBroken && ensureInit()) {
            try {
                pollDevices(config, now, session);
            } catch (RuntimeException | LinkageError e) {
                // The shown code never clears deviceBroken, so after one failure, controller input
                // stays off for the rest of the run.
                deviceBroken = true;
                Constants.LOG.error("Propwash: Controller-Eingabe nach einem Fehler abgeschaltet", e);
                // closeQuietly zeroes the handles even if closing throws, so no later frame
                // touches a stale handle.
                closeQuietly();
            }
        }

        // Mausbewegung jeden Frame abholen, auch wenn dieser Frame nicht fliegt.
        mouseFrame = MouseCapture.INSTANCE.take();
        // Only publishMouse sets these two flags. Every other path leaves them false for accept()
        // below.
        mouseFlying = false;
        mouseWheel = false;

        // Ein Fehler in der Auswertung kostet nur diesen Frame und wird einmal gemeldet.
        try {
            publish(minecraft, config, dt, now, session);
        } catch (RuntimeException e) {
            if (!publishFailed) {
                publishFailed = true;
                Constants.LOG.error("Propwash: Eingabe konnte nicht ausgewertet werden", e);
            }
            // After an evaluation error, an empty frame and empty commands are published, so the
            // runner never acts on a half-evaluated profile.
            RadioState.INSTANCE.publish(RadioFrame.NONE);
            commands = Map.of();
        }

        // Cursor erst am Schluss einfangen oder freigeben, wenn feststeht, ob dieser Frame mit der Maus flog.
        MouseCapture.INSTANCE.accept(mouseFlying, mouseWheel);

        // This runs after publish so the runner sees the commands chosen in this frame.
        SwitchCommandRunner.INSTANCE.onFrame(minecraft, commands);
    }

    /**
     * Erzwingt, dass die Maus als eingefangen gilt, auch wenn der Cursor nicht gefangen ist.
     */
    public void forceMouseCapture(boolean force) {
        forceMouseCapture = force;
    }

    /**
     * This is static because the EDGE_FUNCTIONS initializer calls it. With no command functions it
     * returns 0.
     */
    private static int commandBits() {
        int bits = 0;
        for (SwitchFunction function : SwitchFunction.commands()) {
            bits |= SwitchEvaluator.bit(function);
        }
        return bits;
    }

    /**
     * Befehlsschalter des zuletzt ausgewerteten Profils.
     */
    public Map<String, SwitchCommand> activeCommands() {
        return commands;
    }

    /**
     * Precedence: a simulated radio, then the open and unsuppressed device, then the hold after
     * losing the session device, then keyboard or mouse.
     */
    private void publish(Minecraft minecraft, InputConfig config, float dt, long now, boolean session) {
        SimulatedRadio fake = simulated;
        // Every path below sets commands itself. A path that returns early without setting it
        // leaves no commands.
        commands = Map.of();
        if (fake != null) {
            publishSimulated(fake, dt);
            return;
        }
        if (open != null && !suppressDevice) {
            publishDevice(minecraft, config, dt, now, session);
            return;
        }
        capturing = false;

        // Geht das Sitzungsgeraet verloren, bleibt die Eingabe leer, bis der Spieler unbewaffnet
        // eine Flugtaste drueckt; dann uebernimmt die Tastatur.
        if (session && sessionGuid != null && !suppressDevice) {
            boolean keyboardOn = config.keyboardFallback || config.keyboardSelected();
            // Takeover requires all of the following: no screen open, disarmed, and a flight key
            // held. Otherwise the frame stays empty while keyboard switch commands remain active.
            boolean takeOver = keyboardOn && minecraft.gui.screen() == null
                    && !PilotSession.INSTANCE.armed() && InputKeys.anyFlightKeyDown();
            if (!takeOver) {
                keyboard.reset();
                mouse.reset();
                RadioState.INSTANCE.publish(RadioFrame.NONE);
                commands = config.keyboard.commands;
                return;
            }
            Constants.LOG.info("Propwash: Tastatur übernimmt nach Verlust von {}", sessionGuid);
            sessionGuid = null;
            keyboard.reset();
            mouse.reset();
        }
        publishFallback(minecraft, config, dt);
    }

    /** Aktuelle Geraeteliste. */
    public List<DeviceInfo> devices() {
        return devices;
    }

    /** Ob das SDL-Joystick-Subsystem erreichbar ist. */
    public boolean available() {
        return available && !deviceBroken;
    }

    /** Das geoeffnete Geraet, sofern eins verbunden ist. */
    public @Nullable DeviceInfo openDevice() {
        return open;
    }

    /**
     * Rohwerte des geoeffneten oder simulierten Geraets. Die Arrays sind Kopien, weil der naechste
     * Frame bereits neue Werte liest.
     */
    public @Nullable RawInput raw() {
        SimulatedRadio fake = simulated;
        if (fake != null) {
            return fake.raw();
        }
        DeviceInfo device = open;
        if (device == null) {
            return null;
        }
        // The gamepad arrays are passed only for devices opened as a gamepad, and are null
        // otherwise.
        boolean pad = gamepad != 0L;
        return new RawInput(device, axisCount, buttonCount, hatCount,
                joystickAxes.clone(), joystickButtons.clone(),
                pad ? gamepadAxes.clone() : null,
                pad ? gamepadButtons.clone() : null);
    }

    /** Bevorzugt kurzzeitig das Geraet mit dieser GUID; bei einem neuen Wunsch wird sofort gescannt. */
    public void requestPreview(@Nullable String guid) {
        // A null guid is stored as an empty string, so previewGuid is non-null after any request.
        String wanted = guid == null ? "" : guid;
        long now = Util.getNanos();
        // Only a new wish or an expired window forces a scan. Calling this every frame for the
        // same device only keeps extending previewUntil to now + 1 s.
        if (!wanted.equals(previewGuid) || now >= previewUntil) {
            nextScanNanos = 0L;
        }
        previewGuid = wanted;
        previewUntil = now + PREVIEW_TIMEOUT_NANOS;
    }

    /** Fordert einen sofortigen Geraetescan statt des naechsten Takts an. */
    public void rescanSoon() {
        nextScanNanos = 0L;
    }

    /**
     * Haelt Sticks und Schalter kurz in Ruhestellung, damit dabei entstehende Flanken nichts ausloesen.
     */
    public void requestCapture() {
        // Each call restarts the window at now + 300 ms.
        captureUntil = Util.getNanos() + CAPTURE_TIMEOUT_NANOS;
    }

    /**
     * Ob eine Sitzung ein Geraet braucht, das nicht verbunden ist. Dann steuert keine Quelle.
     */
    public boolean linkLost() {
        // All four conditions must hold. Suppressed device input never counts as a lost link.
        return sessionGuid != null && open == null && PilotSession.INSTANCE.isActive() && !suppressDevice;
    }

    /**
     * Schaltet den 3D-Gas-Modus.
     */
    public void setThrottle3d(boolean centered) {
        // The field is volatile, so a write from another thread is seen by the next frame.
        throttle3d = centered;
    }

    /** Ob Gas gerade als 3D-Gas verarbeitet wird. */
    public boolean throttle3d() {
        return throttle3d;
    }

    /**
     * Setzt einen Schalterspeicher auf den Stand der laufenden Auswertung, sofern sie zu dieser GUID
     * gehoert. Sonst zaehlte er bereits gehaltene Schalter erneut als Flanke.
     */
    public void followSwitches(SwitchEvaluator target, String guid, DeviceProfile profile) {
        DeviceProfile live = evaluatedProfile;
        // This does nothing unless the last evaluated frame belongs to this GUID.
        if (live != null && guid.equals(evaluatedGuid)) {
            target.follow(evaluator, live, profile);
        }
    }

    /**
     * Uebernimmt einen bearbeiteten Schalterspeicher in die laufende Auswertung, sofern sie zu dieser
     * GUID gehoert.
     */
    public void adoptSwitches(String guid, SwitchEvaluator edited) {
        // Copying happens only when the GUID matches the last evaluated device.
        if (guid.equals(evaluatedGuid)) {
            evaluator.copyFrom(edited);
        }
    }

    private void evaluated(@Nullable String guid, @Nullable DeviceProfile profile) {
        evaluatedGuid = guid;
        evaluatedProfile = profile;
    }

    /** Unterdrueckt die Auswertung des offenen Geraets. */
    public void setSuppressDevice(boolean suppress) {
        suppressDevice = suppress;
    }

    /** Ob die Geraeteeingabe gerade unterdrueckt wird. */
    public boolean suppressDevice() {
        return suppressDevice;
    }

    /**
     * Wird nach einer Trennung der Verbindung gerufen: verwirft den aufgebauten Geraete- und
     * Schalterzustand, damit ein gehaltener Schalter beim naechsten Verbindungsaufbau nicht als
     * Flanke zaehlt.
     */
    public void onDisconnect() {
        evaluator.reset();
        evaluated(null, null);
        mapper.reset();
        keyboard.reset();
        mouse.reset();
        // With stateGuid cleared, the next openDevice always starts with fresh mapper and switch
        // state. The device handle itself stays open.
        stateGuid = null;
        sessionGuid = null;
        capturing = false;
        maskedSwitches = 0;
        lastSwitchBits = 0;
        switchesGuid = null;
        beeperLatch = false;
        beeperDrone = null;
        ledsOffLatch = false;
        deviceSwitchBits = 0;
        SwitchCommandRunner.INSTANCE.reset();
    }

    /**
     * Ersetzt das echte Geraet durch einen simulierten Sender. Mit {@code null} wird das echte wieder frei.
     */
    public void simulate(@Nullable SimulatedRadio radio) {
        // The reset happens both when starting and when ending a simulation, so neither side
        // inherits held switches as edges.
        simulated = radio;
        evaluator.reset();
        evaluated(null, null);
        mapper.reset();
        keyboard.reset();
        mouse.reset();
        maskedSwitches = 0;
        lastSwitchBits = 0;
        switchesGuid = null;
        deviceSwitchBits = 0;
    }

    /** Ob gerade ein simulierter Sender die Eingabe liefert. */
    public boolean simulating() {
        return simulated != null;
    }

    /**
     * Schalterbits der Tastenschalter: {@link SwitchFunction#BEEPER} und {@link SwitchFunction#LEDS_OFF}.
     */
    public int keySwitchBits() {
        int bits = 0;
        if (beeperLatch) {
            bits |= SwitchEvaluator.bit(SwitchFunction.BEEPER);
        }
        if (ledsOffLatch) {
            bits |= SwitchEvaluator.bit(SwitchFunction.LEDS_OFF);
        }
        return bits;
    }

    /**
     * Wertet die Beeper- und LED-Tasten aus. Ohne Sitzung schaltet die Beeper-Taste nur den eigenen
     * Ortungston ab. Wechselt die gesteuerte Drohne, uebernimmt der Beeper-Schalter deren Stand.
     */
    private void updateKeySwitches(Minecraft minecraft) {
        // Both filters run every frame before the session check, so clicks are consumed and do not
        // queue up outside a session.
        boolean beeperPressed = beeperKey.pressed(clicks(InputKeys.BEEPER), InputKeys.BEEPER.isDown());
        boolean ledsPressed = ledsKey.pressed(clicks(InputKeys.LEDS), InputKeys.LEDS.isDown());
        if (!PilotSession.INSTANCE.isActive()) {
            // Outside a session the LED latch is always off.
            ledsOffLatch = false;
            beeperDrone = null;
            // Outside a session the beeper key only switches off, either the latch or this
            // player's own locator beep. It never switches on.
            if (beeperPressed && (beeperLatch || LocatorBeeper.ownBeeping(minecraft) != null)) {
                beeperLatch = false;
                LocatorBeeper.switchOffOwn(minecraft);
                beeperToast(minecraft);
            }
            return;
        }
        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        if (drone != beeperDrone) {
            beeperDrone = drone;
            // A new drone adopts its beeper state: the latch is on only if the drone reports this
            // player as the one who set it. Later presses toggle from there.
            beeperLatch = drone != null && minecraft.player != null
                    && drone.beeperBy().filter(minecraft.player.getUUID()::equals).isPresent();
        }
        if (ledsPressed) {
            ledsOffLatch = !ledsOffLatch;
            if (minecraft.player != null) {
                ledsToast(minecraft);
            }
        }
        if (beeperPressed) {
            beeperLatch = !beeperLatch;
            beeperToast(minecraft);
        }
    }

    private void beeperToast(Minecraft minecraft) {
        if (minecraft.player != null) {
            ThemedToast.show(minecraft.gui.toastManager(), BEEPER_TOAST_TOKEN,
                    Component.translatable(beeperLatch ? "propwash.input.beeper.on" : "propwash.input.beeper.off"),
                    null, beeperLatch ? -1007568 : -11623949, 2500L);
        }
    }

    /** Zaehlt und verbraucht alle anstehenden Klicks der Taste. */
    private static int clicks(KeyMapping key) {
        int clicks = 0;
        while (key.consumeClick()) {
            clicks++;
        }
        return clicks;
    }

    /**
     * Bestaetigt die LED-Taste. Ohne LED-Strip oder wenn ein Geberschalter die LEDs aus haelt, sagt
     * der Toast das.
     */
    private void ledsToast(Minecraft minecraft) {
        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        String key;
        int color;
        // A missing LED strip takes precedence. This branch is only checked when a drone exists.
        // The held-off case below reads deviceSwitchBits, which still holds the previous frame's
        // device bits, because updateKeySwitches runs before publish.
        if (drone != null && LedSettings.strip(drone.build()).isEmpty()) {
            key = "propwash.input.leds.no_strip";
            color = -1007568;
        } else if (!ledsOffLatch && SwitchEvaluator.isSet(deviceSwitchBits, SwitchFunction.LEDS_OFF)) {
            key = "propwash.input.leds.held_off";
            color = -1007568;
        } else {
            key = ledsOffLatch ? "propwash.input.leds.off" : "propwash.input.leds.on";
            color = -11623949;
        }
        // Der Name der Schalterfunktion, nicht der Taste.
        Component text = Component.translatable(key, Component.translatable(SwitchFunction.LEDS_OFF.translationKey()));
        ThemedToast.show(minecraft.gui.toastManager(), LEDS_TOAST_TOKEN, text, null, color, 2500L);
    }

    /**
     * Eigener Schluessel, damit Beeper-Toasts einander ersetzen, nicht aber den Geraete-Toast.
     */
    private static final Object BEEPER_TOAST_TOKEN = new Object();

    /** Eigener Schluessel fuer den LED-Toast. */
    private static final Object LEDS_TOAST_TOKEN = new Object();

    /**
     * Startet das SDL-Joystick/Gamepad-Subsystem einmalig. Fehler schalten die Controller-Eingabe ab.
     */
    private boolean ensureInit() {
        if (initTried) {
            return available;
        }
        // Erst initialisieren, wenn SDL selbst schon gestartet wurde (Bit 0x20).
        if ((SDLInit.SDL_WasInit(32) & 0x20) == 0) {
            // Until SDL itself is up, every frame returns false without setting initTried, so
            // initialization is retried later.
            return false;
        }
        // From here on, the result is cached until restartIfOptionChanged clears initTried.
        initTried = true;
        try {
            // Controller auch ohne Fensterfokus lesen.
            SDLHints.SDL_SetHint("SDL_JOYSTICK_ALLOW_BACKGROUND_EVENTS", "1");
            // The hint has to be in place before SDL_InitSubSystem below to affect devices found
            // at startup. A failure is logged and startup continues.
            try {
                applyMfiHint();
            } catch (RuntimeException | LinkageError e) {
                Constants.LOG.warn("Propwash: {} konnte nicht gesetzt werden", "SDL_JOYSTICK_MFI", e);
            }

            // Joystick- und Gamepad-Subsystem (0x200 | 0x2000).
            available = SDLInit.SDL_InitSubSystem(8704);
            // This is counted even when startup fails.
            backendStarts++;
            if (available) {
                Constants.LOG.info("Propwash: SDL-Joystick/Gamepad-Subsystem gestartet (SDL {})", sdlVersion());
            } else {
                Constants.LOG.warn("Propwash: SDL-Joystick/Gamepad-Subsystem konnte nicht gestartet werden: {}",
                        SDLError.SDL_GetError());
            }
        } catch (RuntimeException | LinkageError e) {
            // Z. B. fehlende SDL3-Natives: deaktiviert bleiben.
            available = false;
            Constants.LOG.error("Propwash: SDL-Joystick/Gamepad-Subsystem nicht verfügbar", e);
        }
        return available;
    }

    /**
     * Setzt den macOS-Hinweis {@code SDL_JOYSTICK_MFI} vor dem Init des Joystick-Subsystems. Lief es
     * schon, wirkt er nur auf neu angeschlossene Controller.
     */
    private void applyMfiHint() {
        MfiHint.Plan plan = MacControllers.plan(InputConfig.get());
        mfiPlan = plan;
        // This is read before SDL_InitSubSystem, so it shows whether the joystick subsystem was
        // already running from elsewhere.
        mfiBeforeInit = (SDLInit.SDL_WasInit(512) & 0x200) == 0;
        // Off macOS the hint is neither touched nor logged.
        if (plan.source() == MfiHint.Source.NOT_MAC) {
            return;
        }
        // This stays true when the plan neither sets nor resets the hint, which leaves the hint as
        // it is.
        boolean applied = true;
        if (plan.setsOff()) {
            applied = SDLHints.SDL_SetHint("SDL_JOYSTICK_MFI", "0");
        } else if (plan.resets()) {
            // Reset statt Setzen: SDL-Standard wiederherstellen.
            applied = SDLHints.SDL_ResetHint("SDL_JOYSTICK_MFI");
        }
        Constants.LOG.info("Propwash: macOS-Controller-Erkennung: {}={} ({}), Apples GameController-Framework {}",
                "SDL_JOYSTICK_MFI", loggedHint(), describe(plan), plan.appleFramework() ? "an" : "aus");
        if (!applied) {
            Constants.LOG.warn("Propwash: SDL hat {} nicht übernommen: {}", "SDL_JOYSTICK_MFI", SDLError.SDL_GetError());
        }
        if (!mfiBeforeInit) {
            Constants.LOG.warn("Propwash: Das SDL-Joystick-Subsystem lief schon vor Propwash (anderer Mod?), "
                    + "{} wirkt dann nur auf neu angeschlossene Controller", "SDL_JOYSTICK_MFI");
        }
    }

    private static String describe(MfiHint.Plan plan) {
        // The switch covers every Source constant, so adding one without a case here fails to
        // compile.
        return switch (plan.source()) {
            case NOT_MAC -> "kein macOS";
            case OPTION_ON, OPTION_OFF -> "Propwash-Einstellung";
            case ENVIRONMENT -> "Umgebungsvariable";
        };
    }

    /**
     * Startet das SDL-Backend ausserhalb einer Sitzung neu, wenn sich die Einstellung fuer Apples
     * GameController-Framework geaendert hat und der gesetzte Hinweis das erfordert.
     */
    private void restartIfOptionChanged(InputConfig config, boolean session) {
        MfiHint.Plan applied = mfiPlan;
        // A restart happens only after an init, outside a session, and with a recorded plan.
        if (!initTried || session || applied == null) {
            return;
        }
        // When the hint was left alone at init, a restart would change nothing.
        if (!applied.setsOff() && !applied.resets()) {
            return;
        }
        // A cheap check comes first. The plan is computed only when the option actually differs.
        if (applied.appleFramework() == config.appleGameController) {
            return;
        }
        MfiHint.Plan wanted = MacControllers.plan(config);
        if (!MfiHint.restartNeeded(applied, wanted)) {
            return;
        }
        Constants.LOG.info("Propwash: Controller-Erkennung startet neu, Apples GameController-Framework {}",
                wanted.appleFramework() ? "an" : "aus");
        // The device is closed before the subsystem is quit, so no handle is used after SDL drops
        // it.
        closeQuietly();
        try {
            // The subsystem is quit only when the init succeeded, which keeps it balanced with
            // SDL_InitSubSystem.
            if (available) {
                SDLInit.SDL_QuitSubSystem(8704);
            }
        } catch (RuntimeException | LinkageError e) {
            Constants.LOG.warn("Propwash: SDL-Joystick/Gamepad-Subsystem ließ sich nicht beenden", e);
        }
        // Das vorige Init gilt als verbraucht; der naechste Poll setzt den Hint von Grund auf neu.
        initTried = false;
        // With knownIds empty, the next scan logs every device as newly connected. emptyLogged is
        // reset so an empty scan is logged again for this backend start.
        available = false;
        devices = List.of();
        knownIds = new HashSet<>();
        openFailures.clear();
        nextScanNanos = 0L;
        emptyLogged = false;
    }

    /** Welcher macOS-Hinweis zuletzt geplant wurde. Null solange SDL nie initialisiert wurde. */
    public MfiHint.@Nullable Plan mfiPlan() {
        return mfiPlan;
    }

    /** Ob der Hinweis gesetzt wurde, bevor das SDL-Joystick-Subsystem lief. */
    public boolean mfiHintBeforeInit() {
        return mfiBeforeInit;
    }

    /** Wie oft das SDL-Backend gestartet wurde. */
    public int backendStarts() {
        return backendStarts;
    }

    /** Der aktuell gesetzte Wert von {@code SDL_JOYSTICK_MFI}. */
    public static @Nullable String mfiHintValue() {
        return SDLHints.SDL_GetHint("SDL_JOYSTICK_MFI");
    }

    private static String loggedHint() {
        String value = mfiHintValue();
        // Null means the hint was never set.
        return value == null ? "nicht gesetzt (SDL-Standard: an)" : value;
    }

    public static String sdlVersion() {
        try {
            // SDL packs major, minor and micro into one int. A null revision is shown as empty.
            int version = SDLVersion.SDL_GetVersion();
            return SDLVersion.SDL_VERSIONNUM_MAJOR(version) + "."
                    + SDLVersion.SDL_VERSIONNUM_MINOR(version) + "."
                    + SDLVersion.SDL_VERSIONNUM_MICRO(version) + " "
                    + Objects.requireNonNullElse(SDLVersion.SDL_GetRevision(), "");
        } catch (RuntimeException | LinkageError e) {
            // "?" is returned when the SDL natives cannot be reached.
            return "?";
        }
    }

    /**
     * Schreibt einmal pro Backend-Start ins Protokoll, dass SDL keine Controller findet, samt System,
     * SDL-Version und gesetztem Hinweis.
     */
    private void logEmptyScan() {
        if (emptyLogged) {
            return;
        }
        emptyLogged = true;
        MfiHint.Plan plan = mfiPlan;
        // Off macOS the hint column shows "-".
        String hint = plan == null || plan.source() == MfiHint.Source.NOT_MAC
                ? "-" : loggedHint() + " (" + describe(plan) + ")";
        Constants.LOG.info("Propwash: SDL findet keine Controller | System {} {} {} | SDL {} | {}={}",
                System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"),
                sdlVersion(), "SDL_JOYSTICK_MFI", hint);
    }

    /**
     * Erkennt das Trennen des offenen Geraets, scannt im Takt und liest das offene Geraet.
     */
    private void pollDevices(InputConfig config, long now, boolean session) {
        // This refreshes SDL's joystick state, so the connection check and the reads below see
        // current values.
        SDLJoystick.SDL_UpdateJoysticks();

        DeviceInfo current = open;
        // Unplugging is checked every frame, not at the scan interval. The forced scan lets a
        // replacement open right away.
        if (current != null && !SDLJoystick.SDL_JoystickConnected(joystick)) {
            Constants.LOG.info("Propwash: Eingabegerät getrennt: \"{}\" ({})", current.name(), current.guid());
            closeDevice();
            showDeviceToast(current, false);
            nextScanNanos = 0L;
        }

        // Example: a scan at t schedules the next one at t + 250 ms, unless rescanSoon or a new
        // preview resets it to 0.
        if (now >= nextScanNanos) {
            nextScanNanos = now + SCAN_INTERVAL_NANOS;
            scan(config, now, session);
        }

        if (open != null) {
            // The device is read after the scan, so a device opened in this scan delivers values
            // in the same frame.
            readDevice();
        }
    }

    /** Fragt die Geraeteliste ab, meldet An-/Abgaenge im Log und oeffnet das gewaehlte Geraet. */
    private void scan(InputConfig config, long now, boolean session) {
        List<DeviceInfo> list = listDevices();
        if (list.isEmpty()) {
            logEmptyScan();
        }

        // Devices are compared by SDL joystick id, not by GUID. Two connected devices with the
        // same GUID both appear.
        Set<Integer> ids = new HashSet<>();
        List<DeviceInfo> added = new ArrayList<>();
        for (DeviceInfo device : list) {
            ids.add(device.id());
            if (!knownIds.contains(device.id())) {
                added.add(device);
            }
        }
        for (DeviceInfo previous : devices) {
            if (!ids.contains(previous.id())) {
                // Dropping the failure entry lets a device that comes back under this id be opened
                // without waiting.
                openFailures.remove(previous.id());
                Constants.LOG.info("Propwash: Controller entfernt: \"{}\" | GUID {}", previous.name(), previous.guid());
            }
        }
        knownIds = ids;
        // The list is copied so that devices() callers never see it change.
        devices = List.copyOf(list);

        // Ein laufender Preview hat Vorrang vor dem gespeicherten Geraet.
        boolean previewing = previewGuid != null && now < previewUntil;
        String wanted = previewing ? previewGuid : config.selectedGuid;
        // When InputConfig.withoutDevice accepts the wanted value, the session lock is dropped.
        if (InputConfig.withoutDevice(wanted)) {
            sessionGuid = null;
        }

        // Die Wahl trifft DeviceChooser; in der Sitzung wird das Sitzungsgeraet festgehalten.
        List<DeviceChooser.Candidate> candidates = new ArrayList<>(list.size());
        for (DeviceInfo device : list) {
            candidates.add(device.candidate());
        }
        // The session lock applies only in a session and never while previewing, so a preview can
        // show another device mid-session.
        String lock = !previewing && session ? sessionGuid : null;
        // Devices inside their retry window are skipped. usageRank orders the remaining
        // candidates.
        int index = DeviceChooser.pick(candidates, wanted, lock,
                i -> openBlocked(list.get(i).id(), now), config::usageRank);
        // A negative index means no pick, and any open device is closed.
        DeviceInfo target = index < 0 ? null : list.get(index);

        DeviceInfo current = open;
        if (target == null) {
            if (current != null) {
                closeDevice();
            }
        } else if (current == null || current.id() != target.id()) {
            // A device is reopened only when the id differs, so the same device stays open across
            // scans.
            openDevice(target, now, session);
        }

        // Newly seen devices are logged after opening, so logDevice reuses the open counts instead
        // of opening the device a second time.
        for (DeviceInfo device : added) {
            logDevice(device);
        }
        DeviceOnboarding.INSTANCE.onScan(list, open, now);
    }

    /** Zaehlt die verbundenen SDL-Joysticks mit GUID, Name und USB-IDs auf. */
    private static List<DeviceInfo> listDevices() {
        IntBuffer ids = SDLJoystick.SDL_GetJoysticks();
        // A null buffer yields an empty list and is not freed.
        if (ids == null) {
            return List.of();
        }
        List<DeviceInfo> out = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_GUID guid = SDL_GUID.malloc(stack);
            // SDL_GUIDToString writes 32 hex characters plus a terminating zero, which needs 33
            // bytes.
            ByteBuffer text = stack.malloc(33);
            // Iteration runs from position to limit of the SDL buffer.
            for (int i = ids.position(); i < ids.limit(); i++) {
                int id = ids.get(i);
                SDLJoystick.SDL_GetJoystickGUIDForID(id, guid);
                SDLGUID.SDL_GUIDToString(guid, text);
                String guidText = MemoryUtil.memASCII(MemoryUtil.memAddress(text));
                String name = Objects.requireNonNullElse(SDLJoystick.SDL_GetJoystickNameForID(id), "");
                // A blank name becomes "SDL #<id>". Vendor and product are masked to 0..65535, so
                // a negative short such as -1 reads as 65535.
                out.add(new DeviceInfo(id, name.isBlank() ? "SDL #" + id : name.strip(), guidText,
                        SDLGamepad.SDL_IsGamepad(id),
                        SDLJoystick.SDL_GetJoystickVendorForID(id) & 0xFFFF,
                        SDLJoystick.SDL_GetJoystickProductForID(id) & 0xFFFF));
            }
        } finally {
            // SDL_GetJoysticks liefert SDL-Speicher, der freigegeben werden muss.
            SDLStdinc.SDL_free(ids);
        }
        return out;
    }

    private boolean openBlocked(int id, long now) {
        // Blocked while now is before the stored retry time. A failure at t blocks until t + 5 s.
        Long retryAt = openFailures.get(id);
        return retryAt != null && now < retryAt;
    }

    private void openDevice(DeviceInfo device, long now, boolean session) {
        long pad = 0L;
        long joy = 0L;
        // The device is tried as a gamepad first. If SDL gives a gamepad without a joystick
        // handle, the gamepad is closed again and the device falls back to a plain joystick open
        // below.
        if (device.gamepad()) {
            pad = SDLGamepad.SDL_OpenGamepad(device.id());
            joy = pad != 0L ? SDLGamepad.SDL_GetGamepadJoystick(pad) : 0L;
            if (pad != 0L && joy == 0L) {
                SDLGamepad.SDL_CloseGamepad(pad);
                pad = 0L;
            }
        }
        if (joy == 0L) {
            // Ohne Gamepad-Zuordnung als einfacher Joystick oeffnen.
            joy = SDLJoystick.SDL_OpenJoystick(device.id());
        }
        if (joy == 0L) {
            // Nur beim ersten Fehlschlag warnen; erneuter Versuch nach OPEN_RETRY_NANOS.
            if (openFailures.put(device.id(), now + OPEN_RETRY_NANOS) == null) {
                Constants.LOG.warn("Propwash: Controller \"{}\" lässt sich nicht öffnen: {}",
                        device.name(), SDLError.SDL_GetError());
            }
            return;
        }
        // The old device is closed only after the new one opened. A failed open therefore leaves
        // the current device in place.
        openFailures.remove(device.id());
        closeDevice();
        joystick = joy;
        gamepad = pad;
        open = device;
        // Negative counts from SDL become 0. Larger counts are capped at the MAX_* constants.
        axisCount = clampCount(SDLJoystick.SDL_GetNumJoystickAxes(joy), MAX_AXES);
        buttonCount = clampCount(SDLJoystick.SDL_GetNumJoystickButtons(joy), MAX_BUTTONS);
        hatCount = clampCount(SDLJoystick.SDL_GetNumJoystickHats(joy), MAX_HATS);
        joystickAxes = new float[axisCount];
        // Example: 8 buttons and 1 hat give 12 slots, with the hat's up, right, down and left at
        // 8..11.
        joystickButtons = new boolean[buttonCount + hatCount * 4];
        // State carries over only inside a session when the reopened device is both the session
        // device and the owner of the mapper and evaluator state. A brief unplug in flight then
        // keeps held switches from counting as new edges. In every other case both are reset.
        boolean resume = session && device.guid().equals(sessionGuid) && device.guid().equals(stateGuid);
        if (!resume) {
            // Ein anderes Geraet oder ein neuer Sitz beginnt mit frischem Mapper- und Schalterzustand.
            mapper.reset();
            evaluator.reset();
        }
        stateGuid = device.guid();
        touchProfile(device.guid());
        Constants.LOG.info("Propwash: Eingabegerät aktiv: \"{}\" | GUID {} | {} Achsen, {} Tasten, {} Hats | gelesen als {}",
                device.name(), device.guid(), axisCount, buttonCount, hatCount,
                pad != 0L ? "SDL-Gamepad" : "Joystick");
        showDeviceToast(device, true);
    }

    /** Markiert ein vorhandenes Profil als zuletzt genutzt. */
    private void touchProfile(String guid) {
        InputConfig config = InputConfig.get();
        // The config is written only when the order actually changes.
        if (config.profile(guid) != null && !config.isNewest(guid)) {
            config.touch(guid);
            InputConfig.commit(config);
        }
    }

    private void logDevice(DeviceInfo device) {
        int axes;
        int buttons;
        int hats;
        DeviceInfo current = open;
        if (current != null && current.id() == device.id()) {
            axes = axisCount;
            buttons = buttonCount;
            hats = hatCount;
        } else {
            // This opens a temporary handle only to log counts. These counts are not clamped.
            long handle = SDLJoystick.SDL_OpenJoystick(device.id());
            if (handle != 0L) {
                axes = SDLJoystick.SDL_GetNumJoystickAxes(handle);
                buttons = SDLJoystick.SDL_GetNumJoystickButtons(handle);
                hats = SDLJoystick.SDL_GetNumJoystickHats(handle);
                SDLJoystick.SDL_CloseJoystick(handle);
            } else {
                // -1 in the log means the device could not be opened to count its controls.
                axes = -1;
                buttons = -1;
                hats = -1;
            }
        }
        Constants.LOG.info(
                "Propwash: Controller verbunden: \"{}\" | GUID {} | {} Achsen, {} Tasten, {} Hats | SDL-Gamepad: {} | USB {} | Funke erkannt: {} | EdgeTX/OpenTX: {}",
                device.name(), device.guid(), axes, buttons, hats,
                device.gamepad() ? "ja" : "nein", device.usbId(),
                device.radio() ? "ja" : "nein", device.edgeTxOrOpenTx() ? "ja" : "nein");
    }

    /** Liest Achsen, Tasten und Hats des offenen Geraets und normalisiert sie. */
    private void readDevice() {
        long joy = joystick;
        for (int i = 0; i < axisCount; i++) {
            joystickAxes[i] = normalize(SDLJoystick.SDL_GetJoystickAxis(joy, i));
        }
        for (int i = 0; i < buttonCount; i++) {
            joystickButtons[i] = SDLJoystick.SDL_GetJoystickButton(joy, i);
        }
        // Hat-Bits: 1 oben, 2 rechts, 4 unten, 8 links.
        for (int h = 0; h < hatCount; h++) {
            // The hat value is masked to 0..255 before its bits are tested.
            int hat = SDLJoystick.SDL_GetJoystickHat(joy, h) & 0xFF;
            int base = buttonCount + h * 4;
            joystickButtons[base] = (hat & 1) != 0;
            joystickButtons[base + 1] = (hat & 2) != 0;
            joystickButtons[base + 2] = (hat & 4) != 0;
            joystickButtons[base + 3] = (hat & 8) != 0;
        }

        long pad = gamepad;
        if (pad != 0L) {
            // Achsen ab Index 4 sind Trigger (0..32767), davor Sticks (-32768..32767); beide werden -1..+1.
            for (int a = 0; a < 6; a++) {
                short raw = SDLGamepad.SDL_GetGamepadAxis(pad, a);
                gamepadAxes[a] = a >= 4 ? trigger(raw) : normalize(raw);
            }
            for (int b = 0; b < 15; b++) {
                gamepadButtons[b] = SDLGamepad.SDL_GetGamepadButton(pad, b);
            }
        }
    }

    /**
     * Wertet das offene Geraet aus. Fehlt ein Profil, wird eine Standardbelegung angelegt.
     */
    private void publishDevice(Minecraft minecraft, InputConfig config, float dt, long now, boolean session) {
        DeviceInfo device = Objects.requireNonNull(open);
        DeviceProfile profile = config.profile(device.guid());
        if (profile == null) {
            // The default profile is created and saved once, so later frames find it in the
            // config.
            profile = ProfileDefaults.create(device.name(), device.gamepadByDefault(), axisCount, config.stickMode());
            config.profiles.put(device.guid(), profile);
            InputConfig.commit(config);
            Constants.LOG.info("Propwash: Standardbelegung für \"{}\" angelegt ({})", device.name(),
                    profile.gamepadLayout ? "Gamepad Mode " + config.stickMode().number() : "Funke AETR");
        }

        // The gamepad layout is used only when the device really opened as a gamepad. Otherwise
        // the joystick arrays apply even to a gamepad profile.
        boolean usePad = profile.gamepadLayout && gamepad != 0L;
        float[] axes = usePad ? gamepadAxes : joystickAxes;
        boolean[] buttons = usePad ? gamepadButtons : joystickButtons;
        commands = profile.commands;

        boolean armed = PilotSession.INSTANCE.armed();
        // This passes the mode flag in the field. The local throttle3d declared below shadows it
        // and holds the mapper's throttle output.
        StickPositions sticks = mapper.map(profile, axes, dt, throttle3d, armed);
        float throttle3d = mapper.throttle3d();
        int bits = evaluator.evaluate(profile, axes, buttons);
        // The device and profile are recorded right after evaluation, so followSwitches and
        // adoptSwitches match this frame's state.
        evaluated(device.guid(), profile);
        boolean reconfigured = noteSwitches(device.guid(), profile);

        // Ungefilterter Schalterstand, der als lastSwitchBits gemerkt wird.
        int evaluated = bits;

        if (captureActive(minecraft, now)) {
            capturing = true;
            // Waehrend der Erfassung Sticks in Ruhe und keine Schalter.
            sticks = StickPositions.IDLE;
            throttle3d = 0.5f;
            bits = 0;
        } else {
            if (capturing) {
                capturing = false;
                // Nach der Erfassung Mapper und Schalter frisch abgleichen; dabei schon aktive
                // Flankenfunktionen bleiben bis zum Loslassen gesperrt.
                mapper.reset();
                evaluator.reset();
                // Re-synchronizing uses dt 0, so no elapsed time is integrated while the state is
                // rebuilt.
                sticks = mapper.map(profile, axes, 0.0f, this.throttle3d, armed);
                throttle3d = mapper.throttle3d();
                bits = evaluator.evaluate(profile, axes, buttons);
                evaluated = bits;
                // Every edge function that is active right after capture is masked, ARM included,
                // so a switch held through the wizard or capture window does not fire (or arm)
                // when capture ends.
                maskedSwitches = bits & EDGE_FUNCTIONS;
            } else if (reconfigured) {
                // Nach einer Umbelegung neu aktive Einmal-Funktionen sperren, bis sie losgelassen werden.
                maskedSwitches |= bits & ~lastSwitchBits & ONE_SHOT_FUNCTIONS;
            }
            // Losgelassene Funktionen geben ihre Sperre frei.
            maskedSwitches &= bits;
            // A function stays masked only while its bit stays set. With the mask at RESCUE and
            // bits at ARM|RESCUE, RESCUE is filtered out; once RESCUE reads 0 the mask clears and
            // the next press gets through.
            bits &= ~maskedSwitches;
        }
        // This stores the unfiltered bits, even during capture, so the rising-edge test after a
        // remap compares against what the device really reported, not against the masked output.
        lastSwitchBits = evaluated;
        // Geraetebits ohne Tastenschalter merken, dann die Tastenschalter dazunehmen.
        deviceSwitchBits = bits;
        // deviceSwitchBits excludes key switches, so ledsToast can tell whether the device itself
        // holds the LEDs off.
        bits |= keySwitchBits();

        if (session) {
            sessionGuid = device.guid();
        }
        // Tastatur- und Mausflug ruhen, solange ein Geraet fliegt.
        keyboard.reset();
        mouse.reset();

        // Bewegung am Geraet weckt den Framerate-Limiter.
        if (noteActivity(axes, buttons)) {
            wake(minecraft);
        }

        // The arrays are cloned because the joystick arrays are overwritten in place on the next
        // frame.
        RadioState.INSTANCE.publish(new RadioFrame(usePad ? RadioSource.GAMEPAD : RadioSource.JOYSTICK,
                device.displayName(), device.guid(), sticks, bits,
                SwitchEvaluator.readable(profile, axes, buttons), axes.clone(), buttons.clone(), throttle3d),
                profile.binding(SwitchFunction.ARM));
    }

    /**
     * Merkt sich die Schalterbelegung des Profils. Gibt zurueck, ob sie sich gegenueber der zuletzt
     * gesehenen <em>desselben</em> Geraets geaendert hat; ein Geraetewechsel zaehlt nicht.
     */
    private boolean noteSwitches(String guid, DeviceProfile profile) {
        // Returns true only for a change on the same GUID. The first frame of a device, or a
        // switch to another device, returns false, so a device change never masks one-shot
        // functions.
        boolean sameDevice = guid.equals(switchesGuid);
        if (sameDevice && profile.switches.equals(appliedSwitches)) {
            return false;
        }
        // The switch map is copied into a fresh profile so that later edits to profile.switches
        // differ from appliedSwitches under equals().
        DeviceProfile applied = new DeviceProfile();
        applied.copySwitchesFrom(profile);
        switchesGuid = guid;
        appliedSwitches = applied.switches;
        return sameDevice;
    }

    /**
     * Ob die Erfassung diesen Frame aktiv ist: im Zeitfenster nach {@link #requestCapture()} oder
     * solange der {@link ReceiverWizardScreen} offen ist.
     */
    private boolean captureActive(Minecraft minecraft, long now) {
        // && binds tighter than ||: capture runs inside the time window, or while the wizard
        // screen is open.
        return now < captureUntil
                || minecraft.gui != null && minecraft.gui.screen() instanceof ReceiverWizardScreen;
    }

    /**
     * Speist den simulierten Sender in dieselbe Auswertungskette wie ein echtes Geraet; das Profil
     * liefert {@link SimulatedRadio#profile}.
     */
    private void publishSimulated(SimulatedRadio fake, float dt) {
        capturing = false;
        DeviceProfile profile = fake.profile(InputConfig.get());
        commands = profile.commands;

        float[] axes = fake.axes();
        boolean[] buttons = fake.buttons();
        // Simulated input skips capture and masking. simulate() has already reset the evaluator
        // and masks.
        StickPositions sticks = mapper.map(profile, axes, dt, throttle3d, PilotSession.INSTANCE.armed());
        int bits = evaluator.evaluate(profile, axes, buttons);
        evaluated(fake.guid(), profile);
        deviceSwitchBits = bits;

        keyboard.reset();
        mouse.reset();

        RadioState.INSTANCE.publish(new RadioFrame(RadioSource.JOYSTICK, fake.device().displayName(),
                fake.guid(), sticks, bits | keySwitchBits(),
                SwitchEvaluator.readable(profile, axes, buttons), axes, buttons, mapper.throttle3d()),
                profile.binding(SwitchFunction.ARM));
    }

    private void publishFallback(Minecraft minecraft, InputConfig config, float dt) {
        // With no evaluated device, followSwitches and adoptSwitches do nothing.
        evaluated(null, null);
        // Clearing the baseline makes a returning device count as activity on its first frame.
        previousAxes = NO_AXES;
        previousButtons = NO_BUTTONS;
        deviceSwitchBits = 0;
        boolean inWorld = minecraft.level != null && minecraft.player != null;
        commands = config.keyboard.commands;
        // Precedence: the fallback is off when keyboard fallback is disabled and the keyboard is
        // not selected, or when there is no world or player.
        if (!config.keyboardFallback && !config.keyboardSelected() || !inWorld) {
            keyboard.reset();
            mouse.reset();
            RadioState.INSTANCE.publish(RadioFrame.NONE);
            return;
        }
        boolean session = PilotSession.INSTANCE.isActive();
        if (config.mouseSelected()) {
            publishMouse(minecraft, config, dt, session);
            return;
        }
        mouse.reset();
        // MOUSE_CENTER clicks are drained so they do not pile up while keyboard flight is active.
        InputKeys.drain(InputKeys.MOUSE_CENTER);
        keyboard.yawKeysSteerRoll(false);
        KeyboardFlight.Output output = keyboard.update(dt, session, minecraft.gui.screen() == null,
                config.keyboard, config.invertPitch, throttle3d, PilotSession.INSTANCE.armed());
        if (output.keysHeld()) {
            wake(minecraft);
        }
        RadioState.INSTANCE.publish(new RadioFrame(RadioSource.KEYBOARD,
                I18n.get("propwash.input.keyboard"), "", output.sticks(), keySwitchBits(),
                0, NO_AXES, NO_BUTTONS));
    }

    /**
     * Fliegt mit Maus und Tastatur. Gezaehlt wird nur die in diesem Frame erfasste Mausbewegung.
     */
    private void publishMouse(Minecraft minecraft, InputConfig config, float dt, boolean session) {
        boolean keysAvailable = minecraft.gui.screen() == null;
        // A forced capture overrides both the cursor grab and window focus.
        boolean captured = forceMouseCapture
                || minecraft.mouseHandler.isMouseGrabbed() && minecraft.isWindowActive();
        boolean flying = session && keysAvailable && captured;

        MouseSettings settings = config.mouse;
        MouseCapture.Frame frame = mouseFrame;
        mouseFlying = flying;
        // The wheel flag follows the setting even in frames that don't fly, so accept() can act on
        // it.
        mouseWheel = settings.wheelThrottle();

        // Liegt Yaw auf der Maus-X-Achse, steuern die Yaw-Tasten Roll.
        keyboard.yawKeysSteerRoll(settings.xAxis == MouseAxis.YAW);

        // Das Mausrad stellt Gas, solange mit der Maus geflogen wird.
        if (flying && frame.wheel() != 0.0f) {
            keyboard.nudgeThrottle(frame.wheel() * settings.wheelStep);
        }

        KeyboardFlight.Output keys = keyboard.update(dt, session, keysAvailable, config.keyboard,
                config.invertPitch, throttle3d, PilotSession.INSTANCE.armed());
        // Every mode other than ACRO counts as self-leveling for mouse aim.
        boolean selfLevel = PilotSession.INSTANCE.flightMode() != StabMode.ACRO;
        MouseSticks.Output aim = mouse.update(flying, frame, dt, settings, selfLevel, config.invertPitch);

        // Tasten und Maus addieren sich je Achse, danach begrenzt.
        StickPositions held = keys.sticks();
        // Throttle comes only from the keys. The summed roll, pitch and yaw are bounded by
        // clamped().
        StickPositions sticks = new StickPositions(held.roll() + aim.roll(), held.pitch() + aim.pitch(),
                held.yaw() + aim.yaw(), held.throttle()).clamped();

        if (keys.keysHeld() || flying && frame.moved()) {
            wake(minecraft);
        }

        RadioState.INSTANCE.publish(new RadioFrame(RadioSource.KEYBOARD,
                I18n.get("propwash.input.mouse_keyboard"), "mouse", sticks,
                keySwitchBits(), 0, NO_AXES, NO_BUTTONS));
    }

    /**
     * Vergleicht den Rohzustand mit dem letzten Lauf und merkt ihn sich.
     */
    private boolean noteActivity(float[] axes, boolean[] buttons) {
        boolean changed = false;
        // A change in array length (another device, or a switch between gamepad and joystick
        // arrays) replaces the baseline and counts as activity.
        if (previousAxes.length != axes.length || previousButtons.length != buttons.length) {
            previousAxes = axes.clone();
            previousButtons = buttons.clone();
            return true;
        }
        for (int i = 0; i < axes.length; i++) {
            // Only an axis that moved more than ACTIVITY_EPSILON updates its baseline. Slow drift
            // therefore still registers once it adds up: at 0.005 per frame it counts on the third
            // frame.
            if (Math.abs(axes[i] - previousAxes[i]) > ACTIVITY_EPSILON) {
                previousAxes[i] = axes[i];
                changed = true;
            }
        }
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != previousButtons[i]) {
                previousButtons[i] = buttons[i];
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Meldet dem Framerate-Limiter eine Eingabe.
     */
    private static void wake(Minecraft minecraft) {
        FramerateLimitTracker tracker = minecraft.getFramerateLimitTracker();
        if (tracker != null) {
            tracker.onInputReceived();
        }
    }

    private void closeDevice() {
        // When a gamepad is held, only the gamepad is closed, because its joystick handle belongs
        // to it. Closing both would close that joystick twice.
        if (gamepad != 0L) {
            SDLGamepad.SDL_CloseGamepad(gamepad);
        } else if (joystick != 0L) {
            // SDL_CloseGamepad schliesst den zugehoerigen Joystick bereits mit.
            SDLJoystick.SDL_CloseJoystick(joystick);
        }
        gamepad = 0L;
        joystick = 0L;
        open = null;
        axisCount = 0;
        buttonCount = 0;
        hatCount = 0;
        joystickAxes = NO_AXES;
        joystickButtons = NO_BUTTONS;
        previousAxes = NO_AXES;
        previousButtons = NO_BUTTONS;
        // stateGuid bleibt stehen: openDevice erkennt daran, ob derselbe Zustand fortgesetzt wird.
        capturing = false;
        maskedSwitches = 0;
        lastSwitchBits = 0;
        switchesGuid = null;
    }

    /**
     * Schliesst das Geraet und setzt die Handles auch dann zurueck, wenn SDL dabei scheitert.
     */
    private void closeQuietly() {
        try {
            closeDevice();
        } catch (RuntimeException | LinkageError e) {
            // If SDL throws during close, only the handles and the open device are zeroed. Counts
            // and arrays may keep their old values.
            gamepad = 0L;
            joystick = 0L;
            open = null;
        }
    }

    /**
     * Meldet Geräte-An-/Abgang als Toast.
     */
    public static void showDeviceToast(DeviceInfo device, boolean connected) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client or GUI nothing is shown.
        if (minecraft == null || minecraft.gui == null) {
            return;
        }
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN,
                deviceToastTitle(device, connected), deviceToastMessage(device, connected),
                connected ? -10762149 : -1007568, TOAST_MILLIS);
    }

    /**
     * Toast-Titel: verbunden oder getrennt, je nach Geraeteart.
     */
    public static Component deviceToastTitle(DeviceInfo device, boolean connected) {
        return Component.translatable((connected ? "propwash.input.toast.connected."
                : "propwash.input.toast.disconnected.") + InputLabels.kindId(device));
    }

    /**
     * Toast-Text: der Geraetename, beim Verbinden mit dem Hinweis, ob ein fertig eingerichtetes
     * Profil geladen wurde.
     */
    public static Component deviceToastMessage(DeviceInfo device, boolean connected) {
        Component name = InputLabels.deviceTitle(device);
        if (!connected) {
            return name;
        }
        // The toast says "profile loaded" only for a profile whose setup is COMPLETED.
        boolean loaded = InputConfig.get().setupStatus(device.guid()) == SetupStatus.COMPLETED;
        return Component.translatable(loaded ? "propwash.input.toast.profile_loaded"
                : "propwash.input.toast.not_set_up", name);
    }

    private static int clampCount(int count, int max) {
        // Negative counts become 0, and counts above max become max.
        return Math.max(0, Math.min(count, max));
    }

    /**
     * Bildet einen SDL-Achswert (-32768..32767) auf -1..+1 ab.
     */
    static float normalize(short raw) {
        // The divisor differs by sign so both ends reach exactly ±1: -32768 → -1, 32767 → +1, 0 →
        // 0.
        return raw < 0 ? raw / 32768.0f : raw / 32767.0f;
    }

    /**
     * Trigger als -1..+1: 0..32767 des SDL-Triggers werden auf minimal -1 und maximal +1 abgebildet.
     */
    static float trigger(short raw) {
        // Released is -1 and fully pressed is +1. Example: 16384 → 0.00003. Negative raw values
        // are treated as 0, giving -1.
        return Math.max(0, (int) raw) / 32767.0f * 2.0f - 1.0f;
    }

}
