/*
 * Draws a grey rounded frame around one child view, or two joined frames around two children,
 * where the second child sits below the first and is indented to the right. Margins, corner
 * radius, indent and stroke width are fixed dp values that the main constructor turns into pixels,
 * and every other constructor ends there. onMeasure sizes the children and the view, and onLayout
 * places the children and, when the bounds changed, computes rahmen0 and rahmen1. onDraw then
 * strokes those frames, so drawing relies on a prior layout pass; only the first two children are
 * used.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class RahmenView extends ViewGroup {
	/**
	 * Opaque grey in ARGB form, copied into paint once in the constructor.
	 */
	private int color = 0xFF7f7f7f;
	private Paint paint;
	
	public final float pxFrameStrokeWidth;
	private static final float dpFrameStrokeWidth = 1.6f;
	
	public final int pxRahmenLinks;
	public final int pxRahmenRechts;
	public final int pxRahmenOben;
	public final int pxRahmenUnten;

	public final int pxCornerRadius;
	private static final float dpCornerRadius = 40/6f; // 6.66666666666666666667
	
	/**
	 * Every margin equals the corner radius, so each side has just room for a rounded corner; at
	 * density 3.0 that is round(6.667*3) = 20 px, with an indent of 60 px and a stroke of 4.8 px.
	 */
	private static final float dpRahmenLinks = dpCornerRadius;
	private static final float dpRahmenRechts = dpCornerRadius;
	private static final float dpRahmenOben = dpCornerRadius;
	private static final float dpRahmenUnten = dpCornerRadius;
	
	public final int pxEinzug;
	private static final float dpEinzug = 3*dpCornerRadius;
	
	/**
	 * Set in onLayout and read by onDraw to choose one or two frames; onMeasure uses its own
	 * locals.
	 */
	View firstChild;
	View secondChild;
	
	/**
	 * Frame outlines in this view's coordinates, kept between draws and rewritten only when
	 * onLayout sees changed bounds.
	 */
	private RectF rahmen0 = new RectF();
	private RectF rahmen1 = new RectF();
	
	public RahmenView(Context context, View child) {
		this(context);
		addView(child);
	}
	
	public RahmenView(Context context, View first, View second) {
		this(context);
		
		addView(first);
		addView(second);
	}
	
	public RahmenView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RahmenView(Context context) {
		this(context, (AttributeSet) null, 0);
	}
	
	public RahmenView(Context context, String text1, String text2) {
		this(context, createTextView(context, text1), createTextView(context, text2));
	}
	
	public RahmenView(Context context, int resId, String text2) {
		this(context, context.getString(resId), text2);
	}
	
	public RahmenView(Context context, int resId1, int resId2) {
		this(context, context.getString(resId1), context.getString(resId2));
	}
	
	public RahmenView(Context context, String text1, int resId2) {
		this(context, text1, context.getString(resId2));
	}
	
	public RahmenView(Context context, String text1, View second) {
		this(context, createTextView(context, text1), second);
	}
	
	public RahmenView(Context context, int resId1, View second) {
		this(context, context.getString(resId1), second);
	}
	
	public RahmenView(Context context, String text) {
		this(context, createTextView(context, text));
	}
	
	public RahmenView(Context context, int resId) {
		this(context, context.getString(resId));
	}
	
	/**
	 * MATCH_PARENT width means that as a single or second child it gets the remaining width from
	 * onMeasure unless the parent sets no limit, so long text can wrap.
	 */
	private static TextView createTextView(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setSingleLine(false);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tv;
	}
	
	public RahmenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// ViewGroups skip onDraw by default; without this the frames are never drawn.
		setWillNotDraw(false);
		
		// Display density scales dp to px; density 2.0 gives margins and radius of round(13.33) =
		// 13 px and an indent of 40 px.
		WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(metrics);
        
		pxRahmenLinks = Math.round(dpRahmenLinks*metrics.density);
		pxRahmenRechts = Math.round(dpRahmenRechts*metrics.density);
		pxRahmenOben = Math.round(dpRahmenOben*metrics.density);
		pxRahmenUnten = Math.round(dpRahmenUnten*metrics.density);
		pxFrameStrokeWidth = dpFrameStrokeWidth*metrics.density;
		pxCornerRadius = Math.round(dpCornerRadius*metrics.density);
		pxEinzug = Math.round(dpEinzug*metrics.density);
		
		// Stroke style draws the arcs and lines as outlines only.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pxFrameStrokeWidth);
        paint.setColor(color);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Should only be called once, as both values are fixed and never changed.
		// Maybe this shouldn't be in onLayout. maybe.
		firstChild = getChildAt(0);
		secondChild = getChildAt(1);
		
		if (secondChild != null) {
			// FIXME
			// restructure this code
			
			// Takes as much view space as it got. Overflow will clip.
			int f_width = Math.min(firstChild.getMeasuredWidth(),
					r - l
					- pxRahmenRechts - pxRahmenLinks
					- pxCornerRadius
					- getPaddingLeft() - getPaddingRight());
			// The first child keeps its measured size but is capped to what fits inside the
			// margins, the padding and one extra corner radius; the width above is capped the same
			// way, so with a 300 px view, 13 px margins and no padding the cap is 300 - 13 - 13 -
			// 13 = 261 px.
			int f_height = Math.min(firstChild.getMeasuredHeight(),
					b - t
					- pxRahmenOben - pxRahmenUnten
					- pxCornerRadius
					- getPaddingTop() - getPaddingBottom());
			
			// Top left box
			int f_left = pxRahmenLinks + getPaddingLeft();
			int f_top = pxRahmenOben + getPaddingTop();
			int f_right = f_left + f_width;
			int f_bottom = f_top + f_height;
			
			firstChild.layout(f_left, f_top, f_right, f_bottom);
			
			// Bottom right box
			int s_left = pxRahmenLinks + getPaddingLeft() + pxEinzug;
			// One bottom margin below the first child's box, matching the two pxRahmenUnten that
			// onMeasure reserves in the height.
			int s_top = pxRahmenOben + f_height + getPaddingTop() + pxRahmenUnten;
			// Right and bottom stop one margin short of the view edge, whatever size the second
			// child measured.
			int s_right = (r - l - pxRahmenRechts - getPaddingRight());
			int s_bottom = (b - t - pxRahmenUnten - getPaddingBottom());
			
			// FIXME: Consider substracting f_height for no overflow (left box substracts, too)
			//        Instead of being cut off completely, it shows the lower part
			secondChild.layout(s_left, s_top, s_right, s_bottom);
			
			// O  = Border around child, fliessender rahmen
			// Rx = Border around view (x = fixed) (Size: like child if possible, else like view)
			//     ____________________
			// R0 |_______  ___________|
			//     R1   O_|____ |
			//         |   PaddingLeft
			//         |  o    |
			//         |       |
			//         |___    |
			//             | O | PaddingRight
			//             |___|
			// _____R2|_________|R3
			//       |    O    |
			//       |_________|
			//      PaddingLeft
			if (changed) {
				// Frame lines run through the middle of each margin, so the stroke sits between
				// child and view edge; no padding and a 13 px margin put the left line at 6.5.
				rahmen0.left = (float)getPaddingLeft() + ((float)pxRahmenLinks)/2;
				rahmen0.top = (float)getPaddingTop() + ((float)pxRahmenOben)/2;
				// The max keeps the frame at least one corner radius high and wide, even for an
				// empty child.
				rahmen0.bottom = Math.max((float)getPaddingTop() + (float)pxRahmenOben + (float)f_height + ((float)pxRahmenUnten)/2, // First Child
						rahmen0.top + (float)pxCornerRadius);
				rahmen0.right = Math.max((float)getPaddingLeft() + (float)pxRahmenLinks + (float)f_width + ((float)pxRahmenRechts)/2,
						rahmen0.left + (float)pxCornerRadius);
				
				rahmen1.left = rahmen0.left + (float)pxEinzug;
				// The second frame's top lies at the first child's vertical middle, inside
				// rahmen0; onDraw leaves out its top-left part and joins it to rahmen0's right
				// side.
				rahmen1.top = (float)getPaddingTop() + (float)pxRahmenOben + ((float)f_height)/2;
				// The second frame reaches the middle of the view's right and bottom margins.
				rahmen1.right = Math.max((r - l) - ((float)pxRahmenRechts/2) - getPaddingRight(),
						rahmen1.left + (float)pxCornerRadius);
				rahmen1.bottom = Math.max((b - t) - ((float)pxRahmenUnten/2) - getPaddingBottom(),
						rahmen1.top + (float)pxCornerRadius);
			}
		} else if (firstChild != null) {
			// The single child sits at its measured size after the top-left margin and padding.
			int c_left = pxRahmenLinks + getPaddingLeft();
			int c_right = c_left + firstChild.getMeasuredWidth();
			
			int c_top = pxRahmenOben + getPaddingTop();
			int c_bottom = c_top + firstChild.getMeasuredHeight();
			
			firstChild.layout(c_left, c_top, c_right, c_bottom);
			
			if (changed) {
				rahmen0.left = ((float)pxRahmenLinks/2) + getPaddingLeft();
				rahmen0.top = ((float)pxRahmenOben/2)   + getPaddingTop();
				
				// Unlike with two children, the frame follows the view bounds, not the child's
				// size.
				rahmen0.right =  r - l - ((float)pxRahmenRechts/2) - getPaddingRight();
				rahmen0.bottom = b - t - ((float)pxRahmenUnten/2)  - getPaddingBottom();
			}
		}
	}
	
	/**
	 * Strokes a rounded rectangle as quarter arcs of radius pxCornerRadius joined by straight
	 * edges. With zeichneOben false, the top-left arc, the left edge and the top edge are skipped
	 * but the top-right arc stays, leaving an open shape that onDraw connects.
	 */
	private void zeichneRahmen(Canvas canvas, RectF rahmen, boolean zeichneOben) {
		// Each arc's oval is a square of twice the radius set into a corner.
		float w = (float)pxCornerRadius*2;
		float h = (float)pxCornerRadius*2;
		
		RectF oval = new RectF();
		
		if (zeichneOben)
		{
			oval.set(rahmen.left, rahmen.top, rahmen.left + w, rahmen.top + h);
			// Angles are degrees clockwise from the positive x axis and a negative sweep runs
			// counter-clockwise, so starting at -90 and sweeping -90 gives the top-left quarter.
			canvas.drawArc(oval, -90, -90, false, paint);
			canvas.drawLine(rahmen.left, rahmen.top + (float)pxCornerRadius, rahmen.left, rahmen.bottom - (float)pxCornerRadius, paint);
		}
		
		oval.set(rahmen.left, rahmen.bottom - h, rahmen.left + w, rahmen.bottom);
		canvas.drawArc(oval, 180, -90, false, paint);
		canvas.drawLine(rahmen.left + (float)pxCornerRadius, rahmen.bottom, rahmen.right - (float)pxCornerRadius, rahmen.bottom, paint);
		
		
		oval.set(rahmen.right - w, rahmen.bottom - h, rahmen.right, rahmen.bottom);
		canvas.drawArc(oval, 90, -90, false, paint);
		canvas.drawLine(rahmen.right, rahmen.bottom - (float)pxCornerRadius, rahmen.right, rahmen.top + (float)pxCornerRadius, paint);
		
		oval.set(rahmen.right - w, rahmen.top, rahmen.right, rahmen.top + h);
		canvas.drawArc(oval, 0, -90, false, paint);
		if (zeichneOben) canvas.drawLine(rahmen.right  - (float)pxCornerRadius, rahmen.top, rahmen.left + (float)pxCornerRadius, rahmen.top, paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		zeichneRahmen(canvas, rahmen0, true);
		
		if (secondChild != null) {
			// Stands in for rahmen1's skipped left edge but starts at rahmen0's bottom, so the
			// frames join vertically.
			canvas.drawLine(rahmen1.left, rahmen0.bottom, rahmen1.left,  rahmen1.bottom - (float)pxCornerRadius, paint);
			
			zeichneRahmen(canvas, rahmen1, false);
			
			// Carries rahmen1's top edge left from its top-right arc until it meets rahmen0's
			// right side.
			canvas.drawLine(rahmen1.right - (float)pxCornerRadius, rahmen1.top, rahmen0.right, rahmen1.top, paint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are read here because the fields are only set in onLayout, which runs after
		// measuring.
		final View firstChild = getChildAt(0);
		final View secondChild = getChildAt(1);
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final int selfPaddingX = getPaddingLeft() + getPaddingRight();
		final int selfPaddingY = getPaddingTop() + getPaddingBottom();
		
		int width = 0;
		int height = 0;
		
		// With two children the first is always measured without limits, and its natural height
		// then feeds the second child's spec and the total height.
		if (secondChild != null) {
			/*
			 * One measure call with unspecified values
			 * to first get my child sizes
			 */
			firstChild.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			/*
			 * Then collect the calculated sizes
			 * and use these here in next call
			 */
			
			LayoutParams p = secondChild.getLayoutParams();
			
			// The second child gets no limit if it wraps its content or the parent gives none.
			// Otherwise it gets the parent's mode with the space left over: a width of 300 at
			// density 2 with no padding gives 300 - 13 - 40 - 13 = 234.
			final int cMw = (p.width == LayoutParams.WRAP_CONTENT) || (widthMode == MeasureSpec.UNSPECIFIED)
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(suggestedWidth  - pxRahmenLinks - pxEinzug - pxRahmenRechts - selfPaddingX, widthMode);
			final int cMh = (p.height == LayoutParams.WRAP_CONTENT) || (heightMode == MeasureSpec.UNSPECIFIED)
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(suggestedHeight - pxRahmenOben - pxRahmenUnten - pxRahmenUnten - firstChild.getMeasuredHeight() - selfPaddingY, heightMode);
			
			secondChild.measure(cMw, cMh);
			
	        /*
	         * Reference for switch below:
	         * <code>
	         *   MeasureSpec.EXACTLY     = View.MeasureSpec.EXACTLY
	         *   MeasureSpec.AT_MOST     = View.MeasureSpec.AT_MOST
	         *   MeasureSpec.UNSPECIFIED = View.MeasureSpec.UNSPECIFIED
	         * </code>
	         */
	        switch (widthMode)
	        {
	        	case MeasureSpec.AT_MOST:
	        		// Takes the wider row: the first needs margins plus a corner radius, the
	        		// second margins plus the indent. Children of 100 and 150 px at density 2 give
	        		// max(139, 216) = 216, which is then capped by the parent's size.
	        		width = Math.min(suggestedWidth,
	        				Math.max(pxRahmenLinks + firstChild.getMeasuredWidth()  + pxRahmenRechts + pxCornerRadius,
	        						 pxRahmenLinks + secondChild.getMeasuredWidth() + pxRahmenRechts + pxEinzug)
	        				+ selfPaddingX);
	        		break;
	        	case MeasureSpec.UNSPECIFIED:
	        		width = Math.max(pxRahmenLinks + firstChild.getMeasuredWidth()  + pxRahmenRechts + pxCornerRadius,
       						pxRahmenLinks + secondChild.getMeasuredWidth() + pxRahmenRechts + pxEinzug)
       						+ selfPaddingX;
	        		break;
	        	case MeasureSpec.EXACTLY:
	        		// The exact size is used but raised to a minimum that fits both frames'
	        		// corners, so the result can exceed the spec.
	        		width = Math.max(suggestedWidth,
	        				Math.max(pxRahmenLinks/2
	        						+ pxEinzug
	        						+ 2*pxCornerRadius
	        						+ pxRahmenRechts/2,
	        						pxRahmenLinks + pxRahmenRechts + pxCornerRadius)
	        				+ selfPaddingX);
	        		break;
	        }
	        
	        switch (heightMode)
	        {
	        	case MeasureSpec.AT_MOST:
	        		// Stacks the top margin, first child, a bottom margin, second child, another
	        		// bottom margin and the padding.
	        		height = Math.min(suggestedHeight,
	        				  firstChild.getMeasuredHeight()
	        				+ pxRahmenOben
	        				+ pxRahmenUnten
	        				+ pxRahmenUnten
	        				+ secondChild.getMeasuredHeight()
	        				+ selfPaddingY);
	        		break;
	        	case MeasureSpec.UNSPECIFIED:
	        		height =   firstChild.getMeasuredHeight()
	        				+ pxRahmenOben
	        				+ pxRahmenUnten
	        				+ pxRahmenUnten
	        				+ secondChild.getMeasuredHeight()
	        				+ selfPaddingY;
	        		break;
	        	case MeasureSpec.EXACTLY:
	        		// Only a minimum of margins plus one corner radius is enforced.
	        		height = Math.max(suggestedHeight, selfPaddingY
	        				+ pxRahmenOben
	        				+ pxRahmenUnten
	        				+ pxCornerRadius);
	        		break;
	        }
		} else if (firstChild != null) {
			LayoutParams p = firstChild.getLayoutParams();
			
			// Same rule as for the second child, but only margins and padding are taken off the
			// parent's size.
			final int cMw = (p.width == LayoutParams.WRAP_CONTENT) || (widthMode == MeasureSpec.UNSPECIFIED)
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(suggestedWidth  - pxRahmenLinks - pxRahmenRechts - selfPaddingX, widthMode);
			final int cMh = (p.height == LayoutParams.WRAP_CONTENT) || (heightMode == MeasureSpec.UNSPECIFIED)
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(suggestedHeight - pxRahmenOben - pxRahmenUnten - selfPaddingY, heightMode);
			
			firstChild.measure(cMw, cMh);
			
	        /*
	         * Reference for switch below:
	         * <code>
	         *   MeasureSpec.EXACTLY     = View.MeasureSpec.EXACTLY
	         *   MeasureSpec.AT_MOST     = View.MeasureSpec.AT_MOST
	         *   MeasureSpec.UNSPECIFIED = View.MeasureSpec.UNSPECIFIED
	         * </code>
	         */
	        switch (widthMode)
	        {
	        	case MeasureSpec.AT_MOST:
	        		width = Math.min(suggestedWidth,
	        				pxRahmenLinks + firstChild.getMeasuredWidth() + pxRahmenRechts + selfPaddingX);
	        		break;
	        	case MeasureSpec.UNSPECIFIED:
        		width = pxRahmenLinks + firstChild.getMeasuredWidth() + pxRahmenRechts + selfPaddingX;
        		break;
	        	case MeasureSpec.EXACTLY:
	        		width = suggestedWidth; // MeasureSpec.getSize
	        		break;
	        }
	        
	        switch (heightMode)
	        {
	        	case MeasureSpec.AT_MOST:
	        		height = Math.min(suggestedHeight,
	        				  firstChild.getMeasuredHeight()
	        				+ pxRahmenOben
	        				+ pxRahmenUnten
	        				+ selfPaddingY);
	        		break;
	        	case MeasureSpec.UNSPECIFIED:
	        		height = firstChild.getMeasuredHeight()
        				+ pxRahmenOben
        				+ pxRahmenUnten
        				+ selfPaddingY;
	        		break;
	        	case MeasureSpec.EXACTLY:
	        		height = suggestedHeight; // MeasureSpec.size
	        		break;
	        }
	        
			/*
			 * Ensure a minimum size
			 */
			width  = Math.max(width,  pxRahmenLinks + 2*pxCornerRadius + pxRahmenRechts + selfPaddingX);
			height = Math.max(height, pxRahmenOben  + 2*pxCornerRadius + pxRahmenUnten + selfPaddingY);
		}
        
        /*
         * Inform the parent layout about my measured sizes
         */
        setMeasuredDimension(width, height);
	}
}
