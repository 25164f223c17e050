/*
 * Runs a half-second 0-to-1 animation that breaks a bitmap into a grid of colored circles around a
 * center point; the circles jitter randomly and shrink away. Each frame invalidates the badge view
 * if it still exists and is shown, and cancels the animation otherwise, so the view can redraw
 * through drawParticles. When the animation ends, including after a cancel, the view's p method is
 * called if the view still exists.
 */
package app.badge.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.lang.ref.WeakReference;
import java.util.Random;

import q.rorbin.badgeview.QBadgeView;

public class PixelBurstAnimator extends ValueAnimator {
    /**
     * Weak, so a running animation does not keep a detached view in memory; once the reference
     * clears, the next frame cancels the animation.
     */
    public WeakReference<QBadgeView> badgeView;
    public Particle[][] particles;

    public PixelBurstAnimator(Bitmap bitmap, PointF pointF, QBadgeView qBadgeView) {
        this.badgeView = new WeakReference<>(qBadgeView);
        setFloatValues(0.0f, 1.0f);
        setDuration(500L);
        this.particles = createParticles(bitmap, pointF);
        addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                QBadgeView view = PixelBurstAnimator.this.badgeView.get();
                if (view != null && view.isShown()) {
                    view.invalidate();
                } else {
                    // Animator.cancel also delivers onAnimationEnd, so the end listener below
                    // still runs after this.
                    PixelBurstAnimator.this.cancel();
                }
            }
        });
        addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                QBadgeView view = PixelBurstAnimator.this.badgeView.get();
                if (view != null) {
                    view.p();
                }
            }
        });
    }

    public void drawParticles(Canvas canvas) {
        for (int i = 0; i < this.particles.length; i++) {
            int j = 0;
            while (true) {
                Particle[][] grid = this.particles;
                if (j >= grid[i].length) {
                    break;
                }
                // The boxed animated value is parsed from its text form, and every particle in one
                // pass gets the same fraction.
                grid[i][j].drawFrame(Float.parseFloat(getAnimatedValue().toString()), canvas);
                j++;
            }
        }
    }

    public class Particle {
        public int color;
        public Paint paint;
        public Random random;
        public float radius;
        public int range;

        public float x;

        public float y;

        public Particle() {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setStyle(Paint.Style.FILL);
            this.random = new Random();
        }

        public void drawFrame(float progress, Canvas canvas) {
            this.paint.setColor(this.color);
            // The step is nextInt(range) * 0.1 times a factor in [-0.5, 0.5). With range 60 that
            // is under 3 px either way per frame, and the steps add up over frames. range must be
            // positive or nextInt throws.
            this.x += (this.random.nextInt(this.range) * 0.1f) * (this.random.nextFloat() - 0.5f);
            this.y += (this.random.nextInt(this.range) * 0.1f) * (this.random.nextFloat() - 0.5f);
            // The radius falls linearly: at progress 0.25 a radius of 5 draws as 3.75, and at 1 it
            // is 0.
            canvas.drawCircle(this.x, this.y, this.radius - (this.radius * progress), this.paint);
        }
    }

    public final Particle[][] createParticles(Bitmap bitmap, PointF pointF) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float cellSize = Math.min(width, height) / 6.0f;
        float left = pointF.x - (bitmap.getWidth() / 2.0f);
        float top = pointF.y - (bitmap.getHeight() / 2.0f);
        // For a 60x30 bitmap cellSize is 5, which gives 6 rows and 12 columns placed so the bitmap
        // is centered on pointF.
        Particle[][] grid = new Particle[(int) (height / cellSize)][(int) (width / cellSize)];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                Particle particle = new Particle();
                float px = j * cellSize;
                float py = i * cellSize;
                // The color comes from each cell's top-left pixel. The column count is floored, so
                // j * cellSize stays below the width.
                particle.color = bitmap.getPixel((int) px, (int) py);
                particle.x = px + left;
                particle.y = py + top;
                particle.radius = cellSize;
                particle.range = Math.max(width, height);
                grid[i][j] = particle;
            }
        }
        // The bitmap is recycled here, so the caller must not use it after building the animator.
        bitmap.recycle();
        return grid;
    }
}
