/*
 * Mutable per-drone values that the drone renderer reads: transform, mode flags, part slots for
 * frame, stack, battery, video, transmitter, four motors and four props, LED and motor glow
 * shapes, accessory mounts, cargo and LED strip. Per-rotor arrays have four entries indexed alike;
 * accessory arrays have DroneAssembly.MOUNTS entries. The constructor fills every slot, so
 * PartSlot and LED shape entries are never null. PartSlot.set copies one DroneAssembly.Part into a
 * slot.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PartWear;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Alles, was der Drohnen-Renderer zum Zeichnen braucht: vorgerechnete Positionen, Winkel und Bauteile.
 */
public class DroneRenderState extends EntityRenderState {
	/**
	 * Höchstzahl der LEDs eines Streifens.
	 */
	public static final int MAX_STRIP_LEDS = 16;

	/**
	 * Shared zero-length array for stripGlow and stripHalo when nothing is set, so no allocation
	 * is needed.
	 */
	public static final Shape[] NO_SHAPES = new Shape[0];

	// Transform
	public final Quaternionf orientation = new Quaternionf();
	public final Vector3f pivot = new Vector3f();
	public float originY;
	public float lowestAboveFoot;
	public float groundOffset;
	public float poseScale = 0.128f;
	public float visualScale = 1f;
	public float visualRadius = 0.25f;

	// Modus und Festlegungen
	public DroneBuild build = DroneBuild.FREESTYLE;
	public boolean armed;
	public boolean preview;
	public boolean hidden;
	public boolean shadowPass;
	public float cameraTiltDegrees;
	public float batteryCharge = 1f;
	public boolean batteryMissing;
	/**
	 * Abnutzung der Bauteile.
	 */
	public PartWear wear = PartWear.PRISTINE;
	/**
	 * Lackierung der Drohne.
	 */
	public DronePaint paint = DronePaint.DEFAULT;
	public @Nullable FpvPropGeometry fpvGeometry;
	public FpvGuardMesh fpvGuards = FpvGuardMesh.EMPTY;

	// Bauteile
	public final PartSlot frame = new PartSlot();
	public final PartSlot stack = new PartSlot();
	public final PartSlot battery = new PartSlot();
	public final PartSlot video = new PartSlot();
	public final PartSlot transmitter = new PartSlot();
	/**
	 * Motors, props, rotorAngle, propBlur, motorOutput and propVariants all share the rotor index
	 * 0 to 3.
	 */
	public final PartSlot[] motors = new PartSlot[4];
	public final PartSlot[] props = new PartSlot[4];
	public final float[] rotorAngle = new float[4];
	public final boolean[] propBlur = new boolean[4];
	public final float[] motorOutput = new float[4];
	public final int[] propVariants = new int[4];

	// LEDs
	public final int[] ledColor = new int[4];
	public Shape leds = Shape.EMPTY;
	public final Shape[] ledGlow = new Shape[4];
	public final Shape[] ledHalo = new Shape[4];
	/**
	 * Höhenversatz der LED-Lichter.
	 */
	public float ledShiftY;
	/**
	 * Leuchten unter den Motoren.
	 */
	public Shape motorGlow = Shape.EMPTY;
	/**
	 * Farbe je Motorleuchte.
	 */
	public final int[] motorGlowColor = new int[4];

	// Anbauteile
	public final AccessoryType[] accessoryType = new AccessoryType[DroneAssembly.MOUNTS];
	public final PartSlot[] accessories = new PartSlot[DroneAssembly.MOUNTS];
	public final PartSlot[] accessoryBases = new PartSlot[DroneAssembly.MOUNTS];
	public final float[] accessoryTilt = new float[DroneAssembly.MOUNTS];
	public final float[] accessoryStretch = new float[DroneAssembly.MOUNTS];
	/**
	 * -1 means no mount holds the strip; otherwise it is an index into the accessory arrays.
	 */
	public int stripMount = -1;

	// Fracht und LED-Streifen
	public final ItemStackRenderState cargo = new ItemStackRenderState();
	public boolean hasCargo;
	public int stripLeds;
	public Shape[] stripGlow = NO_SHAPES;
	public Shape[] stripHalo = NO_SHAPES;
	/**
	 * Sized for MAX_STRIP_LEDS; stripLeds is not bounded here.
	 */
	public final int[] stripColor = new int[MAX_STRIP_LEDS];

	/**
	 * accessoryStretch starts at 1 and the LED shapes at EMPTY; accessoryType entries stay null
	 * until assigned.
	 */
	public DroneRenderState() {
		for (int i = 0; i < DroneAssembly.MOUNTS; i++) {
			accessories[i] = new PartSlot();
			accessoryBases[i] = new PartSlot();
			accessoryStretch[i] = 1f;
		}
		for (int i = 0; i < 4; i++) {
			motors[i] = new PartSlot();
			props[i] = new PartSlot();
			ledGlow[i] = Shape.EMPTY;
			ledHalo[i] = Shape.EMPTY;
		}
	}

	/**
	 * Ein Bauteil einer Aufnahme: Item-Bild (ersatzweise leer) plus die vorberechneten Geometrien.
	 */
	public static final class PartSlot {
		/**
		 * One shared empty render state for every slot without an item.
		 */
		public static final ItemStackRenderState NO_ITEM = new ItemStackRenderState();

		public ItemStackRenderState item = NO_ITEM;
		public Vector3fc position = DroneAssembly.ORIGIN;
		public Shape solid = Shape.EMPTY;
		public Shape translucent = Shape.EMPTY;
		/**
		 * Records whether the part had an item, since item itself is never null.
		 */
		public boolean useItem;

		/**
		 * Overwrites all five fields, so a reused slot keeps nothing from an earlier part.
		 */
		public void set(DroneAssembly.Part part) {
			this.item = part.item() != null ? part.item() : NO_ITEM;
			this.useItem = part.item() != null;
			this.solid = part.solid();
			this.translucent = part.translucent();
			this.position = part.position();
		}
	}
}
