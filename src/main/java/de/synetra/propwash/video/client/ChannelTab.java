package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.video.VideoChannels;
import de.synetra.propwash.video.VtxSettings;
import de.synetra.propwash.video.VtxTables;
import de.synetra.propwash.video.net.ChannelListS2C;
import de.synetra.propwash.video.vtx.VtxHeat;
import de.synetra.propwash.video.vtx.VtxPowerSettings;
import de.synetra.propwash.video.vtx.VtxTable;
import de.synetra.propwash.video.vtx.VtxUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The configurator's channel tab: the channel and transmit power of the drone's own VTX, the
 *  list of video channels that can be spectated, and the spectate display toggles.
 *
 *  <p>Mixed storage: the VTX settings live in the active profile's tune, the display toggles in
 *  {@link SpectateConfig}; the list is live and not configurable. */
public final class ChannelTab extends UiTab {

  public static final String ID = "video_channel";

  /** Vertical step per row of the live list. */
  private static final int LIST_ROW = 20;
  /** Width kept free for the value of the display toggles. */
  private static final int TOGGLE_VALUE = 64;
  /** Sentinel for the "auto" choice; real power values are milliwatts. */
  public static final int AUTO_POWER = -1;

  /** Edited copy of the spectate display settings, written back on save. */
  private final SpectateConfig working = SpectateConfig.get().copy();
  /**
   * Cleared at the start of every build, so buttons from a previous layout never linger in the
   * copy handed out by channelButtons().
   */
  private final List<FlatButton> channelButtons = new ArrayList<>();

  /**
   * Content width shared by build() and extract(): the panel's inner width, capped at 400.
   */
  private int column;
  /**
   * These offsets are relative to top(). build() sets them and extract() reads them, so text is
   * drawn where build() reserved room for it.
   */
  private int vtxStatusTop, vtxInfoTop;
  /**
   * -1 means no live line was laid out; extract() skips the line then.
   */
  private int powerTop, powerInfoTop, powerLiveTop = -1;
  private int watchTop, watchStatusTop;
  private int emptyTop = -1, hintTop;

  /** Session state the list was built for; any change triggers a rebuild. */
  private int seenRevision = -1;
  /**
   * Stored as an ordinal so a change of phase can be spotted with an int compare.
   */
  private int seenPhase = -1;
  private @Nullable UUID seenTarget;
  /**
   * Set only by remember(): it marks that a baseline exists. It does not mean goggles are worn;
   * seenGogglesSystem may still be null.
   */
  private boolean seenGoggles;
  private @Nullable VideoSystem seenGogglesSystem;

  @Override public String id() { return ID; }
  @Override public Component title() { return Component.translatable("propwash.video.channel.tab"); }
  @Override public int order() { return 505; }
  @Override public ConfigTab.Storage storage() { return ConfigTab.Storage.MIXED; }
  @Override public String mixedStorageKey() { return "propwash.video.channel.footer"; }
  public SpectateConfig workingConfig() { return working; }

  /** A copy of the list's spectate buttons from the last build. */
  public List<FlatButton> channelButtons() { return List.copyOf(channelButtons); }

  /** Whether there is a drone whose VTX can be tuned. */
  public boolean vtxEditable() { return context().hasDrone(); }

  /** The manually picked channel from the active profile's tune, or -1 for auto. */
  public int selectedChannel() {
    var tune = tune().working();
    // Auto reports the same -1 sentinel that build() puts first in the choice values, so the auto
    // entry shows as selected.
    return VtxSettings.manual(tune) ? VtxSettings.channel(tune, droneSystem()) : AUTO_POWER;
  }

  /** The channel that will actually be used: the manual pick, else the tune's default, for the
   *  drone's own system. */
  public int effectiveChannel() {
    return VtxSettings.channel(tune().working(), droneSystem());
  }

  /** The video system of the build being edited. */
  public VideoSystem droneSystem() {
    return context().build().video().system;
  }

  /** The build's resolved VTX table behind the power knob. */
  public VtxTable vtxTable() {
    return VtxTables.of(context().build().video());
  }

  /** The power knob as milliwatt steps; {@link #AUTO_POWER} for auto. */
  public int selectedPower() {
    VtxTable table = vtxTable();
    var selection = VtxPowerSettings.selection(tune().working(), table);
    // Mapped back to milliwatts because the power choice's values are milliwatts, not table
    // indices.
    return selection.auto() ? AUTO_POWER : table.levelMw(selection.index());
  }

  public void selectPower(int milliwatts) {
    // Only the sentinel means auto; any other value is taken as milliwatts.
    tune().update(t -> milliwatts == AUTO_POWER
        ? VtxPowerSettings.withAuto(t)
        : VtxPowerSettings.withLevel(t, milliwatts), false);
  }

  /** The low-power rule stored in the active tune. */
  public VtxPowerSettings.LowPower selectedLowPower() {
    return VtxPowerSettings.lowPower(tune().working());
  }

  public void selectLowPower(VtxPowerSettings.LowPower mode) {
    tune().update(t -> VtxPowerSettings.withLowPower(t, mode), false);
  }

  /** Writes the pick into the active profile's tune; a negative channel restores auto. */
  public void selectChannel(int channel) {
    // The system is read once, outside the update, and the channel is clamped to that system's
    // channel count.
    VideoSystem system = droneSystem();
    tune().update(t -> channel < 0
        ? VtxSettings.auto(t)
        : VtxSettings.with(t, VideoChannels.clamp(system, channel), true), false);
  }

  @Override protected void build() {
    channelButtons.clear();
    // Starts at -1 so the "none" line is drawn only if this build finds the list empty.
    emptyTop = -1;
    var panel = beginScroll();
    int w = panel.innerWidth();
    column = Math.min(w, 400);
    int cx = x;

    // The label column of the three knobs: wide enough for the longest caption, measured rather
    // than guessed, and capped so the value keeps at least half the line.
    int labelWidth = Math.min(column / 2, Math.max(64, Math.max(font().width(
        Component.translatable("propwash.video.channel.choice")),
        Math.max(font().width(Component.translatable("propwash.video.vtx.power")),
            font().width(Component.translatable("propwash.video.vtx.low_power")))) + 6));

    // Section 1: the drone's own VTX channel.
    int cy = 14;
    vtxStatusTop = cy;
    cy += ThemeText.wrappedHeight(font(), vtxStatus(), column) + 6;
    VideoSystem system = droneSystem();
    List<Integer> values = new ArrayList<>();
    // Values are -1 followed by 0 to count-1. A pick rebuilds the host because the info text
    // below, and its wrapped height, depend on the pick.
    values.add(AUTO_POWER); // "auto" first
    for (int i = 0; i < VideoChannels.count(system); i++) values.add(i);
    var choice = add(new ChoiceButton<>(cx, top() + cy, column, 14,
        Component.translatable("propwash.video.channel.choice"), labelWidth, values,
        this::selectedChannel, v -> { selectChannel(v); host.rebuild(); }, this::choiceName,
        () -> AUTO_POWER));
    choice.setTooltip(Tooltip.create(Component.translatable("propwash.video.channel.choice.tip")));
    choice.active = vtxEditable();
    cy += 18;
    vtxInfoTop = cy;
    cy += ThemeText.wrappedHeight(font(), vtxInfo(), column) + 10;

    // Section 2: transmit power, snapped to the table behind the VTX. A single-power VTX gets
    // disabled controls.
    powerTop = cy;
    cy += 14;
    VtxTable table = vtxTable();
    List<Integer> powers = new ArrayList<>();
    // Auto is offered only when the table supports it. Otherwise the default falls back to the
    // rated milliwatts.
    if (table.supportsAuto()) powers.add(AUTO_POWER);
    for (int level : table.levels()) powers.add(level);
    // Example for labelWidth: captions of 80, 90 and 110 px give 116. A 400 column caps it at 200,
    // so it stays 116; a 180 column would cut it to 90.
    int powerLabel = labelWidth;
    var power = add(new ChoiceButton<>(cx, top() + cy, column, 14,
        Component.translatable("propwash.video.vtx.power"), powerLabel, powers,
        this::selectedPower, v -> { selectPower(v); host.rebuild(); }, this::powerName,
        () -> table.supportsAuto() ? AUTO_POWER : table.ratedMw()));
    power.setTooltip(Tooltip.create(Component.translatable(table.digital()
        ? "propwash.video.vtx.power.tip_digital" : "propwash.video.vtx.power.tip_analog")));
    // With fewer than two levels there is nothing to pick, so both power knobs are greyed, as they
    // are without a drone.
    power.active = vtxEditable() && table.count() > 1;
    cy += 18;
    // The low-power rule.
    var low = add(new ChoiceButton<>(cx, top() + cy, column, 14,
        Component.translatable("propwash.video.vtx.low_power"), powerLabel,
        java.util.List.of(VtxPowerSettings.LowPower.values()), this::selectedLowPower,
        v -> { selectLowPower(v); host.rebuild(); },
        v -> Component.translatable("propwash.video.vtx.low_power." + v.name().toLowerCase(Locale.ROOT)),
        () -> VtxPowerSettings.LowPower.OFF));
    low.setTooltip(Tooltip.create(Component.translatable("propwash.video.vtx.low_power.tip")));
    low.active = vtxEditable() && table.count() > 1;
    cy += 18;
    powerInfoTop = cy;
    cy += ThemeText.wrappedHeight(font(), powerInfo(), column) + 4;
    // Room for the live line is kept only if a unit exists at build time. A unit that appears
    // later is not drawn until the next rebuild, because extract() also checks powerLiveTop.
    if (liveUnit() != null) {
      powerLiveTop = cy;
      cy += font().lineHeight + 4;
    } else {
      powerLiveTop = -1; // no live line in this build
    }
    cy += 6;

    // Section 3: the channels that can be watched from here.
    watchTop = cy;
    cy += 14;
    watchStatusTop = cy;
    cy += ThemeText.wrappedHeight(font(), watchStatus(), column) + 6;

    var minecraft = host.minecraft();
    var session = SpectateSession.INSTANCE;
    var goggles = SpectateSession.goggles(minecraft);
    var entries = session.channels();
    if (entries.isEmpty()) {
      emptyTop = cy;
      cy += font().lineHeight + 8;
    }
    for (var entry : entries) {
      boolean own = SpectateSession.ownFlight(entry, minecraft.player);
      boolean receivable = SpectateSession.receivable(entry, goggles);
      var target = session.target();
      // Both parts are needed: a session that is not active still compares its target, but it is
      // watching nothing.
      boolean current = session.active() && entry.drone().equals(target);
      // The highlight and the selected state are fixed when the row is built. tick() rebuilds when
      // the target or phase changes, which keeps them current.
      var button = add(new FlatButton(cx, top() + cy, column, 18, rowText(entry, own, receivable),
          current ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
          () -> current, () -> watch(entry)));
      // Only other pilots' flights the goggles can receive, when spectating is allowed and the
      // flight is not already being watched.
      button.active = !own && receivable && session.allowed() && !current;
      button.setTooltip(ThemeText.tip(rowTooltip(entry, own, receivable, goggles)));
      channelButtons.add(button);
      cy += LIST_ROW;
    }
    if (session.active()) {
      add(new FlatButton(cx, top() + cy, Math.min(column, 160), 14,
          Component.translatable("propwash.video.spectate.stop"), FlatButton.Style.DANGER, () -> {
        SpectateSession.INSTANCE.stop(minecraft, true);
        host.rebuild();
      }));
      cy += 16;
    }

    // The HUD toggles, right below the list they belong to.
    cy += 4;
    // One label column for both display rows so the two values line up: wide enough for the
    // longer caption, capped so the value keeps its room.
    int toggleText = Math.max(font().width(Component.translatable("propwash.video.spectate.show_osd")),
        font().width(Component.translatable("propwash.video.spectate.show_banner")));
    // Example: a longest caption of 90 px gives 102. A 400 column allows up to 336, so it stays
    // 102; a 150 column cuts it to 86.
    int toggleLabel = Math.min(column - TOGGLE_VALUE, Math.max(64, toggleText + 12));
    var osd = add(ChoiceButton.toggle(cx, top() + cy, column, 14,
        Component.translatable("propwash.video.spectate.show_osd"), toggleLabel, () -> working.showPilotOsd,
        v -> { working.showPilotOsd = v; host.changed(); }, ThemedWidgets::onOff, () -> true));
    osd.setTooltip(Tooltip.create(Component.translatable("propwash.video.spectate.show_osd.tip")));
    cy += 16;
    var banner = add(ChoiceButton.toggle(cx, top() + cy, column, 14,
        Component.translatable("propwash.video.spectate.show_banner"), toggleLabel, () -> working.showBanner,
        v -> { working.showBanner = v; host.changed(); }, ThemedWidgets::onOff, () -> true));
    banner.setTooltip(Tooltip.create(Component.translatable("propwash.video.spectate.show_banner.tip")));
    cy += LIST_ROW;

    hintTop = cy;
    cy += ThemeText.wrappedHeight(font(), hint(), column) + 6;
    endScroll(cy);
    // Taken after the layout so that tick() compares against the exact state this build reflects.
    remember(minecraft);
  }

  private void remember(Minecraft minecraft) {
    var session = SpectateSession.INSTANCE;
    seenRevision = session.listRevision();
    seenPhase = session.phase().ordinal();
    seenTarget = session.target();
    seenGogglesSystem = SpectateSession.goggles(minecraft);
    seenGoggles = true;
  }

  @Override public void tick() {
    var session = SpectateSession.INSTANCE;
    var minecraft = host.minecraft();
    // No baseline yet (tab not built): nothing to stay current against.
    if (!seenGoggles) return;
    var target = session.target();
    // A null-aware compare: going from null to a target, or back, counts as a change too.
    boolean targetChanged = target == null ? seenTarget != null : !target.equals(seenTarget);
    if (session.listRevision() != seenRevision
        || session.phase().ordinal() != seenPhase
        || targetChanged
        || SpectateSession.goggles(minecraft) != seenGogglesSystem) {
      // The list, phase, target or goggles changed: rebuild in place.
      host.rebuild();
    }
  }

  /** Saves and closes the configurator, then asks the session to spectate the entry. */
  private void watch(ChannelListS2C.Entry entry) {
    var minecraft = host.minecraft();
    if (host instanceof ConfiguratorScreen configurator) {
      configurator.saveAndClose();
      // Still open after saving: leave it and send no request.
      if (minecraft.gui.screen() == configurator) return;
      // Clear whatever screen is left in the world before the request.
      if (minecraft.gui.screen() != null && minecraft.level != null) minecraft.gui.setScreen(null);
    }
    // Sent directly when the host is not a configurator. After a save it is sent only once the
    // configurator is gone.
    SpectateSession.INSTANCE.request(minecraft, entry);
  }

  private Component choiceName(Integer value) {
    VideoSystem system = droneSystem();
    // Null or negative means the auto entry. Its label names the effective channel when there is
    // one (>= 0).
    if (value != null && value >= 0) {
      return Component.translatable("propwash.video.channel.label",
          VideoChannels.label(system, value), VideoChannels.frequencyMhz(system, value));
    }
    int effective = effectiveChannel();
    return effective >= 0
        ? Component.translatable("propwash.video.channel.auto_with", VideoChannels.label(system, effective))
        : Component.translatable("propwash.video.channel.auto");
  }

  /** A row is channel, pilot and drone, plus an own-flight note or the system it needs. */
  private Component rowText(ChannelListS2C.Entry entry, boolean own, boolean receivable) {
    var text = Component.empty()
        .append(SpectateSession.channelName(entry)).append(" \u00b7 ")
        .append(SpectateSession.pilotName(entry)).append(" \u00b7 ")
        .append(SpectateSession.droneName(entry));
    if (own) {
      text.append(" ").append(Component.translatable("propwash.video.spectate.own"));
    } else if (!receivable) {
      // The suffix key is built from the lowercase name of the table system the entry needs.
      text.append(" \u00b7 ").append(Component.translatable("propwash.video.spectate.needs."
          + VideoChannels.tableOf(entry.system()).name().toLowerCase(Locale.ROOT)));
    }
    return text;
  }

  private Component rowTooltip(ChannelListS2C.Entry entry, boolean own, boolean receivable,
                               @Nullable VideoSystem goggles) {
    var tip = Component.empty()
        .append(ThemeText.accent(SpectateSession.channelName(entry))).append("\n")
        .append(Component.translatable("propwash.video.spectate.system."
            + VideoChannels.tableOf(entry.system()).name().toLowerCase(Locale.ROOT)));
    if (own) {
      tip.append("\n").append(ThemeText.muted(Component.translatable("propwash.video.spectate.own_tip")));
    } else if (goggles == null) {
      tip.append("\n").append(ThemeText.colored(
          Component.translatable("propwash.video.spectate.result.no_goggles"), -1007568));
    } else if (!receivable) {
      tip.append("\n").append(ThemeText.colored(
          Component.translatable("propwash.video.spectate.result.wrong_system"), -1007568));
    } else {
      tip.append("\n").append(ThemeText.muted(Component.translatable("propwash.video.spectate.click")));
    }
    return tip;
  }

  private Component vtxStatus() {
    DroneContext context = context();
    if (!context.hasDrone()) return Component.translatable("propwash.video.channel.no_drone");
    VideoSystem system = droneSystem();
    return Component.translatable("propwash.video.channel.status", context.name(),
        Component.translatable("propwash.video.spectate.system." + VideoChannels.tableOf(system).name().toLowerCase(Locale.ROOT)));
  }

  private Component vtxInfo() {
    if (selectedChannel() >= 0) return Component.translatable("propwash.video.channel.info_manual");
    // Digital builds get their own explanation of auto.
    boolean digital = context().hasDrone() && VideoChannels.tableOf(droneSystem()) == VideoSystem.DIGITAL;
    return Component.translatable(digital ? "propwash.video.channel.info_auto_digital"
        : "propwash.video.channel.info_auto");
  }

  private Component powerName(Integer value) {
    if (value == AUTO_POWER) {
      return Component.translatable("propwash.video.vtx.default",
          Component.translatable("propwash.video.vtx.auto"));
    }
    return Component.translatable("propwash.video.vtx.milliwatts", value);
  }

  /** The live VTX unit of the piloted drone, when there is a drone in context. */
  private @Nullable VtxUnit liveUnit() {
    QuadcopterEntity drone = PilotSession.INSTANCE.drone();
    // Null without a drone in context, whatever the pilot session holds.
    return context().hasDrone() ? VtxRuntime.INSTANCE.unit(drone) : null;
  }

  /** The chosen level as plain-language facts: range, supply draw and time to the heat limit.
   *  A single-power VTX only gets its rating. */
  private Component powerInfo() {
    VtxTable table = vtxTable();
    // Order matters: no drone comes first, then a single-level table gets only its rating, before
    // any level is looked up.
    if (!context().hasDrone()) return Component.translatable("propwash.video.vtx.info_none");
    Component key = VtxKeys.STEP.getTranslatedKeyMessage();
    if (table.count() < 2) {
      return Component.translatable("propwash.video.vtx.info_single", table.ratedMw());
    }
    int selected = selectedPower();
    if (selected == AUTO_POWER) {
      return Component.translatable(table.digital() ? "propwash.video.vtx.info_auto"
              : "propwash.video.vtx.info_auto_analog",
          table.minMw(), table.maxMw(), key);
    }
    // Snaps the stored milliwatts to a table index. Example: rangeBlocks 300 and reachFactor 0.5
    // give a range of 150 blocks.
    int index = table.nearestIndex(selected);
    int range = (int) Math.round(context().build().video().rangeBlocks * table.reachFactor(index));
    var text = Component.translatable("propwash.video.vtx.info_level",
        selected, range, Numbers.of(table.supplyW(index), 1), key);
    // How long the chosen level lasts before the VTX reaches its heat limit.
    VtxHeat heat = VtxHeat.of(table, 22.0);
    double seconds = heat.secondsToLimit(table.heatW(index), 0.0, 22.0);
    // A non-finite time adds no heat note. Minutes are shown as at least 0.5, so 12 s (0.2 min)
    // reads 0.5 rather than 0.
    if (Double.isFinite(seconds)) {
      text.append(" ").append(Component.translatable("propwash.video.vtx.info_heat",
          Numbers.of(Math.max(0.5, seconds / 60.0), 1)));
    }
    if (!table.digital()) text.append(" ").append(Component.translatable("propwash.video.vtx.info_analog"));
    return text;
  }

  /** What the VTX is doing right now. */
  private Component powerLive(VtxUnit unit) {
    var text = Component.translatable("propwash.video.vtx.live",
        unit.effectiveMw(), Numbers.of(unit.tempC(), 0), Numbers.of(unit.supplyW(), 1));
    // Only one state tag is shown: throttled wins over low power, and low power wins over auto.
    if (unit.throttled()) {
      text.append(" \u00b7 ").append(Component.translatable("propwash.video.vtx.live.throttled"));
    } else if (unit.lowPowerActive()) {
      text.append(" \u00b7 ").append(Component.translatable("propwash.video.vtx.live.low_power"));
    } else if (unit.auto()) {
      text.append(" \u00b7 ").append(Component.translatable("propwash.video.vtx.auto"));
    }
    return text;
  }

  private Component watchStatus() {
    var minecraft = host.minecraft();
    var session = SpectateSession.INSTANCE;
    // Without this line a disallowed session leaves the greyed list unexplained.
    if (!session.allowed()) {
      return Component.translatable("propwash.video.spectate.result.rule_off");
    }
    var goggles = SpectateSession.goggles(minecraft);
    return goggles == null
        ? Component.translatable("propwash.video.spectate.goggles_none")
        : Component.translatable("propwash.video.spectate.goggles",
            Component.translatable("propwash.video.spectate.receives." + goggles.name().toLowerCase(Locale.ROOT)));
  }

  /** Whether the watch status is a warning: spectating not allowed or no goggles. */
  private boolean watchWarning() {
    var session = SpectateSession.INSTANCE;
    // Mirrors the two warning branches of watchStatus(), so the colour matches the text shown.
    return !session.allowed() || SpectateSession.goggles(host.minecraft()) == null;
  }

  private Component hint() {
    return Component.translatable("propwash.video.spectate.tab_hint", SpectateKeys.CYCLE.getTranslatedKeyMessage());
  }

  @Override public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    int cx = x;
    int ty = top();
    section(g, Component.translatable("propwash.video.channel.section.vtx"), cx, ty, column);
    ThemeText.wrapped(g, font(), vtxStatus(), cx, ty + vtxStatusTop, column,
        vtxEditable() ? -5197648 : -1007568);
    ThemeText.wrapped(g, font(), vtxInfo(), cx, ty + vtxInfoTop, column, -6908266);

    section(g, Component.translatable("propwash.video.vtx.section"), cx, ty + powerTop, column);
    ThemeText.wrapped(g, font(), powerInfo(), cx, ty + powerInfoTop, column, -6908266);
    var live = liveUnit();
    // Both checks are needed: a unit with no room reserved at build time is not drawn.
    if (live != null && powerLiveTop >= 0) {
      ThemeText.text(g, font(), powerLive(live), cx, ty + powerLiveTop,
          (live.throttled() || live.hot()) ? -1007568 : -5197648);
    }

    section(g, Component.translatable("propwash.video.channel.section.watch"), cx, ty + watchTop, column);
    ThemeText.wrapped(g, font(), watchStatus(), cx, ty + watchStatusTop, column,
        watchWarning() ? -1007568 : -5197648);
    if (emptyTop >= 0) {
      ThemeText.text(g, font(), Component.translatable("propwash.video.spectate.none"), cx, ty + emptyTop, -6908266);
    }
    ThemeText.wrapped(g, font(), hint(), cx, ty + hintTop, column, -6908266);

    extractScrollbar(g);
  }

  @Override public void resetDefaults() {
    // With a drone: auto channel, power level 0 and the low-power rule off. Both displays go back on.
    if (vtxEditable()) tune().update(t -> VtxPowerSettings.withLowPower(VtxPowerSettings.withLevel(
        VtxSettings.auto(t), 0), VtxPowerSettings.LowPower.OFF), false);
    working.showPilotOsd = true;
    working.showBanner = true;
    host.changed();
    host.rebuild();
  }

  @Override public void save() {
    var current = SpectateConfig.get();
    // Writes only when a toggle differs. It stores a fresh copy, so later edits to working do not
    // reach the stored config.
    if (current.showPilotOsd != working.showPilotOsd || current.showBanner != working.showBanner) {
      SpectateConfig.CONFIG.set(working.copy());
    }
  }

  /**
   * Nothing to undo: the toggles were only ever edited in the working copy.
   */
  @Override public void discard() {}
}
