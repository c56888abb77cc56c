/*
 * RelativeLayout that sizes each ZahlView child to an equal share of the measured width before the
 * normal measuring pass runs. The share is width divided by numOfZahlViews.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

    public int numOfZahlViews = 7;

    public MyRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width carries no usable size, so the children keep their previous size.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            // Example: a width of 700 px with 7 views gives each ZahlView a size of 100 px.
            float newSize = (float)View.MeasureSpec.getSize(widthMeasureSpec) / numOfZahlViews;
            for (int i=0; i<getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child instanceof ZahlView) {
                    ((ZahlView) child).setSize(newSize);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setNumOfZahlViews(int numOfZahlViews) {
        this.numOfZahlViews = numOfZahlViews;
    }
}
