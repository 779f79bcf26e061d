/*
 * Draws a filled bar that shrinks toward the left edge over a given number of seconds. start
 * records the wall-clock start time and runs a Timer every 20 ms. Each timer tick is posted
 * through a Handler created in the constructor, so progress updates and redraws run on that
 * thread's looper rather than on the timer thread. onDraw fills the left (1 − progress) share of
 * the width, and when progress reaches 1 the view stops its timer and hides itself.
 */
package app.tableview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import app.model.Color2;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressWipeView extends View {

    private Handler handler;
    private Runnable tick;
    private Timer timer;
    private Paint paint;

    private int width;
    private int height;
    private boolean dark;
    private float duration;
    private double progress;
    private double startTime;

    public ProgressWipeView(Context context, boolean dark) {
        super(context);

        this.dark = dark;

        this.paint = new Paint();
        // The dark theme gets a darker orange, the light theme a brighter amber.
        Color2 color = dark ? new Color2(0.6f, 0.35f, 0, 1) : new Color2(1, 0.7f, 0.15f, 1);
        this.paint.setColor(color.toArgb());
        this.paint.setStyle(Paint.Style.FILL);

        this.handler = new Handler();
        this.tick = new Runnable() { public void run() { onTick(); } };
    }

    // Internal methods

    private void updateProgress() {
        // Elapsed seconds divided by duration, clamped to 0..1; for example 0.5 s into a 2 s run
        // gives 0.25.
        this.progress = ((System.currentTimeMillis()/1000.0) - this.startTime) / this.duration;
        if (this.progress < 0) this.progress = 0;
        if (this.progress > 1) this.progress = 1;
    }

    private void postTick() {
        this.handler.post(this.tick);
    }

    private void onTick() {
        updateProgress();
        // stop cancels the timer and hides the view; the invalidate below still runs.
        if (this.progress == 1)
            stop();
        this.invalidate();
    }

    // Toolbox methods

    public void stop() {
        if (this.timer != null) {
            // Cancel and purge end the timer thread, and the null field makes onDraw draw nothing.
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        setVisibility(INVISIBLE);
    }

    public void start(float duration) {
        // Stopping first means a restart never leaves two timers posting ticks.
        stop();
        setVisibility(VISIBLE);
        this.duration = duration;
        this.startTime = System.currentTimeMillis() / 1000.0;
        this.progress = 0;
        this.timer = new Timer();
        TimerTask task = new TimerTask() { public void run() { postTick(); } };
        // Runs immediately and then every 20 ms, which is about 50 redraws a second.
        this.timer.schedule(task, 0, 20);
    }

    // Events

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.timer != null) {
            // The bar loses width as progress grows: with a 400 px view at progress 0.25 it is 300
            // px wide.
            int leftWidth = (int)((width)*(1 - progress) + 0);
            canvas.drawRect(0, 0, leftWidth, height, this.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached because onDraw needs the current size on every frame.
        this.width = w;
        this.height = h;
    }
}
