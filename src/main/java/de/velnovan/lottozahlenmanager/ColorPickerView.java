/*
 * Hue and saturation picker. A ring painted with a sweep gradient sets the hue, a horizontal bar
 * below it sets the saturation, and the bar runs from the fully saturated hue to white. A child
 * ZahlView shows the current colour. Sizes are derived in onSizeChanged and onLayout, and onDraw
 * translates the canvas to the ring centre so that both gradients and the touch maths share that
 * origin. setBackgroundColor and getBackgroundColor set and read the selected colour.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class ColorPickerView extends ViewGroup {

    /**
     * The centre view's diameter as a fraction of the ring width, and the stroke width as a
     * fraction of the ring radius.
     */
    private static final float proportionZahlView = 0.48F;
    private static final float proportionStrokeWidth = 0.32F;
    /**
     * Width-to-height ratio of the whole control; the extra height holds the colour bar below the
     * ring.
     */
    private static final float aspectRatio = 0.8064516F;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private Paint mPaint;
    private Paint mBarPaint;
    private OnColorChangedListener mListener;
    ZahlView zv;

    /**
     * Ring colours in sweep order, starting and ending with red so the seam matches; the order
     * fits the counter-clockwise hue angle used in onTouchEvent.
     */
    private final int[] mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

    public ColorPickerView(Context context, AttributeSet Attributes) {
        super(context, Attributes);
        init(context, null, 0xFFFF0000);
    }

    public ColorPickerView(Context context, AttributeSet Attributes, int defStyle) {
        super(context, Attributes, defStyle);
        init(context, null, 0xFFFF0000);
    }

    public ColorPickerView(Context c, OnColorChangedListener l, int color) {
        super(c);
        init(c, l, color);
    }

    private int pxZahlViewRadius;

    /**
     * Order matters: mBarPaint and zv must exist before setBackgroundColor, which rebuilds the bar
     * shader and colours zv. The sweep is centred on (0,0) because onDraw translates to the ring
     * centre, and setWillNotDraw(false) is needed since a ViewGroup otherwise skips onDraw.
     */
    void init(Context cx, OnColorChangedListener l, int color) {
        mListener = l;

        SweepGradient s = new SweepGradient(0, 0, mColors, null);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStyle(Paint.Style.STROKE);

        mRect = new RectF();

        zv = new ZahlView(cx, 49);
        addView(zv);
        setBackgroundColor(color);

        setWillNotDraw(false);
    }

    /**
     * Keeps the aspect ratio within the given limits. With both modes AT_MOST 500, 500 × 0.8064516
     * = 403 fits the width, giving 403 × 500. With both modes UNSPECIFIED, it uses 200 wide and
     * 248 high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth, measuredHeight;
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                switch (heightMode) {
                    case MeasureSpec.AT_MOST:
                        measuredWidth = (int) (heightSize * aspectRatio);
                        if (measuredWidth <= widthSize)
                            measuredHeight = heightSize;
                        else {
                            measuredWidth = widthSize;
                            measuredHeight = (int) (widthSize / aspectRatio);
                        }
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        measuredWidth = widthSize;
                        measuredHeight = (int) (widthSize / aspectRatio);
                        break;
                    case MeasureSpec.EXACTLY:
                        measuredWidth = (int) Math.min(widthSize, heightSize * aspectRatio);
                        measuredHeight = heightSize;
                        break;
                    default:
                        measuredWidth = measuredHeight = -1;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                switch (heightMode) {
                    case MeasureSpec.AT_MOST:
                    case MeasureSpec.EXACTLY:
                        measuredWidth = (int) (heightSize * aspectRatio);
                        measuredHeight = heightSize;
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        measuredWidth = 200;
                        measuredHeight = (int) (200 / aspectRatio);
                        break;
                    default:
                        measuredWidth = measuredHeight = -1;
                }
                break;
            case MeasureSpec.EXACTLY:
                switch (heightMode) {
                    case MeasureSpec.AT_MOST:
                        measuredWidth = widthSize;
                        measuredHeight = (int) Math.min(heightSize, widthSize / aspectRatio);
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        measuredWidth = widthSize;
                        measuredHeight = (int) (widthSize / aspectRatio);
                        break;
                    case MeasureSpec.EXACTLY:
                        measuredWidth = widthSize;
                        measuredHeight = heightSize;
                        break;
                    default:
                        measuredWidth = widthSize;
                        measuredHeight = -1;
                }
                break;
            default:
                measuredWidth = measuredHeight = -1;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // A 403 × 500 layout gives min(403, 403.2) × 0.48 = 193, halved to a radius of 96,
            // which onTouchEvent also uses for the centre hit test.
            pxZahlViewRadius = (int) (Math.min(r - l, (b - t) * aspectRatio) * proportionZahlView) / 2;
            zv.layout(-pxZahlViewRadius, -pxZahlViewRadius, pxZahlViewRadius, pxZahlViewRadius);
        }

    }

    private int rgb;
    private float hue, saturation;

    private int pxRadiusX, pxRadiusY, pxBarDistFromCenter, pxCenterX, pxCenterY, pxStrokeWidth;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The circle takes the usable width, the color bar lies below it
        pxRadiusX = pxRadiusY = Math.min(w, (int) (h * aspectRatio)) / 2;
        // With w 403 and h 500, this gives radius 201, stroke 64 and the bar centre 265 below the
        // ring centre, at y 466, with its lower edge at 498, inside the height.
        pxStrokeWidth = (int) (pxRadiusY * proportionStrokeWidth);
        pxBarDistFromCenter = pxRadiusY + pxStrokeWidth;
        pxCenterX = w / 2;
        pxCenterY = pxRadiusY;

        // The bar gradient spans -pxRadiusX to pxRadiusX, so it must be rebuilt whenever the
        // radius changes.
        this.updateColorBarShader();

        mPaint.setStrokeWidth(pxStrokeWidth);
        mBarPaint.setStrokeWidth(pxStrokeWidth);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private RectF mRect;
    private boolean mTrackingCenter;
    private boolean mHighlightCenter;

    @Override
    protected void onDraw(Canvas canvas) {
        // Pulling the radius in by half the stroke keeps the thick ring inside the circle bounds.
        float r = pxRadiusX - mPaint.getStrokeWidth() * 0.5f;

        canvas.translate(pxCenterX, pxCenterY);

        mRect.set(-r, -r, r, r);
        canvas.drawOval(mRect, mPaint);

        canvas.drawLine(-pxRadiusX, pxBarDistFromCenter, pxRadiusX, pxBarDistFromCenter, mBarPaint);
    }

    private int mRgbColor;
    private boolean mTrackingBar;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are relative to the ring centre, matching onDraw's translation. The bar hit
        // test checks only the vertical band of its stroke, not x.
        float x = event.getX() - pxCenterX;
        float y = event.getY() - pxCenterY;
        boolean inCenter = Math.sqrt(x * x + y * y) <= pxZahlViewRadius;
        boolean inBar = y >= pxBarDistFromCenter - pxStrokeWidth / 2 && y <= pxBarDistFromCenter + pxStrokeWidth / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingCenter = inCenter;
                mTrackingBar = inBar;
                // A first touch outside the centre falls through to ACTION_MOVE, so tapping the
                // ring or bar takes effect at once.
                if (inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                if (mTrackingCenter) {
                    if (mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else if (mTrackingBar) {
                    // The left end of the bar gives saturation 1, the centre 0.5 and the right end
                    // 0, matching the gradient from pure hue to white; for example x = -R gives 1
                    // - 0 / R / 2 = 1.
                    saturation = 1 - (x + pxRadiusX) / pxRadiusX / 2;
                    setRGB(Color.HSVToColor(new float[] { hue, saturation, 1 }));
                    this.invalidate();
                } else {
                    // Angle in degrees, counted counter-clockwise
                    setHue((float) Math.atan2(y, x) * -57.295784F);
                    // A touch tracked as neither centre nor bar changes the hue even off the ring
                    // itself; the HSV value is always 1.
                    setRGB(Color.HSVToColor(new float[] { hue, saturation, 1 }));
                    zv.setBackgroundColor(mRgbColor);
                    this.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTrackingCenter) {
                    // The listener hears only of a release inside the centre after a press that
                    // began there.
                    if (inCenter) {
                        if (mListener != null) {
                            mListener.colorChanged(mRgbColor);
                        }
                    }
                    mTrackingCenter = false;
                    invalidate();
                }
                break;
        }
        return true;
    }

    public int getBackgroundColor() {
        return mRgbColor;
    }

    @Override
    public void setBackgroundColor(int c) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(c), Color.green(c), Color.blue(c), hsv);
        setHue(hsv[0]);
        saturation = hsv[1];
        setRGB(c);
    }

    private void setHue(float h) {
        // atan2 yields -180 to 180 degrees, so negative angles wrap into 0 to 360; rgb is the
        // fully saturated hue used as the bar's left colour.
        if (h < 0)
            h += 360;
        hue = h;
        rgb = Color.HSVToColor(new float[] { hue, 1, 1 });
        this.updateColorBarShader();
    }

    private void updateColorBarShader() {
        mBarPaint.setShader(new LinearGradient(-pxRadiusX, 0, pxRadiusX, 0, rgb, 0xFFFFFFFF, Shader.TileMode.CLAMP));
    }

    private void setRGB(int color) {
        mRgbColor = color;
        zv.setBackgroundColor(mRgbColor);
    }

}
