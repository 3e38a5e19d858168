package audio;

import com.beltato.moooplus.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * The story's background music, decoded once, for AudioDecoder.seekBgm.
 */
public class BgmTrack {
    short[] samples = new short[0];
    private File file;

    /**
     * Decodes the file; loading the same file again keeps what is already decoded.
     */
    public void load(File file) throws IOException {
        if (file.equals(this.file))
            return;
        samples = AudioDecoder.decode(file);
        this.file = file;
    }

    /**
     * The length of the track in milliseconds.
     */
    public long position() {
        return samples.length / AppUtils.channelCount * 1000L / AppUtils.sampleRate;
    }
}
