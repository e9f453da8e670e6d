/*
 * Builds the drone config screen's Simulation tab. build lays out two columns of on/off toggles
 * and step sliders, and each one's callback writes into a working copy of the client config and
 * then calls host.changed. extract draws the header and some notes below the seven rows. Physics
 * rows are active only when PhysicsAccess.unlocked holds, and the crash-damage rows only with
 * creative goggles. Save stores a copy of the working config and notifies the pilot session, while
 * resetDefaults swaps in a fresh config and rebuilds the widgets so they show it.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.server.client.ClientServerRules;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Drone Config's Simulation tab: the physics toggles, the crash tunables and
 * the gravity scalar, edited on a working copy that Save applies.
 */
public final class SimulationConfigTab extends ConfigTab {
    private static final int ROW_HEIGHT = 16;
    private static final int BUTTON_HEIGHT = 14;
    private static final int HEADER = 14;
    /**
     * Rows 0 to 6 are used in build, so this must stay one more than the highest row index;
     * extract uses it to place the notes under the last row.
     */
    private static final int ROWS = 7;

    /** The screen edits this copy and writes it back on Save. */
    private DroneClientConfig working = DroneClientConfig.CONFIG.get().copy();

    @Override
    public String id() {
        return "simulation";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.drone.config.title");
    }

    @Override
    public int order() {
        return 800;
    }

    @Override
    protected void build() {
        int columnWidth = Metrics.columnWidth(width, 2);
        int left = x;
        // The right column starts one column width plus a 6-pixel gap from the left edge; extract
        // spans its text over the same 2 × width + 6.
        int right = x + columnWidth + 6;
        int top = y + HEADER;
        boolean unlocked = PhysicsAccess.unlocked();

        // Modified physics rows in two columns, editable only when physics
        // is unlocked for the player.
        toggle(left, top, columnWidth, "prop_wash", working.propWash, unlocked, v -> working.propWash = v);
        toggle(right, top, columnWidth, "ground_effect", working.groundEffect, unlocked, v -> working.groundEffect = v);
        toggle(left, top + ROW_HEIGHT, columnWidth, "battery_sag", working.batterySag, unlocked, v -> working.batterySag = v);
        toggle(right, top + ROW_HEIGHT, columnWidth, "infinite_battery", working.infiniteBattery, unlocked,
                v -> working.infiniteBattery = v);
        toggle(left, top + 2 * ROW_HEIGHT, columnWidth, "crash_disarm", working.crashDisarm, unlocked, v -> working.crashDisarm = v);
        toggle(right, top + 2 * ROW_HEIGHT, columnWidth, "prop_strikes", working.propStrikes, unlocked, v -> working.propStrikes = v);
        toggle(left, top + 3 * ROW_HEIGHT, columnWidth, "wind", working.wind, unlocked, v -> working.wind = v);
        toggle(right, top + 3 * ROW_HEIGHT, columnWidth, "turbulence", working.turbulence, unlocked, v -> working.turbulence = v);
        StepSlider tolerance = slider(left, top + 4 * ROW_HEIGHT, columnWidth, "crash_tolerance", 0.5, 4.0, 0.05,
                working.crashTolerance, "%.2f\u00d7", v -> working.crashTolerance = v);
        tolerance.active = unlocked;

        // Crash damage rows: editable only with creative goggles, otherwise
        // shown at their defaults.
        boolean creative = PhysicsAccess.creativeGoggles();
        // Without creative goggles the button shows true and the slider shows 1.0, while working
        // keeps its stored values, so Save does not overwrite them. Changing this toggle rebuilds
        // the tab, which recomputes the strength slider's active state from the new value.
        toggle(right, top + 4 * ROW_HEIGHT, columnWidth, "crash_damage", creative ? working.crashDamage : true,
                creative, v -> {
                    working.crashDamage = v;
                    host.rebuild();
                });
        StepSlider damage = slider(right, top + 5 * ROW_HEIGHT, columnWidth, "crash_damage_strength", 0.25, 3.0, 0.05,
                creative ? working.crashDamageStrength : 1.0, "%.2f\u00d7", v -> working.crashDamageStrength = v);
        // Example: with creative goggles and crashDamage off, the strength slider is drawn but
        // stays inactive until the toggle is switched on.
        damage.active = creative && working.crashDamage;

        // The hardware-limits toggle and the gravity scalar, also gated on
        // unlocked physics.
        toggle(left, top + 5 * ROW_HEIGHT, columnWidth, "hardware_limits", working.hardwareLimits, unlocked,
                v -> working.hardwareLimits = v);
        // Values are stored through DroneClientConfig.snapGravity rather than taken raw from the
        // slider.
        StepSlider gravity = slider(left, top + 6 * ROW_HEIGHT, columnWidth, "gravity", 0.8, 1.5, 0.05,
                working.gravity, "%.2f\u00d7", v -> working.gravity = DroneClientConfig.snapGravity(v));
        gravity.active = unlocked;
    }

    private StepSlider slider(int x, int y, int width, String key, double min, double max, double step,
                              double initial, String pattern, DoubleConsumer setter) {
        // The value is formatted with Locale.ROOT so the decimal separator does not follow the
        // user's locale; for example, 1.25 with pattern %.2f× renders as 1.25×. The change
        // callback stores the value first and then signals the edit to the host.
        StepSlider slider = new StepSlider(x, y, width, BUTTON_HEIGHT, min, max, step, initial,
                v -> Component.translatable("propwash.drone.config." + key,
                        String.format(Locale.ROOT, pattern, v)),
                v -> {
                    setter.accept(v);
                    host.changed();
                });
        slider.setTooltip(Tooltip.create(Component.translatable("propwash.drone.config." + key + ".tooltip")));
        host.addWidget(slider);
        return slider;
    }

    private void toggle(int x, int y, int width, String key, boolean value, boolean active, Consumer<Boolean> setter) {
        CycleButton<Boolean> button = CycleButton.<Boolean>onOffBuilder(value)
                .create(x, y, width, BUTTON_HEIGHT,
                        Component.translatable("propwash.drone.config." + key),
                        (cycle, v) -> {
                            setter.accept(v);
                            host.changed();
                        });
        button.setTooltip(Tooltip.create(Component.translatable("propwash.drone.config." + key + ".tooltip")));
        // An inactive button still shows the value passed in; it only refuses input.
        button.active = active;
        host.addWidget(button);
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int width = 2 * Metrics.columnWidth(this.width, 2) + 6;
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.drone.config.header"), x, this.y, width);
        // Notes start 6 pixels below the last row: y + 14 + 7 × 16 + 6 = y + 132.
        int y = this.y + HEADER + ROWS * ROW_HEIGHT + 6;
        if (!PhysicsAccess.unlocked()) {
            // Each note that is shown advances y by the amount wrapped returns plus 4, so later
            // notes stack beneath it.
            y += ThemeText.wrapped(graphics, host.font(),
                    Component.translatable("propwash.drone.config.physics_locked"),
                    x, y, width, -1007568) + 4;
        }
        // The server-off note takes precedence, so the goggles note appears only when the server
        // allows part wear.
        if (!ClientServerRules.INSTANCE.partWear()) {
            y += ThemeText.wrapped(graphics, host.font(),
                    Component.translatable("propwash.drone.config.crash_damage_server_off"),
                    x, y, width, -5197648) + 4;
        } else if (!PhysicsAccess.creativeGoggles()) {
            y += ThemeText.wrapped(graphics, host.font(),
                    Component.translatable("propwash.drone.config.crash_damage_locked"),
                    x, y, width, -5197648) + 4;
        }
        ThemeText.wrapped(graphics, host.font(),
                Component.translatable("propwash.drone.config.camera_angle_moved"),
                x, y, width, -5197648);
    }

    @Override
    public void resetDefaults() {
        // The rebuild runs after working is replaced, so the new widgets read the fresh defaults;
        // changed then signals the edit the same way a widget change does.
        working = new DroneClientConfig();
        host.rebuild();
        host.changed();
    }

    @Override
    public void save() {
        // Stores a copy, so further edits on this tab do not reach the live config until the next
        // Save.
        DroneClientConfig.CONFIG.set(working.copy());
        // Lets the running pilot session pick up the new settings.
        PilotSession.INSTANCE.markConfigChanged();
    }
}
