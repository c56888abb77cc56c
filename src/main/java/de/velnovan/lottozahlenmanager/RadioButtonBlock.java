/*
 * Shows radio buttons numbered from 1 to Tippschein.MAX_TIPPREIHEN in rows of four, and keeps at
 * most one checked by hand because the buttons sit in separate TableRows. onMeasure stores the
 * column count in maxCols, and onLayout divides the width by it, so a measure pass must come
 * before layout. checkedButton holds the id of the checked button, or -1 before any is checked.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

public class RadioButtonBlock extends TableLayout implements CompoundButton.OnCheckedChangeListener {
	private int maxCols;
	public int checkedButton = -1;

	public RadioButtonBlock(Context c) {
		super(c);
		init(c);
	}

	public RadioButtonBlock(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public RadioButtonBlock(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs);
		init(c);
	}
	
	private void init(Context c) {
		int i;
		// i is both the label and the id; it only advances in the inner loop, so each row takes up
		// to four numbers and the last row may be shorter.
		for (i = 1; i <= Tippschein.MAX_TIPPREIHEN; ) {
			TableRow r = new TableRow(c);
			
			int k;
			for (k = 0; k < 4 && (i <= Tippschein.MAX_TIPPREIHEN); k++) {
				RadioButton b = new RadioButton(c);
				b.setText(Integer.toString(i));
				// Ids equal the shown numbers, so check() and onCheckedChanged find a button by
				// its number.
				b.setId(i);
				b.setOnCheckedChangeListener(this);
				r.addView(b);
				
				i++;
			}
			this.addView(r);
		}
		
		this.setStretchAllColumns(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int max_w = 0;
		int total_h = 0;
		maxCols = 0;
		
		for (int row = 0; row < getChildCount(); row++) {
			TableRow r = (TableRow)getChildAt(row);

			total_h += r.getMeasuredHeight();
			maxCols = Math.max(maxCols, r.getChildCount());
			
			int w = 0;
			
			for (int col = 0; col < r.getChildCount(); col++) {
				View v = r.getChildAt(col);
				w = v.getMeasuredWidth();
				
				max_w = Math.max(max_w, w);
			}
		}
		
		// Every cell gets the width of the widest button.
		setMeasuredDimension(max_w * maxCols,
				total_h);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int my_height = b - t;
		int children_count = getChildCount();
		// Rows share the height equally and columns share the width equally, whatever each row
		// measured; cells are placed in their row's coordinates.
		int child_height = my_height / children_count;
		
		int my_width = r - l;
		int cols_count = maxCols;
		int child_width = my_width / cols_count;
		
		for (int row = 0; row < children_count; row++) {
			TableRow tr = (TableRow)getChildAt(row);
			
			tr.layout(0, row*child_height, my_width, (row+1)*child_height);
			
			for (int col = 0; col < tr.getChildCount(); col++) {
				View tc = tr.getChildAt(col);
				tc.layout(col*child_width, 0, (col+1)*child_width, child_height);
			}
		}
	}

	// TODO: Unchecking is not complete. If you press the currently active button, it won't get unchecked.
	public void check(int buttonId) {
		RadioButton b = (RadioButton)findViewById(buttonId);
		
		b.toggle();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the old button calls back into this method, and that nested call briefly
		// stores the old id before the next line stores the new one. Ids start at 1, so the
		// initial -1 skips this step.
		if (checkedButton > 0) ((RadioButton)findViewById(checkedButton)).setChecked(false);
		checkedButton = buttonView.getId();
	}
}
