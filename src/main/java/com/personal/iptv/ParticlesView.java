/*
 * Draws sixty faint circles that drift slowly across the view and reappear at the opposite edge.
 * start() posts step() on the animation timer. Each step advances positions by elapsed time,
 * invalidates, and reposts itself while running is set, and onDraw paints only during that time.
 * Hiding or detaching calls stop(), which clears the flag and removes the pending frame; nothing
 * here restarts it, so the owner must call start() again.
 */
package com.personal.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Drifting particles backdrop. Positions are normalized to the view's size
 * and wrap around at the edges. The frame loop stops itself when the view is
 * hidden or detached; stop()/start() let the owner pause and resume it.
 */
final class ParticlesView extends View {

    private static final int COUNT = 60;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parallel arrays indexed by particle: positions are fractions 0..1 of width and height, and
     * radii are in pixels.
     */
    private final float[] px = new float[COUNT];
    private final float[] py = new float[COUNT];
    private final float[] vx = new float[COUNT];
    private final float[] vy = new float[COUNT];
    private final float[] radius = new float[COUNT];
    private long lastFrameAt;
    private boolean running;
    private final Runnable frame = this::step;

    public ParticlesView(Context context) {
        super(context);
        init();
    }

    public ParticlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(0x3346D8D1); // faint cyan, ~20% alpha
        Random random = new Random();
        for (int i = 0; i < COUNT; i++) {
            px[i] = random.nextFloat();
            py[i] = random.nextFloat();
            // Each component lies within ±0.00003, so even the fastest particle needs over 33
            // seconds to cross the view.
            vx[i] = (random.nextFloat() - 0.5f) * 0.00006f; // per ms, normalized units
            vy[i] = (random.nextFloat() - 0.5f) * 0.00006f;
            // Radius 1.5 to 3.5 px, not scaled by screen density.
            radius[i] = 1.5f + random.nextFloat() * 2f;
        }
    }

    /** Starts the frame loop, only when full motion is enabled. */
    public void start() {
        // Repeated calls while running do nothing, so only one frame chain exists at a time.
        if (running || Motion.level(getContext()) != Motion.Level.FULL) return;
        running = true;
        // Resetting the timestamp keeps the first delta small after a pause.
        lastFrameAt = SystemClock.uptimeMillis();
        postOnAnimation(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    private void step() {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        // Capped at 100 ms so a long gap, such as a stalled frame, moves particles at most 100 ms'
        // worth instead of making them jump.
        long delta = Math.min(100, now - lastFrameAt);
        lastFrameAt = now;
        for (int i = 0; i < COUNT; i++) {
            px[i] += vx[i] * delta;
            py[i] += vy[i] * delta;
            // One add or subtract is enough because a step moves at most 0.003; e.g. -0.002
            // becomes 0.998.
            if (px[i] < 0f) px[i] += 1f; else if (px[i] > 1f) px[i] -= 1f;
            if (py[i] < 0f) py[i] += 1f; else if (py[i] > 1f) py[i] -= 1f;
        }
        invalidate();
        // Each frame schedules the next; the chain ends once running is false.
        if (running) postOnAnimation(frame);
    }

    @Override public void onDraw(Canvas canvas) {
        // A stopped view draws nothing, so pausing blanks the particles rather than freezing them.
        if (!running) return;
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < COUNT; i++) {
            canvas.drawCircle(px[i] * w, py[i] * h, radius[i], paint);
        }
    }

    @Override public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) stop();
    }

    @Override public void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
