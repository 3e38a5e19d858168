/*
 * Runs a looping burst of fading image particles inside a container. start sets the running flag
 * and emits wave 2. Each wave spawns particles at spread angles, then schedules the next wave 500
 * ms later. Waves alternate between three and two particles, and the base angle turns by 135
 * degrees each time. This repeats until stop clears the flag. Particles are built on the UI thread
 * through MainActivity.instance. Each one grows, drifts outward and fades over two seconds, then
 * removes itself. image, container and layoutParams must be set before start.
 */
package com.beltato.moooplus;

import activity.MainActivity;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.Random;

public class BurstAnimator {

    public Bitmap image;
    public ViewGroup container;
    public ViewGroup.LayoutParams layoutParams;
    private boolean running = false;

    /**
     * rotation is in radians and distance in pixels; the particle starts at its layout position
     * and is translated along that direction.
     */
    private void spawnParticle(final double rotation, double distance) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageView view = new ImageView(container.getContext());
                view.setImageBitmap(image);
                container.addView(view);
                // Layout params are applied after addView, so every particle shares the same
                // layoutParams object.
                view.setLayoutParams(layoutParams);
                // Final scale lies between 1.25 and 2.75, because randomize(2, 0.75) gives 2 plus
                // or minus up to 0.75.
                float size = (float) randomize(2, 0.75);
                view.animate()
                        .scaleX(size)
                        .scaleY(size)
                        .translationX((float) (distance * Math.cos(rotation)))
                        .translationY((float) (distance * Math.sin(rotation)))
                        .alpha(0f)
                        .setDuration(2000)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ((ViewGroup)view.getParent()).removeView(view);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
            }
        });
    }

    private void emitWave(final int wave, final double rotation) {
        // When stopped, the wave neither spawns nor reschedules, so the chain ends at the next
        // pending wave.
        if (!running) return;
        // Wave 1 is never reached from start, since the chain only alternates between 2 and 3; it
        // spawns a single particle.
        if (wave == 1) {
            // 1 in center
            spawnParticle(randomize(rotation, 20) * Math.PI / 180, randomize(75, 25));
        } else if (wave == 2) {
            // 2 perpendicular
            spawnParticle(randomize(rotation - 90, 20) * Math.PI / 180, randomize(75, 20));
            spawnParticle(randomize(rotation + 90, 20) * Math.PI / 180, randomize(75, 20));
        } else if (wave == 3) {
            // 3 at 120 deg
            spawnParticle(randomize(rotation, 20) * Math.PI / 180, randomize(75, 20));
            spawnParticle(randomize(rotation - 120, 20) * Math.PI / 180, randomize(75, 20));
            spawnParticle(randomize(rotation + 120, 20) * Math.PI / 180, randomize(75, 20));
        }

        // A no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace from start: wave 2 at 0, then wave 3 at 135, wave 2 at 270, and wave 3 at
                // 45 (405 % 360).
                int nextWave = wave == 3 ? 2 : 3;
                emitWave(nextWave, (rotation + 135) % 360);
            }
        }, 500);
    }

    /**
     * Returns target plus or minus up to variance. For example, randomize(75, 20) falls between 55
     * and 95.
     */
    private double randomize(double target, double variance) {
        Random random = new Random();
        return target + variance * random.nextFloat()
                * (random.nextInt(2) == 0 ? -1 : 1);
    }

    public void start() {
        running = true;
        emitWave(2, 0);
    }

    public void stop() {
        // Particles already animating finish normally, and the pending wave sees the flag and
        // returns.
        running = false;
    }
}
