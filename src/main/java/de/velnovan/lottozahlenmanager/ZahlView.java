/*
 * Draws a lottery ball as a filled circle with an outline and its number centred on it, in a
 * square no larger than the requested diameter or the space the parent offers. Changing the number
 * or the ball colour only repaints, while changing the size requests a new layout because it
 * changes the measured size. Two animations act on the ball: rotate plays a roll, and
 * animate(true) starts an endless pulse and thickens the ring. Unmarking clears the animation only
 * if the ball was marked before, so a roll that is running keeps going.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * Eine Lottokugel: ein Kreis in der Kugelfarbe mit der Zahl darauf. Die Kugelfarbe wird mit
 * setBackgroundColor gesetzt, die Größe (Durchmesser in Pixeln) mit setSize; ist weniger Platz da,
 * passt sich die Kugel ihm an.
 */
public class ZahlView extends android.view.View {

    private int zahl;
    private int kugelfarbe = 0xFFCCFFFF;
    private float size;
    private boolean markiert;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZahlView(Context context) {
        this(context, 0);
    }

    public ZahlView(Context context, int zahl) {
        super(context);
        this.zahl = zahl;
        // The default diameter is 40 dp converted to pixels, so a display density of 2 gives 80
        // px.
        size = 40 * context.getResources().getDisplayMetrics().density;
        // Centre alignment makes the x passed to drawText the horizontal middle of the number.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setZahl(int zahl) {
        this.zahl = zahl;
        invalidate();
    }

    public void setSize(float size) {
        // The layout is requested only on a real change, so setting the same size again costs no
        // layout pass.
        if (size != this.size) {
            this.size = size;
            requestLayout();
        }
    }

    /**
     * The colour is not passed to super, so the view keeps its own background and the colour only
     * fills the circle in onDraw.
     */
    @Override
    public void setBackgroundColor(int color) {
        kugelfarbe = color;
        invalidate();
    }

    /** Lässt die Kugel millis Millisekunden lang rollen (Würfel-Animation). */
    public void rotate(int millis) {
        // The ball turns 720 degrees, two full turns, about its own centre.
        Animation a = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        a.setDuration(millis);
        startAnimation(a);
    }

    /** Markiert einen Treffer mit Ring und Pulsieren, oder nimmt die Markierung weg. */
    public void animate(boolean mark) {
        // The previous state decides whether unmarking may clear an animation at all.
        boolean warMarkiert = markiert;
        markiert = mark;
        if (mark) {
            Animation a = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(500);
            // REVERSE with INFINITE grows the ball to 115 % over 500 ms and shrinks it back,
            // repeating until clearAnimation.
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.REVERSE);
            startAnimation(a);
        } else if (warMarkiert) {
            clearAnimation(); // ein Würfelrollen läuft weiter
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the requested diameter unless the width spec is smaller or exact. The
        // height then caps it and the result is square: size 80 with width AT_MOST 60 and height
        // EXACTLY 50 gives 50 × 50.
        int d = resolveSize((int) size, widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            d = Math.min(d, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(d, d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The radius is 92 % of half the padded diameter, so d = 100 gives r = 46.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = d / 2f * 0.92f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(kugelfarbe);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        // With r = 46 a marked ring is 8.28 px wide and an unmarked one 1.84 px; very small balls
        // still get at least 1 px.
        paint.setStrokeWidth(markiert ? r * 0.18f : Math.max(1f, r * 0.04f));
        paint.setColor(markiert ? 0xFFE00000 : 0xFF404040);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setTextSize(r);
        // The ascent is negative and the descent positive, so subtracting half their sum moves the
        // baseline until the glyphs straddle cy. For example, ascent −40 and descent 10 put the
        // baseline at cy + 15.
        canvas.drawText(String.valueOf(zahl), cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
