package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

/**
 *  Anklickbares quadratisches Kästchen mit Zahl, das angekreuzt werden kann
 */
public class Zahlenkaestchen extends AppCompatTextView implements Checkable {
    /** Strichbreiten von Kästchen und Kreuz relativ zur Kästchengröße */
    private float strichbreiteKästchenRel = 0.1f;
    private float strichbreiteKreuzRel = 0.1f;

    private Paint paintKästchen;
    private Paint paintKreuz;
    /** Kästchenrechteck und Kreuzstrichenden */
    private Rect kästchen, kreuz;

    /** Farbe des Kästchens */
    private int farbeKästchen = 0xFFFF0000;
    /** Farbe des Kreuzes */
    private int farbeKreuz = 0xFF000000;
    /** Farbe des Textes */
    private int farbeText = 0xFFFF0000;

    /** Größe des Kreuzes relativ zum Gesamtkästchen */
    private float kreuzGrößeRel = 1.0f;

    /** Ob das Kästchen gekreuzt wurde */
    private boolean angekreuzt = false;

    /**
     * Konstruktion und optionale Übernahme der in XML vorgegebenen Farben und relativen Größen
     * @param context Context
     * @param attrs   Attributes aus XMl-Datei
     */
    public Zahlenkaestchen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The constructor always assigns all six fields, so these defaults replace the field
        // initializers.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Zahlenkaestchen, 0, 0);
        try {
            farbeKästchen = a.getColor(R.styleable.Zahlenkaestchen_colorSquare, 0xFFFF0000);
            farbeKreuz = a.getColor(R.styleable.Zahlenkaestchen_colorCross, 0xFF000000);
            farbeText = a.getColor(R.styleable.Zahlenkaestchen_textColor, 0xFFFF0000);
            strichbreiteKästchenRel = a.getFloat(R.styleable.Zahlenkaestchen_squareStrokeWidth, 0.1f);
            strichbreiteKreuzRel = a.getFloat(R.styleable.Zahlenkaestchen_crossStrokeWidth, 0.2f);
            kreuzGrößeRel = a.getFloat(R.styleable.Zahlenkaestchen_crossSize, 1.0f);
        } finally {
            // Recycled in finally, so the TypedArray is released even if a read throws.
            a.recycle();
        }
        setTextColor(farbeText);
    }

    /**
     * Abmessungen bestimmen
     * @param widthMeasureSpec Breite
     * @param heightMeasureSpec Höhe
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int neededWidth = 0;
        int neededHeight = 0;

        // Keeps the box square where the constraints allow. For example, AT_MOST 100 by AT_MOST 80
        // gives 80 by 80.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                neededWidth = widthSize;
                switch (heightMode) {
                    case MeasureSpec.EXACTLY:
                        neededHeight = heightSize;
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        neededHeight = neededWidth;//Allocate square size
                        break;
                    case MeasureSpec.AT_MOST:
                        neededHeight = Math.min(neededWidth, heightSize);
                        break;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    // Without any constraint the current size is used, which is 0 before the first
                    // layout.
                    neededWidth = Math.max(getWidth(), getHeight());//Allocate square size
                    neededHeight = neededWidth;
                } else {
                    neededHeight = heightSize;
                    neededWidth = neededHeight;//Allocate square size
                }
                break;
            case MeasureSpec.AT_MOST:
                switch (heightMode) {
                    case MeasureSpec.EXACTLY:
                        neededHeight = heightSize;
                        neededWidth = Math.min(widthSize, heightSize);
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        neededWidth = widthSize;
                        neededHeight = neededWidth;//Allocate square size
                        break;
                    case MeasureSpec.AT_MOST:
                        neededWidth = Math.min(widthSize, heightSize);//Allocate square size
                        neededHeight = neededWidth;
                        break;
                }
                break;
        }
        setMeasuredDimension(neededWidth, neededHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int dimx = getWidth() - paddingLeft - paddingRight;
        final int dimy = getHeight() - paddingTop - paddingBottom;
        // Größtes Quadrat innerhalb der Paddings
        int nBoxSize = Math.min(dimx, dimy);
        // Strichbreite des Kästchens, mindestens 1 Pixel
        float strichbreite = Math.max(strichbreiteKästchenRel * nBoxSize / 2, 1.0f);
        int strichbreitePixel = (int) strichbreite;
        int strichbreitePixelHalb = strichbreitePixel / 2;
        // Rechteck um die halbe Strichbreite nach innen versetzen
        int nBoxEnde = nBoxSize - strichbreitePixelHalb;
        kästchen = new Rect(paddingLeft + strichbreitePixelHalb, paddingTop + strichbreitePixelHalb,
                paddingLeft + nBoxEnde, paddingTop + nBoxEnde);

        // Kreuz verkleinern und positionieren
        kreuz = new Rect(this.kästchen);
        // inset() shrinks each side by this amount, so each side takes half of what the cross
        // loses. For example, a 96 px box with 0.8 gives 9 px per side, leaving 78 px; 1.0 leaves
        // the cross the full box size.
        int nVerschmälerungKreuz = (int) (kreuz.width() * (1 - kreuzGrößeRel) / 2);
        int nVerschmälerungKreuzY = (int) (kreuz.height() * (1 - kreuzGrößeRel) / 2);
        kreuz.inset(nVerschmälerungKreuz, nVerschmälerungKreuzY);

        // Paints and rectangles are rebuilt on every size change; onDraw() uses them as prepared
        // here.
        paintKästchen = new Paint();
        paintKästchen.setColor(farbeKästchen);
        paintKästchen.setStyle(Paint.Style.STROKE);
        paintKästchen.setStrokeWidth(strichbreite);

        paintKreuz = new Paint();
        paintKreuz.setColor(farbeKreuz);
        // Unlike the box stroke, the cross stroke uses the full relative width. For example, a 100
        // px box with 0.2 gives 20 px.
        paintKreuz.setStrokeWidth(strichbreiteKreuzRel * nBoxSize);

        // Schriftgröße: halbe Innengröße des Kästchens
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (nBoxSize - strichbreitePixel) * 0.5f);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(this.kästchen, paintKästchen);
        if (angekreuzt){
            canvas.drawLine(kreuz.left, kreuz.top, kreuz.right, kreuz.bottom, paintKreuz);
            canvas.drawLine(kreuz.right, kreuz.top, kreuz.left, kreuz.bottom, paintKreuz);
        }
    }

    /**
     * Checkable-Implementierung
     * @param value Statuswert
     */
    @Override
    public void setChecked(boolean value) {
        angekreuzt = value;
        // Triggers a redraw, so the cross appears or disappears at once.
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return angekreuzt;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
