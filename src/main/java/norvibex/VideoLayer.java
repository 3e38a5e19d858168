/*
 * Plays a video in a container that also holds an image view stacked above it. showFrame switches
 * between the two, showing the still bitmap when one is given and the live video otherwise. addTo
 * builds the views, applies the volume once the player is prepared and reports completion through
 * onFinished. play and pause check the playing flag, so repeated calls do nothing.
 */
package norvibex;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

class VideoLayer extends Layer {
    private VideoView videoView;
    private ImageView imageView;
    private FrameLayout container;
    public String videoPath;
    int volume;

    /**
     * Set when start is issued and cleared on pause and on completion, so play can start the video
     * again afterwards.
     */
    private boolean playing = false;
    /**
     * Optional callback run on completion, after playing has been cleared.
     */
    Runnable onFinished;

    @Override
    public void unload() {
        if (container != null) {
            ViewGroup viewGroup = (ViewGroup) container.getParent();
            if (viewGroup != null)
                viewGroup.removeView(container);

            videoView = null;
            container = null;
        }
    }

    public void showFrame(Bitmap bitmap) {
        // Must be called after addTo, because both views are created there.
        imageView.setImageBitmap(bitmap);
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addTo(FrameLayout parent, int index) {
        super.addTo(parent, index);

        this.container = new FrameLayout(parent.getContext());
        // The container is appended at the end of the parent; the index reaches only super.addTo.
        parent.addView(this.container);

        this.videoView = new VideoView(parent.getContext());
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Volume is a percent scaled to the player's 0 to 1 range. Example: 50 gives 0.5
                // on both channels.
                mediaPlayer.setVolume(volume/100f, volume/100f);
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoLayer.this.playing = false;
                if (onFinished != null)
                    onFinished.run();
            }
        });
        this.container.addView(this.videoView);

        ViewGroup.LayoutParams videoLayoutParams = this.videoView.getLayoutParams();
        videoLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        videoLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

        this.imageView = new ImageView(parent.getContext());
        // The image view is added after the video view, so it draws on top when visible.
        this.container.addView(this.imageView);
        ViewGroup.LayoutParams imageLayoutParams = this.imageView.getLayoutParams();
        imageLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        imageLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        // Passing null starts the layer with the video visible and the image hidden.
        this.showFrame(null);

        this.videoView.setVideoURI(Uri.parse(this.videoPath));

        this.layoutView();
    }

    @Override
    protected void layoutView() {
        // Before addTo or after unload, videoView is null and layoutView does nothing.
        if (this.videoView == null)
            return;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.container.getLayoutParams();
        layoutParams.width = (int) (this.width * this.scaleX);
        layoutParams.height = (int) (this.height * this.scaleY);
        layoutParams.leftMargin = (int) (this.leftMargin * this.scaleX);
        layoutParams.topMargin = (int) (this.topMargin * this.scaleY);

        if (this.widthMode != null && this.widthMode.equals("stretch"))
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        if (this.heightMode != null && this.heightMode.equals("stretch"))
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        this.container.setLayoutParams(layoutParams);
    }

    @Override
    public View getView() {
        return this.container;
    }

    public void play() {
        // A second play while already playing is ignored, and play does nothing before addTo.
        if (this.playing)
            return;
        if (this.videoView != null) {
            this.playing = true;
            this.videoView.start();
        }
    }

    public void pause() {
        if (!this.playing)
            return;
        if (this.videoView != null) {
            this.playing = false;
            this.videoView.pause();
        }
    }
}
