/*
 * Checks the timing of the background music and the mixing of audio. BgmScene keeps a static music
 * position that each page advances by its duration, wrapping when the track runs out. AudioDecoder
 * mixes tracks at their offsets and volumes into samples that at() indexes as 44.1 kHz stereo. The
 * helpers turn milliseconds into sample indices, read a stored file's samples, saturate a sum to
 * 16 bits, and write a one-value PCM WAV, so every expected sample is known exactly.
 */
package scene;


import com.beltato.moooplus.StoryEntry;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;

import audio.AudioDecoder;
import testing.StubTest;

import static org.junit.Assert.assertEquals;

/** The reel's sound: the story music's place in each page (BgmScene.applyBgmTiming), and the mix of a page's tracks. */
public class BgmTimingTest extends StubTest {
    /** The index of the sample at ms, at 44.1 kHz stereo. */
    static int at(int ms) {
        // Frames are counted before doubling for two channels, so at(100) = 100*44100/1000*2 =
        // 8820. ms*44100 must fit in an int, which holds up to about 48 s.
        return ms * 44100 / 1000 * 2;
    }

    static short[] decode(String storagePath) {
        AudioDecoder decoder = new AudioDecoder();
        decoder.open(com.beltato.moooplus.AppUtils.getStoragePath(storagePath), 0);
        ShortBuffer samples = decoder.getSamples();
        // Copies every sample from the buffer's current position into a new array.
        short[] all = new short[samples.remaining()];
        samples.get(all);
        return all;
    }

    @Test
    public void musicCarriesOnAcrossPagesRestartsAtItsEndAndMixesWithThePageSound() throws Exception {
        StoryEntry story = RecordTest.installStory();
        short[] bgm = decode(story.getBackgroundMusicPath()); // 300 ms
        short[] voice = decode(story.resolvePath("audio/scene1.wav"));
        // bgmPosition is static and shared by every page, so it is reset to start the music from
        // 0.
        BgmScene.resetBgm();
        // A page with a fixed 200 ms duration, which is the amount applyBgmTiming moves the music
        // on by.
        BgmScene page = new BgmScene() {
            @Override
            public long getDuration() {
                return 200;
            }
        };
        page.bgmName = story.getBackgroundMusicPath();
        page.encode(null, 0); // loads the track; a plain page renders nothing

        AudioDecoder first = new AudioDecoder();
        page.applyBgmTiming(first);
        // After one 200 ms page the music position is 200 ms.
        assertEquals(200, BgmScene.bgmPosition);
        // With no page sound of its own, the first page's sample at 100 ms equals the music's
        // sample at 100 ms.
        assertEquals(bgm[at(100)], first.getSamples().get(at(100)));

        // The second page starts 200 ms into the music; it runs out after 100 ms and starts again.
        AudioDecoder second = new AudioDecoder();
        second.open(com.beltato.moooplus.AppUtils.getStoragePath(story.resolvePath("audio/scene1.wav")), 0);
        page.applyBgmTiming(second);
        // 200 + 200 ms passes the 300 ms end of the music, so the position wraps to 400 - 300 =
        // 100.
        assertEquals(100, BgmScene.bgmPosition);
        ShortBuffer mixed = second.getSamples();
        // 50 ms into the page the music is at 200 + 50 = 250 ms. At 150 ms it has restarted and is
        // at 50 ms.
        assertEquals(clip(voice[at(50)] + bgm[at(250)]), mixed.get(at(50)));
        assertEquals(clip(voice[at(150)] + bgm[at(50)]), mixed.get(at(150)));
    }

    static short clip(int v) {
        // Saturates rather than wraps: clip(40000) = 32767 and clip(-40000) = -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    @Test
    public void tracksAreResampledAndMixedAtTheirOffsetsAndVolumes() throws Exception {
        // 100 ms of 1000 in 44.1 kHz stereo, and 100 ms of 2000 in 22.05 kHz mono.
        String a = wav(44100, 2, 4410, (short) 1000), b = wav(22050, 1, 2205, (short) 2000);
        AudioDecoder mix = new AudioDecoder();
        // Track a starts at 0 ms at half volume, giving 1000*0.5 = 500. Track b starts at 50 ms at
        // full volume.
        mix.addTrack(a, 0, 0.5f);
        mix.addTrack(b, 50, 1f);
        ShortBuffer samples = mix.mix();
        // The mix lasts until b ends, at 50 + 100 = 150 ms.
        assertEquals(at(150), samples.remaining());
        assertEquals(500, samples.get(at(10)));
        // At 60 ms both tracks play, giving 500 + 2000 = 2500, here on the right channel (index +
        // 1).
        assertEquals(2500, samples.get(at(60) + 1));
        // At 120 ms a has ended, so only b's 2000 is left, on the left channel too.
        assertEquals(2000, samples.get(at(120)));

        AudioDecoder missing = new AudioDecoder();
        // A path with no file gives an empty sample buffer rather than an exception.
        missing.open("/no/such.mp4", 0);
        assertEquals(0, missing.getSamples().remaining());
    }

    /** A 16-bit PCM WAV of one value. */
    static String wav(int rate, int channels, int frames, short value) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each sample is written little-endian, low byte first, frames*channels times in all.
        for (int i = 0; i < frames * channels; i++) {
            data.write(value & 0xff);
            data.write(value >> 8);
        }
        File file = File.createTempFile("track", ".wav");
        // DataOutputStream writes big-endian, so every number is byte-reversed into the
        // little-endian order that WAV uses.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        // The RIFF size counts the 36 header bytes after this field plus the data.
        out.writeInt(Integer.reverseBytes(36 + data.size()));
        out.writeBytes("WAVEfmt ");
        // A 16-byte fmt chunk with format 1, which is uncompressed PCM.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(rate));
        // Byte rate is rate*channels*2, followed by block align channels*2 and 16 bits per sample.
        out.writeInt(Integer.reverseBytes(rate * channels * 2));
        out.writeShort(Short.reverseBytes((short) (channels * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data.size()));
        data.writeTo(out);
        out.close();
        // The temp file's path is returned for AudioDecoder.addTrack to read.
        return file.getPath();
    }
}
