/*
 * Draws monochrome stroked pictograms, one per Kind, from coordinates laid out on a 24 by 24 unit
 * grid that draw scales to the current bounds. The active flag switches LOCK, TRUNK and HEAT to an
 * alternate picture and is ignored by every other kind. Shapes are built from three helpers: line
 * for polylines, arc for open arcs, and thermometer for the gauge shared by the two temperature
 * kinds. Alpha and colour filter changes go to the single Paint and request a redraw.
 */
package ru.dorlenix.check;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Векторные пиктограммы без растровых ресурсов, рисуемые одним цветом.
 */
final class TelematicsIcon extends Drawable {
    enum Kind {LOCK, TRUNK, FIND, HEAT, BATTERY, FUEL, INSIDE, OUTSIDE,
        TELEMATICS, CHECK, ERROR, WAIT, CAR, SLEEPING_CAR, GEAR}

    private final Kind kind;
    private final boolean active;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TelematicsIcon(Kind kind, boolean active, int color) {
        this.kind = kind;
        this.active = active;
        paint.setColor(color);
    }

    /**
     * Translate and then scale map grid units to pixels: for 48 by 48 bounds the factor is 2, so
     * the 1.65 stroke is drawn 3.3 pixels wide. The save here and the restore at the end keep
     * these transforms, and the gear's rotations, off the caller's canvas.
     */
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // Stroke settings are reapplied on each draw, so every shape is an outline and the dots
        // are small stroked circles.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        switch (kind) {
            case LOCK:
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                // Active ends the shackle arc 25 degrees short of the right side and draws only
                // the left leg, giving an open shackle. Inactive draws the full half circle and
                // both legs.
                if (active) {
                    arc(canvas, 7, 2, 17, 13, 180, 155);
                    line(canvas, 7, 7, 7, 10);
                } else {
                    arc(canvas, 7, 2, 17, 13, 180, 180);
                    line(canvas, 7, 7, 7, 10);
                    line(canvas, 17, 7, 17, 10);
                }
                canvas.drawCircle(12, 15, 1, paint);
                line(canvas, 12, 16, 12, 18);
                break;
            case GEAR:
                // Eight turns of 45 degrees about the centre make a full circle, so one tooth is
                // placed every 45 degrees.
                for (int i = 0; i < 8; i++) {
                    canvas.drawLine(12, 2, 12, 5, paint);
                    canvas.rotate(45, 12, 12);
                }
                canvas.drawCircle(12, 12, 7, paint);
                canvas.drawCircle(12, 12, 2.5f, paint);
                break;
            case CAR:
            case SLEEPING_CAR:
                line(canvas, 2, 17, 2, 13, 5, 12, 8, 8, 15, 8, 18, 12, 22, 14, 22, 17, 20, 17);
                line(canvas, 8, 17, 16, 17);
                canvas.drawCircle(5.5f, 17, 2, paint);
                canvas.drawCircle(18, 17, 2, paint);
                // The sleeping variant reuses the car body and adds a Z-shaped stroke in the top
                // right corner.
                if (kind == Kind.SLEEPING_CAR) {
                    line(canvas, 17, 2, 21, 2, 17, 6, 21, 6);
                }
                break;
            case TRUNK:
                line(canvas, 2, 15, 3, 11, 7, 10, 10, 6, 16, 6, 19, 11,
                        22, 13, 22, 17, 19, 17);
                line(canvas, 5, 17, 8, 17, 16, 17);
                canvas.drawCircle(7, 17, 2, paint);
                canvas.drawCircle(18, 17, 2, paint);
                line(canvas, 10, 7, 9, 11, 17, 11);
                // Active raises the lid from its corner at (3, 11) toward the upper left; inactive
                // closes it with a flat line.
                if (active) line(canvas, 3, 11, 1, 5, 6, 3);
                else line(canvas, 3, 11, 7, 11);
                break;
            case FIND:
                line(canvas, 5, 15, 6, 10, 18, 10, 19, 15, 19, 20, 17, 20,
                        17, 18, 7, 18, 7, 20, 5, 20, 5, 15);
                line(canvas, 6, 13, 18, 13);
                canvas.drawCircle(8, 15.5f, .7f, paint);
                canvas.drawCircle(16, 15.5f, .7f, paint);
                line(canvas, 3, 8, 1, 6);
                line(canvas, 21, 8, 23, 6);
                line(canvas, 12, 6, 12, 2);
                break;
            case HEAT:
                line(canvas, 2, 20, 2, 11, 7, 5, 17, 5, 22, 11, 22, 20, 2, 20);
                line(canvas, 5, 10, 8, 7, 16, 7, 19, 10);
                // Active draws two wavy strokes, each built from a pair of arcs with opposite
                // sweeps; inactive draws one flat line.
                if (active) {
                    arc(canvas, 6, 11, 10, 15, 70, 200);
                    arc(canvas, 7, 14, 11, 18, 250, -200);
                    arc(canvas, 13, 11, 17, 15, 70, 200);
                    arc(canvas, 14, 14, 18, 18, 250, -200);
                } else {
                    line(canvas, 7, 16, 17, 16);
                }
                break;
            case BATTERY:
                canvas.drawRoundRect(2, 6, 20, 18, 2, 2, paint);
                line(canvas, 22, 10, 22, 14);
                line(canvas, 6, 9, 6, 15);
                line(canvas, 10, 9, 10, 15);
                break;
            case FUEL:
                canvas.drawRoundRect(3, 3, 14, 21, 1, 1, paint);
                canvas.drawRect(6, 6, 11, 10, paint);
                line(canvas, 2, 21, 15, 21);
                line(canvas, 14, 12, 17, 12, 17, 18, 20, 18, 20, 9, 17, 5);
                line(canvas, 18, 6, 17, 9, 20, 11);
                break;
            case INSIDE:
                line(canvas, 2, 20, 2, 11, 9, 5, 15, 10);
                line(canvas, 5, 20, 11, 20);
                thermometer(canvas);
                break;
            case OUTSIDE:
                canvas.drawCircle(7, 7, 3, paint);
                line(canvas, 7, 1, 7, 2);
                line(canvas, 1, 7, 2, 7);
                line(canvas, 3, 3, 4, 4);
                line(canvas, 11, 3, 12, 2);
                line(canvas, 3, 11, 2, 12);
                thermometer(canvas);
                break;
            case TELEMATICS:
                canvas.drawCircle(12, 12, 2, paint);
                // Two pairs of facing arcs, at radii 6 and 10, sit on either side of the centre
                // dot.
                arc(canvas, 6, 6, 18, 18, -60, 120);
                arc(canvas, 6, 6, 18, 18, 120, 120);
                arc(canvas, 2, 2, 22, 22, -50, 100);
                arc(canvas, 2, 2, 22, 22, 130, 100);
                break;
            case CHECK:
                canvas.drawCircle(12, 12, 9, paint);
                line(canvas, 7, 12, 10, 15, 17, 8);
                break;
            case ERROR:
                canvas.drawCircle(12, 12, 9, paint);
                line(canvas, 12, 6, 12, 13);
                canvas.drawCircle(12, 17, .5f, paint);
                break;
            case WAIT:
                arc(canvas, 3, 3, 21, 21, -80, 265);
                break;
        }
        canvas.restore();
    }

    /**
     * Reads the points as x, y pairs: the first pair starts the path and each later pair adds a
     * segment, so the count must be even and at least two.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    private void arc(Canvas canvas, float left, float top, float right, float bottom,
                     float start, float sweep) {
        // useCenter is false, so arcs are drawn as open curves rather than closed wedges.
        canvas.drawArc(left, top, right, bottom, start, sweep, false, paint);
    }

    /**
     * Draws the gauge in the right part of the grid, x 14 to 22: a rounded top, two walls, a bulb
     * arc left open at the top where the walls meet it, and a centre line.
     */
    private void thermometer(Canvas canvas) {
        arc(canvas, 15, 7, 21, 13, 180, 180);
        line(canvas, 15, 10, 15, 15);
        line(canvas, 21, 10, 21, 15);
        arc(canvas, 14, 14, 22, 22, -35, 250);
        line(canvas, 18, 12, 18, 18);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    /**
     * Reports TRANSLUCENT because everything outside the strokes stays transparent.
     */
    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
