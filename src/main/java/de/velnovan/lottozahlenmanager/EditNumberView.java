/*
 * Builds a row of numeric wheels, each covering min to max, with a column number above every
 * wheel. A single shared WheelEditText lets the user type a value into a wheel. Clicking a wheel's
 * current item attaches that edit box to the wheel. When the edit completes with a valid value,
 * the box moves on to the next wheel; otherwise it detaches. The widest item width for each
 * min/max range is measured once and kept in a static cache that all instances share.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EditNumberView extends FrameLayout implements WheelEditText.EditCompleteListener {
    private final String KEY_WHEEL_STATES = "WheelViews.currentItems";
    private final int min, max, numWheels, mTextColor, mTextSize;
    /**
     * Static, so a range measured by one view is reused by every later view with the same min and
     * max.
     */
    private static HashMap <Pair<Integer, Integer>, Integer> widthMap;
    private final WheelView[] wv;
    private final RelativeLayout[] rl;
    private WheelEditText wheelEditText = null;

    EditNumberView(Activity activity, int _numWheels, int _min, int _max, int spaceBetweenWheels) {
        super(activity);
        min = _min;
        max = _max;
        numWheels = _numWheels;
        activity.getLayoutInflater().inflate(R.layout.edit_number_dlg, this);
        TableRow titleRow = findViewById(R.id.WheelTitles);
        TableRow wheelRow = findViewById(R.id.WheelSpace);

        if (widthMap == null) {
            widthMap = new HashMap<>();
        }
        NumericWheelAdapter na = new NumericWheelAdapter(activity, min, max);
        // Measures each item with no size limit and keeps the widest. For example, 1 to 49 yields
        // the width of the widest two-digit item, and 0 to 9 the widest single digit.
        Integer maxWidth = widthMap.get(new Pair<>(min, max));
        if (maxWidth == null) {
            maxWidth = 0;
            for (int i=0; i<na.getItemsCount(); i++) {
                View v = na.getItem(i, null, null);
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                maxWidth = Math.max(maxWidth, v.getMeasuredWidth());
            }
            widthMap.put(new Pair<>(min, max), maxWidth);
        }
        // This ratio is a static field on WheelView, so it applies to all wheels and is
        // overwritten by each new EditNumberView.
        WheelView.textSizeWidthRatio = (double) na.getTextSize() / maxWidth;
        mTextColor = na.getTextColor();
        mTextSize = na.getTextSize();
        wv = new WheelView[numWheels];
        rl = new RelativeLayout[numWheels];
        // All wheels share this single LayoutParams instance.
        RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The edit box is created before the loop because every wheel's click listener refers to
        // it; it stays invisible until a click.
        createWheelEditText();
        wheelEditText.setVisibility(INVISIBLE);
        for (int i=0; i<numWheels; i++) {
            TextView t = new TextView(activity);
            t.setText(String.valueOf(i+1));
            t.setGravity(Gravity.CENTER);
            t.setLayoutParams(new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            titleRow.addView(t);

            NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(activity, this.min, this.max);
            wv[i] = new WheelView(activity);
            wv[i].setViewAdapter(wheelAdapter);
            wv[i].fixedWidth = maxWidth;
            wv[i].setLayoutParams(wvParams);
            // Copies the loop variable into a final local so the anonymous listener can capture
            // it.
            final int index = i;
            wv[i].addClickingListener(new OnWheelClickedListener() {
                @Override
                public void onItemClicked(WheelView wheel, int itemIndex) {
                    // Only a click on the item that is already selected opens the edit box; clicks
                    // on any other item do not.
                    if (itemIndex == wheel.getCurrentItem()) {
                        wheelEditText.setVisibility(VISIBLE);
                        wheelEditText.attach(rl[index], wheel, index);
                    }
                }
            });

            rl[i] = new RelativeLayout(activity);
            rl[i].setLayoutParams(new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            rl[i].addView(wv[i]);
            wheelRow.addView(rl[i]);
        }
        // The box starts attached to the last wheel while still hidden. This needs at least one
        // wheel, because with zero wheels the index would be -1.
        wheelEditText.attach(rl[numWheels - 1], wv[numWheels - 1], numWheels - 1);
        TableLayout tl = findViewById(R.id.TableLayout01);
        tl.setStretchAllColumns(true);
    }

    EditNumberView(Activity _activity, int _numWheels, int _min, int _max) {
        this(_activity, _numWheels, _min, _max, 0);
    }

    /**
     * The null check means a second call does nothing, so options are set only on the first call.
     */
    private void createWheelEditText() {  // nur aus Konstruktor aufrufen
        if (wheelEditText == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            wheelEditText = (WheelEditText) inflater.inflate(R.layout.wheel_edit_text, null);
            wheelEditText.setOptions(min, max, mTextColor, mTextSize, this);
        }
    }

    /**
     * Each digit is converted to an item position by subtracting min; for example, with min 1 the
     * digit 7 selects item 6. Digits beyond the number of wheels are ignored, and wheels without a
     * digit keep their current item.
     */
    public void setNumber(int[] digits) {
        if (digits != null) {
            for (int i=0, j=0; i<wv.length && j<digits.length; i++, j++)
                wv[i].setCurrentItem(digits[j] - min);
        }
    }

    /**
     * Reverses the conversion in setNumber: item position plus min, in wheel order.
     */
    public int[] getNumbers() {
        int[] retVal = new int[wv.length];
        for (int i=0; i<wv.length; i++)
            retVal[i] = wv[i].getCurrentItem() + min;
        return retVal;
    }

    /**
     * Item 0 is the value min.
     */
    public void resetToMinValues() {
        for (WheelView w : wv) {
            w.setCurrentItem(0);
        }
    }

    /**
     * Moves to the next wheel. For example, with 6 wheels, a valid entry at index 2 attaches the
     * box to wheel 3. A valid entry at index 5 gives 6, which is not below numWheels, so the box
     * detaches, just as it does for any invalid entry.
     */
    @Override
    public void onWheelEditComplete(int index, boolean valueValid) {
        index++;
        if (valueValid && index < numWheels) {
            wheelEditText.attach(rl[index], wv[index], index);
        } else {
            wheelEditText.detach();
        }
    }
}
