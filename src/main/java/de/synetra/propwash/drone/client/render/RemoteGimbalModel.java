/*
 * Builds and poses a small model of a remote's two sticks, four toggle switches and three buttons.
 * createLayer registers parts named gimbal_left, gimbal_right, switch_i and button_i at fixed
 * offsets, and the constructor looks up those same names, so the naming scheme and the position
 * arrays must stay in step between both. setupAnim then clamps each pose value to -1..1, with NaN
 * as 0, and turns it into a rotation or a z offset of the matching part.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.Constants;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/// Hebel, Wippschalter und Taster der Fernsteuerung als bewegliches Modell, gestellt nach
/// einer [RemoteGimbalRenderer.Pose].
public class RemoteGimbalModel extends Model<RemoteGimbalRenderer.Pose> {

    /**
     * RemoteGimbalRenderer.Unbaked bakes the model's parts from this layer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Constants.id("remote_gimbals"), "main");

    // Pivot-Positionen der beiden Hebel
    public static final float LEFT_X = 4f;
    /**
     * Both sticks share PIVOT_Y and PIVOT_Z and sit 8 units apart in x.
     */
    public static final float RIGHT_X = 12f;
    public static final float PIVOT_Y = 6.5f;
    public static final float PIVOT_Z = 10.25f;
    public static final float STICK_LENGTH = 3f;
    // Kippausschlag bei voller Achse (25° zu jeder Seite)
    public static final float MAX_TILT_RADIANS = (float) Math.toRadians(25);

    // Wippschalter und Taster
    public static final float[] SWITCH_X = {2.5f, 4f, 12f, 13.5f};
    public static final float SWITCH_Y = 10f;
    public static final float SWITCH_Z = 9.25f;
    public static final float SWITCH_LENGTH = 1f;
    public static final float SWITCH_TILT_RADIANS = (float) Math.toRadians(40);
    public static final float[] BUTTON_X = {7f, 8.5f, 10f};
    public static final float BUTTON_Y = 4.5f;
    public static final float BUTTON_Z = 10f;
    // Eindrücktiefe eines voll gedrückten Tasters
    public static final float BUTTON_TRAVEL = 0.22f;

    private final ModelPart left;
    private final ModelPart right;
    /**
     * Array sizes come from SWITCH_X and BUTTON_X, so adding a position adds a part in every loop;
     * Controls only supplies switches 0 to 3 and buttons 0 to 2 and returns 0 for any higher
     * index.
     */
    private final ModelPart[] switches = new ModelPart[SWITCH_X.length];
    private final ModelPart[] buttons = new ModelPart[BUTTON_X.length];

    public RemoteGimbalModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
        left = root.getChild("gimbal_left");
        right = root.getChild("gimbal_right");
        for (int i = 0; i < switches.length; i++) {
            switches[i] = root.getChild("switch_" + i);
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = root.getChild("button_" + i);
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("gimbal_left", stick(), PartPose.offset(LEFT_X, PIVOT_Y, PIVOT_Z));
        root.addOrReplaceChild("gimbal_right", stick(), PartPose.offset(RIGHT_X, PIVOT_Y, PIVOT_Z));
        for (int i = 0; i < SWITCH_X.length; i++) {
            root.addOrReplaceChild("switch_" + i, toggle(), PartPose.offset(SWITCH_X[i], SWITCH_Y, SWITCH_Z));
        }
        for (int i = 0; i < BUTTON_X.length; i++) {
            // Der letzte Taster bekommt die amberfarbene Kappe
            root.addOrReplaceChild("button_" + i, button(i == BUTTON_X.length - 1), PartPose.offset(BUTTON_X[i], BUTTON_Y, BUTTON_Z));
        }
        // Every texOffs used in stick, toggle and button must fit this 16 by 16 texture.
        return LayerDefinition.create(mesh, 16, 16);
    }

    /// Hebel: Schaft ab dem Pivot, darauf eine breitere Kappe.
    private static CubeListBuilder stick() {
        // The shaft runs from z 0 to 2.25 and the cap from 2.25 to 3, matching STICK_LENGTH.
        return CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.25f, -0.25f, 0f, 0.5f, 0.5f, 2.25f)
                .texOffs(0, 8).addBox(-0.5f, -0.5f, 2.25f, 1f, 1f, 0.75f);
    }

    /// Wippschalter: Fuß und Kopf übereinander, gekippt wird um die x-Achse.
    private static CubeListBuilder toggle() {
        // Each half is 0.5 high, so the switch spans y 0 to 1, matching SWITCH_LENGTH.
        return CubeListBuilder.create()
                .texOffs(6, 0).addBox(-0.25f, 0f, -0.25f, 0.5f, 0.5f, 0.5f)
                .texOffs(6, 2).addBox(-0.25f, 0.5f, -0.25f, 0.5f, 0.5f, 0.5f);
    }

    /// Taster als flache Kappe; `amber` wählt die andere Texturstelle.
    private static CubeListBuilder button(boolean amber) {
        return CubeListBuilder.create()
                .texOffs(amber ? 12 : 9, 0).addBox(-0.5f, -0.5f, -0.05f, 1f, 1f, 0.3f);
    }

    @Override
    public void setupAnim(RemoteGimbalRenderer.Pose pose) {
        super.setupAnim(pose);
        tilt(left, pose.leftX(), pose.leftY());
        tilt(right, pose.rightX(), pose.rightY());
        RemoteGimbalRenderer.Controls controls = pose.controls();
        for (int i = 0; i < switches.length; i++) {
            // A position of 0.5 tilts by 20 degrees; a position of 2 is clamped to 1 and tilts by
            // the full 40.
            switches[i].xRot = clamp(controls.switchPosition(i)) * SWITCH_TILT_RADIANS;
        }
        for (int i = 0; i < buttons.length; i++) {
            // Buttons only move inward: a press of 1 gives z 10 - 0.22 = 9.78, and negative
            // presses count as 0, leaving z at BUTTON_Z.
            buttons[i].z = BUTTON_Z - Math.max(0f, clamp(controls.buttonPress(i))) * BUTTON_TRAVEL;
        }
    }

    private static void tilt(ModelPart part, float stickX, float stickY) {
        // Stick y is negated, so the NEUTRAL pose's left y of -1 gives xRot of +25 degrees, while
        // a stick x of 0.4 gives yRot of 10 degrees.
        part.xRot = -clamp(stickY) * MAX_TILT_RADIANS;
        part.yRot = clamp(stickX) * MAX_TILT_RADIANS;
    }

    private static float clamp(float value) {
        // NaN becomes 0 and infinities clamp to -1 or 1, so no input moves a part past its full
        // deflection.
        return Float.isNaN(value) ? 0f : Math.max(-1f, Math.min(1f, value));
    }

}
