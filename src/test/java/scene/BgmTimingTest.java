package scene;


import com.beltato.moooplus.StoryEntry;

import org.junit.Test;

import java.nio.ShortBuffer;

import audio.AudioDecoder;
import testing.StubTest;

import static org.junit.Assert.assertEquals;

/** The story music's place in each page's sound when the reel is encoded (BgmScene.applyBgmTiming). */
public class BgmTimingTest extends StubTest {
    /** The index of the sample at ms, at 44.1 kHz stereo. */
    static int at(int ms) {
        return ms * 44100 / 1000 * 2;
    }

    static short[] decode(String storagePath) {
        AudioDecoder decoder = new AudioDecoder();
        decoder.open(com.beltato.moooplus.AppUtils.getStoragePath(storagePath), 0);
        ShortBuffer samples = decoder.getSamples();
        short[] all = new short[samples.remaining()];
        samples.get(all);
        return all;
    }

    @Test
    public void musicCarriesOnAcrossPagesRestartsAtItsEndAndMixesWithThePageSound() throws Exception {
        StoryEntry story = RecordTest.installStory();
        short[] bgm = decode(story.getBackgroundMusicPath()); // 300 ms
        short[] voice = decode(story.resolvePath("audio/scene1.wav"));
        BgmScene.resetBgm();
        BgmScene page = new BgmScene() {
            @Override
            public long getDuration() {
                return 200;
            }
        };
        page.bgmName = story.getBackgroundMusicPath();
        page.load(null, 0); // loads the track; a plain page renders nothing

        AudioDecoder first = new AudioDecoder();
        page.applyBgmTiming(first);
        assertEquals(200, BgmScene.bgmPosition);
        assertEquals(bgm[at(100)], first.getSamples().get(at(100)));

        // The second page starts 200 ms into the music; it runs out after 100 ms and starts again.
        AudioDecoder second = new AudioDecoder();
        second.open(com.beltato.moooplus.AppUtils.getStoragePath(story.resolvePath("audio/scene1.wav")), 0);
        page.applyBgmTiming(second);
        assertEquals(100, BgmScene.bgmPosition);
        ShortBuffer mixed = second.getSamples();
        assertEquals(clip(voice[at(50)] + bgm[at(250)]), mixed.get(at(50)));
        assertEquals(clip(voice[at(150)] + bgm[at(50)]), mixed.get(at(150)));
    }

    static short clip(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }
}
