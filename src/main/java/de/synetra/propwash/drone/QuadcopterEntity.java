/*
 * Simulates and stores a four-motor drone entity for Minecraft. Flight state such as build,
 * attitude, arming, pilot, battery, motor outputs, wear, paint, cargo and accessories lives in
 * synced entity data, so server and clients see the same values. Each tick the client smooths the
 * attitude and spins the propellers, and the server runs loose physics whenever neither a pilot
 * nor the server autopilot flies the drone; it also handles camera charging, cargo, the locator
 * beeper and flight tags. While a player pilots, applyPilotState copies the client-sent pose onto
 * the entity, and applyLocalState lets the piloting client override the synced values with its own
 * simulation. The move method adds clipping against ExtraCollider entities and SoftGround boxes on
 * top of vanilla collision, and records contact data that the gap probes restore after they run.
 */
package de.synetra.propwash.drone;

import de.synetra.propwash.accessory.AccessoryComponents;
import de.synetra.propwash.accessory.AccessoryContents;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.content.paint.PaintCodecs;
import de.synetra.propwash.content.paint.PaintComponents;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.DroneBuildCodecs;
import de.synetra.propwash.core.ExtraCollider;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.OrientedBox;
import de.synetra.propwash.core.OrientedSweep;
import de.synetra.propwash.core.WearCodecs;
import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.bind.BindCodecs;
import de.synetra.propwash.drone.bind.BindComponents;
import de.synetra.propwash.drone.bind.ReceiverBind;
import de.synetra.propwash.drone.coating.CoatingComponents;
import de.synetra.propwash.drone.net.DroneStateC2S;
import de.synetra.propwash.drone.net.MoveBudget;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.drone.tag.DroneTagRules;
import de.synetra.propwash.drone.tag.DroneTags;
import de.synetra.propwash.interact.DroneCargo;
import de.synetra.propwash.rescue.HomePoint;
import de.synetra.propwash.rescue.HomePointCodecs;
import de.synetra.propwash.rescue.ReturnPlan;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class QuadcopterEntity extends Entity {
   /**
    * Event hooks. CLIENT_TICK fires after tickClientVisuals on each client tick, and SERVER_TICK
    * fires last in tickServer. PILOT_CHANGED fires from setPilot on the server only when the pilot
    * UUID actually changes, and HOME_EDITED fires from postDataManipulated.
    */
   public static final PropwashEvent<Consumer<QuadcopterEntity>> CLIENT_TICK = new PropwashEvent("drone_client_tick");
   public static final PropwashEvent<PilotListener> PILOT_CHANGED = new PropwashEvent("drone_pilot_changed");
   public static final PropwashEvent<ServerMoveListener> SERVER_MOVED = new PropwashEvent("drone_server_moved");
   public static final PropwashEvent<Consumer<QuadcopterEntity>> HOME_EDITED = new PropwashEvent("drone_home_edited");
   public static final PropwashEvent<BiConsumer<QuadcopterEntity, ServerPlayer>> HOME_RESET = new PropwashEvent("drone_home_reset");
   public static final PropwashEvent<Consumer<QuadcopterEntity>> SERVER_TICK = new PropwashEvent("drone_server_tick");
   /**
    * Sizes the per-motor propeller arrays and bounds the index check in rotorAngle.
    */
   public static final int MOTORS = 4;
   /**
    * Position interpolation uses two steps; the orientation smoothing in onSyncedDataUpdated and
    * clearLocalState also spreads each change over two ticks.
    */
   public static final int INTERPOLATION_STEPS = 2;
   /**
    * Threshold for non-player damage that hurtServer adds up in damageTaken before the drone
    * breaks.
    */
   public static final float BREAK_DAMAGE = 6.0F;
   /**
    * Subtracted from vertical velocity on each loose-physics step that runs.
    */
   public static final double GRAVITY = 0.08;
   /**
    * groundGap lifts its probe box by this amount and sweeps range plus this amount downward, then
    * subtracts it again, so the gap it returns is measured from the real bottom of the box.
    */
   public static final double GROUND_PROBE_RAISE = 0.02;
   /**
    * Save keys. readAdditionalSaveData and addAdditionalSaveData write the same names as string
    * literals, so renaming a key means changing both places.
    */
   public static final String RETURN_PLAN_KEY = "ReturnPlan";
   public static final String RECEIVER_BIND_KEY = "ReceiverBind";
   public static final String WATERPROOF_KEY = "Waterproof";
   public static final String ACCESSORY_CONTENTS_KEY = "AccessoryContents";
   public static final String BEEPER_KEY = "LocatorBeeper";
   /**
    * Spin sign for each motor: motors 0 and 3 turn the negative way and motors 1 and 2 the
    * positive way in tickClientVisuals.
    */
   private static final float[] PROP_SPIN = new float[]{-1.0F, 1.0F, 1.0F, -1.0F};
   /**
    * An armed prop aims for this speed at zero output and for PROP_MAX_SPEED at full output.
    */
   private static final float PROP_IDLE_SPEED = 0.9F;
   private static final float PROP_MAX_SPEED = 3.2F;
   /**
    * Share of the gap to the target speed that a prop closes each client tick; from rest toward
    * idle 0.9, the first tick reaches 0.315.
    */
   private static final float PROP_RESPONSE = 0.35F;
   private static final float TWO_PI = (float) Math.PI * 2F;
   /**
    * Each defineId takes the next data id for this class in declaration order, so reordering these
    * fields changes the ids used on the wire; defaults are set in defineSynchedData.
    */
   private static final EntityDataAccessor<DroneBuild> DATA_BUILD = SynchedEntityData.defineId(
      QuadcopterEntity.class, CoreComponents.DRONE_BUILD_SERIALIZER
   );
   private static final EntityDataAccessor<Quaternionfc> DATA_ORIENTATION = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.QUATERNION
   );
   private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.BOOLEAN
   );
   /**
    * Presence of a pilot reference makes the drone client-authoritative, skips loose physics and
    * locks the battery.
    */
   private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_PILOT = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE
   );
   /**
    * Raw synced charge; batteryCharge() returns the local value instead while localState is set.
    */
   private static final EntityDataAccessor<Float> DATA_BATTERY = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.FLOAT
   );
   /**
    * Average of the four packed outputs, written together with DATA_MOTORS in
    * setMotorOutputsPacked.
    */
   private static final EntityDataAccessor<Float> DATA_MOTOR_OUTPUT = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.FLOAT
   );
   private static final EntityDataAccessor<FlightTune> DATA_TUNE = SynchedEntityData.defineId(
      QuadcopterEntity.class, CoreComponents.FLIGHT_TUNE_SERIALIZER
   );
   /**
    * Four motor outputs packed into one int by StateValidation.packMotors and read back by
    * unpackMotor.
    */
   private static final EntityDataAccessor<Integer> DATA_MOTORS = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.INT
   );
   /**
    * Incremented by each resetTo, so clients can tell one reset from the next.
    */
   private static final EntityDataAccessor<Integer> DATA_EPOCH = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.INT
   );
   /**
    * PilotMode ordinal stored as a byte; setPilot writes NONE whenever the pilot is cleared.
    */
   private static final EntityDataAccessor<Byte> DATA_PILOT_MODE = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.BYTE
   );
   private static final EntityDataAccessor<Boolean> DATA_HAS_BATTERY = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.BOOLEAN
   );
   private static final EntityDataAccessor<Float> DATA_CAMERA_CHARGE = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.FLOAT
   );
   private static final EntityDataAccessor<PartWear> DATA_WEAR = SynchedEntityData.defineId(
      QuadcopterEntity.class, CoreComponents.PART_WEAR_SERIALIZER
   );
   /**
    * Player who started the locator beeper; the beeper is on exactly while this is present.
    */
   private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_BEEPER = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE
   );
   private static final EntityDataAccessor<Boolean> DATA_LEDS_OFF = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.BOOLEAN
   );
   private static final EntityDataAccessor<DronePaint> DATA_PAINT = SynchedEntityData.defineId(
      QuadcopterEntity.class, PaintComponents.DRONE_PAINT_SERIALIZER
   );
   private static final EntityDataAccessor<Float> DATA_CARGO_GRAMS = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.FLOAT
   );
   private static final EntityDataAccessor<ItemStack> DATA_CARGO_ITEM = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.ITEM_STACK
   );
   private static final EntityDataAccessor<Boolean> DATA_WATERPROOF = SynchedEntityData.defineId(
      QuadcopterEntity.class, EntityDataSerializers.BOOLEAN
   );
   private static final EntityDataAccessor<AccessoryContents> DATA_ACCESSORY_CONTENTS = SynchedEntityData.defineId(
      QuadcopterEntity.class, AccessoryComponents.CONTENTS_SERIALIZER
   );
   /**
    * Default returns the damage unchanged; setDamageFilter replaces it for all drones.
    */
   private static DamageFilter damageFilter = (drone, level, source, damage) -> damage;
   /**
    * Client-side test for whether a pilot UUID is the local player; the default answers false, so
    * isLocalClientAuthoritative stays false until a check is installed.
    */
   private static volatile Predicate<UUID> localPlayerCheck = uuid -> false;
   /**
    * Consulted by tickServer only while a return plan exists and no pilot is set; a true answer
    * skips loose physics for that tick and marks the drone as autopiloted in its flight tags.
    */
   private static volatile Predicate<QuadcopterEntity> serverAutopilot = drone -> false;
   /**
    * Game time of the last accepted pilot state, pilot change or reset; starts at Long.MIN_VALUE
    * before any of these happen.
    */
   private long stateSentTick = Long.MIN_VALUE;
   private long lastRejectTick = Long.MIN_VALUE;
   /**
    * Restarted whenever the pilot changes and on every resetTo.
    */
   private final MoveBudget moveBudget = new MoveBudget();
   private boolean physicsModified;
   /**
    * Client-side counter that grows by one each time the synced pilot reference arrives.
    */
   private int pilotUpdates = 0;
   /**
    * Sum of non-player damage; it is not written to save data, so it starts again at zero after a
    * reload.
    */
   private float damageTaken;
   private final DroneCargo.Hold cargo = new DroneCargo.Hold();
   private @Nullable ReturnPlan returnPlan;
   private @Nullable ReceiverBind receiverBind;
   private @Nullable HomePoint homePoint;
   /**
    * Acknowledgement value stored with the home point; setPilot resets it to 0 when the pilot
    * changes.
    */
   private int homeAck;
   /**
    * Set when loading changes the home point, and consumed by postDataManipulated to fire
    * HOME_EDITED once.
    */
   private boolean homeEdited;
   /**
    * Position captured by applyPilotState when the pilot state goes from disarmed to armed.
    */
   private @Nullable Vec3 launchPoint;
   private long lastHomeResetTick = Long.MIN_VALUE;
   /**
    * Pending beeper drain that has not yet been taken from the synced battery charge.
    */
   private double beeperDrain;
   /**
    * Client render state: renderAttitude holds this tick's attitude, prevRenderOrientation last
    * tick's, and orientationTarget the latest synced attitude; renderAttitude(partialTick) blends
    * the first two.
    */
   private final Quaternionf renderAttitude = new Quaternionf();
   private final Quaternionf prevRenderOrientation = new Quaternionf();
   private final Quaternionf orientationTarget = new Quaternionf();
   /**
    * Ticks left for renderAttitude to reach orientationTarget.
    */
   private int orientationSteps;
   private boolean renderOrientationReady;
   /**
    * Per-motor propeller angle and speed; prevPropAngle keeps last tick's angle for interpolation
    * between frames.
    */
   private final float[] rotorAngle = new float[MOTORS];
   private final float[] prevPropAngle = new float[MOTORS];
   private final float[] propSpeed = new float[MOTORS];
   /**
    * While true, isArmed, batteryCharge, the motor outputs and ledsOff read the local* fields
    * instead of synced data. applyLocalState sets it and clearLocalState clears it.
    */
   private boolean localState;
   private boolean localArmed;
   private float localBattery;
   private int localMotors;
   private boolean localLedsOff;
   /**
    * Reused output buffer for GroundSettle.step, so settling allocates no quaternion each tick.
    */
   private final Quaternionf settleScratch = new Quaternionf();
   /**
    * Reused result holder for OrientedSweep.clip.
    */
   private final OrientedSweep.Result sweepResult = new OrientedSweep.Result();
   /**
    * Contact data from the most recent extra-collider clip: whether an oriented box was hit, its
    * surface normal and the movement left after that hit.
    */
   private boolean obliqueContact;
   private Vec3 obliqueNormal = Vec3.ZERO;
   private Vec3 obliqueDelta = Vec3.ZERO;

   /**
    * Sizes the hitbox from the default build; later build changes resize it through
    * onSyncedDataUpdated.
    */
   public QuadcopterEntity(EntityType<? extends QuadcopterEntity> type, Level level) {
      super((EntityType)type, level);
      this.refreshDimensions();
   }

   /**
    * The check is static and shared by every drone; null is refused.
    */
   public static void setLocalPlayerCheck(Predicate<UUID> check) {
      localPlayerCheck = Objects.requireNonNull(check, "check");
   }

   /**
    * Replaces the shared autopilot predicate consulted in tickServer; null is refused.
    */
   public static void setServerAutopilot(Predicate<QuadcopterEntity> autopilot) {
      serverAutopilot = Objects.requireNonNull(autopilot, "autopilot");
   }

   public static void setDamageFilter(DamageFilter filter) {
      damageFilter = Objects.requireNonNull(filter, "filter");
   }

   public AccessoryContents accessoryContents() {
      return entityData.get(DATA_ACCESSORY_CONTENTS);
   }

   /**
    * Null is stored as AccessoryContents.EMPTY, so the getter never returns null.
    */
   public void setAccessoryContents(AccessoryContents contents) {
      entityData.set(DATA_ACCESSORY_CONTENTS, contents == null ? AccessoryContents.EMPTY : contents);
   }

   public @Nullable ReturnPlan returnPlan() {
      return this.returnPlan;
   }

   public void setReturnPlan(@Nullable ReturnPlan plan) {
      this.returnPlan = plan;
   }

   /**
    * True whenever a return plan is stored, whether or not the autopilot is flying this tick.
    */
   public boolean returningHome() {
      return this.returnPlan != null;
   }

   public @Nullable ReceiverBind receiverBind() {
      return this.receiverBind;
   }

   public @Nullable HomePoint homePoint() {
      return this.homePoint;
   }

   public int homeAck() {
      return this.homeAck;
   }

   public void setHomePoint(@Nullable HomePoint home) {
      this.homePoint = home;
   }

   /**
    * Sets the home point and its acknowledgement value together.
    */
   public void setHomePoint(@Nullable HomePoint home, int ack) {
      this.homePoint = home;
      this.homeAck = ack;
   }

   public @Nullable Vec3 launchPoint() {
      return this.launchPoint;
   }

   public long lastHomeResetTick() {
      return this.lastHomeResetTick;
   }

   public void markHomeReset(long gameTime) {
      this.lastHomeResetTick = gameTime;
   }

   public void setReceiverBind(@Nullable ReceiverBind bind) {
      this.receiverBind = bind;
   }

   /**
    * Defaults: full battery installed, full camera charge, pristine wear, disarmed, no pilot and
    * no beeper.
    */
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      builder.define(DATA_BUILD, DroneBuild.FREESTYLE);
      builder.define(DATA_ORIENTATION, new Quaternionf());
      builder.define(DATA_ARMED, false);
      builder.define(DATA_PILOT, Optional.empty());
      builder.define(DATA_BATTERY, 1.0F);
      builder.define(DATA_MOTOR_OUTPUT, 0.0F);
      builder.define(DATA_TUNE, FlightTune.EMPTY);
      builder.define(DATA_MOTORS, 0);
      builder.define(DATA_EPOCH, 0);
      builder.define(DATA_PILOT_MODE, (byte)PilotMode.NONE.ordinal());
      builder.define(DATA_HAS_BATTERY, true);
      builder.define(DATA_CAMERA_CHARGE, 1.0F);
      builder.define(DATA_WEAR, PartWear.PRISTINE);
      builder.define(DATA_LEDS_OFF, false);
      builder.define(DATA_BEEPER, Optional.empty());
      builder.define(DATA_PAINT, DronePaint.DEFAULT);
      builder.define(DATA_CARGO_GRAMS, 0.0F);
      builder.define(DATA_CARGO_ITEM, ItemStack.EMPTY);
      builder.define(DATA_WATERPROOF, false);
      builder.define(DATA_ACCESSORY_CONTENTS, AccessoryContents.EMPTY);
   }

   public boolean waterproof() {
      return entityData.get(DATA_WATERPROOF);
   }

   public void setWaterproof(boolean waterproof) {
      entityData.set(DATA_WATERPROOF, waterproof);
   }

   protected InterpolationHandler createInterpolationHandler() {
      return LinearInterpolationHandler.create(this, INTERPOLATION_STEPS);
   }

   /**
    * True only on the client, when a pilot is set and localPlayerCheck recognises that pilot's
    * UUID; on the server it is always false.
    */
   protected boolean isLocalClientAuthoritative() {
      if (!this.level().isClientSide()) {
         return false;
      } else {
         Optional<UUID> pilot = this.pilot();
         return pilot.isPresent() && localPlayerCheck.test(pilot.get());
      }
   }

   /**
    * True whenever any pilot is set, on either side, unlike isLocalClientAuthoritative, which also
    * requires the local player.
    */
   public boolean isClientAuthoritative() {
      return this.pilot().isPresent();
   }

   public void tick() {
      super.tick();
      if (this.level().isClientSide()) {
         this.tickClientVisuals();
         CLIENT_TICK.fire(l -> l.accept(this));
      } else {
         this.tickServer();
      }
   }

   /**
    * A drone counts as autonomous only with a return plan, no pilot and an autopilot that accepts
    * it this tick; otherwise loose physics runs if movement can be simulated.
    */
   private void tickServer() {
      boolean autonomous = this.returnPlan != null && this.pilot().isEmpty() && serverAutopilot.test(this);
      if (!autonomous && this.canSimulateMovement()) {
         this.tickLoosePhysics();
      }

      // Camera charging runs every tenth tick and only while no one pilots the drone.
      if (this.tickCount % 10 == 0 && this.pilot().isEmpty()) {
         CameraCharging.tick(this);
      }

      // Cargo, beeper and flag updates run after physics, so they see this tick's position and
      // battery.
      DroneCargo.tick(this);
      this.tickBeeper();
      this.syncFlightTags(autonomous);
      SERVER_TICK.fire(l -> l.accept(this));
   }

   /**
    * The flying tag needs a pilot whose entity resolves in this level and is alive; the autopilot
    * tag takes the serverFlies flag passed in.
    */
   private void syncFlightTags(boolean serverFlies) {
      boolean piloted = this.pilot().isPresent();
      LivingEntity pilot = piloted ? this.pilotEntity() : null;
      DroneTags.flightState(this, DroneTagRules.flying(piloted, pilot != null && pilot.isAlive()), DroneTagRules.autopilot(piloted, serverFlies));
   }

   /**
    * Physics for a drone nobody flies: it disarms, zeroes the motors, lets the frame settle while
    * grounded and applies gravity, water drag and friction.
    */
   private void tickLoosePhysics() {
      if (this.isArmed()) {
         this.setArmed(false);
      }

      // setMotorOutputsPacked(0) clears both the packed outputs and their average, so either one
      // being non-zero triggers the reset.
      if (this.motorOutputsPacked() != 0 || this.motorOutput() != 0.0F) {
         this.setMotorOutputsPacked(0);
      }

      // When GroundSettle.step reports a change, the orientation it wrote into the scratch
      // quaternion is published as the new attitude.
      if (this.onGround() && GroundSettle.step(this.orientation(), this.settleScratch)) {
         this.setAttitude(this.settleScratch);
      }

      Vec3 velocity = this.getDeltaMovement();
      // A drone resting on the ground only re-runs its physics every 10 ticks.
      boolean resting = this.onGround() && velocity.lengthSqr() < 1.0E-7;
      // The resting threshold 1.0E-7 on squared speed means about 3.2E-4 blocks per tick; a
      // resting drone still re-checks every tenth tick in case the ground under it went away.
      if (!resting || this.tickCount % 10 == 0) {
         if (!this.isNoGravity()) {
            velocity = velocity.add(0.0, -GRAVITY, 0.0);
         }

         // In water, velocity is damped by 0.8 and sinking is capped; for example a vertical speed
         // of -0.5 becomes -0.4 and is then limited to -0.06.
         if (this.isInWater()) {
            velocity = velocity.multiply(0.8, 0.8, 0.8);
            velocity = new Vec3(velocity.x, Math.max(velocity.y, -0.06), velocity.z);
         }

         this.move(MoverType.SELF, velocity);
         // Grounded after the move: horizontal speed is halved and vertical speed is zeroed.
         if (this.onGround()) {
            velocity = velocity.multiply(0.5, 0.0, 0.5);
         }

         // Air drag of 0.98 per step; once squared speed drops below 1.0E-8 (about 1.0E-4 per
         // tick), velocity snaps to zero so the resting check can succeed.
         velocity = velocity.scale(0.98);
         if (velocity.lengthSqr() < 1.0E-8) {
            velocity = Vec3.ZERO;
         }

         this.setDeltaMovement(velocity);
      }
   }

   private void tickClientVisuals() {
      // The first visual tick starts all three render quaternions at the synced attitude, so
      // nothing swings in from identity.
      if (!this.renderOrientationReady) {
         this.renderAttitude.set(this.orientation());
         this.prevRenderOrientation.set(this.renderAttitude);
         this.orientationTarget.set(this.renderAttitude);
         this.renderOrientationReady = true;
      }

      // Without local state, the attitude moves by 1/steps of the remaining arc each tick; with
      // two steps, the first tick covers half the way and the second reaches the target.
      if (!this.localState) {
         this.prevRenderOrientation.set(this.renderAttitude);
         if (this.orientationSteps > 0) {
            this.renderAttitude.slerp(this.orientationTarget, 1.0F / this.orientationSteps).normalize();
            this.orientationSteps--;
         } else {
            this.renderAttitude.set(this.orientationTarget);
         }
      }

      boolean armed = this.isArmed();

      for (int i = 0; i < MOTORS; i++) {
         // Armed target speed is 0.9 + 2.3 * output, so an output of 0.5 aims for 2.05; disarmed
         // props ease toward zero and snap to 0 once below 0.001.
         float target = armed ? PROP_IDLE_SPEED + (PROP_MAX_SPEED - PROP_IDLE_SPEED) * this.motorOutput(i) : 0.0F;
         this.propSpeed[i] = this.propSpeed[i] + (target - this.propSpeed[i]) * PROP_RESPONSE;
         if (Math.abs(this.propSpeed[i]) < 0.001F) {
            this.propSpeed[i] = 0.0F;
         }

         // The previous angle is saved before advancing, so rotorAngle(motor, partialTick) can
         // interpolate between the two.
         this.prevPropAngle[i] = this.rotorAngle[i];
         this.rotorAngle[i] = this.rotorAngle[i] + PROP_SPIN[i] * this.propSpeed[i];
         // Wrap large angles by whole turns to keep float precision.
         if (Math.abs(this.rotorAngle[i]) > 1000.0F) {
            // Subtracting whole turns from both angles leaves the interpolation unchanged; for
            // example 1000.5 / 2π rounds to 159, and subtracting 159 turns leaves about 1.47.
            float shift = TWO_PI * Math.round(this.rotorAngle[i] / TWO_PI);
            this.rotorAngle[i] = this.rotorAngle[i] - shift;
            this.prevPropAngle[i] = this.prevPropAngle[i] - shift;
         }
      }
   }

   /**
    * A build change resizes the hitbox on both sides. On the client, a pilot update bumps the
    * counter, and an orientation update becomes the new target, reached over two ticks, or is
    * taken over directly if rendering had not yet started.
    */
   public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
      super.onSyncedDataUpdated(accessor);
      if (DATA_BUILD.equals(accessor)) {
         this.refreshDimensions();
      } else if (DATA_PILOT.equals(accessor) && this.level().isClientSide()) {
         this.pilotUpdates++;
      } else if (DATA_ORIENTATION.equals(accessor) && this.level().isClientSide()) {
         this.orientationTarget.set(this.orientation());
         if (this.renderOrientationReady) {
            this.orientationSteps = 2;
         } else {
            this.renderAttitude.set(this.orientationTarget);
            this.prevRenderOrientation.set(this.orientationTarget);
            this.renderOrientationReady = true;
         }
      }
   }

   /**
    * Hitbox size comes from the build's AirframeSpec and does not depend on pose.
    */
   public EntityDimensions getDimensions(Pose pose) {
      AirframeSpec params = AirframeSpec.of(this.build());
      return EntityDimensions.fixed((float)params.hitboxWidth, (float)params.hitboxHeight);
   }

   /**
    * Extra colliders are checked only for self-driven moves with physics on and a non-zero delta;
    * obliqueDelta starts as the requested delta and the clip may replace it.
    */
   public void move(MoverType type, Vec3 delta) {
      Vec3 clipped = delta;
      this.obliqueContact = false;
      this.obliqueDelta = delta;
      boolean extra = !this.noPhysics && type == MoverType.SELF && delta.lengthSqr() > 0.0;
      if (extra) {
         clipped = this.clipAgainstExtraColliders(delta);
      }

      super.move(type, clipped);
      // If the extra colliders shortened a downward move and no oriented box was hit, the drone is
      // treated as landed on an axis-aligned box; for example a request of -0.3 clipped to -0.1
      // sets onGround and cancels downward velocity.
      if (extra && delta.y < 0.0 && clipped.y - delta.y > 1.0E-7 && !this.obliqueContact) {
         this.setOnGround(true);
         Vec3 velocity = this.getDeltaMovement();
         if (velocity.y < 0.0) {
            this.setDeltaMovement(velocity.x, 0.0, velocity.z);
         }
      }
   }

   /**
    * Free space below the drone within range, taking vanilla collision first and then shortening
    * it by the extra colliders; if physics is off or nothing is free, the vanilla result is
    * returned directly.
    */
   public double supportGap(double range) {
      double free = Math.max(0.0, this.getAvailableSpaceBelow(range));
      if (!this.noPhysics && !(free <= 0.0)) {
         // Probe without disturbing the contact state of the last move.
         boolean contact = this.obliqueContact;
         Vec3 normal = this.obliqueNormal;
         Vec3 wanted = this.obliqueDelta;
         // The clip overwrites the oblique contact fields, so they are saved before and restored
         // after, keeping the values from the last real move.
         double gap = Math.max(0.0, -this.clipAgainstExtraColliders(new Vec3(0.0, -free, 0.0)).y);
         this.obliqueContact = contact;
         this.obliqueNormal = normal;
         this.obliqueDelta = wanted;
         return gap;
      } else {
         return free;
      }
   }

   /**
    * Worked case: with range 1.0, the sweep reaches 1.02 from the raised box; if the block sweep
    * frees 0.52 and no extra collider stands in the way, the result is 0.5.
    */
   public double groundGap(double range) {
      if (!this.noPhysics && range > 0.0) {
         AABB box = this.getBoundingBox().move(0.0, GROUND_PROBE_RAISE, 0.0);
         double reach = range + GROUND_PROBE_RAISE;
         double free = Math.max(0.0, -collideBoundingBox(this, new Vec3(0.0, -reach, 0.0), box, this.level(), List.of()).y);
         if (free > 0.0) {
            boolean contact = this.obliqueContact;
            Vec3 normal = this.obliqueNormal;
            Vec3 wanted = this.obliqueDelta;
            // Only the distance the block sweep allowed is re-checked against extra colliders,
            // starting from the same raised box.
            free = Math.max(0.0, -this.clipAgainstExtraColliders(box, new Vec3(0.0, -free, 0.0)).y);
            this.obliqueContact = contact;
            this.obliqueNormal = normal;
            this.obliqueDelta = wanted;
         }

         return Math.max(0.0, free - GROUND_PROBE_RAISE);
      } else {
         // With physics off or a non-positive range, the gap is just the range floored at zero.
         return Math.max(0.0, range);
      }
   }

   /**
    * Clips from the current bounding box.
    */
   private Vec3 clipAgainstExtraColliders(Vec3 delta) {
      return this.clipAgainstExtraColliders(this.getBoundingBox(), delta);
   }

   /**
    * Collects ExtraCollider entities near the swept path, widened by ExtraCollider.reach(), plus
    * SoftGround boxes. Oriented boxes are swept first and may shorten or redirect the delta;
    * axis-aligned boxes then clip what remains, one axis at a time.
    */
   private Vec3 clipAgainstExtraColliders(AABB box, Vec3 delta) {
      // Resetting here means a clip that hits no oriented box always reports no oblique contact.
      this.obliqueContact = false;
      AABB swept = box.expandTowards(delta);
      List<Entity> candidates = this.level()
         .getEntities(this, swept.inflate(ExtraCollider.reach()), e -> e instanceof ExtraCollider);
      List<AABB> boxes = new ArrayList<>();
      SoftGround.collect(this.level(), swept, boxes);
      // With nothing nearby, the delta passes through unchanged and obliqueDelta keeps whatever
      // the caller set.
      if (candidates.isEmpty() && boxes.isEmpty()) {
         return delta;
      } else {
         List<OrientedBox> oriented = new ArrayList<>();

         // Each nearby collider adds its axis-aligned boxes to boxes and its oriented boxes to
         // oriented.
         for (Entity candidate : candidates) {
            ((ExtraCollider)candidate).collectOrientedColliders(swept, boxes, oriented);
         }

         Vec3 wanted = delta;
         if (!oriented.isEmpty()) {
            OrientedSweep.Result result = this.sweepResult;
            OrientedSweep.clip(
               box.minX,
               box.minY,
               box.minZ,
               box.maxX,
               box.maxY,
               box.maxZ,
               delta.x,
               delta.y,
               delta.z,
               oriented,
               result
            );
            // On a hit, the sweep result supplies both the contact normal and the allowed delta,
            // which replaces the requested one.
            if (result.hit) {
               this.obliqueContact = true;
               this.obliqueNormal = new Vec3(result.nx, result.ny, result.nz);
               wanted = new Vec3(result.dx, result.dy, result.dz);
            }
         }

         this.obliqueDelta = wanted;
         // Only non-null boxes that reach the path left after the oriented clip become collision
         // shapes.
         List<VoxelShape> shapes = new ArrayList<>(boxes.size());
         AABB reach = box.expandTowards(wanted);

         for (AABB collider : boxes) {
            if (collider != null && collider.intersects(reach)) {
               shapes.add(Shapes.create(collider));
            }
         }

         if (shapes.isEmpty()) {
            return wanted;
         } else {
            Vec3 out = Vec3.ZERO;
            AABB moving = box;

            // Axes are clipped in the order axisStepOrder picks for this delta, and the box is
            // moved after each axis, so later axes test from the already shifted position.
            for (Direction.Axis axis : Direction.axisStepOrder(wanted)) {
               double step = wanted.get(axis);
               if (step != 0.0) {
                  double allowed = Shapes.collide(axis, moving, shapes, step);
                  out = out.with(axis, allowed);
                  moving = moving.move(axis == Direction.Axis.X ? allowed : 0.0, axis == Direction.Axis.Y ? allowed : 0.0, axis == Direction.Axis.Z ? allowed : 0.0);
               }
            }

            return out;
         }
      }
   }

   /**
    * Contact data from the latest clip, which is either the last move or restored after a gap
    * probe.
    */
   public boolean obliqueContact() {
      return this.obliqueContact;
   }

   public Vec3 obliqueNormal() {
      return this.obliqueNormal;
   }

   public Vec3 obliqueDelta() {
      return this.obliqueDelta;
   }

   /**
    * The drone emits no movement sounds and no movement game events.
    */
   protected MovementEmission getMovementEmission() {
      return MovementEmission.NONE;
   }

   public DroneBuild build() {
      return this.entityData.get(DATA_BUILD);
   }

   public void setBuild(DroneBuild build) {
      this.entityData.set(DATA_BUILD, Objects.requireNonNull(build, "build"));
   }

   public Quaternionfc orientation() {
      return this.entityData.get(DATA_ORIENTATION);
   }

   /**
    * Stores a copy, so later changes to the caller's quaternion do not reach the synced value.
    */
   public void setAttitude(Quaternionfc orientation) {
      this.entityData.set(DATA_ORIENTATION, new Quaternionf(orientation));
   }

   /**
    * Local state wins on the piloting client, so the local simulation shows its own arming at
    * once.
    */
   public boolean isArmed() {
      return this.localState ? this.localArmed : this.entityData.get(DATA_ARMED);
   }

   public void setArmed(boolean armed) {
      this.entityData.set(DATA_ARMED, armed);
   }

   public Optional<UUID> pilot() {
      return this.entityData.get(DATA_PILOT).map(EntityReference::getUUID);
   }

   /**
    * Null when no pilot is set or the reference does not resolve to a living entity in this level.
    */
   public @Nullable LivingEntity pilotEntity() {
      return this.entityData.get(DATA_PILOT).map(ref -> ref.getEntity(this.level(), LivingEntity.class)).orElse(null);
   }

   public boolean isFlownBy(UUID player) {
      return this.pilot().filter(player::equals).isPresent();
   }

   /**
    * Pilot mode returns to NONE on either side whenever the pilot is cleared. On the server, a
    * real change also runs the hand-over steps, updates the tags and fires PILOT_CHANGED.
    */
   public void setPilot(@Nullable LivingEntity pilot) {
      Optional<UUID> previous = this.pilot();
      this.entityData.set(DATA_PILOT, Optional.ofNullable(EntityReference.of(pilot)));
      Optional<UUID> current = this.pilot();
      if (current.isEmpty()) {
         this.entityData.set(DATA_PILOT_MODE, (byte)PilotMode.NONE.ordinal());
      }

      if (!this.level().isClientSide() && !previous.equals(current)) {
         // A player taking control cancels any return-home plan.
         if (current.isPresent()) {
            this.returnPlan = null;
         }

         // Hand-over reset: the acknowledgement, LEDs, state timestamp, move budget and physics
         // flag start fresh for the new pilot or for loose flight.
         this.homeAck = 0;
         this.entityData.set(DATA_LEDS_OFF, false);
         this.stateSentTick = this.level().getGameTime();
         this.moveBudget.restart();
         this.physicsModified = false;
         // When the drone is released, onGround is cleared so the next physics step has to find
         // the ground again.
         if (current.isEmpty()) {
            this.setOnGround(false);
         }

         if (current.isPresent() && pilot instanceof Player player) {
            DroneTags.flownBy(this, player);
         }

         this.syncFlightTags(false);
         PILOT_CHANGED.fire(l -> l.onPilotChanged(this, previous, current));
      }
   }

   /**
    * Decodes the stored byte through PilotMode.byOrdinal.
    */
   public PilotMode pilotMode() {
      return PilotMode.byOrdinal(this.entityData.get(DATA_PILOT_MODE));
   }

   public void setPilotMode(PilotMode mode) {
      this.entityData.set(DATA_PILOT_MODE, (byte)Objects.requireNonNull(mode, "mode").ordinal());
   }

   public boolean hasBattery() {
      return this.entityData.get(DATA_HAS_BATTERY);
   }

   public Optional<UUID> beeperBy() {
      return this.entityData.get(DATA_BEEPER).map(EntityReference::getUUID);
   }

   public boolean beeping() {
      return this.entityData.get(DATA_BEEPER).isPresent();
   }

   /**
    * Writes only when the UUID differs, so repeated calls with the same player change nothing.
    */
   public void setBeeper(@Nullable UUID by) {
      Optional<EntityReference<LivingEntity>> next = by == null ? Optional.empty() : Optional.of(EntityReference.of(by));
      if (!next.map(EntityReference::getUUID).equals(this.beeperBy())) {
         this.entityData.set(DATA_BEEPER, next);
      }
   }

   /**
    * The beeper drains the battery only while no pilot is set and the drone is disarmed; with no
    * battery or an empty one it switches itself off.
    */
   private void tickBeeper() {
      if (!this.beeping()) {
         this.beeperDrain = 0.0;
      } else if (this.hasBattery() && !(this.batteryCharge() <= 0.0F)) {
         if (!this.pilot().isPresent() && !this.isArmed()) {
            // Drain accumulates until it is large enough to apply to the synced charge.
            this.beeperDrain = this.beeperDrain + LocatorBeeperPower.drainPerTick(this.build());
            // The second test applies the drain early when it would empty the battery; for example
            // a charge of 0.0005 with 0.0006 pending drops to 0 and stops the beeper.
            if (this.beeperDrain >= 0.001 || this.beeperDrain >= this.batteryCharge()) {
               float left = (float)Math.max(0.0, this.batteryCharge() - this.beeperDrain);
               this.beeperDrain = 0.0;
               this.setBatteryCharge(left);
               if (left <= 0.0F) {
                  this.setBeeper(null);
               }
            }
         }
      } else {
         this.setBeeper(null);
      }
   }

   public boolean ledsOff() {
      return this.localState ? this.localLedsOff : this.entityData.get(DATA_LEDS_OFF);
   }

   public void setLedsOff(boolean off) {
      this.entityData.set(DATA_LEDS_OFF, off);
   }

   /**
    * The battery cannot be swapped while the drone is armed or piloted.
    */
   public boolean batteryLocked() {
      return this.isArmed() || this.pilot().isPresent();
   }

   /**
    * Builds a stack for the installed battery type with the synced charge and the battery
    * condition taken from wear; with no battery installed it is empty.
    */
   public ItemStack batteryStack() {
      if (!this.hasBattery()) {
         return ItemStack.EMPTY;
      } else {
         ItemStack stack = Batteries.stackOf(this.build().battery(), StateValidation.unit(this.entityData.get(DATA_BATTERY)));
         return PartCondition.with(stack, this.wear().battery());
      }
   }

   /**
    * The stack is built before clearing, so it carries the charge and condition; battery wear then
    * resets to 1.0 because that condition now travels with the stack.
    */
   public ItemStack takeBattery() {
      ItemStack stack = this.batteryStack();
      this.entityData.set(DATA_HAS_BATTERY, false);
      this.setBatteryCharge(0.0F);
      this.setBeeper(null);
      this.setWear(this.wear().withBattery(1.0F));
      return stack;
   }

   public void insertBattery(BatteryType type, float charge) {
      this.insertBattery(type, charge, 1.0F);
   }

   /**
    * The build is written only when the battery type differs; the new charge and condition then
    * take effect.
    */
   public void insertBattery(BatteryType type, float charge, float condition) {
      DroneBuild build = this.build();
      if (build.battery() != type) {
         this.setBuild(build.withBattery(type));
      }

      this.setBatteryCharge(charge);
      this.entityData.set(DATA_HAS_BATTERY, true);
      this.setWear(this.wear().withBattery(condition));
   }

   public PartWear wear() {
      return this.entityData.get(DATA_WEAR);
   }

   public DronePaint paint() {
      return this.entityData.get(DATA_PAINT);
   }

   public void setPaint(DronePaint paint) {
      this.entityData.set(DATA_PAINT, paint == null ? DronePaint.DEFAULT : paint);
   }

   public void setWear(PartWear wear) {
      this.entityData.set(DATA_WEAR, wear == null ? PartWear.PRISTINE : wear);
   }

   /**
    * On the piloting client, local state supplies the charge.
    */
   public float batteryCharge() {
      return this.localState ? this.localBattery : this.entityData.get(DATA_BATTERY);
   }

   public void setBatteryCharge(float charge) {
      this.entityData.set(DATA_BATTERY, StateValidation.unit(charge));
   }

   /**
    * The stored value is passed through StateValidation.unit on read as well as on write.
    */
   public float cameraCharge() {
      return StateValidation.unit(this.entityData.get(DATA_CAMERA_CHARGE));
   }

   public void setCameraCharge(float charge) {
      this.entityData.set(DATA_CAMERA_CHARGE, StateValidation.unit(charge));
   }

   public DroneCargo.Hold cargoHold() {
      return this.cargo;
   }

   public float cargoGrams() {
      return Math.max(0.0F, this.entityData.get(DATA_CARGO_GRAMS));
   }

   public ItemStack cargoDisplay() {
      return this.entityData.get(DATA_CARGO_ITEM);
   }

   /**
    * Non-finite or negative weights are stored as 0; the display stack is copied only when it no
    * longer matches the synced one.
    */
   public void setCargoSync(float grams, ItemStack display) {
      this.entityData.set(DATA_CARGO_GRAMS, Float.isFinite(grams) ? Math.max(0.0F, grams) : 0.0F);
      if (!ItemStack.matches(display, this.entityData.get(DATA_CARGO_ITEM))) {
         this.entityData.set(DATA_CARGO_ITEM, display.copy());
      }
   }

   /**
    * False when the build has no camera accessory or the camera has no ActionCamSpec.
    */
   public boolean hasOwnCameraBattery() {
      return this.build().accessories().camera().flatMap(AccessoryType::camera).map(ActionCamSpec::ownBattery).orElse(false);
   }

   /**
    * Before rendering has started it returns the synced attitude; with local state it returns the
    * current attitude unblended; otherwise it blends last and current tick by partialTick clamped
    * to 0..1.
    */
   public Quaternionf renderAttitude(float partialTick, Quaternionf dest) {
      if (!this.renderOrientationReady) {
         return dest.set(this.orientation());
      } else if (this.localState) {
         return dest.set(this.renderAttitude);
      } else {
         return this.prevRenderOrientation.slerp(this.renderAttitude, Mth.clamp(partialTick, 0.0F, 1.0F), dest);
      }
   }

   /**
    * Motor indexes outside 0..3 give 0.
    */
   public float rotorAngle(int motor, float partialTick) {
      if (motor >= 0 && motor < MOTORS) {
         return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), this.prevPropAngle[motor], this.rotorAngle[motor]);
      } else {
         return 0.0F;
      }
   }

   /**
    * One motor's output unpacked from the packed int, which comes from local state when that is
    * set.
    */
   public float motorOutput(int motor) {
      return StateValidation.unpackMotor(this.motorOutputsPacked(), motor);
   }

   /**
    * Average of all four motors; local state is averaged on the spot, synced state uses the stored
    * average.
    */
   public float motorOutput() {
      return this.localState ? StateValidation.averageMotor(this.localMotors) : this.entityData.get(DATA_MOTOR_OUTPUT);
   }

   public void setMotorOutput(float output) {
      this.entityData.set(DATA_MOTOR_OUTPUT, StateValidation.unit(output));
   }

   public int motorOutputsPacked() {
      return this.localState ? this.localMotors : this.entityData.get(DATA_MOTORS);
   }

   public void setMotorOutputs(float m0, float m1, float m2, float m3) {
      this.setMotorOutputsPacked(StateValidation.packMotors(m0, m1, m2, m3));
   }

   /**
    * Keeps the stored average in step with the packed values on every write.
    */
   public void setMotorOutputsPacked(int packed) {
      this.entityData.set(DATA_MOTORS, packed);
      this.entityData.set(DATA_MOTOR_OUTPUT, StateValidation.averageMotor(packed));
   }

   public FlightTune tune() {
      return this.entityData.get(DATA_TUNE);
   }

   public void setTune(FlightTune tune) {
      this.entityData.set(DATA_TUNE, Objects.requireNonNull(tune, "tune"));
   }

   /**
    * Keeps the current LED setting only if local state is already active; otherwise the LEDs start
    * as on.
    */
   public void applyLocalState(Quaternionfc orientation, boolean armed, float battery, int motorsPacked) {
      this.applyLocalState(orientation, armed, battery, motorsPacked, this.localState && this.localLedsOff);
   }

   /**
    * Every render quaternion is snapped to the local attitude with no smoothing steps, so the
    * piloting client renders its own simulation without lag.
    */
   public void applyLocalState(Quaternionfc orientation, boolean armed, float battery, int motorsPacked, boolean ledsOff) {
      this.localLedsOff = ledsOff;
      this.localState = true;
      this.localArmed = armed;
      this.localBattery = StateValidation.unit(battery);
      this.localMotors = motorsPacked;
      this.renderAttitude.set(orientation);
      this.prevRenderOrientation.set(orientation);
      this.orientationTarget.set(orientation);
      this.orientationSteps = 0;
      this.renderOrientationReady = true;
   }

   /**
    * Going back to synced state blends from the last local attitude to the synced one over two
    * ticks instead of jumping.
    */
   public void clearLocalState() {
      this.localState = false;
      this.localLedsOff = false;
      this.orientationTarget.set(this.orientation());
      this.orientationSteps = 2;
   }

   /**
    * Cancelling interpolation and resetting the old position stops the client from interpolating
    * across the jump, for position and for attitude.
    */
   public void snapClientPose(Vec3 pos, Quaternionfc orientation) {
      this.getInterpolation().cancel();
      this.setPos(pos);
      this.setOldPosAndRot();
      this.renderAttitude.set(orientation);
      this.prevRenderOrientation.set(orientation);
      this.orientationTarget.set(orientation);
      this.orientationSteps = 0;
      this.renderOrientationReady = true;
   }

   public int resetEpoch() {
      return this.entityData.get(DATA_EPOCH);
   }

   public long stateSentTick() {
      return this.stateSentTick;
   }

   long lastRejectTick() {
      return this.lastRejectTick;
   }

   MoveBudget moveBudget() {
      return this.moveBudget;
   }

   public boolean physicsModified() {
      return this.physicsModified;
   }

   public int pilotUpdates() {
      return this.pilotUpdates;
   }

   void markRejected(long gameTime) {
      this.lastRejectTick = gameTime;
   }

   /**
    * Copies an accepted pilot packet onto the entity. Velocity is scaled by 0.05, so a vx of 20
    * becomes 1.0 per tick, and the launch point is recorded on the disarmed-to-armed edge.
    */
   void applyPilotState(DroneStateC2S state, Quaternionf orientation, float battery, long gameTime) {
      boolean wasArmed = this.isArmed();
      this.setPos(state.x(), state.y(), state.z());
      if (state.armed() && !wasArmed) {
         this.launchPoint = this.position();
      }

      this.setOnGround(false);
      this.setAttitude(orientation);
      this.setYRot(yawDegrees(orientation));
      this.setDeltaMovement(new Vec3(state.vx(), state.vy(), state.vz()).scale(0.05));
      this.setArmed(state.armed());
      this.setBatteryCharge(battery);
      // Motors are forced to zero while the packet reports the drone as disarmed.
      this.setMotorOutputsPacked(state.armed() ? state.motors() : 0);
      this.setLedsOff(state.ledsOff());
      this.physicsModified = state.physicsModified();
      this.stateSentTick = gameTime;
   }

   /**
    * Heading of the body's -Z axis around the vertical; for example a forward vector along +X
    * gives atan2(-1, 0) = -90 degrees.
    */
   public static float yawDegrees(Quaternionfc orientation) {
      Vector3f forward = orientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
      // Pointing straight up or down: derive the heading from the up axis instead.
      if (forward.x * forward.x + forward.z * forward.z < 1.0E-8F) {
         Vector3f up = orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
         // When the nose points straight up or down, the body's up axis gives the heading, with
         // its sign flipped by the sign of forward.y.
         forward.set(-up.x * Math.signum(forward.y), 0.0F, -up.z * Math.signum(forward.y));
      }

      return (float)Math.toDegrees(Math.atan2(-forward.x, forward.z));
   }

   /**
    * Components missing from the stack fall back to defaults; with no battery installed, the
    * charge is 0 and the battery's wear resets to 1.0.
    */
   public void loadFromStack(ItemStack stack) {
      this.setBuild(stack.getOrDefault(CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE));
      boolean installed = stack.getOrDefault(CoreComponents.BATTERY_INSTALLED.get(), true);
      this.entityData.set(DATA_HAS_BATTERY, installed);
      this.setBatteryCharge(installed ? stack.getOrDefault(CoreComponents.BATTERY_CHARGE.get(), 1.0F) : 0.0F);
      this.setTune(stack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY));
      PartWear wear = stack.getOrDefault(CoreComponents.PART_WEAR.get(), PartWear.PRISTINE);
      this.setWear(installed ? wear : wear.withBattery(1.0F));
      this.setCustomName(stack.get(DataComponents.CUSTOM_NAME));
      this.setCameraCharge(stack.getOrDefault(CoreComponents.CAMERA_CHARGE.get(), 1.0F));
      this.setPaint(PaintItems.paint(stack));
      this.receiverBind = BindComponents.of(stack);
      this.setWaterproof(CoatingComponents.coated(stack));
      this.setAccessoryContents(stack.getOrDefault(AccessoryComponents.CONTENTS.get(), AccessoryContents.EMPTY));
   }

   /**
    * Returns an empty stack when the drone item cannot be resolved. Components that still hold
    * default values are left off, which keeps untouched drones in matching stacks.
    */
   public ItemStack toStack() {
      ItemStack stack = ContentIds.item(ContentIds.DRONE).map(ItemStack::new).orElse(ItemStack.EMPTY);
      if (stack.isEmpty()) {
         return ItemStack.EMPTY;
      } else {
         stack.set(CoreComponents.DRONE_BUILD.get(), this.build());
         stack.set(CoreComponents.DRONE_ID.get(), this.getUUID());
         if (this.hasBattery()) {
            // The charge is quantized before storing; a missing battery is marked explicitly and
            // any charge component is removed.
            stack.set(CoreComponents.BATTERY_CHARGE.get(), Batteries.quantize(StateValidation.unit(this.entityData.get(DATA_BATTERY))));
         } else {
            stack.remove(CoreComponents.BATTERY_CHARGE.get());
            stack.set(CoreComponents.BATTERY_INSTALLED.get(), false);
         }

         if (!this.tune().values().isEmpty()) {
            stack.set(CoreComponents.FLIGHT_TUNE.get(), this.tune());
         }

         if (!this.wear().isNew()) {
            stack.set(CoreComponents.PART_WEAR.get(), this.wear());
         }

         if (this.hasCustomName()) {
            stack.set(DataComponents.CUSTOM_NAME, this.getCustomName());
         }

         if (this.hasOwnCameraBattery()) {
            DroneAssembly.storeCameraCharge(stack, this.cameraCharge());
         }

         PaintItems.store(stack, this.paint());
         BindComponents.store(stack, this.receiverBind);
         CoatingComponents.coat(stack, this.build(), this.waterproof());
         if (!this.accessoryContents().isEmpty()) {
            stack.set(AccessoryComponents.CONTENTS.get(), this.accessoryContents());
         }

         return stack;
      }
   }

   public void resetTo(Vec3 pos, Quaternionfc orientation) {
      this.resetTo(pos, orientation, false);
   }

   /**
    * Server-only teleport: it clears motion and grounding, sets the attitude, raises the reset
    * epoch, restarts the move budget and informs clients through DronePiloting.broadcastReset.
    */
   public void resetTo(Vec3 pos, Quaternionfc orientation, boolean home) {
      if (this.level().isClientSide()) {
         throw new IllegalStateException("QuadcopterEntity#resetTo nur auf dem Server");
      } else {
         this.snapTo(pos.x, pos.y, pos.z, yawDegrees(orientation), 0.0F);
         this.setDeltaMovement(Vec3.ZERO);
         this.setOnGround(false);
         this.setAttitude(orientation);
         this.entityData.set(DATA_EPOCH, this.resetEpoch() + 1);
         this.stateSentTick = this.level().getGameTime();
         this.moveBudget.restart();
         DronePiloting.broadcastReset(this, home);
      }
   }

   /**
    * Only the main hand counts. A name tag is tried first unless the player is using secondary
    * use; any other resolved action returns SUCCESS on the client and is carried out on the server
    * for a ServerPlayer.
    */
   public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
      if (hand != InteractionHand.MAIN_HAND) {
         return InteractionResult.PASS;
      } else {
         ItemStack held = player.getItemInHand(hand);
         if (!player.isSecondaryUseActive() && CraftNames.useNameTag(player, this, held)) {
            return InteractionResult.SUCCESS;
         } else {
            DroneInteraction.Action action = DroneInteractions.resolve(player, this, held);
            if (action == DroneInteraction.Action.PASS) {
               return InteractionResult.PASS;
            } else if (this.level().isClientSide()) {
               return InteractionResult.SUCCESS;
            } else if (player instanceof ServerPlayer serverPlayer) {
               DroneInteractions.apply(serverPlayer, this, action, held);
               return InteractionResult.SUCCESS;
            } else {
               return InteractionResult.PASS;
            }
         }
      }
   }

   /**
    * The filter may change the damage; a negative or NaN result ignores the hit. A permitted
    * player breaks the drone at once, dropping it unless in creative mode; other damage
    * accumulates, for example 4 then 3 gives 7, which reaches 6 and breaks it.
    */
   public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
      if (this.isRemoved()) {
         return true;
      } else if (this.isInvulnerableToBase(source)) {
         return false;
      } else {
         damage = damageFilter.filter(this, level, source, damage);
         if (!(damage >= 0.0F)) {
            return false;
         } else if (source.getEntity() instanceof Player player) {
            if (!this.mayBeBrokenBy(level, player)) {
               return false;
            } else {
               this.breakApart(level, !player.getAbilities().instabuild);
               return true;
            }
         } else {
            this.damageTaken += Math.max(0.0F, damage);
            if (this.damageTaken >= BREAK_DAMAGE) {
               this.breakApart(level, true);
            }

            return true;
         }
      }
   }

   /**
    * Needs build permission, and then the drone must be unpiloted, piloted by this player, or in a
    * level with PvP allowed.
    */
   public boolean mayBeBrokenBy(ServerLevel level, Player player) {
      if (!player.mayBuild()) {
         return false;
      } else {
         Optional<UUID> pilot = this.pilot();
         return pilot.isEmpty() || pilot.get().equals(player.getUUID()) || level.isPvpAllowed();
      }
   }

   /**
    * Drops the item form only when asked and the entity-drops game rule is on; a removed drone is
    * left alone.
    */
   public void breakApart(ServerLevel level, boolean drop) {
      if (!this.isRemoved()) {
         if (drop && level.getGameRules().get(GameRules.ENTITY_DROPS)) {
            ItemStack stack = this.toStack();
            if (!stack.isEmpty()) {
               this.spawnAtLocation(level, stack);
            }
         }

         this.discard();
      }
   }

   public boolean isPickable() {
      return !this.isRemoved();
   }

   /**
    * The drone id is removed, so the picked stack does not carry this entity's UUID.
    */
   public @Nullable ItemStack getPickResult() {
      ItemStack stack = this.toStack();
      if (stack.isEmpty()) {
         return null;
      } else {
         stack.remove(CoreComponents.DRONE_ID.get());
         return stack;
      }
   }

   /**
    * On the server, removal releases the pilot through setPilot so the usual hand-over runs; cargo
    * handling runs only for removal reasons that destroy the entity.
    */
   public void onRemoval(Entity.RemovalReason reason) {
      super.onRemoval(reason);
      if (!this.level().isClientSide() && this.pilot().isPresent()) {
         this.setPilot(null);
      }

      if (!this.level().isClientSide() && reason.shouldDestroy()) {
         DroneCargo.onRemoved(this);
      }
   }

   /**
    * Absent keys fall back to defaults, and a missing battery loads with zero charge. The home
    * point is resolved against this level's dimension and current game time before it is stored.
    */
   protected void readAdditionalSaveData(ValueInput input) {
      input.read("Build", DroneBuildCodecs.CODEC).ifPresent(this::setBuild);
      input.read("Orientation", ExtraCodecs.QUATERNIONF).ifPresent(this::setAttitude);
      boolean hasBattery = input.getBooleanOr("HasBattery", true);
      this.entityData.set(DATA_HAS_BATTERY, hasBattery);
      this.setBatteryCharge(hasBattery ? input.getFloatOr("Battery", 1.0F) : 0.0F);
      input.read("Tune", FlightTune.CODEC).ifPresent(this::setTune);
      this.setCameraCharge(input.getFloatOr("CameraCharge", 1.0F));
      this.setWear(input.read("Wear", WearCodecs.CODEC).orElse(PartWear.PRISTINE));
      this.setPaint(input.read("Paint", PaintCodecs.CODEC).orElse(DronePaint.DEFAULT));
      DroneCargo.load(this, input.read("Cargo", DroneCargo.SAVE_CODEC).orElse(List.of()));
      this.returnPlan = input.read("ReturnPlan", ReturnPlan.CODEC).orElse(null);
      this.receiverBind = input.read("ReceiverBind", BindCodecs.CODEC).orElse(null);
      HomePoint home = input.read("HomePoint", HomePointCodecs.CODEC)
         .map(point -> point.resolved(HomePointCodecs.dimension(this.level()), this.level().getGameTime()))
         .orElse(null);
      // Compares against the home point held before loading, so loading a home onto a drone that
      // had none, or a different one, marks it as edited.
      this.homeEdited = !Objects.equals(home, this.homePoint);
      this.homePoint = home;
      this.setWaterproof(input.getBooleanOr("Waterproof", false));
      this.setAccessoryContents(input.read("AccessoryContents", AccessoryContents.CODEC).orElse(AccessoryContents.EMPTY));
      this.setBeeper(input.read("LocatorBeeper", UUIDUtil.CODEC).orElse(null));
      if (!this.level().isClientSide()) {
         this.syncFlightTags(false);
      }
   }

   /**
    * Wear, paint, cargo, waterproofing and accessory contents are written only when they differ
    * from their defaults; nullable fields are stored through storeNullable.
    */
   protected void addAdditionalSaveData(ValueOutput output) {
      output.store("Build", DroneBuildCodecs.CODEC, this.build());
      output.store("Orientation", ExtraCodecs.QUATERNIONF, this.orientation());
      output.putFloat("Battery", StateValidation.unit(this.entityData.get(DATA_BATTERY)));
      output.putBoolean("HasBattery", this.hasBattery());
      output.store("Tune", FlightTune.CODEC, this.tune());
      output.putFloat("CameraCharge", this.cameraCharge());
      if (!this.wear().isNew()) {
         output.store("Wear", WearCodecs.CODEC, this.wear());
      }

      if (!this.paint().isDefault()) {
         output.store("Paint", PaintCodecs.CODEC, this.paint());
      }

      if (!this.cargo.isEmpty()) {
         output.store("Cargo", DroneCargo.SAVE_CODEC, this.cargo.stacks());
      }

      output.storeNullable("ReturnPlan", ReturnPlan.CODEC, this.returnPlan);
      output.storeNullable("ReceiverBind", BindCodecs.CODEC, this.receiverBind);
      output.storeNullable("HomePoint", HomePointCodecs.CODEC, this.homePoint);
      output.storeNullable("LocatorBeeper", UUIDUtil.CODEC, this.beeperBy().orElse(null));
      if (this.waterproof()) {
         output.putBoolean("Waterproof", true);
      }

      if (!this.accessoryContents().isEmpty()) {
         output.store("AccessoryContents", AccessoryContents.CODEC, this.accessoryContents());
      }
   }

   /**
    * Fires HOME_EDITED at most once per flagged change, and only on the server.
    */
   public void postDataManipulated() {
      super.postDataManipulated();
      if (this.homeEdited && !this.level().isClientSide()) {
         this.homeEdited = false;
         HOME_EDITED.fire(l -> l.accept(this));
      }
   }

   /**
    * Receives the incoming damage and returns the amount to apply; a negative or NaN result makes
    * hurtServer ignore the hit.
    */
   @FunctionalInterface
   public interface DamageFilter {
      float filter(QuadcopterEntity drone, ServerLevel level, DamageSource source, float damage);
   }

   /**
    * Called by setPilot on the server only when the previous and current UUIDs differ.
    */
   @FunctionalInterface
   public interface PilotListener {
      void onPilotChanged(QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current);
   }

   /**
    * Listener type of SERVER_MOVED; receives the drone, the player and the positions before and
    * after the move.
    */
   public interface ServerMoveListener {
      void onServerMoved(QuadcopterEntity drone, ServerPlayer player, Vec3 from, Vec3 to);
   }
}
