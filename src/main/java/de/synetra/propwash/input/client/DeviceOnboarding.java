package de.synetra.propwash.input.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.SetupPrompts;
import de.synetra.propwash.input.SetupStatus;
import de.synetra.propwash.input.client.screen.DeviceSetupScreen;
import de.synetra.propwash.input.client.screen.InputLabels;
import de.synetra.propwash.input.client.screen.ReceiverWizardScreen;
import de.synetra.propwash.ui.client.PilotGuard;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Bietet angeschlossenen Sendern und Gamepads die Einrichtung an und zeigt die zugehoerigen
 * Meldungen.
 */
public final class DeviceOnboarding
{
    public static final DeviceOnboarding INSTANCE = new DeviceOnboarding();

    private static final long TOAST_MILLIS = 7_000L;

    private final SetupPrompts prompts = new SetupPrompts();

    /** Der zuletzt gemeldete Geraetebestand. */
    private List<DeviceInfo> devices = List.of();

    /** Vorgetaeuschte Geraeteliste, {@code null}, wenn keine. */
    private @Nullable List<DeviceInfo> simulated;

    private DeviceOnboarding()
    {
    }

    /** Die Warteschlange der Einrichtungsangebote. */
    public SetupPrompts prompts()
    {
        return prompts;
    }

    /** Taeuscht eine Geraeteliste vor ({@code null} beendet das) und setzt die Angebote zurueck. */
    public void simulate(@Nullable List<DeviceInfo> devices)
    {
        // List.copyOf keeps later changes to the caller's list out, and throws on null elements.
        this.simulated = devices == null ? null : List.copyOf(devices);
        // Offers and devices from real scans are dropped so they don't mix with the simulated
        // list.
        prompts.clear();
        this.devices = List.of();
        if (simulated != null) update(simulated, null, Util.getNanos());
    }

    /** Ob gerade eine Geraeteliste vorgetaeuscht wird. */
    public boolean simulating()
    {
        return simulated != null;
    }

    /** Uebernimmt ein Scanergebnis, solange nichts vorgetaeuscht wird. */
    public void onScan(List<DeviceInfo> devices, @Nullable DeviceInfo open, long nowNanos)
    {
        // While simulating, real scans are ignored completely, including the open device.
        if (simulated == null) update(devices, open, nowNanos);
    }

    /**
     * Nimmt einen neuen Stand der angeschlossenen Geraete auf und protokolliert neu angebotene
     * Einrichtungen. */
    private void update(List<DeviceInfo> devices, @Nullable DeviceInfo open, long nowNanos)
    {
        // Stored before prompts.update so that find() in the logging loop sees the new list.
        this.devices = List.copyOf(devices);

        InputConfig config = InputConfig.get();

        List<SetupPrompts.Device> view = new ArrayList<>(devices.size());
        for (DeviceInfo device : devices) view.add(new SetupPrompts.Device(device.guid(), eligible(device, open)));

        // Only the GUIDs returned here are logged, once each time an offer is made.
        for (String guid : prompts.update(view, config::setupStatus, nowNanos))
        {
            DeviceInfo device = find(guid);
            Constants.LOG.info("Propwash: Einrichtung angeboten für \"{}\" | GUID {} | Status {}", device == null ? guid : device.name(), guid, config.setupStatus(guid));
        }
    }

    /** Ob dem Geraet eine Einrichtung angeboten werden darf: Sender, Gamepads und das gerade
     *  geoeffnete Geraet. */
    public static boolean eligible(DeviceInfo device, @Nullable DeviceInfo open)
    {
        // && binds tighter than ||, so the open device matters only when it is non-null and has
        // the same GUID.
        return device.radio() || device.gamepad() || open != null && open.guid().equals(device.guid());
    }

    /** Das zuletzt gesehene Geraet zur GUID oder {@code null}. */
    public @Nullable DeviceInfo find(String guid)
    {
        for (DeviceInfo device : devices) if (device.guid().equals(guid)) return device;
        return null;
    }

    /** Ob das Geraet gerade angeschlossen ist. */
    public boolean connected(String guid)
    {
        return find(guid) != null;
    }

    /** Ob der Moment zum Fragen passt: in der Welt, ohne offenen Bildschirm oder Overlay, nicht im
     *  Flug, lebendig und gerade nicht getroffen. */
    public static boolean safeMoment(Minecraft minecraft)
    {
        // inWorld comes first, so player and gui are non-null before they are dereferenced.
        return inWorld(minecraft)
                && minecraft.gui.screen() == null
                && minecraft.gui.overlay() == null
                && !PilotSession.INSTANCE.isActive()
                && minecraft.player.isAlive()
                && minecraft.player.hurtTime == 0;
    }

    /** Ob eine Welt mit Spieler geladen ist. */
    private static boolean inWorld(Minecraft minecraft)
    {
        return minecraft.level != null && minecraft.player != null && minecraft.gui != null;
    }

    /** Pro Tick: vorgetaeuschte Liste auffrischen und faellige Angebote ausfuehren. */
    public void tick(Minecraft minecraft)
    {
        long now = Util.getNanos();

        List<DeviceInfo> fake = simulated;
        // Fed again every tick so the simulated devices stay present for prompts.
        if (fake != null) update(fake, null, now);

        SetupPrompts.Step step = prompts.poll(now, inWorld(minecraft), safeMoment(minecraft));
        if (step == null) return;

        // Looked up in the last list and may be null if the device was unplugged.
        DeviceInfo device = find(step.guid());

        switch (step.action())
        {
            case PROMPT ->
            {
                if (device == null)
                {
                    // Geraet inzwischen verschwunden: Angebot zurueckziehen.
                    prompts.withdraw(step.guid());
                    return;
                }
                Constants.LOG.info("Propwash: frage nach Einrichtung von \"{}\" ({})", device.name(), device.guid());
                minecraft.gui.setScreen(new DeviceSetupScreen(device));
            }
            case NOTIFY ->
            { // Ein Gerät, das verschwand, bedarf keiner Meldung mehr.
                if (device != null) showPendingToast(minecraft, device);
            }
            default ->
            {
            }
        }
    }

    /**
     * Verarbeitet die Antwort des Piloten auf das Angebot.
     */
    public void answer(DeviceInfo device, SetupPrompts.Answer answer, Minecraft minecraft)
    {
        long now = Util.getNanos();

        Constants.LOG.info("Propwash: Einrichtung von \"{}\" ({}): {}", device.name(), device.guid(), answer);

        // Answered first so that prompts.waiting() in the LATER branch already reflects this
        // answer.
        prompts.answer(device.guid(), answer, now);

        switch (answer)
        {
            case SET_UP -> minecraft.gui.setScreen(wizardFor(device.guid(), null));

            case LATER ->
            {
                minecraft.gui.setScreen(null);
                showToast(minecraft, Component.translatable("propwash.input.setup.later.title"), Component.translatable(prompts.waiting(device.guid()) ? "propwash.input.setup.later.message"
                        : "propwash.input.setup.later.final", configuratorKey()), 0xFF4EA1F3);
            }

            case NEVER ->
            {
                // Dauerhaft merken, dass fuer dieses Geraet nicht mehr gefragt wird.
                InputConfig cfg = InputConfig.get();
                cfg.neverAskFor(device.guid());
                // commit writes the new state so the refusal outlasts the session.
                InputConfig.commit(cfg);

                minecraft.gui.setScreen(null);
                showToast(minecraft, Component.translatable("propwash.input.setup.never.title"), Component.translatable("propwash.input.setup.never.message", configuratorKey()), 0xFF4EA1F3);
            }
        }
    }

    /** Zieht das Angebot zurueck, wenn der Dialog ohne Antwort geschlossen wurde. */
    public void promptClosed(DeviceInfo device)
    {
        prompts.withdraw(device.guid());
    }

    /** Oeffnet per Taste den Assistenten fuer das erste wartende Geraet.
     *
     *  @return ob ein wartendes, angeschlossenes Geraet da war, auch wenn der Assistent nicht
     *      geoeffnet werden durfte. */
    public boolean openFromKey(Minecraft minecraft)
    {
        String guid = prompts.firstWaiting();
        // A waiting GUID whose device isn't connected reports false.
        if (guid == null || find(guid) == null) return false;
        // When opening is refused, no answer is recorded, so the device stays waiting.
        if (!PilotGuard.prepareOpen(minecraft)) return true;
        prompts.answer(guid, SetupPrompts.Answer.SET_UP, Util.getNanos());
        // The current screen becomes the wizard's parent.
        minecraft.gui.setScreen(wizardFor(guid, minecraft.gui.screen()));
        return true;
    }

    public ReceiverWizardScreen wizardFor(String guid, @Nullable Screen parent)
    {
        // Both the save and the cancel callback call setupClosed, so prompts always learns that
        // the wizard closed.
        return ReceiverWizardScreen.forDevice(parent, guid, result ->
        {
            InputConfig.commit(result);
            // Rescan after committing so the new configuration takes effect.
            TransmitterInput.INSTANCE.rescanSoon();
            // Nur eine abgeschlossene Einrichtung zaehlt als erledigt.
            boolean done = result.setupStatus(guid) == SetupStatus.COMPLETED;
            prompts.setupClosed(guid, done, Util.getNanos());
        }, () -> prompts.setupClosed(guid, false, Util.getNanos()));
    }

    /** Erinnert an ein wartendes Geraet und nennt, wie der Assistent zu oeffnen ist. */
    private static void showPendingToast(Minecraft minecraft, DeviceInfo device)
    {
        Component kind = InputLabels.deviceTitle(device);
        // A bound wizard key wins. Otherwise the text depends on being in flight, then on an open
        // screen, then falls back to "soon".
        Component message = !InputKeys.RECEIVER_WIZARD.isUnbound() ? Component.translatable("propwash.input.setup.toast.key", kind, InputKeys.label(InputKeys.RECEIVER_WIZARD))
                : PilotSession.INSTANCE.isActive() ? Component.translatable("propwash.input.setup.toast.after_flight", kind)
                        : minecraft.gui.screen() != null ? Component.translatable("propwash.input.setup.toast.after_menu", kind)
                                : Component.translatable("propwash.input.setup.toast.soon", kind);

        showToast(minecraft, title(device), message, 0xFFFFBB00);
    }

    /** Der Titel der Meldungen fuer die Art des Geraets. */
    public static Component title(DeviceInfo device)
    {
        return Component.translatable("propwash.input.setup.title." + InputLabels.kindId(device));
    }

    private static void showToast(Minecraft minecraft, Component title, Component message, int accent)
    {
        // Without a gui no toast is shown.
        if (minecraft.gui != null)
            ThemedToast.show(minecraft.gui.toastManager(), "propwash:input_device", title, message, accent, TOAST_MILLIS);
    }

    /** Die Taste des Konfigurators, oder ein Hinweis, wenn keine belegt ist. */
    public static Component configuratorKey()
    {
        KeyMapping key = KeyMapping.get(KeyDefaults.CONFIGURATOR.mappingName());
        // KeyMapping.get returns null when nothing is registered under the name, which counts as
        // no key.
        return key != null && !key.isUnbound() ? KeyNames.of(key) : Component.translatable("propwash.input.setup.no_key");
    }
}
