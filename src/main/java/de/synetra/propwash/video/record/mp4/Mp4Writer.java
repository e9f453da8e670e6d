package de.synetra.propwash.video.record.mp4;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Writes a non-fragmented MP4 file: H.264 video in an {@code avc1}
 * sample entry, plus an optional MPEG-4 audio track in an {@code mp4a} entry.
 * Samples are appended to a single {@code mdat}; the {@code moov} (with the
 * sample tables) is written at {@link #finish()} after the mdat.
 *
 * <p>Layout: {@code ftyp} + one {@code mdat} + {@code moov}. Every sample is
 * its own chunk.
 */
public final class Mp4Writer implements Closeable {

    private static final long EPOCH_OFFSET = 2082844800L; // secs 1904 -> 1970
    private static final int MDAT_HEADER = 16;             // 64-bit-size form

    /** Movie timescale (ticks per second) for the mvhd, tkhd and elst durations. */
    public static final int MOVIE_TIMESCALE = 1000;

    private static final int VIDEO_TRACK = 1;
    private static final int AUDIO_TRACK = 2;
    private static final int OBJECT_TYPE_MPEG4_AUDIO = 0x40;
    private static final int STREAM_TYPE_AUDIO = 0x05;

    private final Path path;
    private final FileChannel channel;
    private final int width;
    private final int height;
    private final int timescale;
    private byte[] sps;
    private byte[] pps;
    private final String compressor;
    private final long created; // creation time, seconds since 1904

    private final long mdatStart;
    private final Track video = new Track();
    private Track audio;            // null => video-only file
    private int audioRate;
    private int audioChannels;
    private byte[] audioConfig = new byte[0]; // decoder-specific info for the esds
    private long audioBitrate;                // lower bound for the esds max bitrate
    /** Media time (in audio samples) where the audio edit starts. */
    private long audioMediaStart;
    /** Presented audio samples; -1 means all written audio. */
    private long audioPresented = -1;
    private long position;          // bytes written so far
    private boolean finished;

    /**
     * Per-sample parallel arrays: absolute offsets, sizes and durations in the track's media
     * timescale. Sync entries are 1-based sample numbers. Totals are kept as samples are added.
     */
    private static final class Track {
        long[] offsets = new long[1024];
        int[] sizes = new int[1024];
        int[] durations = new int[1024];
        int[] syncs = new int[64];
        int samples;
        int syncCount;
        long durationTicks;
        long bytes;

        void add(long offset, int size, int duration, boolean sync) {
            // All three per-sample arrays grow together by doubling, while syncs grows on its own.
            if (samples == sizes.length) {
                int grown = sizes.length * 2;
                offsets = Arrays.copyOf(offsets, grown);
                sizes = Arrays.copyOf(sizes, grown);
                durations = Arrays.copyOf(durations, grown);
            }
            offsets[samples] = offset;
            sizes[samples] = size;
            durations[samples] = duration;
            samples++;
            durationTicks += duration;
            bytes += size;
            if (sync) {
                if (syncCount == syncs.length) {
                    syncs = Arrays.copyOf(syncs, syncs.length * 2);
                }
                // Stores the sample count after the increment, so a sync third sample is recorded
                // as 3.
                syncs[syncCount++] = samples; // 1-based, per spec
            }
        }
    }

    /**
     * @param sps SPS NAL unit; profile, compatibility and level are read
     *     from bytes 1..3 for the avcC
     * @param pps PPS NAL unit
     * @param compressor compressor name for the sample entry; only the first
     *     31 bytes are stored
     */
    public Mp4Writer(Path path, int width, int height, int timescale,
            byte[] sps, byte[] pps, String compressor) throws IOException {
        this.path = path;
        this.width = width;
        this.height = height;
        this.timescale = timescale;
        // Callers keep their own references; their later changes must not
        // reach the writer.
        this.sps = sps.clone();
        this.pps = pps.clone();
        this.compressor = compressor;
        this.created = System.currentTimeMillis() / 1000 + EPOCH_OFFSET;
        this.channel = FileChannel.open(path,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);

        byte[] ftyp = new BoxBuilder()
                .open("ftyp").fourCc("isom").u32(0x200)
                .fourCc("isom").fourCc("iso2").fourCc("avc1").fourCc("mp41")
                .close().toByteArray();
        write(ftyp);

        mdatStart = position;
        // placeholder header with 64-bit size; patched at finish()
        byte[] mdatHeader = new BoxBuilder()
                .u32(1).fourCc("mdat").u64(MDAT_HEADER).toByteArray();
        write(mdatHeader);
    }

    /** Output file path. */
    public Path path() {
        return path;
    }

    /** Video samples written so far. */
    public int samples() {
        return video.samples;
    }

    /** Total video duration in video-timescale ticks. */
    public long durationTicks() {
        return video.durationTicks;
    }

    /** Video ticks per second. */
    public int timescale() {
        return timescale;
    }

    /** Bytes written to the file so far. */
    public long bytesWritten() {
        return position;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public int audioSamples() {
        return audio == null ? 0 : audio.samples;
    }

    public long audioDurationTicks() {
        return audio == null ? 0 : audio.durationTicks;
    }

    /**
     * Adds the single audio track. Must happen before the first audio sample.
     *
     * @param sampleRate audio rate in Hz, also the audio media timescale
     * @param channels channel count
     * @param decoderConfig decoder-specific info for the esds
     * @param averageBitrate lower bound for the esds max bitrate, may be 0
     */
    public void addAudioTrack(int sampleRate, int channels, byte[] decoderConfig,
            long averageBitrate) {
        if (audio != null || finished) {
            throw new IllegalStateException("audio track already added or file finished");
        }
        // A non-positive rate would make the esds and duration math meaningless, and the esds
        // needs a non-empty decoder config.
        if (sampleRate <= 0 || channels <= 0 || decoderConfig.length == 0) {
            throw new IllegalArgumentException(
                    "bad audio track " + sampleRate + " Hz, " + channels + " ch");
        }
        audio = new Track();
        audioRate = sampleRate;
        audioChannels = channels;
        audioConfig = decoderConfig.clone();
        audioBitrate = averageBitrate;
    }

    /** True once usable parameter sets are known: the SPS must hold the
     *  bytes the avcC reads (indices 1..3) and the PPS must not be empty. */
    public boolean hasParameterSets() {
        return sps.length >= 4 && pps.length >= 1;
    }

    /**
     * Replaces the active parameter sets. The avcC is built from whatever
     * is active when the moov is written (finish()), so the latest set
     * describes the whole file.
     */
    public void parameterSets(byte[] sps, byte[] pps) {
        if (finished) {
            throw new IllegalStateException("finished");
        }
        if (sps.length < 4 || pps.length < 1) {
            throw new IllegalArgumentException(
                    "bad parameter sets " + sps.length + "/" + pps.length);
        }
        this.sps = sps.clone();
        this.pps = pps.clone();
    }

    /** Sets the audio edit: presentation starts {@code mediaStart} samples
     *  into the audio media and spans {@code presentedSamples} samples,
     *  capped by the audio actually written. Call before {@link #finish()}. */
    public void setAudioPresentation(long mediaStart, long presentedSamples) {
        if (mediaStart < 0 || presentedSamples < 0) {
            throw new IllegalArgumentException(
                    "presentation " + mediaStart + "/" + presentedSamples);
        }
        this.audioMediaStart = mediaStart;
        this.audioPresented = presentedSamples;
    }

    /** Appends one video sample with the given duration in video ticks. */
    public void writeSample(byte[] data, int duration, boolean sync) throws IOException {
        append(video, data, duration, sync);
    }

    /** Appends one audio sample with the given duration in audio samples. */
    public void writeAudioSample(byte[] data, int duration) throws IOException {
        if (audio == null) {
            throw new IllegalStateException("no audio track");
        }
        // Every audio sample is marked sync; decode dependencies are expressed by the roll group
        // instead.
        append(audio, data, duration, true);
    }

    private void append(Track track, byte[] unit, int duration, boolean sync) throws IOException {
        if (finished) {
            throw new IllegalStateException("finished");
        }
        // A zero duration would make stts and the sync-free duration totals misleading.
        if (duration <= 0) {
            throw new IllegalArgumentException("duration " + duration);
        }
        // Offsets are absolute file positions; tables() picks stco or co64.
        track.add(position, unit.length, duration, sync);
        write(unit);
    }

    /**
     * Patches the mdat size, writes the moov box and closes the file.
     *
     * @throws IOException on write failure or missing parameter sets
     */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        // This check happens before finished is set, so after this exception parameter sets can
        // still be supplied and finish() retried.
        if (!hasParameterSets()) {
            throw new IOException("no SPS/PPS");
        }
        // This is set before anything is written, so appends throw from here on and a second call
        // returns at once.
        finished = true;

        long mdatSize = position - mdatStart;
        ByteBuffer size = ByteBuffer.allocate(8).putLong(0, mdatSize);
        // Patches the 64-bit largesize, which sits 8 bytes past the mdat start after the size-1
        // marker and the type. The size counts the 16-byte header, so an mdat with no samples gets
        // size 16.
        channel.write(size, mdatStart + 8);

        write(moov());
        channel.force(true);
        channel.close();
        closed = true;
    }

    /** Set once the channel has been closed. */
    private boolean closed;

    /**
     * Marks the writer finished so that no further samples are accepted,
     * closes it and deletes the partial file.
     */
    public void abort() {
        // Setting finished makes any later append throw even though close() does not touch the
        // flag.
        finished = true;
        try {
            close();
        } catch (IOException ignored) {
            // best effort
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // best effort
        }
    }

    @Override
    public void close() throws IOException {
        // Shared with finish() so the channel closes only once. Closing without finish() leaves
        // the mdat size and the moov unwritten.
        if (!closed) {
            closed = true;
            channel.close();
        }
    }

    /**
     * Writes at the tracked absolute offset and loops, because a single channel write may take
     * fewer bytes than given.
     */
    private void write(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            position += channel.write(buffer, position);
        }
    }

    private boolean audioPresent() {
        return audio != null && audio.samples > 0;
    }

    private long audioPresentedSamples() {
        if (audio == null) {
            return 0;
        }
        // Clamped at 0 when the edit starts past the written audio. For example, 48000 written
        // samples with a start of 1024 give 46976 available, and a presentation of 40000 then
        // yields 40000.
        long available = Math.max(0, audio.durationTicks - audioMediaStart);
        return audioPresented < 0 ? available
                : Math.min(available, audioPresented);
    }

    /** Movie-timescale duration of the presented audio, rounded down. */
    private long audioMovieDuration() {
        // Continuing that example at 48000 Hz, 46976 samples give 46976000 / 48000 = 978 ms. The
        // max(1, ...) guards against division by zero.
        return audioPresentedSamples() * MOVIE_TIMESCALE / Math.max(1, audioRate);
    }

    private byte[] moov() {
        // For example, 270000 ticks at a timescale of 90000 give 3000 ms.
        long videoMovie = video.durationTicks * MOVIE_TIMESCALE / Math.max(1, timescale);
        boolean hasAudio = audioPresent();
        // The movie lasts as long as its longer track.
        long movieDuration = hasAudio
                ? Math.max(videoMovie, audioMovieDuration()) : videoMovie;
        // version 0 boxes hold 32-bit times; use 0 if the time doesn't fit
        long created = this.created <= 0xFFFFFFFFL ? this.created : 0;
        BoxBuilder b = new BoxBuilder();
        b.open("moov");
        b.full("mvhd", 0, 0)
                .u32(created).u32(created).u32(MOVIE_TIMESCALE).u32(movieDuration)
                .u32(0x10000).u16(0x100).zeros(10).matrix().zeros(24)
                // next track ID
                .u32(hasAudio ? 3 : 2)
                .close();
        videoTrak(b, created, videoMovie);
        if (hasAudio) {
            audioTrak(b, created);
        }
        b.close();
        return b.toByteArray();
    }

    private void videoTrak(BoxBuilder b, long created, long movieDuration) {
        b.open("trak");
        b.full("tkhd", 0, 3) // enabled | in movie
                .u32(created).u32(created).u32(VIDEO_TRACK).u32(0).u32(movieDuration)
                .zeros(8).u16(0).u16(0).u16(0).u16(0)
                .matrix().u32((long) width << 16).u32((long) height << 16)
                .close();
        b.open("mdia");
        b.full("mdhd", 0, 0).u32(created).u32(created).u32(timescale)
                .u32(video.durationTicks).u16(0x55C4).u16(0).close(); // lang "und"
        b.full("hdlr", 0, 0).u32(0).fourCc("vide").zeros(12)
                .bytes("Propwash Video\0".getBytes(StandardCharsets.US_ASCII)).close();
        b.open("minf");
        b.full("vmhd", 0, 1).u16(0).u16(0).u16(0).u16(0).close();
        dinf(b);
        b.open("stbl");
        videoStsd(b);
        tables(b, video, true);
        b.close(); // stbl
        b.close(); // minf
        b.close(); // mdia
        b.close(); // trak
    }

    private void audioTrak(BoxBuilder b, long created) {
        Track track = audio;
        // tkhd and elst duration: the presented audio in movie timescale
        long presented = audioMovieDuration();
        b.open("trak");
        // Audio volume 0x100 is 1.0 in 8.8 fixed point, and the width and height are 0.
        b.full("tkhd", 0, 3)
                .u32(created).u32(created).u32(AUDIO_TRACK).u32(0).u32(presented)
                .zeros(8).u16(0).u16(0).u16(0x100).u16(0)
                .matrix().u32(0).u32(0)
                .close();
        // single edit starting at audioMediaStart in the media, rate 1
        b.open("edts");
        // The segment duration is in movie ticks and media_time is in audio samples, because the
        // mdhd timescale is the sample rate. Rate 1.0 is written as 16.16 fixed point (u16 1, u16
        // 0).
        b.full("elst", 0, 0).u32(1).u32(presented).u32(audioMediaStart).u16(1).u16(0).close();
        b.close();
        b.open("mdia");
        b.full("mdhd", 0, 0).u32(created).u32(created).u32(audioRate)
                .u32(track.durationTicks).u16(0x55C4).u16(0).close();
        b.full("hdlr", 0, 0).u32(0).fourCc("soun").zeros(12)
                .bytes("Propwash Audio\0".getBytes(StandardCharsets.US_ASCII)).close();
        b.open("minf");
        b.full("smhd", 0, 0).u16(0).u16(0).close();
        dinf(b);
        b.open("stbl");
        audioStsd(b, track);
        tables(b, track, false);
        // 'roll' group with roll_distance -1 for every sample: each sample
        // needs one preceding sample decoded first
        b.full("sgpd", 1, 0).fourCc("roll").u32(2).u32(1).u16(0xFFFF).close();
        // One run covers all samples and points at group description 1.
        b.full("sbgp", 0, 0).fourCc("roll").u32(1).u32(track.samples).u32(1).close();
        b.close();
        b.close();
        b.close();
        b.close();
    }

    // data reference: the media data is in this same file (url flag 1)
    private static void dinf(BoxBuilder b) {
        b.open("dinf");
        // The entry count is 1, and the url box below is the single entry; the following closes
        // finish dref, then dinf.
        b.full("dref", 0, 0).u32(1);
        b.full("url ", 0, 1).close();
        b.close();
        b.close();
    }

    private static void tables(BoxBuilder b, Track track, boolean withSyncTable) {
        stts(b, track);
        // Leaves out stss when every sample is sync, because a missing stss means all samples are
        // sync. Audio never gets one.
        if (withSyncTable && track.syncCount < track.samples) {
            b.full("stss", 0, 0).u32(track.syncCount);
            for (int i = 0; i < track.syncCount; i++) {
                b.u32(track.syncs[i]);
            }
            b.close();
        }
        // A single entry with one sample per chunk and description index 1 matches the rule that
        // every sample is its own chunk.
        b.full("stsc", 0, 0).u32(1).u32(1).u32(1).u32(1).close();
        b.full("stsz", 0, 0).u32(0).u32(track.samples);
        for (int i = 0; i < track.samples; i++) {
            b.u32(track.sizes[i]);
        }
        b.close();
        // Chunk offset box: 32-bit stco while the last offset fits, 64-bit
        // co64 beyond; offsets only grow, so the last one decides.
        boolean wide = track.samples > 0 && track.offsets[track.samples - 1] > 0xFFFFFFFFL;
        if (wide) {
            b.full("co64", 0, 0).u32(track.samples);
            for (int i = 0; i < track.samples; i++) {
                b.u64(track.offsets[i]);
            }
        } else {
            b.full("stco", 0, 0).u32(track.samples);
            for (int i = 0; i < track.samples; i++) {
                b.u32(track.offsets[i]);
            }
        }
        b.close();
    }

    private void videoStsd(BoxBuilder b) {
        b.full("stsd", 0, 0).u32(1);
        // visual sample entry
        b.open("avc1").zeros(6).u16(1).u16(0).u16(0).zeros(12)
                .u16(width).u16(height).u32(0x480000).u32(0x480000).u32(0).u16(1);
        byte[] name = compressor.getBytes(StandardCharsets.US_ASCII);
        // compressorname is a length byte plus 31 padded bytes, so a 40-byte name is cut to 31.
        // Characters outside US-ASCII become '?'.
        int nameLength = Math.min(31, name.length);
        b.u8(nameLength).bytes(Arrays.copyOf(name, nameLength)).zeros(31 - nameLength);
        // Depth 0x18 is 24-bit color, and pre_defined is -1.
        b.u16(0x18).u16(0xFFFF);
        // avcC from the active sets
        b.open("avcC").u8(1).u8(sps[1] & 0xFF).u8(sps[2] & 0xFF).u8(sps[3] & 0xFF)
                .u8(0xFF).u8(0xE1)
                .u16(sps.length).bytes(sps).u8(1).u16(pps.length).bytes(pps);
        int profile = sps[1] & 0xFF;
        // These High profiles require the extra chroma and bit-depth fields at the end of the
        // avcC.
        if (profile == 100 || profile == 110 || profile == 122 || profile == 144) {
            // chroma 4:2:0, 8-bit luma and chroma, no SPS extensions
            b.u8(0xFD).u8(0xF8).u8(0xF8).u8(0);
        }
        b.close();
        // colr: BT.709 primaries, transfer and matrix, limited range
        b.open("colr").fourCc("nclx").u16(1).u16(1).u16(1).u8(0x00).close();
        // pixel aspect 1:1
        b.open("pasp").u32(1).u32(1).close();
        b.close();
        b.close();
    }

    private void audioStsd(BoxBuilder b, Track track) {
        b.full("stsd", 0, 0).u32(1);
        // The sample rate is stored as 16.16 fixed point, and the sample size is 16.
        b.open("mp4a").zeros(6).u16(1).zeros(8).u16(audioChannels).u16(16).u16(0).u16(0)
                .u32((long) audioRate << 16);
        // esds: buffer size from the largest sample, average bitrate from
        // the written data, max bitrate at least the configured hint
        int maxSize = 0;
        for (int i = 0; i < track.samples; i++) {
            maxSize = Math.max(maxSize, track.sizes[i]);
        }
        // Whole seconds, rounded down and at least 1. For example, 24000 bytes over 96000 samples
        // at 48000 Hz give 2 s and an average of 96000 bit/s.
        long seconds = Math.max(1, track.durationTicks / Math.max(1, audioRate));
        long avg = track.bytes * 8 / seconds;
        long peak = Math.max(avg, audioBitrate);
        int specific = audioConfig.length;
        // The 13 fixed DecoderConfigDescriptor bytes plus a 5-byte header for the decoder-specific
        // info. The es total adds ES_ID and flags (3), two 5-byte headers and the 1-byte SLConfig
        // body.
        int decoderConfigDescriptor = 13 + 5 + specific;
        int sl = 1;
        int es = 3 + 5 + decoderConfigDescriptor + 5 + sl;
        b.full("esds", 0, 0);
        descriptor(b, 0x03, es);
        // The ES_ID reuses the audio track ID, and the flags are 0.
        b.u16(AUDIO_TRACK).u8(0);
        descriptor(b, 0x04, decoderConfigDescriptor);
        // streamType << 2 with upStream 0 and reserved bit 1. bufferSizeDB is 24 bits, written as
        // a high byte and a low u16.
        b.u8(OBJECT_TYPE_MPEG4_AUDIO).u8((STREAM_TYPE_AUDIO << 2) | 1)
                .u8(maxSize >>> 16).u16(maxSize & 0xFFFF)
                .u32(peak).u32(avg);
        descriptor(b, 0x05, specific);
        b.bytes(audioConfig);
        descriptor(b, 0x06, 1);
        b.u8(2); // SLConfig: predefined = 2
        b.close();
        b.close(); // mp4a
        b.close(); // stsd
    }

    /**
     * Always uses the 4-byte length form, with 7 bits per byte and the continuation bit set on the
     * first three. Lengths must stay below 2^28. For example, a length of 20 is written as 80 80
     * 80 14.
     */
    private static void descriptor(BoxBuilder b, int tag, int length) {
        b.u8(tag)
                .u8(0x80 | ((length >>> 21) & 0x7F))
                .u8(0x80 | ((length >>> 14) & 0x7F))
                .u8(0x80 | ((length >>> 7) & 0x7F))
                .u8(length & 0x7F);
    }

    /**
     * Run-length encodes the durations; the entry count is counted first because it precedes the
     * entries. For example, durations 3000, 3000, 3001 become (2, 3000) and (1, 3001).
     */
    private static void stts(BoxBuilder b, Track track) {
        int entries = 0;
        for (int i = 0; i < track.samples; i++) {
            if (i == 0 || track.durations[i] != track.durations[i - 1]) {
                entries++;
            }
        }
        b.full("stts", 0, 0).u32(entries);
        for (int i = 0; i < track.samples; ) {
            int j = i;
            while (j < track.samples && track.durations[j] == track.durations[i]) {
                j++;
            }
            b.u32(j - i).u32(track.durations[i]);
            i = j;
        }
        b.close();
    }
}
