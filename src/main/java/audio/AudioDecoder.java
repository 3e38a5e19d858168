/*
 * Mixes audio files into one growing in-memory PCM buffer. decode() picks a reader by the file's
 * first twelve bytes: WAV, MP4 or, by default, MP3. Each reader yields raw samples that toShorts
 * turns into 16-bit values and convert resamples to the app's format. mixIn then adds them at a
 * sample offset, clipping to the short range. open() and seekBgm mix immediately, while addTrack
 * only queues and mix() decodes the queue in insertion order. Calls made after mix() keep adding
 * to the same buffer.
 */
package audio;

import android.util.Log;

import com.beltato.moooplus.AppUtils;

import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes audio into memory as interleaved 16-bit PCM at AppUtils.sampleRate and
 * AppUtils.channelCount, and mixes several sources into one buffer. Reads PCM WAV, MP3, and the PCM
 * audio track ('sowt'/'twos') of MP4 files. A file it cannot read adds silence.
 */
public class AudioDecoder {
    /**
     * Grows to fit whatever is mixed in; only the first length entries count as decoded audio.
     */
    private short[] samples = new short[0];
    private int length;
    /**
     * Each entry is {path, offsetMs (Integer), volume (Float)}, read back by mix() with casts in
     * that order.
     */
    private final List<Object[]> tracks = new ArrayList<Object[]>();

    /**
     * Decodes the audio of a media file into the buffer, starting offsetMs into it.
     */
    public void open(String path, int offsetMs) {
        // Milliseconds become an interleaved sample index. The long cast keeps offsetMs *
        // sampleRate from overflowing int, and the division comes before multiplying by
        // channelCount. With 44100 Hz stereo, 1500 ms gives 1500 * 44100 / 1000 = 66150 frames, so
        // index 132300.
        mixIn(decodeQuietly(path), offsetMs * (long) AppUtils.sampleRate / 1000 * AppUtils.channelCount, 1f);
    }

    /**
     * Queues a file to be mixed by mix(), starting offsetMs into the buffer, scaled by volume (0..1).
     */
    public void addTrack(String path, int offsetMs, float volume) {
        tracks.add(new Object[]{path, offsetMs, volume});
    }

    /**
     * Decodes the queued tracks, adds them up (clipped to 16 bits) and returns the buffer.
     */
    public ShortBuffer mix() {
        for (Object[] track : tracks)
            mixIn(decodeQuietly((String) track[0]),
                    (Integer) track[1] * (long) AppUtils.sampleRate / 1000 * AppUtils.channelCount, (Float) track[2]);
        // Clearing the queue means a second mix() call does not add the same tracks again.
        tracks.clear();
        return getSamples();
    }

    /**
     * Adds the background track, starting at the given second of this buffer. A negative time means
     * the track started before it, so its beginning is left out.
     */
    public void seekBgm(BgmTrack track, float seconds) {
        // Rounds to a whole frame before scaling by channelCount, so the start stays on a frame
        // boundary.
        mixIn(track.samples, Math.round(seconds * AppUtils.sampleRate) * (long) AppUtils.channelCount, 1f);
    }

    /**
     * Everything decoded so far; empty, never null, when there is nothing.
     */
    public ShortBuffer getSamples() {
        return ShortBuffer.wrap(samples, 0, length);
    }

    private void mixIn(short[] source, long start, float volume) {
        // A negative start skips that many source samples. For example, start -100 with a
        // 300-sample source gives from 100, to 0 and count 200.
        int from = start < 0 ? (int) Math.min(-start, source.length) : 0;
        int to = (int) Math.max(start, 0);
        int count = source.length - from;
        // A source that is empty, or that lies entirely before the buffer start, changes nothing.
        if (count <= 0)
            return;
        if (to + count > samples.length) {
            // The new entries are zero, so audio mixed past the old end is added onto silence.
            short[] grown = new short[to + count];
            System.arraycopy(samples, 0, grown, 0, length);
            samples = grown;
        }
        for (int i = 0; i < count; i++) {
            int v = samples[to + i] + Math.round(source[from + i] * volume);
            // The sum is clamped rather than wrapped, so overlapping loud sources saturate instead
            // of flipping sign.
            samples[to + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        length = Math.max(length, to + count);
    }

    /**
     * Any failure, such as an unreadable file, an unknown format or a WAV without a data chunk
     * (readFully then throws EOFException), becomes an empty array, which mixIn ignores.
     */
    private static short[] decodeQuietly(String path) {
        try {
            return decode(new File(path));
        } catch (Exception e) {
            Log.w("AudioDecoder", "no audio from " + path + ": " + e);
            return new short[0];
        }
    }

    /**
     * The whole file as interleaved 16-bit PCM in the app's rate and channel count.
     */
    static short[] decode(File file) throws IOException {
        byte[] head = new byte[12];
        InputStream in = new FileInputStream(file);
        in.read(head);
        in.close();
        // A WAV file has "RIFF" at bytes 0-3 and "WAVE" at bytes 8-11; MP4-family files have
        // "ftyp" at bytes 4-7.
        String riff = new String(head, 0, 4, "ISO-8859-1") + new String(head, 8, 4, "ISO-8859-1");
        if (riff.equals("RIFFWAVE"))
            return decodeWav(file);
        if (new String(head, 4, 4, "ISO-8859-1").equals("ftyp"))
            return decodeMp4(file);
        return decodeMp3(new MPEGAudioDemuxer(NIOUtils.readableChannel(file)));
    }

    private static short[] decodeWav(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.skipBytes(12);
            int channels = 1, rate = AppUtils.sampleRate, bits = 16;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                // DataInputStream reads big-endian, but RIFF sizes are little-endian, hence the
                // byte reversal.
                int size = Integer.reverseBytes(in.readInt());
                String chunk = new String(id, "ISO-8859-1");
                if (chunk.equals("fmt ")) {
                    // RIFF chunks are padded to an even length: a chunk of size 17 occupies 18
                    // bytes, and the pad byte is consumed so the next chunk id lines up.
                    byte[] fmt = new byte[size + (size & 1)];
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Offsets in the fmt chunk are 2 for the channel count, 4 for the sample rate
                    // and 14 for bits per sample. If data comes before fmt, the defaults of mono,
                    // app rate and 16 bits stay in force.
                    channels = b.getShort(2);
                    rate = b.getInt(4);
                    bits = b.getShort(14);
                } else if (chunk.equals("data")) {
                    byte[] data = new byte[size];
                    in.readFully(data);
                    return convert(toShorts(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), bits), rate, channels);
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } finally {
            in.close();
        }
    }

    private static short[] decodeMp4(File file) throws IOException {
        FileChannelWrapper channel = NIOUtils.readableChannel(file);
        try {
            // Only the first audio track is read, and its packets are concatenated as raw PCM
            // bytes in the byte order the track's metadata gives.
            List<DemuxerTrack> audio = MP4Demuxer.createMP4Demuxer(channel).getAudioTracks();
            if (audio.isEmpty())
                return new short[0];
            DemuxerTrack track = audio.get(0);
            AudioCodecMeta meta = track.getMeta().getAudioCodecMeta();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Packet packet;
            while ((packet = track.nextFrame()) != null) {
                ByteBuffer data = packet.getData();
                byte[] chunk = new byte[data.remaining()];
                data.get(chunk);
                bytes.write(chunk);
            }
            ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray()).order(meta.getEndian());
            return convert(toShorts(b, meta.getFormat().getSampleSizeInBits()),
                    meta.getSampleRate(), meta.getChannelCount());
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    private static short[] decodeMp3(DemuxerTrack track) throws IOException {
        Mp3Decoder decoder = new Mp3Decoder();
        AudioCodecMeta meta = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 64 KiB output buffer is reused for every frame; each frame's PCM is copied out before
        // the next clear() overwrites it.
        ByteBuffer out = ByteBuffer.allocate(1 << 16);
        Packet packet;
        while ((packet = track.nextFrame()) != null) {
            if (meta == null)
                meta = decoder.getCodecMeta(packet.getData().duplicate());
            out.clear();
            ByteBuffer pcm = decoder.decodeFrame(packet.getData(), out).getData();
            byte[] chunk = new byte[pcm.remaining()];
            pcm.get(chunk);
            bytes.write(chunk);
        }
        ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray()).order(meta.getEndian());
        return convert(toShorts(b, 16), meta.getSampleRate(), meta.getChannelCount());
    }

    private static short[] toShorts(ByteBuffer b, int bits) {
        int bytesPer = bits / 8;
        short[] out = new short[b.remaining() / bytesPer];
        for (int i = 0; i < out.length; i++) {
            // Reads by absolute index, so the buffer's position never moves.
            int p = b.position() + i * bytesPer;
            // 8-bit WAV is unsigned around 128: byte 0x80 becomes 0 and 0xFF becomes 127 << 8 =
            // 32512. Wider samples keep their two most significant bytes, which sit last in
            // little-endian and first in big-endian.
            if (bytesPer == 1)
                out[i] = (short) (((b.get(p) & 0xff) - 128) << 8);
            else if (b.order() == ByteOrder.LITTLE_ENDIAN)
                out[i] = (short) ((b.get(p + bytesPer - 1) << 8) | (b.get(p + bytesPer - 2) & 0xff));
            else
                out[i] = (short) ((b.get(p) << 8) | (b.get(p + 1) & 0xff));
        }
        return out;
    }

    /**
     * Interleaved samples at rate/channels to the app's rate and channel count (linear
     * interpolation; mono is copied to both sides, extra channels are dropped, stereo to mono is
     * averaged).
     */
    private static short[] convert(short[] in, int rate, int channels) {
        int outChannels = AppUtils.channelCount;
        int frames = in.length / channels;
        // Output length scales with the rate ratio: 1000 frames at 22050 Hz with an app rate of
        // 44100 give 2000 frames.
        int outFrames = (int) ((long) frames * AppUtils.sampleRate / rate);
        short[] out = new short[outFrames * outChannels];
        for (int f = 0; f < outFrames; f++) {
            // Output frame 3 in that example maps to input position 1.5, blending input frames 1
            // and 2 half and half. j is capped at the last frame so the final output frame does
            // not read past the end.
            double pos = (double) f * rate / AppUtils.sampleRate;
            int i = (int) pos;
            double frac = pos - i;
            int j = Math.min(i + 1, frames - 1);
            for (int c = 0; c < outChannels; c++) {
                double v;
                if (outChannels == 1 && channels > 1)
                    v = ((in[i * channels] + in[i * channels + 1]) * (1 - frac) + (in[j * channels] + in[j * channels + 1]) * frac) / 2;
                else {
                    // The source channel is capped at the last one, so a mono source feeds every
                    // output channel and channels beyond the output count are never read.
                    int sc = Math.min(c, channels - 1);
                    v = in[i * channels + sc] * (1 - frac) + in[j * channels + sc] * frac;
                }
                out[f * outChannels + c] = (short) Math.round(v);
            }
        }
        return out;
    }
}
