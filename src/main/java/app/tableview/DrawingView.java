/*
 * Records finger strokes into an offscreen bitmap of a fixed size and keeps each finished path so
 * the last one can be undone. A touch down starts a path, moves extend it with smoothed curves,
 * and lifting the finger draws it into the bitmap and stores it. onDraw fills the background
 * color, copies the bitmap, then draws the stroke still in progress on top. The stroke color comes
 * from the deck database's resolved background color, and the width comes from the pen width
 * setting.
 */
package app.tableview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.deck.GlobalOptions;

import app.settings.AppHelper;

import app.settings.AppSettings;

public class DrawingView extends View {
    /**
     * These statics read the singletons once, at class load, so AppSettings and its deck database
     * must already exist when DrawingView is first used.
     */
    private static final AppHelper helper = AppHelper.getInstance();
	private static final GlobalOptions settings = AppSettings.getInstance().getDeckDatabase();

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private Path currentPath;
    private float lastX;
    private float lastY;
    private Point lastPoint;
    private ArrayList paths;
    private int backgroundColor;

    public DrawingView(Context context, int initWidth, int initHeight, int newBackgroundColor) {
        super(context);

        backgroundColor = newBackgroundColor;
        // The bitmap starts fully transparent, so the background color from onDraw shows through.
        bitmap = Bitmap.createBitmap(initWidth, initHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        int penWidth = settings.getPenWidth();
        // Pen width 1 gives 3, 2 gives 8 and anything else 5, plus 1 off small screens, all in
        // dp. For example, a width of 2 on a large screen gives 9 dp.
        int width = penWidth == 1 ? 3 : (penWidth == 2 ? 8 : 5);
        if (!helper.isSmallScreen()) {
            width++;
        }

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(settings.resolveBackgroundColor().toArgb());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(helper.scaleDp(width));

        bitmapPaint = new Paint();
        currentPath = null;
        paths = new ArrayList();
    }

    /**
     * Moves of under 4 px on both axes are ignored. Otherwise a quadratic curve runs to the
     * midpoint, with the previous point as control. For example, from (10,10) to (20,14) the curve
     * ends at (15,12) with control (10,10).
     */
    private void extendPath(float newX, float newY) {
        float dx = Math.abs(newX - lastX);
        float dy = Math.abs(newY - lastY);
        if ((dx >= 4) || (dy >= 4)) {
            currentPath.quadTo(lastX, lastY, (newX + lastX) / 2, (newY + lastY) / 2);
            lastX = newX;
            lastY = newY;
        }
    }

    private void startPath(float newX, float newY) {
        currentPath = new Path();
        currentPath.moveTo(newX, newY);
        lastX = newX;
        lastY = newY;
        // lastPoint keeps the integer start point so finishPath can tell a tap from a stroke.
        lastPoint = new Point((int)lastX, (int)lastY);
    }

    private void finishPath() {
        // If the end truncates to the start point, the end is nudged by 1 px so the round cap
        // still draws a visible dot.
        if (((int)lastX == lastPoint.x) && ((int)lastY == lastPoint.y)) {
            lastX = lastX + 1;
            lastY = lastY + 1;
        }

        currentPath.lineTo(lastX, lastY);
        canvas.drawPath(currentPath, strokePaint);
        paths.add(currentPath);
        // Clearing currentPath stops onDraw from drawing the committed path a second time over the
        // bitmap.
        currentPath = null;
    }

    public void clear() {
        paths.clear();
        bitmap.eraseColor(0);
        invalidate();
    }

    /**
     * The bitmap is wiped with CLEAR mode and every remaining path is redrawn with the current
     * paint. With no paths, nothing changes.
     */
    public void undo() {
        if (paths.size() != 0) {
            paths.remove(paths.size() - 1);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            for (Object path: paths) {
                canvas.drawPath((Path)path, strokePaint);
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        if (currentPath != null) {
            canvas.drawPath(currentPath, strokePaint);
        }
    }

    /**
     * Returning true keeps the rest of the gesture coming to this view. Actions other than down,
     * move and up, such as cancel, change nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPath(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                extendPath(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                finishPath();
                invalidate();
                break;
        }

        return true;
    }
}
