/*
 * Stand-in for the kankan.wheel widget (android-wheel), which no registry serves: see README.
 * Written from what this app calls: it shows the current item with one neighbour above and below,
 * a vertical drag moves the current item one step per item height, and a tap reports the tapped
 * item and makes it the current one.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
    /** Text size per pixel of width; the wheels scale their text by it when narrower than fixedWidth. */
    public static double textSizeWidthRatio;
    /** Pixel width of the widest item at the adapter's text size; 0 if unknown. */
    public int fixedWidth;

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;
    private float downY;
    private boolean scrolling;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** An index outside the adapter's items is ignored; the change is not animated. */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) l.onChanged(this, old, index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private float textSize() {
        float size = adapter == null ? 24 : adapter.getTextSize();
        if (fixedWidth > 0 && getWidth() > 0 && getWidth() < fixedWidth)
            size = (float) (getWidth() * textSizeWidthRatio);
        return size;
    }

    private int itemHeight() {
        return (int) (textSize() * 1.6f) + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize());
        int width = fixedWidth;
        if (width <= 0 && adapter != null)
            width = (int) paint.measureText(adapter.getItemText(currentItem).toString()) + 16;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(3 * itemHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        paint.setColor(0xFFF0F0F0);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xFFC8DCFF);
        float top = (getHeight() - h) / 2f;
        canvas.drawRect(0, top, getWidth(), top + h, paint);
        if (adapter == null) return;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int row = -1; row <= 1; row++) {
            int index = currentItem + row;
            if (index < 0 || index >= adapter.getItemsCount()) continue;
            paint.setColor(row == 0 ? adapter.getTextColor() : 0xFF808080);
            String text = adapter.getItemText(index).toString();
            // A text wider than the wheel is drawn smaller, so that it shows whole.
            paint.setTextSize(textSize());
            float room = getWidth() - getPaddingLeft() - getPaddingRight() - 8, width = paint.measureText(text);
            if (width > room && room > 0) paint.setTextSize(textSize() * room / width);
            float baseline = top + row * h + (h - paint.ascent() - paint.descent()) / 2f;
            canvas.drawText(text, getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                int steps = (int) (dy / itemHeight());
                if (steps != 0) {
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
                    }
                    // Dragging down brings the earlier items into the middle.
                    setCurrentItem(Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem - steps)));
                    lastY += steps * itemHeight();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
                } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getY() - downY) < itemHeight() / 2f) {
                    int row = (int) Math.floor((event.getY() - (getHeight() - itemHeight()) / 2f) / itemHeight());
                    int index = currentItem + Math.max(-1, Math.min(1, row));
                    for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, index);
                    // A tapped neighbour becomes the current item.
                    setCurrentItem(index, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
