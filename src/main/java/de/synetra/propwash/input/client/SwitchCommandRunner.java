/*
 * Once per frame, builds four bitmasks over eight command slots: active switches, readable
 * switches, slots with an on command and slots with an off command. It hands them, with a gate and
 * the clock, to CommandTrigger and acts on each resulting event. Command key bindings then add
 * events through a per-slot repeat filter. A RUN event normalizes, checks and sends the command,
 * and a toast reports whether the client's command tree knows it; other outcomes toast a reason.
 * The trigger is reset on a change of source or device, on reset() and after any runtime
 * exception.
 */
package de.synetra.propwash.input.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.CommandTrigger;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchCommand;
import de.synetra.propwash.input.SwitchCommands;
import de.synetra.propwash.input.SwitchEvaluator;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Führt die eigenen Befehle aus, die auf Schalter der Fernsteuerung oder auf Tasten gelegt sind, und meldet das Ergebnis per
 * Toast.
 */
public final class SwitchCommandRunner {
  public static final SwitchCommandRunner INSTANCE = new SwitchCommandRunner();

  public static final long TOAST_MILLIS = 2500L;

  /**
   * Slot numbers run 0 to 7; each maps to SwitchFunction.command(slot) and to
   * CommandTrigger.bit(slot), and is shown to the user as slot + 1.
   */
  private static final int SLOTS = 8;

  /** Platzhalter für Schalter ohne Eintrag. */
  private static final SwitchCommand EMPTY = new SwitchCommand();

  private final CommandTrigger trigger = new CommandTrigger();
  private final KeyRepeatFilter[] keys = new KeyRepeatFilter[SLOTS];
  /** Ein Toast-Token pro Schalter. */
  private final Object[] toastTokens = new Object[SLOTS];

  /**
   * The source and device last seen; when either changes, update resets the trigger so switch
   * states from one device are not compared with another.
   */
  private RadioSource source = RadioSource.NONE;
  private String sourceGuid = "";

  private int sent;
  private String lastSent = "";
  private CommandTrigger.@Nullable Outcome lastOutcome;
  /**
   * Never cleared, so only the first failure is logged, although the trigger is reset on every
   * failing frame.
   */
  private boolean failed;

  private SwitchCommandRunner() {
    for (int slot = 0; slot < SLOTS; slot++) {
      keys[slot] = new KeyRepeatFilter();
      toastTokens[slot] = new Object();
    }
  }

  /** Wie viele Befehle bisher gesendet wurden. */
  public int sent() {
    return sent;
  }

  /** Der zuletzt gesendete Befehl. */
  public String lastSent() {
    return lastSent;
  }

  /** Das Ergebnis des letzten Auslösens. */
  public CommandTrigger.@Nullable Outcome lastOutcome() {
    return lastOutcome;
  }

  public boolean primed() {
    return trigger.primed();
  }

  public void reset() {
    trigger.reset();
    source = RadioSource.NONE;
    sourceGuid = "";
  }

  /** Einmal pro Bild aufrufen; Fehler setzen den Auslöser zurück. */
  public void onFrame(Minecraft client, Map<String, SwitchCommand> commands) {
    try {
      update(client, commands);
    } catch (RuntimeException e) {
      if (!failed) {
        // nur einmal loggen, nicht in jedem Bild
        failed = true;
        Constants.LOG.error("Propwash: eigene Befehle konnten nicht ausgewertet werden", e);
      }
      trigger.reset();
    }
  }

  /** Aus ohne aktive Pilotensitzung, Spieler oder Verbindung; blockiert, solange ein Bildschirm offen ist. */
  public static CommandTrigger.Gate gate(Minecraft client) {
    // OFF without a pilot session, player or connection; OPEN only when the gui exists and no
    // screen is shown; BLOCKED in every other case.
    if (!PilotSession.INSTANCE.isActive() || client.player == null || client.getConnection() == null) {
      return CommandTrigger.Gate.OFF;
    }
    return client.gui != null && client.gui.screen() == null
        ? CommandTrigger.Gate.OPEN
        : CommandTrigger.Gate.BLOCKED;
  }

  private void update(Minecraft client, Map<String, SwitchCommand> commands) {
    var radio = RadioState.INSTANCE;
    // Any change of radio source or device guid clears the trigger before this frame's masks are
    // evaluated.
    if (radio.source() != source || !radio.deviceGuid().equals(sourceGuid)) {
      source = radio.source();
      sourceGuid = radio.deviceGuid();
      trigger.reset();
    }
    var gate = gate(client);
    int mask = radio.activeSwitches();
    int readable = radio.readableSwitches();
    int active = 0;
    int known = 0;
    int on = 0;
    int off = 0;
    // Example: slot 2 whose switch is set in mask and whose command has only on text gets bit(2)
    // in active and on, but not in off.
    for (int slot = 0; slot < SLOTS; slot++) {
      var function = SwitchFunction.command(slot);
      var command = commands.get(DeviceProfile.key(function));
      // A missing entry becomes the empty placeholder, so its on and off bits stay clear.
      if (command == null) {
        command = EMPTY;
      }
      if (SwitchEvaluator.isSet(mask, function)) {
        active |= CommandTrigger.bit(slot);
      }
      if (SwitchEvaluator.isSet(readable, function)) {
        known |= CommandTrigger.bit(slot);
      }
      if (command.hasOn()) {
        on |= CommandTrigger.bit(slot);
      }
      if (command.hasOff()) {
        off |= CommandTrigger.bit(slot);
      }
    }
    long now = Util.getMillis();
    for (var event : trigger.update(active, known, on, off, gate, now)) {
      handle(client, event, commands);
    }
    // Tastenbelegungen für die Befehle
    List<KeyMapping> keyBindings = InputKeys.COMMANDS;
    // Bounded by both the binding list and SLOTS, whichever is shorter.
    for (int slot = 0; slot < keyBindings.size() && slot < SLOTS; slot++) {
      KeyMapping key = keyBindings.get(slot);
      int presses = 0;
      // Drains every queued click so none carry over into the next frame; the count goes to the
      // repeat filter together with the held state.
      while (key.consumeClick()) {
        presses++;
      }
      if (keys[slot].pressed(presses, key.isDown())) {
        var command = SwitchCommands.get(commands, SwitchFunction.command(slot));
        // keyPress may return null, in which case nothing is handled.
        var event = trigger.keyPress(slot, command.hasOn(), command.hasOff(), gate, now);
        if (event != null) {
          handle(client, event, commands);
        }
      }
    }
  }

  private void handle(Minecraft client, CommandTrigger.Event event, Map<String, SwitchCommand> commands) {
    // Recorded for every event, including outcomes that fall to the default branch and show no
    // toast.
    lastOutcome = event.outcome();
    int human = event.slot() + 1;
    var text = SwitchCommands.get(commands, SwitchFunction.command(event.slot())).text(event.on());
    switch (event.outcome()) {
      case RUN -> run(client, event.slot(), text);
      case BLOCKED -> toast(
          client,
          event.slot(),
          Component.translatable("propwash.input.command.toast.skipped", human),
          Component.translatable("propwash.input.command.toast.screen_open"),
          -1007568);
      case RATE_LIMITED -> toast(
          client,
          event.slot(),
          Component.translatable("propwash.input.command.toast.skipped", human),
          Component.translatable("propwash.input.command.toast.rate_limited"),
          -1007568);
      case EMPTY -> toast(
          client,
          event.slot(),
          Component.translatable("propwash.input.command.toast.empty", human),
          Component.translatable("propwash.input.command.toast.empty.hint"),
          -11623949);
      // Any other outcome shows no toast.
      default -> {
      }
    }
  }

  private void run(Minecraft client, int slot, String raw) {
    int human = slot + 1;
    var line = SwitchCommands.normalize(raw);
    var connection = client.getConnection();
    // Empty text, a reported problem or a lost connection all give the invalid toast; nothing is
    // sent and the counter stays unchanged.
    if (line.isEmpty() || SwitchCommands.problem(line) != SwitchCommands.Problem.NONE || connection == null) {
      toast(
          client,
          slot,
          Component.translatable("propwash.input.command.toast.invalid", human),
          Component.translatable("propwash.input.command.toast.invalid.hint", 256),
          -891298);
      return;
    }
    var input = SwitchCommands.body(line);
    // Checked before sending; the body goes to the server, while lastSent keeps the whole
    // normalized line.
    boolean known = known(connection, input);
    connection.sendCommand(input);
    sent++;
    lastSent = line;
    Constants.LOG.debug("Propwash: eigener Befehl {} gesendet", human);
    if (known) {
      toast(client, slot, Component.translatable("propwash.input.command.toast.run", human), Component.literal(line), -11623949);
    } else {
      toast(
          client,
          slot,
          Component.translatable("propwash.input.command.toast.unknown", human),
          Component.translatable("propwash.input.command.toast.unknown.hint", line),
          -1007568);
    }
  }

  /** Kennt der Befehlsbaum des Clients den Befehl vollständig? */
  public static boolean known(ClientPacketListener connection, String body) {
    try {
      var parse = connection.getCommands().parse(body, connection.getSuggestionsProvider());
      // Known only if the parse used up all input, raised no exceptions and ended on an executable
      // node; a command missing a required argument fails the last test, so it is still sent but
      // toasted as unknown.
      return !parse.getReader().canRead()
          && parse.getExceptions().isEmpty()
          && parse.getContext().getLastChild().getCommand() != null;
    } catch (RuntimeException e) {
      // im Zweifel gilt der Befehl als bekannt
      return true;
    }
  }

  private void toast(Minecraft client, int slot, Component line1, Component line2, int color) {
    // Without a gui no toast can be shown, and the event is otherwise unaffected.
    if (client.gui == null) {
      return;
    }
    ThemedToast.show(client.gui.toastManager(), toastTokens[slot], line1, line2, color, TOAST_MILLIS);
  }
}
