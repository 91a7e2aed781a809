/*
 * Text view that shrinks its font until the text fits on one line within the view's width minus
 * its padding. Each text change or width change calls refitText. It starts at the maximum size and
 * steps down 1 pixel at a time until the measured text fits or the 10-pixel minimum is reached.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CustomTextView extends TextView {
	private static float DEFAULT_MAX_TEXT_SIZE = 32.0f;
	private static float DEFAULT_MIN_TEXT_SIZE = 10.0f;
	private Paint testPaint;
	private float maxTextSize;
	private float minTextSize;
	
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	private void initialise() {
		testPaint = new Paint();
		testPaint.set(this.getPaint());
		maxTextSize = this.getTextSize();
		// A starting size at or below the minimum would leave no room to shrink, so the maximum
		// falls back to 32.
		if (maxTextSize <= DEFAULT_MIN_TEXT_SIZE) {
			maxTextSize = DEFAULT_MAX_TEXT_SIZE;
		}
		minTextSize = DEFAULT_MIN_TEXT_SIZE;
	}

	private void refitText(String text, int textWidth) {
		// The width is 0 before layout; onSizeChanged refits once the real width is known.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			float trySize = maxTextSize;
			testPaint.setTextSize(trySize);
			// Example: with a maximum of 32, text that first fits at 28 ends at 28; text still too
			// wide at 11 drops to 10 on the next step and stops there.
			while ((trySize > minTextSize) && (testPaint.measureText(text) > availableWidth)) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				testPaint.setTextSize(trySize);
			}
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}
}
