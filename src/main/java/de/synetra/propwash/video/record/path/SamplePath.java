package de.synetra.propwash.video.record.path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joml.Quaterniond;

/**
 * A bundled sample flight, stored as a small binary resource.
 *
 * <p>File format, version 1, big-endian:</p>
 * <pre>
 * int   magic    'PWFP'
 * int   version
 * int   count
 * double originX, originY, originZ      (samples are offsets from this point)
 * float data[count * 9]                 x y z qx qy qz qw fov</pre>
 *
 * <p>The origin is kept separate from the per-tick position so the deltas stay small
 * enough for a float to represent without visible quantisation.</p>
 */
public final class SamplePath {

    public static final String RESOURCE = "assets/propwash/flashback/sample_flight.bin";
    public static final int MAGIC = 0x50574650; // "PWFP"
    public static final int VERSION = 1;

    /** Largest tick count accepted when reading. */
    public static final int MAX_TICKS = 6000;

    private SamplePath() {
    }

    public static List<TickPose> read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC || data.readInt() != VERSION) {
            throw new IOException("not a Propwash sample flight");
        }
        int count = data.readInt();
        // Checked before any allocation, so a corrupt count cannot size the list.
        if (count < 2 || count > MAX_TICKS) {
            throw new IOException("bad length " + count);
        }
        double ox = data.readDouble();
        double oy = data.readDouble();
        double oz = data.readDouble();
        List<TickPose> poses = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // A float offset is added to the double origin, so far-out positions keep their
            // precision.
            double x = ox + data.readFloat();
            double y = oy + data.readFloat();
            double z = oz + data.readFloat();
            // Normalised because float rounding leaves the stored quaternion slightly off unit
            // length.
            Quaterniond q = new Quaterniond(data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat())
                    .normalize();
            double fov = data.readFloat();
            // The file stores no ticks, so poses are renumbered from 0.
            poses.add(new TickPose(i, x, y, z, q, fov));
        }
        return poses;
    }

    public static void write(OutputStream out, List<TickPose> poses) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(poses.size());
        // The first pose is the origin, so its own offsets are written as zero. Only files with 2
        // to MAX_TICKS poses read back.
        TickPose origin = poses.getFirst();
        data.writeDouble(origin.x());
        data.writeDouble(origin.y());
        data.writeDouble(origin.z());
        for (TickPose pose : poses) {
            data.writeFloat((float) (pose.x() - origin.x()));
            data.writeFloat((float) (pose.y() - origin.y()));
            data.writeFloat((float) (pose.z() - origin.z()));
            Quaterniond q = pose.rotation();
            data.writeFloat((float) q.x);
            data.writeFloat((float) q.y);
            data.writeFloat((float) q.z);
            data.writeFloat((float) q.w);
            data.writeFloat((float) pose.fov());
        }
        // Flushed but not closed; the stream stays with the caller.
        data.flush();
    }

    public static List<TickPose> load() throws IOException {
        // Class lookup needs the leading slash to be absolute; the ClassLoader fallback takes the
        // path without it.
        InputStream in = SamplePath.class.getResourceAsStream("/" + RESOURCE);
        if (in == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            in = loader == null ? null : loader.getResourceAsStream(RESOURCE);
        }
        if (in == null) {
            throw new IOException("missing " + RESOURCE);
        }
        // The stream is closed whether reading succeeds or throws.
        try (InputStream stream = in) {
            return read(stream);
        }
    }
}
