package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.content.client.ThemedPanel;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.rescue.client.RescueState;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/// Zeichnet Hebel, Schalter und Taster der Fernsteuerung.
///
/// Quelle der Pose: eine mit [#extractPosed] gesetzte Pose; für die Fernsteuerung in der
/// Haupthand bei aktiver Rettung die kommandierten Sticks, sonst die Sticks des verbundenen
/// Senders. Ohne Verbindung gibt es keine Pose.
public class RemoteGimbalRenderer implements SpecialModelRenderer<RemoteGimbalRenderer.Pose> {

    public static final Identifier TYPE = Constants.id("remote_gimbals");
    public static final Identifier TEXTURE = Constants.id("textures/entity/remote/gimbal.png");
    // Ersatz, solange die eigene Textur nicht verfügbar ist
    public static final Identifier FALLBACK_TEXTURE = Identifier.withDefaultNamespace("textures/block/gray_concrete.png");

    /**
     * The left stick sits at the bottom of its range, the other axes are centred, and switches and
     * buttons are neutral.
     */
    public static final Pose NEUTRAL = new Pose(0f, -1f, 0f, 0f);

    /// Rasterung der Stickstellungen: Schritte je Einheit.
    private static final float STEPS = 32f;

    /// Während [#extractPosed] gesetzte Pose für genau diesen Stapel.
    private static @Nullable ItemStack posedStack;
    /**
     * Static, so only one posed stack exists at a time across all renderer instances.
     */
    private static @Nullable Pose posedPose;

    private final RemoteGimbalModel model;

    public RemoteGimbalRenderer(RemoteGimbalModel model) {
        this.model = model;
    }

    /// Stellung beider Hebel und der übrigen Bedienelemente.
    public record Pose(float leftX, float leftY, float rightX, float rightY, Controls controls) {
        public Pose(float leftX, float leftY, float rightX, float rightY) {
            this(leftX, leftY, rightX, rightY, Controls.NEUTRAL);
        }

        /**
         * A null Controls is replaced by NEUTRAL, so switchPosition and buttonPress always have
         * values to read.
         */
        public Pose {
            // Fehlende Controls gelten als neutral
            controls = controls == null ? Controls.NEUTRAL : controls;
        }

        /// Pose aus den Sticks im eingestellten Stickmodus.
        public static Pose of(StickPositions sticks) {
            return of(sticks, InputConfig.get().stickMode());
        }

        /// Pose aus den Sticks im angegebenen Modus, auf 1/32 gerundet.
        public static Pose of(StickPositions sticks, StickMode mode) {
            StickPositions s = sticks.clamped();
            // throttle*2-1 maps 0 to -1, 0.5 to 0 and 1 to 1, the same range as the other axes.
            StickMode.Sticks placed = StickMode.orDefault(mode)
                    .place(s.roll(), s.pitch(), s.yaw(), s.throttle() * 2 - 1);
            return new Pose(quantize(placed.leftX()), quantize(placed.leftY()),
                    quantize(placed.rightX()), quantize(placed.rightY()));
        }

        /// Mode-2-Stellungen in den angegebenen Modus umgesetzt, ungerundet.
        public static Pose ofMode2(float leftX, float leftY, float rightX, float rightY, StickMode mode) {
            // Not quantized, unlike of(sticks, mode).
            StickMode.Sticks placed = StickMode.orDefault(mode).fromMode2(leftX, leftY, rightX, rightY);
            return new Pose(placed.leftX(), placed.leftY(), placed.rightX(), placed.rightY());
        }
    }

    /// Schalterstellungen (-1 bis 1) und Tastendruck (0 bis 1) für das Modell.
    public record Controls(float switch0, float switch1, float switch2, float switch3,
                           float button0, float button1, float button2) {

        public static final Controls NEUTRAL = new Controls(0f, 0f, 0f, 0f, 0f, 0f, 0f);

        public float switchPosition(int index) {
            return switch (index) {
                case 0 -> switch0;
                case 1 -> switch1;
                case 2 -> switch2;
                case 3 -> switch3;
                default -> 0f;
            };
        }

        public float buttonPress(int index) {
            return switch (index) {
                case 0 -> button0;
                case 1 -> button1;
                case 2 -> button2;
                default -> 0f;
            };
        }
    }

    /// Setzt für die Dauer von `extract` die Pose, die [#extractArgument] für `stack` liefert.
    public static void extractPosed(ItemStack stack, Pose pose, Runnable extract) {
        // Only one pose is held at a time. A nested call replaces it and, on exit, clears it for
        // the outer call too.
        posedStack = stack;
        posedPose = pose;
        try {
            extract.run();
        } finally {
            // Cleared in finally so a failing extract leaves no pose behind for later stacks.
            posedStack = null;
            posedPose = null;
        }
    }

    static float quantize(float value) {
        if (Float.isNaN(value)) return 0f;
        // NaN gives 0. Other values are clamped to -1 to 1 and rounded to a multiple of 1/32. For
        // example, 0.51 becomes 16.32 steps, rounds to 16 and gives 0.5, while 1.7 gives 1.0.
        return Math.round(Math.max(-1f, Math.min(1f, value)) * STEPS) / STEPS;
    }

    @Override
    public void submit(@Nullable Pose argument, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor) {
        // No pose, for example without a radio connection, draws the neutral pose.
        Pose applied = argument != null ? argument : NEUTRAL;
        // Uses the fallback texture until ThemedPanel reports the own texture as available.
        Identifier texture = ThemedPanel.available(TEXTURE) ? TEXTURE : FALLBACK_TEXTURE;
        submitNodeCollector.submitModel(model, applied, poseStack, texture, lightCoords, overlayCoords, outlineColor);
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // Extents are measured at the neutral pose, which overwrites any pose set earlier on the
        // shared model.
        model.setupAnim(NEUTRAL);
        model.root().getExtentsForGui(new PoseStack(), output);
    }

    @Override
    public @Nullable Pose extractArgument(ItemStack stack) {
        // Eine gesetzte Pose hat Vorrang
        if (posedStack != null && stack == posedStack) return posedPose;
        // Both checks compare identity. A set pose applies only to the exact stack passed to
        // extractPosed, and live sticks apply only to the exact object in the main hand, not to an
        // equal copy or the off hand.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || stack != player.getMainHandItem()) return null;
        // Bei aktiver Rettung zeigen die Hebel die kommandierten Sticks
        RescueState rescue = RescueState.INSTANCE;
        // Rescue sticks are shown only when both a pilot session and a rescue are active.
        if (PilotSession.INSTANCE.isActive() && rescue.active()) {
            return Pose.of(rescue.commandedSticks());
        }
        RadioState radio = RadioState.INSTANCE;
        // Without a radio connection there is no pose, and submit then draws NEUTRAL.
        if (!radio.connected()) return null;
        return Pose.of(radio.sticks());
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Pose> {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        @Override
        public @Nullable SpecialModelRenderer<Pose> bake(BakingContext context) {
            return new RemoteGimbalRenderer(new RemoteGimbalModel(
                    context.entityModelSet().bakeLayer(RemoteGimbalModel.LAYER)));
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }

}
