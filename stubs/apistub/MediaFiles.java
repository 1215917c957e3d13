/* Stand-in for the web API's media hosts: builds, with the JDK alone, the files the API stand-in
 * serves: a small valid MP4 (one H.264 baseline track, 16x16 pixels, one intra frame per second made
 * of a single I_PCM macroblock, so no encoder is needed), the same frames as an HLS rendition
 * (master and media playlists over fragmented-MP4 segments), PNG thumbnails and SRT/WebVTT subtitles. */
package apistub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Each binary output is built from shared helpers: box, ints, shorts and concat write big-endian
 * fields and boxes, and Bits writes H.264 syntax that nal wraps with a header byte and
 * emulation-prevention bytes. mp4 and hlsSegment each build their index box twice: first with
 * offset 0 only to learn its length, then with the real start of the first sample, which is the
 * bytes before mdat plus mdat's 8-byte header (counted from the file start in mp4, from the moof
 * start in a segment). Frames come from samples, each prefixed with its 4-byte length, with
 * idr_pic_id alternating 0 and 1. hlsSegment returns null when n is negative or past the end.
 */
final class MediaFiles {

    private static final int SIZE = 16;
    private static final int TIMESCALE = 1000;
    /** Seconds (frames) per HLS segment. */
    private static final int SEGMENT = 10;

    private MediaFiles() {
    }

    /**
     * An MP4 of the given length with one frame per second; luma sets the grey level of the picture.
     */
    static byte[] mp4(int seconds, int luma) {
        int frames = Math.max(1, seconds);
        byte[] sps = nal(3, 7, sps());
        byte[] pps = nal(3, 8, pps());
        List<byte[]> samples = samples(0, frames, luma);
        byte[] ftyp = box("ftyp", concat(ascii("isom"), intBytes(0x200), ascii("isomiso2avc1mp41")));
        int durationMs = frames * TIMESCALE;
        byte[] moov = moov(durationMs, samples, sps, pps, 0);
        int dataOffset = ftyp.length + moov.length + 8;
        moov = moov(durationMs, samples, sps, pps, dataOffset);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            data.write(sample, 0, sample.length);
        }
        return concat(ftyp, moov, box("mdat", data.toByteArray()));
    }

    /** Length-prefixed IDR frames {@code from} (inclusive) to {@code to} (exclusive). */
    private static List<byte[]> samples(int from, int to, int luma) {
        List<byte[]> samples = new ArrayList<>();
        for (int i = from; i < to; i++) {
            byte[] slice = nal(3, 5, idrSlice(i % 2, luma));
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            writeInt(sample, slice.length);
            sample.write(slice, 0, slice.length);
            samples.add(sample.toByteArray());
        }
        return samples;
    }

    /** HLS master playlist: one H.264 rendition, its media playlist next to it. */
    static String hlsMaster() {
        return "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,RESOLUTION=" + SIZE + "x" + SIZE + ",CODECS=\"avc1.42c00a\"\n"
                + "video.m3u8\n";
    }

    /** HLS media playlist: the init segment, then one fragmented-MP4 segment per {@link #SEGMENT} seconds. */
    static String hlsMedia(int seconds) {
        int frames = Math.max(1, seconds);
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (int n = 0; n * SEGMENT < frames; n++) {
            sb.append("#EXTINF:").append(Math.min(SEGMENT, frames - n * SEGMENT)).append(".0,\n").append(n).append(".m4s\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The HLS init segment: ftyp and a moov whose track has no samples of its own (they come in fragments). */
    static byte[] hlsInit(int seconds) {
        byte[] ftyp = box("ftyp", concat(ascii("iso6"), intBytes(0), ascii("iso6mp41")));
        return concat(ftyp, moov(Math.max(1, seconds) * TIMESCALE, null, nal(3, 7, sps()), nal(3, 8, pps()), 0));
    }

    /** HLS segment {@code n}: a moof (its trun lists each frame's size and one second's duration) and its mdat. */
    static byte[] hlsSegment(int seconds, int luma, int n) {
        int from = n * SEGMENT;
        int to = Math.min(Math.max(1, seconds), from + SEGMENT);
        if (n < 0 || from >= to) {
            return null;
        }
        List<byte[]> samples = samples(from, to, luma);
        byte[] moof = moof(n, from, samples, 0);
        moof = moof(n, from, samples, moof.length + 8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            data.write(sample, 0, sample.length);
        }
        return concat(moof, box("mdat", data.toByteArray()));
    }

    private static byte[] moof(int n, int firstFrame, List<byte[]> samples, int dataOffset) {
        byte[] mfhd = box("mfhd", ints(0, n + 1));
        byte[] tfhd = box("tfhd", ints(0x020000, 1)); // default-base-is-moof, track 1
        byte[] tfdt = box("tfdt", ints(0, firstFrame * TIMESCALE));
        int[] trun = new int[3 + 2 * samples.size()];
        trun[0] = 0x000301; // data offset, sample durations and sizes present
        trun[1] = samples.size();
        trun[2] = dataOffset;
        for (int i = 0; i < samples.size(); i++) {
            trun[3 + 2 * i] = TIMESCALE;
            trun[4 + 2 * i] = samples.get(i).length;
        }
        return box("moof", concat(mfhd, box("traf", concat(tfhd, tfdt, box("trun", ints(trun))))));
    }

    static byte[] png(int width, int height, int rgb, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        if (label != null) {
            g.setColor(Color.WHITE);
            g.drawString(label, 8, Math.max(12, height / 2));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * A DASH manifest for a Widevine-protected video: one video representation, its media the video's mp4 next to the
     * manifest, and a Widevine pssh box (its data the video's key id) in its ContentProtection.
     */
    static String mpd(long videoId, int durationSeconds) {
        byte[] keyId = String.format(java.util.Locale.US, "noizetv-key-%04d", videoId).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        java.nio.ByteBuffer pssh = java.nio.ByteBuffer.allocate(32 + keyId.length);
        pssh.putInt(32 + keyId.length).put("pssh".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(0);
        pssh.putLong(0xedef8ba979d64aceL).putLong(0xa3c827dcd51d21edL).putInt(keyId.length).put(keyId);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + durationSeconds + "S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                + " <Period>\n"
                + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">\n"
                + "    <cenc:pssh>" + java.util.Base64.getEncoder().encodeToString(pssh.array()) + "</cenc:pssh>\n"
                + "   </ContentProtection>\n"
                + "   <Representation id=\"1\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\" bandwidth=\"500000\">\n"
                + "    <BaseURL>" + videoId + ".mp4</BaseURL>\n"
                + "   </Representation>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n";
    }

    /**
     * One cue per line, spread evenly over the duration.
     */
    static String subtitles(List<String> lines, int durationSeconds, boolean vtt) {
        StringBuilder sb = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        int count = lines == null ? 0 : lines.size();
        long step = count == 0 ? 0 : Math.max(1000L, durationSeconds * 1000L / count);
        for (int i = 0; i < count; i++) {
            if (!vtt) {
                sb.append(i + 1).append('\n');
            }
            sb.append(time(i * step, vtt)).append(" --> ").append(time((i + 1) * step, vtt)).append('\n');
            sb.append(lines.get(i)).append("\n\n");
        }
        return sb.toString();
    }

    private static String time(long ms, boolean vtt) {
        return String.format(Locale.US, "%02d:%02d:%02d%s%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60,
                vtt ? "." : ",", ms % 1000);
    }

    // H.264 -------------------------------------------------------------------------------------

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);        // profile_idc: baseline
        b.u(8, 0xC0);      // constraint_set0/1
        b.u(8, 10);        // level_idc 1.0
        b.ue(0);           // seq_parameter_set_id
        b.ue(0);           // log2_max_frame_num_minus4
        b.ue(2);           // pic_order_cnt_type
        b.ue(1);           // max_num_ref_frames
        b.u(1, 0);         // gaps_in_frame_num_value_allowed_flag
        b.ue(SIZE / 16 - 1); // pic_width_in_mbs_minus1
        b.ue(SIZE / 16 - 1); // pic_height_in_map_units_minus1
        b.u(1, 1);         // frame_mbs_only_flag
        b.u(1, 1);         // direct_8x8_inference_flag
        b.u(1, 0);         // frame_cropping_flag
        b.u(1, 0);         // vui_parameters_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);           // pic_parameter_set_id
        b.ue(0);           // seq_parameter_set_id
        b.u(1, 0);         // entropy_coding_mode_flag (CAVLC)
        b.u(1, 0);         // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);           // num_slice_groups_minus1
        b.ue(0);           // num_ref_idx_l0_default_active_minus1
        b.ue(0);           // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);         // weighted_pred_flag
        b.u(2, 0);         // weighted_bipred_idc
        b.se(0);           // pic_init_qp_minus26
        b.se(0);           // pic_init_qs_minus26
        b.se(0);           // chroma_qp_index_offset
        b.u(1, 0);         // deblocking_filter_control_present_flag
        b.u(1, 0);         // constrained_intra_pred_flag
        b.u(1, 0);         // redundant_pic_cnt_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] idrSlice(int idrPicId, int luma) {
        Bits b = new Bits();
        b.ue(0);           // first_mb_in_slice
        b.ue(7);           // slice_type: I (all slices)
        b.ue(0);           // pic_parameter_set_id
        b.u(4, 0);         // frame_num
        b.ue(idrPicId);    // idr_pic_id, differs between consecutive IDR pictures
        b.u(1, 0);         // no_output_of_prior_pics_flag
        b.u(1, 0);         // long_term_reference_flag
        b.se(0);           // slice_qp_delta
        int mbs = (SIZE / 16) * (SIZE / 16);
        for (int mb = 0; mb < mbs; mb++) {
            b.ue(25);      // mb_type I_PCM
            b.alignZero(); // pcm_alignment_zero_bit
            for (int i = 0; i < 256; i++) {
                b.u(8, luma);
            }
            for (int i = 0; i < 128; i++) {
                b.u(8, 128);
            }
        }
        b.trailing();
        return b.bytes();
    }

    /**
     * NAL unit with its header byte and emulation prevention bytes.
     */
    private static byte[] nal(int refIdc, int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((refIdc << 5) | type);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void bit(int bit) {
            current = (current << 1) | (bit & 1);
            if (++count == 8) {
                out.write(current);
                current = 0;
                count = 0;
            }
        }

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                bit((int) (value >> i) & 1);
            }
        }

        void ue(int value) {
            int x = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(x);
            u(length - 1, 0);
            u(length, x);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void alignZero() {
            while (count != 0) {
                bit(0);
            }
        }

        void trailing() {
            bit(1);
            alignZero();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // MP4 boxes ---------------------------------------------------------------------------------

    private static byte[] moov(int durationMs, List<byte[]> samples, byte[] sps, byte[] pps, int dataOffset) {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", concat(ints(0, 0, 0, TIMESCALE, durationMs, 0x10000), shorts(0x100, 0),
                new byte[8], matrix, new byte[24], intBytes(2)));
        byte[] tkhd = box("tkhd", concat(ints(7, 0, 0, 1, 0, durationMs), new byte[8], shorts(0, 0, 0, 0), matrix,
                ints(SIZE << 16, SIZE << 16)));
        byte[] mdhd = box("mdhd", concat(ints(0, 0, 0, TIMESCALE, durationMs), shorts(0x55C4, 0)));
        byte[] hdlr = box("hdlr", concat(ints(0, 0), ascii("vide"), new byte[12], ascii("VideoHandler\0")));
        byte[] vmhd = box("vmhd", concat(intBytes(1), new byte[8]));
        byte[] dinf = box("dinf", box("dref", concat(ints(0, 1), box("url ", intBytes(1)))));

        byte[] avcC = box("avcC", concat(new byte[]{1, 66, (byte) 0xC0, 10, (byte) 0xFF, (byte) 0xE1},
                shorts(sps.length), sps, new byte[]{1}, shorts(pps.length), pps));
        byte[] compressor = new byte[32];
        byte[] avc1 = box("avc1", concat(new byte[6], shorts(1, 0, 0), new byte[12], shorts(SIZE, SIZE),
                ints(0x480000, 0x480000, 0), shorts(1), compressor, shorts(0x18, 0xFFFF), avcC));
        byte[] stsd = box("stsd", concat(ints(0, 1), avc1));
        if (samples == null) { // fragmented: empty sample tables, the fragments' defaults in mvex
            byte[] stbl = box("stbl", concat(stsd, box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                    box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0))));
            byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, box("minf", concat(vmhd, dinf, stbl))))));
            return box("moov", concat(mvhd, trak, box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0)))));
        }
        byte[] stts = box("stts", ints(0, 1, samples.size(), TIMESCALE));
        byte[] stsc = box("stsc", ints(0, 1, 1, samples.size(), 1));
        int[] stszValues = new int[3 + samples.size()];
        stszValues[2] = samples.size();
        for (int i = 0; i < samples.size(); i++) {
            stszValues[3 + i] = samples.get(i).length;
        }
        byte[] stsz = box("stsz", ints(stszValues));
        byte[] stco = box("stco", ints(0, 1, dataOffset));
        byte[] stbl = box("stbl", concat(stsd, stts, stsc, stsz, stco));
        byte[] minf = box("minf", concat(vmhd, dinf, stbl));
        byte[] mdia = box("mdia", concat(mdhd, hdlr, minf));
        byte[] trak = box("trak", concat(tkhd, mdia));
        return box("moov", concat(mvhd, trak));
    }

    private static byte[] box(String type, byte[] content) {
        return concat(intBytes(content.length + 8), ascii(type), content);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] intBytes(int v) {
        return ints(v);
    }

    private static byte[] ints(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            writeInt(out, v);
        }
        return out.toByteArray();
    }

    private static byte[] shorts(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            for (int v : values) {
                data.writeShort(v);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
