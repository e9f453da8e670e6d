/*
 * Assembles the action-cam guide scene as one SceneBuilder chain with five steps added in order:
 * mount, record, switch, library, flashback. Each step's lambda uses s.at to schedule cues at
 * offsets within that step. The shared position constants tie the steps together, and actor ids
 * carry over between steps, so the order matters. CAM is removed in record and spawned again in
 * flashback, and FLASHBACK_DRONE appears only after DRONE is despawned, at the spot where it
 * landed.
 */
package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

import java.util.List;

/**
 * Anleitungsszene zur Action-Cam: Montage, Aufnahme, Umschalten, Bibliothek und Flashback.
 */
public final class ActionCamScene {
    
    public static final String ID = "action_cam";
    /**
     * Spawn, move, anchor and despawn calls all refer to actors by these strings, so each one must
     * stay unique within the scene.
     */
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";
    public static final String CAM = "cam";
    public static final String RADIO = "radio";
    /** Erscheint erst im letzten Schritt. */
    public static final String FLASHBACK_DRONE = "flashback_drone";
    
    /** Freestyle-Build mit schwerer Action-Cam. */
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE.withAccessory(AccessoryType.ACTION_CAM_HEAVY);
    /** Freestyle-Build mit Flashback-Kamera. */
    public static final DroneBuild FLASHBACK_BUILD = DroneBuild.FREESTYLE.withAccessory(AccessoryType.ACTION_CAM_FLASHBACK);
    public static final ScenePos DRONE_POS = new ScenePos(0.6f, 1.0f, 0.5f);
    public static final ScenePos CAM_POS = new ScenePos(-0.9f, 1.7f, 0.9f);
    public static final ScenePos PILOT_POS = new ScenePos(-1.6f, 1.0f, -1.0f);
    /** Schwebeposition; Start und Ende der Runde. */
    public static final ScenePos HOVER = new ScenePos(0.6f, 2.2f, 0.3f);
    
    public static final ScenePos RADIO_POS = new ScenePos(-0.5f, 1.0f, 1.5f);
    public static final float RADIO_SCALE = 0.9f;
    /** Neigung der Fernbedienung in Grad. */
    public static final float RADIO_TILT = 35.0f;
    
    /** Die Runde, die die Drohne im Schritt "switch" fliegt. */
    public static final List<ScenePos> LOOP = List.of(new ScenePos(1.6f, 2.5f, -0.6f),
    new ScenePos(1.9f, 2.7f, 0.9f),
    new ScenePos(0.4f, 2.5f, 1.4f),
    new ScenePos(-0.4f, 2.3f, 0.4f),
    HOVER);
    
    /** Übersichtskamera. */
    private static final ScenePos OVERVIEW = new ScenePos(0.0f, 1.8f, 0.2f);
    private static final float OVERVIEW_YAW = 20.0f;
    
    private ActionCamScene(){ }
    
    public static Scene create() {
        // --- Anker ---
        
        var onCam = Anchor.on(DRONE, 0, 0.2f, 0);
        // onItem follows the loose CAM item, while onCam above is attached to DRONE, the drone
        // that carries the camera.
        var onItem = Anchor.on(CAM, 0, 0.2f, 0);
        var onFlashback = Anchor.on(FLASHBACK_DRONE, 0, 0.2f, 0);
        var onHead = Anchor.on(PILOT, 0, 1.95f, 0);
        var overHead = Anchor.on(PILOT, 0, 2.2f, 0);
        
        // Punkt auf der Radio-Oberseite, Neigung mitgerechnet.
        float cos = (float) Math.cos(Math.toRadians(RADIO_TILT));
        float sin = (float) Math.sin(Math.toRadians(RADIO_TILT));
        // With RADIO_TILT at 35, cos is about 0.819 and sin about 0.574. The anchor therefore sits
        // about 0.664 up (0.9 × 0.819 × 0.9) and 0.465 toward negative z (0.9 × 0.574 × 0.9) from
        // the radio origin, scaled by RADIO_SCALE.
        var radioTop = Anchor.on(RADIO, 0, 0.9f * cos * RADIO_SCALE, -0.9f * sin * RADIO_SCALE);
        
        // Landeplatz der Drohne
        var landing = new ScenePos(0.6f, 1.0f, 0.4f);
        
        // The icon and one item both use the heavy camera part. The opening camera uses OVERVIEW,
        // and the record step returns to it.
        return SceneBuilder.scene(ID).icon(SceneKit.part(AccessoryType.ACTION_CAM_HEAVY)).items(
        SceneKit.part(AccessoryType.ACTION_CAM_LIGHT),
        SceneKit.part(AccessoryType.ACTION_CAM_HEAVY), SceneKit.part(AccessoryType.ACTION_CAM_FLASHBACK)).view(2.4f).camera(OVERVIEW, OVERVIEW_YAW, 22, 1.0f).step("mount", 130, s -> {
            SceneKit.ground(s.at(0), -3, -3, 3, 3, SceneKit.GRASS, SceneKit.GRASS, 1.0f, 10.0f);
            // 1) die Drohne erscheint.
            
            var t = s.at(12);
            t.spawn(DRONE, new ActorSpec.Drone(BUILD, true), DRONE_POS, 200.0f, Cue.Appear.POP, 10.0f);
            t = s.at(16);
            t.camera(DRONE_POS.add(-0.3f, 0.6f, 0.2f), 20, 20, 1.6f, 22.0f);
            t = s.at(22);
            t.spawn(CAM, new ActorSpec.Item(SceneKit.part(AccessoryType.ACTION_CAM_LIGHT), 1.5f, true), CAM_POS, 0f, Cue.Appear.POP, 8.0f);
            t = s.at(30);
            t.callout("mount", onCam, Cue.Side.RIGHT, 0f);
            t = s.at(62);
            t.callout("types", onItem, Cue.Side.LEFT, 0f);
        }).step("record", 150, s -> {
            s.at(0).camera(OVERVIEW, OVERVIEW_YAW, 22.0f, 1.0f, 20.0f);
            // Removing CAM here frees the id until the flashback step spawns it again with the
            // flashback part.
            s.at(0).despawn(CAM, 8.0f);
            
            var t = s.at(6);
            // Yaw and head pitch are both computed from PILOT_POS toward DRONE_POS, so the pilot
            // faces the parked drone.
            t.spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_digital", "propwash:remote"), PILOT_POS,
                    SceneKit.pilotYaw(PILOT_POS, DRONE_POS), Cue.Appear.POP, 10.0f);
            t.look(PILOT, SceneKit.headPitch(PILOT_POS, DRONE_POS), 10f);
            // 2) in die Luft.
            t = s.at(20);
            t.arm(DRONE, true);
            t.throttle(DRONE, 0.55f, 12.0f);
            
            t = s.at(24);
            // The move and the pilot's look both last 24, so the gaze reaches HOVER at the same
            // time as the drone.
            t.move(DRONE, 24, Ease.IN_OUT, HOVER);
            // der Blick folgt der Drohne
            t.look(PILOT, SceneKit.headPitch(PILOT_POS, HOVER), 24f);
            
            // 3) Aufnahme-Taste.
            t = s.at(50);
            t.keysAt("record", overHead, 60f, KeyToken.mapping("key.propwash.action_cam_record"));
            t = s.at(56);
            t.callout("rec", onCam, Cue.Side.RIGHT, 0f);
            t = s.at(90);
            t.callout("clean", onHead, Cue.Side.ABOVE, 0f);
            
        }).step("switch", 170, s -> {
            var t = s.at(0);
            // 4) Die Fernbedienung kommt ins Bild.
            
            t.spawn(RADIO, new ActorSpec.Remote(RADIO_SCALE), RADIO_POS, 0f, Cue.Appear.POP, 10.0f);
            // Tilts the radio by 35, the same as RADIO_TILT, which the offset of radioTop assumes.
            t.turn(RADIO, 0f, 35.0f, 0f, 0f);
            t = s.at(12);
            t.callout("switch", radioTop, Cue.Side.LEFT, 0f);
            // fly and follow get the same path, ease and timing values, so the pilot's head tracks
            // the drone along LOOP. LOOP ends at HOVER, so the drone finishes where the record
            // step left it.
            SceneKit.fly(s, DRONE, HOVER, LOOP, Ease.IN_OUT, 20.0f, 120.0f, 24, 12.0f);
            SceneKit.follow(s, PILOT, PILOT_POS, HOVER, LOOP, Ease.IN_OUT, 20.0f, 120.0f, 24);
            t = s.at(70);
            t.callout("button", onCam, Cue.Side.RIGHT, 0f);
        }).step("library", 150, s -> {
            var t = s.at(0);
            t.despawn(RADIO, 8.0f);
            
            // 5) Landung.
            t.move(DRONE, 30, Ease.IN_OUT, landing);
            t.turn(DRONE, 0f, 0f, 0f, 20f);
            t.look(PILOT, SceneKit.headPitch(PILOT_POS, landing), 24f);
            t = s.at(18);
            // Throttle drops at 18 while the landing move, which starts at 0 and lasts 30, is
            // still running. Disarming at 32 comes just after that move ends.
            t.throttle(DRONE, 0.08f, 12.0f);
            
            t = s.at(32);
            t.arm(DRONE, false);
            
            t = s.at(34);
            t.callout("saved", onCam, Cue.Side.RIGHT, 0f);
            t = s.at(70);
            // Uses the configurator mapping and passes 0 where both record hints pass 60.
            t.keysAt("library", overHead, 0f, KeyToken.mapping("key.propwash.configurator"));
            t = s.at(76);
            t.callout("library", onHead, Cue.Side.ABOVE, 0f);

        }).step("flashback", 170, s -> {
            var t = s.at(0);
            // Die Drohne mit der schweren Kamera verschwindet.
            t.despawn(DRONE, 8.0f);
            // Jetzt, am Schluss, darf das Flashback herein.
            t = s.at(8);
            // Spawns at landing, where DRONE came to rest in the library step, so the swap happens
            // on the same spot.
            t.spawn(FLASHBACK_DRONE, new ActorSpec.Drone(FLASHBACK_BUILD, true), landing, 0f, Cue.Appear.POP, 10.0f);
            t = s.at(12);
            t.spawn(CAM, new ActorSpec.Item(SceneKit.part(AccessoryType.ACTION_CAM_FLASHBACK), 1.5F, true), CAM_POS, 0f, Cue.Appear.POP, 8.0f);
            t = s.at(20);
            t.callout("flashback", onItem, Cue.Side.LEFT, 0f);
            t = s.at(70);
            // CAM leaves at 70 while the flashback drone arms. The climb starts at 74, repeating
            // the record step's arm-then-move pattern with its 4 offset.
            t.despawn(CAM, 8.0f);
            // nochmal hoch
            t.arm(FLASHBACK_DRONE, true);
            t.throttle(FLASHBACK_DRONE, 0.55f, 12.0f);
            
            t = s.at(74);
            t.move(FLASHBACK_DRONE, 24, Ease.IN_OUT, HOVER);
            t.look(PILOT, SceneKit.headPitch(PILOT_POS, HOVER), 24f);

            t = s.at(96);
            t.keysAt("record", overHead, 60f, KeyToken.mapping("key.propwash.action_cam_record"));
            
            t = s.at(100);
            // The last callout anchors to FLASHBACK_DRONE, which exists only from offset 8 of this
            // step.
            t.callout("scene", onFlashback, Cue.Side.RIGHT, 0f);

        }).build();
    }
}
