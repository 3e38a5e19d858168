package media;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;

import audio.AudioDecoder;
import audio.BgmTrack;
import testing.StubTest;

import static org.junit.Assert.assertEquals;

/** The export's writer and readers on their own: what AudioSink writes, FrameExtractor and AudioDecoder read back. */
public class MediaTest extends StubTest {

    @Test
    public void sinkWritesWhatTheReadersReadBack() throws Exception {
        File mp4 = File.createTempFile("reel", ".mp4");
        AudioSink sink = new AudioSink();
        sink.start(mp4.getPath(), 640, 480, 2000000, true, true);
        for (int i = 0; i < 10; i++) {
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(i < 5 ? Color.RED : Color.BLUE);
            sink.writeAudio(new short[3528]);
            sink.writeFrame(frame, i * 40);
            frame.recycle();
        }
        sink.finish();

        FrameExtractor frames = new FrameExtractor();
        frames.open(mp4.getPath());
        int count = 0;
        for (long ms = 0; frames.getFrameAt(ms) != null; ms += 40, count++)
            if (count == 2 || count == 7)
                assertEquals(count == 2 ? 0xff : 0, Color.red(frames.getFrameAt(ms).bitmap.getPixel(9, 9)), 40);
        frames.release();
        assertEquals(10, count);

        AudioDecoder audio = new AudioDecoder();
        audio.open(mp4.getPath(), 0);
        assertEquals(10 * 3528, audio.getSamples().remaining());
    }

    @Test
    public void decoderMixesTracksAndPlacesTheBgm() throws Exception {
        // 100 ms of 1000 in 44.1 kHz stereo, and 100 ms of 2000 in 22.05 kHz mono.
        String a = wav(44100, 2, 4410, (short) 1000), b = wav(22050, 1, 2205, (short) 2000);
        AudioDecoder mix = new AudioDecoder();
        mix.addTrack(a, 0, 0.5f);
        mix.addTrack(b, 50, 1f);
        ShortBuffer samples = mix.mix();
        assertEquals(44100 * 2 * 150 / 1000, samples.remaining());
        assertEquals(500, samples.get(at(10)));
        assertEquals(2500, samples.get(at(60) + 1));
        assertEquals(2000, samples.get(at(120)));

        // The BGM started 50 ms before this page: its second half first, then it starts again.
        BgmTrack bgm = new BgmTrack();
        bgm.load(new File(b));
        assertEquals(100, bgm.position());
        AudioDecoder page = new AudioDecoder();
        page.open(a, 0);
        page.seekBgm(bgm, -0.05f);
        page.seekBgm(bgm, 0.05f);
        samples = page.getSamples();
        assertEquals(44100 * 2 * 150 / 1000, samples.remaining());
        assertEquals(3000, samples.get(at(20)));
        assertEquals(3000, samples.get(at(80)));
        assertEquals(2000, samples.get(at(140)));

        AudioDecoder missing = new AudioDecoder();
        missing.open("/no/such.mp4", 0);
        assertEquals(0, missing.getSamples().remaining());
    }

    private static int at(int ms) {
        return 44100 * ms / 1000 * 2;
    }

    /** A 16-bit PCM WAV of one value. */
    private static String wav(int rate, int channels, int frames, short value) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames * channels; i++) {
            data.write(value & 0xff);
            data.write(value >> 8);
        }
        File file = File.createTempFile("track", ".wav");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + data.size()));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * channels * 2));
        out.writeShort(Short.reverseBytes((short) (channels * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data.size()));
        data.writeTo(out);
        out.close();
        return file.getPath();
    }
}
