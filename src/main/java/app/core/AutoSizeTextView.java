package app.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/** A text view with automatically varying text size based on the view bounds */
@SuppressWarnings("WeakerAccess")
public final class AutoSizeTextView extends TextView {

	public int lastWidth = -1;
	public int maxLines;
	public float textSize;
	public float cachedSize = -1;
	public String lastText = "";
	
	/** Bisects between the minimum and the maximum size, to within half a pixel,
	 * for the largest size at which the text does not overflow
	 * @param min The lower end of the search range
	 * @param max A size at which the text overflows
	 * @return The size found
	 */
	private static float findBestFit(float min, float max, TextPaint paint,
			String text, int layoutWidth, int layoutHeight, int maxLines) {

		// Assumes max overflows and min fits; when min also overflows, min is still returned.
		while (max - min > 0.5f) {

			float middle = (max + min) / 2;

			if (overflows(middle, paint, text, layoutWidth, layoutHeight, maxLines)) {

				max = middle;
			} else {

				min = middle;
			}
		}

		return min;
	}
	
	/** Returns whether the text exceeds the line limit or the area if rendered on a
	 * text view with the given calculation parameters
	 */
	public static boolean overflows(float size, TextPaint paint, String text,
			int width, int height, int maxLines) {

		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

		return layout.getLineCount() > maxLines || layout.getHeight() > height;
	}

	public AutoSizeTextView(Context context) {

		super(context);

		// Single line with an end ellipsis by default, so text that still overflows at the minimum
		// size is truncated.
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);

		this.textSize = getTextSize();
	}
	
	/** Computes the text size on measure, only when the width or the text changed
	 * since the last computation, or the setters below cleared lastWidth
	 */
	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
		
		super.onMeasure(widthSpec, heightSpec);
		
		float targetSize = textSize;
		
		int layoutWidth = MeasureSpec.getSize(widthSpec);
		
		if (layoutWidth > 0) {
			
			String currentText = getText().toString();
			
			if (layoutWidth != lastWidth || !currentText.equals(lastText)) {
			
				this.lastWidth = layoutWidth;
				this.lastText = currentText;
								
				int layoutHeight;

				{
					int mode = MeasureSpec.getMode(heightSpec);
					
					// An unspecified height is treated as unlimited, so only the line count limits
					// the size.
					boolean knownSize = (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST);
					layoutHeight = knownSize ? MeasureSpec.getSize(heightSpec) : Integer.MAX_VALUE;
				}

				// The extra pixel on each axis leaves a margin against rounding at the exact edge.
				int horizontalPadding = getCompoundPaddingLeft() + getCompoundPaddingRight() + 1;
				int layoutWidthPadded = layoutWidth - horizontalPadding;

				int verticalPadding = getCompoundPaddingTop() + getCompoundPaddingBottom() + 1;
				int layoutHeightPadded = layoutHeight - verticalPadding;
				
				if (layoutWidthPadded > 0) {
					
					TextPaint paint = getPaint();
					Typeface typeface = getTypeface();
					// The search never goes below 8 scaled pixels, so text at this floor may still
					// overflow.
					float minSize = DensityUtil.scale(8);
					
					// Measure on a copy so the view's own paint is left untouched
					Paint basePaint = new Paint();
					basePaint.set(paint);
					TextPaint measurePaint = new TextPaint(basePaint);
					measurePaint.setTypeface(typeface);
					
					// The search runs only when the preferred size overflows; text that fits keeps
					// the preferred size and is never enlarged.
					if (overflows(targetSize, measurePaint, currentText, layoutWidthPadded, layoutHeightPadded, maxLines)) {
						
						targetSize = findBestFit(minSize, targetSize, measurePaint, currentText, layoutWidthPadded, layoutHeightPadded, maxLines);
					}
					
					// Sizes of 10 and above are rounded down to whole pixels, for example 13.7
					// becomes 13; smaller sizes keep their fractions.
					if (targetSize >= 10) targetSize = (float) Math.floor(targetSize);
				}
				
				cachedSize = targetSize;
				
			} else {
				
				// Same width and text as last time, so the cached size is reused.
				targetSize = cachedSize;
			}
			
		}
		
		// The 0.1 tolerance avoids a second measure pass for float noise.
		if (Math.abs(getTextSize() - targetSize) > 0.1f) {
			
			// Calls the superclass so the fitted size does not replace the stored preferred size.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
			
			// Measures again so the result reflects the new text size.
			super.onMeasure(widthSpec, heightSpec);
		}
	}
	
	/** Stores the maximum lines value when it changes */
	@Override
	public final void setMaxLines(int maxLines) {
		
		super.setMaxLines(maxLines);
		// Stored for the fitting code, since the superclass limit is not read back.
		this.maxLines = maxLines;
		// A new limit invalidates the cached size.
		this.lastWidth = -1;
	}
	
	/** Stores the text size as the largest size the text may be fitted to */
	@Override
	public final void setTextSize(float size) {

		super.setTextSize(size);
		// Reads back the pixel size so that values given in other units are compared as pixels.
		this.textSize = getTextSize();
	}
	
	@Override
	public final void setTextSize(int unit, float size) {
		
		super.setTextSize(unit, size);
		this.textSize = getTextSize();
		// A new preferred size invalidates the cached size; setTextSize(float) also comes here.
		this.lastWidth = -1;
	}
}
