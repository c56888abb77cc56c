/*
 * Stand-in for the kankan.wheel widget (android-wheel), which no registry serves: see README.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Supplies the wheel's items as texts. */
public abstract class AbstractWheelTextAdapter {
    private final Context context;
    private final int textSize;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                context.getResources().getDisplayMetrics());
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return 0xFF101010;
    }

    /** One item as a TextView in the wheel's text size and colour. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(getItemText(index));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setTextColor(getTextColor());
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
