/*
 * Checks an MP4 file's structure and extracts its video and audio properties into an Mp4Info. read
 * scans the top-level boxes straight from the file, recording the mdat byte range and loading the
 * moov body into memory. parseChildren then walks moov recursively and hands boxes inside each
 * trak to parseTrackBox, which fills the Track held in Parsed.current. After that, the sample
 * tables of the first video track and of the first sound track, if any, are checked against the
 * mdat range. The first eight and the last video samples are then scanned for well-formed NAL
 * length prefixes before the result is assembled. Every structural problem surfaces as an
 * IOException.
 */
package de.synetra.propwash.video.record.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the file structure and reads back the properties the checks
 * care about. Only understands a narrow shape (one sample per chunk,
 * avc1/avcC video, mp4a audio); it is not a general MP4 parser.
 */
public final class Mp4Reader {

    /**
     * Upper bound on the moov box, which also keeps its size within int range for the buffer
     * allocation.
     */
    private static final int MAX_META = 64 * 1024 * 1024;
    /**
     * MPEG-4 descriptor tags found inside esds: ES_Descriptor, DecoderConfigDescriptor and
     * DecoderSpecificInfo.
     */
    private static final int TAG_ES = 3;
    private static final int TAG_DECODER_CONFIG = 4;
    private static final int TAG_DECODER_SPECIFIC = 5;

    private Mp4Reader() {
    }

    public static Mp4Info read(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long fileSize = channel.size();
            List<String> topLevel = new ArrayList<>();
            long mdatStart = -1;
            long mdatEnd = -1;
            ByteBuffer moov = null;
            long offset = 0;
            while (offset < fileSize) {
                // Sixteen bytes cover both the 8-byte header and the 64-bit largesize form. Near
                // the end of the file fewer bytes arrive, and the flip in readFully leaves the
                // limit at the count actually read.
                ByteBuffer header = ByteBuffer.allocate(16);
                readFully(channel, header, offset, (int) Math.min(16, fileSize - offset));
                if (header.limit() < 8) {
                    throw new IOException("truncated box header at " + offset);
                }
                // The size field is unsigned 32-bit; 1 means a 64-bit size follows the type, and 0
                // means the box runs to the end of the file.
                long size = header.getInt(0) & 0xFFFFFFFFL;
                String type = fourCc(header, 4);
                int headerLength = 8;
                if (size == 1) {
                    if (header.limit() < 16) {
                        throw new IOException("truncated large box at " + offset);
                    }
                    size = header.getLong(8);
                    headerLength = 16;
                } else if (size == 0) {
                    size = fileSize - offset; // box runs to end of file
                }
                // Rejecting boxes smaller than their header or reaching past the file end makes
                // offset advance by at least 8 bytes and stay within the file.
                if (size < headerLength || offset + size > fileSize) {
                    throw new IOException("box " + type + " at " + offset
                            + " has invalid size " + size);
                }
                topLevel.add(type);
                // A later mdat replaces the recorded range, and samples are checked only against
                // the last one seen.
                if (type.equals("mdat")) {
                    mdatStart = offset + headerLength;
                    mdatEnd = offset + size;
                } else if (type.equals("moov")) {
                    if (size > MAX_META) {
                        throw new IOException("moov too large");
                    }
                    // Only the moov body is kept, so every child offset computed below is relative
                    // to this buffer, not to the file.
                    moov = ByteBuffer.allocate((int) (size - headerLength));
                    readFully(channel, moov, offset + headerLength, moov.capacity());
                }
                offset += size;
            }
            if (moov == null) {
                throw new IOException("no moov box");
            }
            if (mdatStart < 0) {
                throw new IOException("no mdat box");
            }

            Parsed parsed = new Parsed();
            // Parsed.current starts as null, so track-level boxes are applied only while a trak is
            // being walked.
            parseChildren(moov, 0, moov.limit(), parsed, "moov");
            // The first track whose hdlr type is vide is used; any further video tracks are
            // counted but not inspected.
            Track video = parsed.track("vide");
            if (video == null) {
                throw new IOException("no video track");
            }

            // Must run before the NAL loop, which indexes offsets and sizes directly and relies on
            // them being present, equal in length and inside mdat.
            checkTables(video, mdatStart, mdatEnd);
            int brokenNalSamples = 0;
            // At most nine samples are read from disk, however long the recording; with 300
            // samples, indexes 0 to 7 and 299 are checked.
            for (int index = 0; index < video.sizes.length; index++) {
                if (index < 8 || index == video.sizes.length - 1) {
                    brokenNalSamples += checkNals(channel, video.offsets[index], video.sizes[index]);
                }
            }
            if (brokenNalSamples > 0) {
                throw new IOException("broken NAL length prefixes: " + brokenNalSamples);
            }

            Track audio = parsed.track("soun");
            if (audio != null) {
                checkTables(audio, mdatStart, mdatEnd);
            }

            // Audio values become zero or empty without a sound track, and the reported sample
            // rate is the audio media timescale. Without an stss box every sample counts as sync
            // and the file counts as starting with one. Otherwise the first stss entry must be 1,
            // since sync sample numbers are 1-based.
            return new Mp4Info(
                    List.copyOf(topLevel),
                    video.handler,
                    video.codec,
                    video.width,
                    video.height,
                    parsed.movieTimescale,
                    parsed.movieDuration,
                    video.mediaTimescale,
                    video.mediaDuration,
                    video.sttsTotal,
                    video.sizes.length,
                    video.syncSamples == null ? video.sizes.length : video.syncSamples.length,
                    video.syncSamples == null || (video.syncSamples.length > 0 && video.syncSamples[0] == 1),
                    video.profile,
                    video.level,
                    video.sps == null ? new byte[0] : video.sps,
                    audio == null ? "" : audio.codec,
                    audio == null ? 0 : audio.mediaTimescale,
                    audio == null ? 0 : audio.channels,
                    audio == null ? 0 : audio.mediaDuration,
                    audio == null ? 0 : audio.sizes.length,
                    audio == null ? 0 : audio.objectType,
                    audio == null ? 0 : audio.editMediaTime,
                    audio == null ? 0 : audio.editDuration,
                    audio == null ? new byte[0] : audio.decoderConfig,
                    parsed.tracks.size());
        }
    }

    /**
     * Enforces what later code needs to index samples by position: both stsz and stco or co64
     * present, equal counts, stts covering the same number of samples, and every sample's byte
     * range inside the mdat body.
     */
    private static void checkTables(Track track, long mdatStart, long mdatEnd) throws IOException {
        if (track.sizes == null || track.offsets == null) {
            throw new IOException("missing sample tables (" + track.handler + ")");
        }
        if (track.sizes.length != track.offsets.length) {
            throw new IOException("stsz/stco mismatch: " + track.sizes.length
                    + " vs " + track.offsets.length);
        }
        if (track.sttsCount != track.sizes.length) {
            throw new IOException("stts count " + track.sttsCount
                    + " vs " + track.sizes.length + " samples");
        }
        for (int index = 0; index < track.sizes.length; index++) {
            long start = track.offsets[index];
            long end = start + track.sizes[index];
            // end is exclusive, so with an mdat body of 48..1048 a sample at offset 1000 of size
            // 48 passes and size 49 fails.
            if (start < mdatStart || end > mdatEnd) {
                throw new IOException(track.handler + " sample " + index + " outside mdat");
            }
        }
    }

    /** Checks length-prefixed NAL units cover the whole sample. */
    private static int checkNals(FileChannel channel, long offset, int size) throws IOException {
        // Returns 1 for a broken sample and 0 for a good one, so read can sum the failures.
        ByteBuffer sample = ByteBuffer.allocate(size);
        readFully(channel, sample, offset, size);
        int position = 0;
        while (position < size) {
            // Each NAL unit is read with a 4-byte big-endian length prefix, so 1 to 3 leftover
            // bytes count as broken.
            if (position + 4 > size) {
                return 1;
            }
            int length = sample.getInt(position);
            // A zero, negative or overrunning length fails; with size 100 at position 0, length 96
            // ends exactly at 100 and passes, while 97 fails.
            if (length <= 0 || position + 4 + length > size) {
                return 1;
            }
            int header = sample.get(position + 4) & 0xFF;
            int nalType = header & 0x1F;
            // The H.264 NAL header needs its forbidden_zero_bit clear and a unit type from 1 to
            // 12, covering slices, SEI, parameter sets, delimiters, end markers and filler.
            if ((header & 0x80) != 0 || nalType < 1 || nalType > 12) {
                return 1;
            }
            position += 4 + length;
        }
        return 0;
    }

    /**
     * Walks sibling boxes in [start, end) of the moov buffer: container boxes recurse, mvhd fills
     * the movie fields, and any other box goes to parseTrackBox only while a trak is open.
     */
    private static void parseChildren(ByteBuffer buffer, int start, int end,
                                      Parsed parsed, String parent) throws IOException {
        int offset = start;
        while (offset < end) {
            if (offset + 8 > end) {
                throw new IOException("truncated child of " + parent);
            }
            long size = buffer.getInt(offset) & 0xFFFFFFFFL;
            String type = fourCc(buffer, offset + 4);
            int headerLength = 8;
            if (size == 1) {
                size = buffer.getLong(offset + 8);
                headerLength = 16;
            }
            // Rejecting a 64-bit size that is negative or reaches past end keeps the int cast of
            // bodyEnd within the buffer.
            if (size < headerLength || offset + size > end) {
                throw new IOException("box " + parent + "/" + type
                        + " has invalid size " + size);
            }
            int bodyStart = offset + headerLength;
            int bodyEnd = (int) (offset + size);
            // Read before the switch, so a box is attributed to the track open at its level.
            Track track = parsed.current;

            switch (type) {
                case "trak" -> {
                    Track next = new Track();
                    parsed.tracks.add(next);
                    // current is set only while the trak's children are walked and is cleared
                    // afterwards, so later moov-level boxes are not attributed to that track.
                    parsed.current = next;
                    parseChildren(buffer, bodyStart, bodyEnd, parsed, type);
                    parsed.current = null;
                }
                case "mdia", "minf", "stbl", "dinf", "edts", "udta" ->
                        parseChildren(buffer, bodyStart, bodyEnd, parsed, type);
                case "mvhd" -> {
                    // Version 1 uses 64-bit creation and modification times, which moves the
                    // timescale from body offset 12 to 20 and widens the duration to 64 bits.
                    int version = buffer.get(bodyStart) & 0xFF;
                    if (version == 1) {
                        parsed.movieTimescale = buffer.getInt(bodyStart + 20);
                        parsed.movieDuration = buffer.getLong(bodyStart + 24);
                    } else {
                        parsed.movieTimescale = buffer.getInt(bodyStart + 12);
                        parsed.movieDuration = buffer.getInt(bodyStart + 16) & 0xFFFFFFFFL;
                    }
                }
                default -> {
                    if (track != null) {
                        parseTrackBox(buffer, type, bodyStart, bodyEnd, track);
                    }
                }
            }
            // Advancing to bodyEnd skips unrecognized boxes as a whole.
            offset = bodyEnd;
        }
    }

    private static void parseTrackBox(ByteBuffer buffer, String type, int bodyStart,
                                      int bodyEnd, Track track) throws IOException {
        switch (type) {
            case "tkhd" -> {
                int version = buffer.get(bodyStart) & 0xFF;
                // Width and height are 16.16 fixed point after the matrix, and the version 1
                // layout is 12 bytes longer because of its 64-bit times and duration.
                int widthOffset = bodyStart + (version == 1 ? 88 : 76);
                // The shift drops the fraction; for example, 0x07800000 gives 1920.
                track.width = buffer.getInt(widthOffset) >>> 16;
                track.height = buffer.getInt(widthOffset + 4) >>> 16;
            }
            case "mdhd" -> {
                int version = buffer.get(bodyStart) & 0xFF;
                // mdhd shares the mvhd layout for timescale and duration in both versions.
                if (version == 1) {
                    track.mediaTimescale = buffer.getInt(bodyStart + 20);
                    track.mediaDuration = buffer.getLong(bodyStart + 24);
                } else {
                    track.mediaTimescale = buffer.getInt(bodyStart + 12);
                    track.mediaDuration = buffer.getInt(bodyStart + 16) & 0xFFFFFFFFL;
                }
            }
            case "elst" -> {
                int version = buffer.get(bodyStart) & 0xFF;
                // Only the first edit entry is read. In version 0, media_time stays signed so a -1
                // empty edit remains negative, while the duration is treated as unsigned.
                int count = buffer.getInt(bodyStart + 4);
                if (count > 0) {
                    if (version == 1) {
                        track.editDuration = buffer.getLong(bodyStart + 8);
                        track.editMediaTime = buffer.getLong(bodyStart + 16);
                    } else {
                        track.editDuration = buffer.getInt(bodyStart + 8) & 0xFFFFFFFFL;
                        track.editMediaTime = buffer.getInt(bodyStart + 12);
                    }
                }
            }
            // handler_type follows 4 bytes of version and flags and 4 bytes of pre_defined.
            case "hdlr" -> track.handler = fourCc(buffer, bodyStart + 8);
            case "stsd" -> parseStsd(buffer, bodyStart, bodyEnd, track);
            case "stts" -> {
                // Each entry is a sample count and delta pair; one entry of 300 samples with delta
                // 512 gives sttsTotal 153600 and sttsCount 300, which checkTables compares with
                // the stsz count.
                int count = buffer.getInt(bodyStart + 4);
                long total = 0;
                long samples = 0;
                for (int index = 0; index < count; index++) {
                    long sampleCount = buffer.getInt(bodyStart + 8 + index * 8) & 0xFFFFFFFFL;
                    long delta = buffer.getInt(bodyStart + 12 + index * 8) & 0xFFFFFFFFL;
                    total += sampleCount * delta;
                    samples += sampleCount;
                }
                track.sttsTotal = total;
                track.sttsCount = samples;
            }
            case "stss" -> {
                int count = buffer.getInt(bodyStart + 4);
                track.syncSamples = new int[count];
                for (int index = 0; index < count; index++) {
                    // Sync sample numbers are stored as found, 1-based.
                    track.syncSamples[index] = buffer.getInt(bodyStart + 8 + index * 4);
                }
            }
            case "stsz" -> {
                // A non-zero default size applies to every sample, and no per-sample table follows
                // it.
                int defaultSize = buffer.getInt(bodyStart + 4);
                int count = buffer.getInt(bodyStart + 8);
                track.sizes = new int[count];
                for (int index = 0; index < count; index++) {
                    track.sizes[index] = defaultSize != 0 ? defaultSize : buffer.getInt(bodyStart + 12 + index * 4);
                }
            }
            case "stco" -> {
                int count = buffer.getInt(bodyStart + 4);
                track.offsets = new long[count];
                for (int index = 0; index < count; index++) {
                    // 32-bit chunk offsets are unsigned. Because stsc allows only one sample per
                    // chunk, each chunk offset is also that sample's offset.
                    track.offsets[index] = buffer.getInt(bodyStart + 8 + index * 4) & 0xFFFFFFFFL;
                }
            }
            case "co64" -> {
                int count = buffer.getInt(bodyStart + 4);
                track.offsets = new long[count];
                for (int index = 0; index < count; index++) {
                    track.offsets[index] = buffer.getLong(bodyStart + 8 + index * 8);
                }
            }
            case "stsc" -> {
                int count = buffer.getInt(bodyStart + 4);
                for (int index = 0; index < count; index++) {
                    // samples_per_chunk is the second field of each 12-byte entry; any other value
                    // would break the one-offset-per-sample indexing used by checkTables and
                    // checkNals.
                    if (buffer.getInt(bodyStart + 12 + index * 12) != 1) {
                        throw new IOException("only one sample per chunk is supported");
                    }
                }
            }
            default -> {
                // other boxes: nothing to check
            }
        }
    }

    private static void parseStsd(ByteBuffer buffer, int bodyStart, int bodyEnd,
                                  Track track) throws IOException {
        // Only the first sample entry is read. Its codec is recorded even when the entry overruns
        // stsd, but its children are skipped in that case.
        int entries = buffer.getInt(bodyStart + 4);
        if (entries < 1) {
            throw new IOException("empty stsd");
        }
        int entryStart = bodyStart + 8;
        int entrySize = buffer.getInt(entryStart);
        track.codec = fourCc(buffer, entryStart + 4);
        if (entryStart + entrySize > bodyEnd) {
            return;
        }
        if (track.codec.equals("mp4a")) {
            parseAudioEntry(buffer, entryStart, entryStart + entrySize, track);
            return;
        }
        if (!track.codec.equals("avc1")) {
            return;
        }
        // avc1 child boxes begin after the 8-byte entry header and 78 bytes of VisualSampleEntry
        // fields.
        int children = entryStart + 8 + 78;
        int entryEnd = entryStart + entrySize;
        while (children + 8 <= entryEnd) {
            int childSize = buffer.getInt(children);
            String childType = fourCc(buffer, children + 4);
            // A child must be at least a header long and fit inside the entry, which also forces
            // the loop to advance.
            if (childSize < 8 || children + childSize > entryEnd) {
                throw new IOException("bad sample entry child " + childType);
            }
            if (childType.equals("avcC")) {
                // configurationVersion, profile, compatibility, level, lengthSize, sps count, sps length
                track.profile = buffer.get(children + 8 + 1) & 0xFF;
                track.level = buffer.get(children + 8 + 3) & 0xFF;
                // Only the first SPS is copied; its 16-bit length sits right after the byte
                // holding the SPS count.
                int spsLength = buffer.getShort(children + 8 + 6) & 0xFFFF;
                track.sps = new byte[spsLength];
                buffer.get(children + 8 + 8, track.sps);
            }
            children += childSize;
        }
    }

    private static void parseAudioEntry(ByteBuffer buffer, int entryStart, int entryEnd,
                                        Track track) throws IOException {
        // SampleEntry (8) + AudioSampleEntry fields; channelcount at +8 of the entry body
        int channelOffset = entryStart + 8 + 8 + 8;
        track.channels = buffer.getShort(channelOffset) & 0xFFFF;
        // Skips channelcount, samplesize, pre_defined, reserved and the 32-bit samplerate, 12
        // bytes in all, to reach the child boxes.
        int children = channelOffset + 12;
        while (children + 8 <= entryEnd) {
            int childSize = buffer.getInt(children);
            String childType = fourCc(buffer, children + 4);
            if (childSize < 8 || children + childSize > entryEnd) {
                throw new IOException("bad audio entry child " + childType);
            }
            if (childType.equals("esds")) {
                // skip version/flags
                parseDescriptors(buffer, children + 12, children + childSize, track);
            }
            children += childSize;
        }
    }

    /**
     * Walks MPEG-4 descriptors in [start, end), recursing into ES and DecoderConfig bodies until
     * DecoderSpecificInfo supplies decoderConfig.
     */
    private static void parseDescriptors(ByteBuffer buffer, int start, int end,
                                         Track track) throws IOException {
        int offset = start;
        while (offset + 2 <= end) {
            int tag = buffer.get(offset++) & 0xFF;
            int length = 0;
            // The length takes up to four bytes of 7 bits each, and a set high bit means another
            // byte follows; both 0x80 0x80 0x80 0x22 and a lone 0x22 decode to 34.
            for (int index = 0; index < 4; index++) {
                if (offset >= end) {
                    throw new IOException("truncated descriptor");
                }
                int next = buffer.get(offset++) & 0xFF;
                length = (length << 7) | (next & 0x7F);
                if ((next & 0x80) == 0) {
                    break;
                }
            }
            int bodyEnd = offset + length;
            if (bodyEnd > end) {
                throw new IOException("descriptor " + tag + " too long");
            }
            switch (tag) {
                case TAG_ES -> {
                    // The flags byte follows the 16-bit ES_ID: 0x80 adds a 2-byte dependsOn_ES_ID,
                    // 0x40 a length-prefixed URL, and 0x20 a 2-byte OCR_ES_ID, and nested
                    // descriptors come after these.
                    int flags = buffer.get(offset + 2) & 0xFF;
                    int inner = offset + 3;
                    if ((flags & 0x80) != 0) {
                        inner += 2;
                    }
                    if ((flags & 0x40) != 0) {
                        inner += 1 + (buffer.get(inner) & 0xFF);
                    }
                    if ((flags & 0x20) != 0) {
                        inner += 2;
                    }
                    parseDescriptors(buffer, inner, bodyEnd, track);
                }
                case TAG_DECODER_CONFIG -> {
                    track.objectTypeIndication = buffer.get(offset) & 0xFF;
                    // Skips objectTypeIndication, streamType, the 3-byte buffer size and two
                    // 4-byte bitrates, 13 bytes in all.
                    parseDescriptors(buffer, offset + 13, bodyEnd, track);
                }
                case TAG_DECODER_SPECIFIC -> {
                    track.decoderConfig = new byte[length];
                    buffer.get(offset, track.decoderConfig);
                    if (length > 0) {
                        // The top five bits of the first AudioSpecificConfig byte hold the audio
                        // object type, so 0x12 gives 2.
                        track.objectType = (track.decoderConfig[0] & 0xFF) >>> 3;
                    }
                }
                default -> {
                    // SLConfig and unknown descriptors: skip
                }
            }
            offset = bodyEnd;
        }
    }

    private static String fourCc(ByteBuffer buffer, int offset) {
        byte[] bytes = new byte[4];
        // Absolute get, so the buffer position is left untouched.
        buffer.get(offset, bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer,
                                  long position, int length) throws IOException {
        // Reads at absolute file positions and stops at end of file, so after the flip the limit
        // shows how many bytes actually arrived.
        buffer.clear();
        buffer.limit(length);
        long pos = position;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, pos);
            if (read < 0) {
                break;
            }
            pos += read;
        }
        buffer.flip();
    }

    /**
     * Mutable state of one parse: the tracks in moov order, the trak now being filled, and the
     * movie header values.
     */
    private static final class Parsed {
        final List<Track> tracks = new ArrayList<>();
        Track current;
        int movieTimescale;
        long movieDuration;

        /**
         * Returns the first track with that handler, or null if none matches.
         */
        Track track(String handler) {
            for (Track track : tracks) {
                if (track.handler.equals(handler)) {
                    return track;
                }
            }
            return null;
        }
    }

    /**
     * Numeric fields stay zero and tables stay null until their box is seen, which lets
     * checkTables detect missing tables.
     */
    private static final class Track {
        /**
         * Empty defaults keep the handler comparison and codec checks away from null.
         */
        String handler = "";
        String codec = "";
        int width;
        int height;
        int mediaTimescale;
        long mediaDuration;
        long sttsTotal;
        long sttsCount;
        int[] sizes;
        long[] offsets;
        int[] syncSamples;
        int profile;
        int level;
        byte[] sps;
        int channels;
        int objectTypeIndication;
        int objectType;
        byte[] decoderConfig = new byte[0];
        long editMediaTime;
        long editDuration;
    }
}
