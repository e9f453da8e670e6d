package de.synetra.propwash.race.client;

import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.race.GateTilt;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * The per-gate record handed to the {@link GateRenderer} across the extract/submit split.
 *
 * <p>The {@link ItemStackRenderState}s are owned by the state and created once, not handed in per frame.
 */
public final class GateRenderState extends EntityRenderState {

    /**
     * Created once with the state and reused; each fill overwrites their contents instead of
     * replacing them.
     */
    public final ItemStackRenderState frame = new ItemStackRenderState();
    public final ItemStackRenderState lights = new ItemStackRenderState();
    public final ItemStackRenderState startFrame = new ItemStackRenderState();
    public final ItemStackRenderState banner = new ItemStackRenderState();
    public final ItemStackRenderState plate = new ItemStackRenderState();
    public final ItemStackRenderState hanger = new ItemStackRenderState();

    // One state per gate piece.
    public final ItemStackRenderState[] pieces = new ItemStackRenderState[GateRenderer.Piece.values().length];
    // One state per element part.
    public final ItemStackRenderState[] elementPieces = new ItemStackRenderState[CourseElementRenderer.Piece.values().length];

    /** Which course element this is. */
    public CourseElement kind = CourseElement.GATE;

    public int variant;

    public float elementFrame = 0.25F;

    public float bannerHeight;

    /**
     * Final, so it is written in place on every fill and never replaced.
     */
    public final Quaternionf rotation = new Quaternionf();
    /** The chevrons' own rotation, kept apart from {@link #rotation}. */
    public final Quaternionf chevronRotation = new Quaternionf();
    public boolean levelChevrons;
    public float chevronX;
    public float chevronY;
    public float chevronZ;
    /**
     * Fixed room for two straps; the arrays are never resized.
     */
    public final float[] strapX = new float[2];
    public final float[] strapY = new float[2];
    public final float[] strapZ = new float[2];
    public final float[] strapLength = new float[2];
    public int straps;
    public GateSize size = GateSize.MEDIUM;
    /**
     * Defaults taken from MEDIUM, matching the default size.
     */
    public float width = GateSize.MEDIUM.width();
    public float height = GateSize.MEDIUM.height();
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public boolean tiled;

    public GateTilt tilt = GateTilt.NONE;
    public float yaw;
    /** Where the frame is mounted. */
    public GateMount mount = GateMount.STANDING;
    public boolean flipped;

    /** The lamp colour, {@code 0xAARRGGBB}. */
    public int lightColor = 0xFFFFFFFF;

    public boolean modelled;
    public boolean startModelled;
    public boolean covered;
    /** What the gate stands on or hangs from. */
    public GateStacking.Base base = GateStacking.Base.BAR;
    public float fitScale = 1.0F;
    public float fitX;
    public float fitBottom;
    public float fitZ;
    public boolean fitRotate;

    public GateRenderer.Marking marking = GateRenderer.Marking.NONE;
    public int number;
    public @Nullable FormattedCharSequence label;
    /** Width of {@link #label} in font pixels, for centring it. */
    public int labelWidth;

    /** This gate's part of a free-form run, or null for an ordinary gate. */
    public @Nullable FreeformView freeform;

    public float freeformSign = 1.0F;

    public float freeformFill;

    public GateRenderState() {
        // Every slot of both arrays is filled here, so no piece state is ever null.
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new ItemStackRenderState();
        }
        for (int i = 0; i < elementPieces.length; i++) {
            elementPieces[i] = new ItemStackRenderState();
        }
    }
}
