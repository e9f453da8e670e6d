package de.synetra.propwash.osd;

import de.synetra.propwash.video.FisheyeLens;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Maps <b>world</b> directions (a sky mark at azimuth + elevation, or the horizon) to the OSD
 * canvas of a camera view.
 *
 * <p>Two lens models: the default <b>rectilinear</b> pinhole ({@link #setup}) and a
 * <b>fisheye</b> ({@link #setupFisheye}) whose radial mapping comes from {@link FisheyeLens} with
 * an adjustable bend.
 */
public final class OsdProjection {

  /** Points closer to the camera plane than this don't project (behind or grazing the plane). */
  private static final float MIN_DEPTH = 1.0e-4f;

  /**
   * Lower bound of the clamp, so the half angle's tangent is never zero and the focal length stays
   * finite.
   */
  private static final float MIN_FOV_DEG = 1.0f;
  /** Just under 180°, keeping the half angle below tan's pole. */
  private static final float MAX_FOV_DEG = 179.0f;

  /** Camera basis: camera-space = inverse(rotation) × world-space. */
  private final Quaternionf rotation = new Quaternionf();

  /**
   * Conjugate of the normalized rotation, so it is its inverse. It maps world to camera and is
   * rebuilt on every setup.
   */
  private final Quaternionf inverse = new Quaternionf();
  /**
   * Shared by project, screenAngle and horizon. The vector they get from toCamera is overwritten
   * by the next such call.
   */
  private final Vector3f scratch = new Vector3f();

  private float centerX;
  private float centerY;
  private float focal = 1f;
  private boolean fisheye;
  /** The fisheye lens bend passed to {@link FisheyeLens}; only meaningful while {@link #fisheye}. */
  private double bend;

  /**
   * project and horizon don't read this flag. After a failed setup they still answer with the
   * identity rotation.
   */
  private boolean valid;

  /**
   * Configures a rectilinear projection for one frame's pose and canvas. Invalid inputs (bad
   * rotation, non-finite FOV, non-positive viewport height) leave {@link #valid()} {@code false}
   * and fall back to an identity rotation.
   *
   * @param verticalFovDeg the view's vertical fov, degrees
   * @param viewHeight viewport height in pixels
   * @return this projection, for chaining
   */
  public OsdProjection setup(
      Quaternionfc cameraRotation,
      float verticalFovDeg,
      float centerX,
      float centerY,
      float viewHeight) {
    rotation.set(cameraRotation);
    // A zero or non-finite quaternion can't be normalized, so it is rejected here.
    float lenSq = rotation.lengthSquared();
    valid =
        Float.isFinite(lenSq)
            && lenSq > 1.0e-6f
            && Float.isFinite(verticalFovDeg)
            && viewHeight > 0f;
    if (valid) {
      // Normalizing first is required: the conjugate below equals the inverse only for a unit
      // quaternion.
      rotation.normalize();
    } else {
      rotation.identity();
    }
    rotation.conjugate(inverse);

    // A NaN or infinite fov falls back to 70° before clamping.
    float fov =
        Math.clamp(
            Float.isFinite(verticalFovDeg) ? verticalFovDeg : 70f, MIN_FOV_DEG, MAX_FOV_DEG);
    // Example: height 1080 at 90° gives a half angle of 45°, tan 1, so focal is 540 px.
    focal = (float) (viewHeight * 0.5 / Math.tan(Math.toRadians(fov) * 0.5));
    fisheye = false;
    bend = 0.0;
    this.centerX = centerX;
    this.centerY = centerY;
    return this;
  }

  /**
   * {@link #setup} for a fisheye pane with a bend of 0.
   *
   * @param horizontalFovDeg the view's <b>horizontal</b> fov, degrees
   */
  public OsdProjection setupFisheye(
      Quaternionfc cameraRotation,
      float horizontalFovDeg,
      float centerX,
      float centerY,
      float viewWidth) {
    return setupFisheye(cameraRotation, horizontalFovDeg, 0f, centerX, centerY, viewWidth);
  }

  /**
   * Configures a fisheye projection with the given lens {@code bend} (clamped to [-1, 1], 0 when
   * not finite). The focal length is chosen so that half the horizontal fov maps to half the
   * viewport width.
   */
  public OsdProjection setupFisheye(
      Quaternionfc cameraRotation,
      float horizontalFovDeg,
      float bend,
      float centerX,
      float centerY,
      float viewWidth) {
    // Passes the width as the height so setup validates it. Its rectilinear focal is replaced
    // below.
    setup(cameraRotation, 90f, centerX, centerY, viewWidth); // vertical fov is replaced below
    float fov =
        Math.clamp(
            Float.isFinite(horizontalFovDeg) ? horizontalFovDeg : 120f, MIN_FOV_DEG, MAX_FOV_DEG);
    valid = valid && viewWidth > 0f;
    // Kept as a double for FisheyeLens. A NaN bend becomes 0 and ±Infinity clamps to ±1.
    this.bend = Float.isFinite(bend) ? Math.clamp(bend, -1.0f, 1.0f) : 0.0;
    // The lens radius at half the fov lands at half the width, e.g. 960 px from center on a 1920
    // px pane.
    focal = (float) (viewWidth * 0.5 / FisheyeLens.map(Math.toRadians(fov * 0.5), this.bend));
    fisheye = true;
    return this;
  }

  /** The lens bend in effect for the last {@link #setupFisheye} call (0 after {@link #setup}). */
  public double bend() {
    return bend;
  }

  /** Whether the last setup was a fisheye projection. */
  public boolean fisheye() {
    return fisheye;
  }

  /**
   * The camera's world rotation from yaw, pitch and roll in degrees, written into {@code dest}.
   */
  public static Quaternionf cameraRotation(
      double yRotDeg, double xRotDeg, double rollDeg, Quaternionf dest) {
    // Yaw 0 rotates by π about Y, so the camera's −Z view axis points toward world +Z. Pitch and
    // roll are applied negated.
    return dest.rotationYXZ(
        (float) (Math.PI - Math.toRadians(yRotDeg)),
        (float) -Math.toRadians(xRotDeg),
        (float) -Math.toRadians(rollDeg));
  }

  public boolean valid() {
    return valid;
  }

  /** The focal length of the last setup call, in pixels. */
  public float focal() {
    return focal;
  }

  public float centerX() {
    return centerX;
  }

  public float centerY() {
    return centerY;
  }

  /** Rotates a world-space direction into the camera frame (looking down −Z, +X right, +Y up). */
  public Vector3f toCamera(double dx, double dy, double dz, Vector3f dest) {
    return inverse.transform(dest.set((float) dx, (float) dy, (float) dz));
  }

  /**
   * Projects a world-space direction to OSD coordinates. Returns {@code false} when the direction
   * is not in front of the camera (then {@code out} is untouched) or projects to non-finite
   * coordinates.
   */
  public boolean project(double dx, double dy, double dz, Vector2f out) {
    Vector3f c = toCamera(dx, dy, dz, scratch);
    // The camera looks down −Z, so points in front have negative z.
    float depth = -c.z;
    // Written negated so a NaN depth is rejected too.
    if (!(depth > MIN_DEPTH)) {
      return false;
    }
    if (fisheye) {
      float lateral = (float) Math.sqrt(c.x * c.x + c.y * c.y);
      // Guards the division by lateral. An on-axis point has c.x and c.y near 0 and lands at the
      // center either way.
      float stretch =
          lateral < 1.0e-7f
              ? focal / depth
              : focal * (float) FisheyeLens.map(Math.atan2(lateral, depth), bend) / lateral;
      // Screen y grows downward, so camera +Y is subtracted.
      out.set(centerX + stretch * c.x, centerY - stretch * c.y);
    } else {
      out.set(centerX + focal * c.x / depth, centerY - focal * c.y / depth);
    }
    // out may already hold the non-finite values when this returns false.
    return Float.isFinite(out.x) && Float.isFinite(out.y);
  }

  /**
   * Screen bearing (x right, y down) of a world direction around the canvas center. Unlike
   * {@link #project} it answers for directions behind the view plane too. A direction exactly on
   * the view axis answers π/2 when behind the camera and 0 when in front.
   */
  public float screenAngle(double dx, double dy, double dz) {
    Vector3f c = toCamera(dx, dy, dz, scratch);
    // A direction on the view axis has no bearing, so a fixed answer is returned.
    if (Math.abs(c.x) < 1.0e-6f && Math.abs(c.y) < 1.0e-6f) {
      return c.z > 0f ? (float) (Math.PI / 2.0) : 0f;
    }
    // y is negated to make the bearing screen-down.
    return (float) Math.atan2(-c.y, c.x);
  }

  /** Result of {@link #horizon}: where and how the world horizon crosses the canvas. */
  public static final class Horizon {
    /** Canvas position of the horizon point nearest the view axis. */
    public float x;

    public float y;
    /** Line angle relative to screen-horizontal (atan2(x, y) of world up in camera space). */
    public float angle;
    /** Unit vector, screen-down coordinates, toward the sky. */
    public float skyX;

    public float skyY;
    /** Whether world up points down in the camera frame. */
    public boolean upsideDown;
  }

  /**
   * Where the world horizon (the great circle orthogonal to gravity) crosses the canvas: the
   * point nearest the camera's axis, the line's angle, and the screen direction toward the sky.
   * In fisheye mode the point is mapped through the lens.
   *
   * @return {@code false} when world up projects onto the view axis (looking straight up or down)
   *     or the result is not finite
   */
  public boolean horizon(Horizon out) {
    Vector3f n = toCamera(0.0, 1.0, 0.0, scratch); // world up in camera space
    // Zero when world up lies along the view axis, e.g. when looking straight up or down.
    float m2 = n.x * n.x + n.y * n.y; // squared in-plane length of world up
    if (m2 < 1.0e-8f) {
      return false;
    }
    // Horizon point nearest the view axis, on the z = -1 image plane.
    float px = n.z * n.x / m2;
    float py = n.z * n.y / m2;
    if (fisheye) { // remap the rectilinear radius through the lens
      float r = (float) Math.sqrt(px * px + py * py);
      // At depth 1, atan(r) is the angle off the axis, which the lens maps to a radius.
      float k = r < 1.0e-7f ? 1f : (float) FisheyeLens.map(Math.atan(r), bend) / r;
      px *= k;
      py *= k;
    }
    out.x = centerX + focal * px;
    out.y = centerY - focal * py;
    // 0 when world up points straight up the screen.
    out.angle = (float) Math.atan2(n.x, n.y);
    float inv = (float) (1.0 / Math.sqrt(m2));
    out.skyX = n.x * inv;
    // Negated because screen y grows downward.
    out.skyY = -n.y * inv;
    out.upsideDown = n.y < 0f;
    return Float.isFinite(out.x) && Float.isFinite(out.y);
  }

  /**
   * The horizontal unit world direction of the view ray through the horizon point, written into
   * {@code dest}. {@code false} when the point lies at or past the fisheye's 90° limit or the ray
   * has no horizontal part.
   */
  public boolean horizonAzimuth(Horizon horizon, Vector3f dest) {
    // Inverts project: canvas offset back to image-plane coordinates.
    float u = (horizon.x - centerX) / focal;
    float v = (centerY - horizon.y) / focal;
    if (fisheye) { // undo the lens mapping back onto the rectilinear image plane
      float r = (float) Math.sqrt(u * u + v * v);
      double theta = FisheyeLens.unmap(r, bend);
      // tan has its pole at 90°. The negated test also rejects NaN.
      if (!(theta < Math.PI / 2.0)) {
        return false;
      }
      float k = r < 1.0e-7f ? 1f : (float) (Math.tan(theta) / r);
      u *= k;
      v *= k;
    }
    // Camera ray (u, v, -1) into world space, keeping only its horizontal part.
    rotation.transform(dest.set(u, v, -1f));
    dest.y = 0f;
    float len = dest.length();
    if (len < 1.0e-6f) {
      return false;
    }
    dest.div(len);
    return true;
  }

  /** Projects the world direction at a horizontal azimuth and an elevation above the horizon. */
  public boolean projectElevation(Vector3f azimuth, double elevationDeg, Vector2f out) {
    double el = Math.toRadians(elevationDeg);
    double c = Math.cos(el);
    // cos² + sin² = 1, so this is a unit direction when azimuth is a unit horizontal vector.
    // azimuth.y is ignored.
    return project(azimuth.x * c, Math.sin(el), azimuth.z * c, out);
  }
}
