/*
 * Custom view for a three-state check box: unchecked, half checked, checked. It draws one bitmap
 * for the current state, chosen by focus, enabled and pressed flags, into a square whose side is
 * the height of the normal checked bitmap, offset by MARGIN. A completed touch toggles between the
 * init and positive states given to setInitState and then calls the registered listener.
 * setCheckBox sets any state directly without calling the listener.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ThreeStateCheckBox extends View
{
	public static final int			NOT_CHECKED		= 0;
	public static final int			HALF_CHECKED	= 1;
	public static final int			CHECKED			= 2;
	
	/**
	 * Side of the drawn square in pixels, read once from the normal checked bitmap; both
	 * measurement and mClickRect depend on it.
	 */
	private int height;
	private int MARGIN = 10;
	
	public interface onCheckedChange
	{
		void onCheckClick(View v);
	}
	private onCheckedChange mCheckedChange = null;
	private boolean isTouchDown = false;
	
	private int checkState = NOT_CHECKED;
	private int initState = NOT_CHECKED;
	/**
	 * Together with initState, forms the pair a click toggles between; the defaults toggle
	 * unchecked and checked.
	 */
	private int positiveState = CHECKED;
	
	private Rect mClickRect;
	
	private Context context;
	
	public ThreeStateCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initialize(context);
	}
	
	public ThreeStateCheckBox(Context context)
	{
		super(context);
		this.context = context;
		initialize(context);
	}
	
	private void initialize(Context context)
	{
		Bitmap normalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkbox_checded_normal);
		this.height = normalBitmap.getHeight();
		
		// Example: a 40-pixel bitmap gives the rect (10,10)-(50,50). Only drawing uses this rect,
		// so a touch anywhere on the view counts.
		mClickRect = new Rect(MARGIN, MARGIN, this.height+MARGIN, this.height+MARGIN);
	}
	
	/**
	 * Also resets the current state to initState and redraws.
	 */
	public void setInitState(int initState, int positiveState)
	{
		this.initState = initState;
		this.positiveState = positiveState;
		this.checkState = this.initState;
		invalidate();
	}
	
	public void setCheckBox(int curstate)
	{
		this.checkState = curstate;
		invalidate();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		// A disabled box still consumes the event but never changes state.
		if (!this.isEnabled()) 
		{
			return true;
		}
		
		int action = event.getAction();
		switch (action) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				isTouchDown = true;
				setPressed(true);
				invalidate();
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				if (isTouchDown)
				{
					// The listener runs after the state is updated, so getCheckState inside it
					// returns the new value.
					checkState = this.applyClickRule();
					isTouchDown = false;
					if (mCheckedChange != null)
					{
						mCheckedChange.onCheckClick(this);
					}
				}
				setPressed(false);
				invalidate();
			}
			break;
			
			// A parent that takes over the gesture (a scrolling list) cancels it: no click.
			case MotionEvent.ACTION_CANCEL:
			{
				isTouchDown = false;
				setPressed(false);
				invalidate();
			}
			break;
		}

		return true;
	}
	
	@Override
    public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.drawBitmap(getStateView(checkState), null, mClickRect, null);
    }
	
	/**
	 * Priority is focused, then disabled, then pressed, then normal. A disabled half-checked box
	 * uses the normal half-checked bitmap.
	 */
	private Bitmap getStateView(int checkState) {
		int resourseid = 0;
		
		if (checkState == CHECKED) {
			if (this.isFocused())
			{
				resourseid = R.drawable.checkbox_checded_focused;
			} 
			else if (!this.isEnabled()) 
			{
				resourseid = R.drawable.checkbox_checded_disabled;
			}
			else if (this.isPressed()) 
			{
				resourseid = R.drawable.checkbox_checded_pressed;
			}
			else 
			{
				resourseid = R.drawable.checkbox_checded_normal;
			}
		}
		else if (checkState == HALF_CHECKED) 
		{
			if (this.isFocused())
			{
				resourseid = R.drawable.checkbox_halfchecded_focused;
			} 
			else if (!this.isEnabled()) 
			{
				resourseid = R.drawable.checkbox_halfchecded_normal;
			}
			else if (this.isPressed()) 
			{
				resourseid = R.drawable.checkbox_halfchecded_pressed;
			}
			else 
			{
				resourseid = R.drawable.checkbox_halfchecded_normal;
			}
		}
		else if (checkState == NOT_CHECKED) {
			if (this.isFocused())
			{
				resourseid = R.drawable.checkbox_unchecded_focused;
			} 
			else if (!this.isEnabled()) 
			{
				resourseid = R.drawable.checkbox_unchecded_disabled;
			}
			else if (this.isPressed()) 
			{
				resourseid = R.drawable.checkbox_unchecded_pressed;
			}
			else 
			{
				resourseid = R.drawable.checkbox_unchecded_normal;
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), resourseid);
	}
	
	/**
	 * Unless the parent fixes the size, asks for height + 50, capped by an AT_MOST limit. With a
	 * 40-pixel bitmap and a 60-pixel limit that gives 60, with no limit 90. measureHeight follows
	 * the same rule.
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) 
		{
			result = specSize;
		} 
		else 
		{
			result = this.height+50;
			if (specMode == MeasureSpec.AT_MOST) 
			{
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} 
		
		else {
			result = this.height+50;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		
		return result;
	}
	
	/**
	 * Moves between initState and positiveState; any other state, such as one set through
	 * setCheckBox, is left unchanged. Example: with init NOT_CHECKED and positive HALF_CHECKED,
	 * clicks go 0, 1, 0, while a state of 2 stays 2.
	 */
	private int applyClickRule()
	{
		if (this.checkState == this.initState)
		{
			this.checkState = this.positiveState;
		}
		else if(this.checkState == this.positiveState)
		{
			this.checkState = this.initState;
		}
		return this.checkState;
	}
	
	public int getCheckState() {
		return checkState;
	}
	
	public void setChecklistener(onCheckedChange mCheckedChange)
	{
		this.mCheckedChange = mCheckedChange;
	}
}
