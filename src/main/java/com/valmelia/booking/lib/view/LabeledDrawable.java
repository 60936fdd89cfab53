/*
 * Draws a text label beside an optional icon as one drawable, sized to fit both with a margin
 * between them. The constructor reads text size, color and margin from the theme's icon style.
 * measureContent then lays the text out in a StaticLayout and records the combined size in
 * mIntrinsicBounds and mDrawableBounds. Text and size changes trigger a remeasure, and color
 * follows the drawable state through updateTextColors. draw places the icon and text according to
 * mAlign. Bounds changes in this class overwrite mDrawableBounds but leave mIntrinsicBounds at the
 * last measurement.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.valmelia.booking.lib.R;

public class LabeledDrawable extends StateListDrawable {
    /**
     * LEFT draws the text at x 0 with the icon after it; RIGHT draws the icon at x 0 with the text
     * after it. Any other value draws nothing when an icon is set.
     */
    public final static int LEFT = 1;
    public final static int RIGHT = 2;

	private Drawable innerDrawable;
	private CharSequence mText = "";
	private StaticLayout mTextLayout;
	private int mAlign = LEFT;

	private Resources mResources;
	private ColorStateList mTextColors;
	private TextPaint mTextPaint;
	/**
	 * Gap in pixels between icon and text. The constructor replaces it with the themed value
	 * before the final measure.
	 */
	private int mMargin = 10;
	/**
	 * Starts as the measured size, then tracks the bounds given through setBounds. draw uses it
	 * for vertical centering.
	 */
	protected Rect mDrawableBounds;
	protected Rect mIntrinsicBounds;

	public LabeledDrawable(Context context, String text, Drawable icon) {
		this(context, text, icon, LEFT);
	}

	public LabeledDrawable(Context context, String text, Drawable icon, int align) {
		this(context, text, icon, align, -1);
	}
	
	/**
	 * When customColorId is not -1 it names a color state list resource, which overrides the
	 * themed text color.
	 */
	public LabeledDrawable(Context context, String text, Drawable icon, int align, int customColorId) {
		this.innerDrawable = icon;
		this.mText = text;
		this.mAlign = align;
		mResources = context.getResources();
		
		mDrawableBounds = new Rect();
		mIntrinsicBounds = new Rect();
		
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    mTextPaint.density = mResources.getDisplayMetrics().density;
	    mTextPaint.setDither(true);
	    
	    // Two-step lookup: actionBarIconStyle in the theme names a style, and the size, color and
	    // margin attributes are read from that style.
	    TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarIconStyle});
	    int iconStyle = ta.getResourceId(0, -1);
	    ta.recycle();
	    ta = context.getTheme().obtainStyledAttributes(iconStyle, new int[] {R.attr.actionBarIconTextSize, R.attr.actionBarIconTextColor, R.attr.actionBarIconMargin});
	    // Fallbacks are 18 px text, opaque white and a 10 px margin.
	    int textSize = ta.getDimensionPixelSize(0, 18);
	    int textColor = ta.getColor(1, 0xffffffff);
	    int margin = ta.getDimensionPixelSize(2, 10);
	    ta.recycle();
        if (customColorId != -1) {
            mTextColors = mResources.getColorStateList(customColorId);
        } else {
            setTextColor(textColor);
        }
        // setRawTextSize remeasures only when the size differs from the paint's current size. The
        // unconditional measureContent below makes sure the themed margin is counted in the
        // bounds.
        setRawTextSize(textSize);
        mMargin = margin;
	    
        measureContent();
	}

	public void setTextColor(int color) {
		setTextColor(ColorStateList.valueOf(color));
	}
	
	public void setTextColor(ColorStateList colorList) {
		mTextColors = colorList;
        updateTextColors(getState());
	}
	
	public void setText(CharSequence text) {
		// Null is stored as an empty string so the StaticLayout always gets a non-null
		// CharSequence.
		mText = (text == null) ? "" : text;
		measureContent();
	}
	
	public CharSequence getText() {
		return mText;
	}
	
	public void setTextSize(float size) {
        // A bare number is read as scaled pixels, so 14 becomes 14 times the display's
        // scaledDensity in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
    public void setTextSize(int unit, float size) {
        setRawTextSize(TypedValue.applyDimension(
            unit, size, mResources.getDisplayMetrics()));
    }
    
    private void setRawTextSize(float size) {
        if (size != mTextPaint.getTextSize()) {
            mTextPaint.setTextSize(size);
            measureContent();
        }
    }
        
    private void measureContent() {
    	// The layout width is the desired width truncated plus one pixel, so 52.4 becomes 53 and
    	// an unbroken line does not wrap.
    	float boundingWidth = Layout.getDesiredWidth(mText, mTextPaint);
		mTextLayout = new StaticLayout(mText, mTextPaint, (int) boundingWidth + 1, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

		final int textWidth = mTextLayout.getWidth();
		final int textHeight = mTextLayout.getHeight();
		
		int height = 0;
		int width = 0;
		if (innerDrawable != null) {
			height = innerDrawable.getIntrinsicHeight();
			width = innerDrawable.getIntrinsicWidth();
			// The icon is bounded at its own intrinsic size at the origin; draw positions it with
			// canvas translations.
			innerDrawable.setBounds(0, 0, width, height);
		}
		
		// The size is the margin plus text width plus icon width, by the taller of the two. For
		// example, margin 10 with text 53x24 and icon 32x32 gives 95x32.
		mDrawableBounds.set(0, 0, mMargin + textWidth + width, Math.max(textHeight, height));
		mIntrinsicBounds.set(0, 0, mMargin + textWidth + width , Math.max(textHeight, height));
		invalidateSelf();
    }

    private boolean updateTextColors(int[] stateSet) {
        boolean inval = false;
        if (mTextColors != null) {
        	// An unmatched state falls back to opaque white. The method returns true only when the
        	// paint color changed, which signals that a redraw is needed.
        	int color = mTextColors.getColorForState(stateSet, 0xffffffff);
        	if (mTextPaint.getColor() != color) {
        		mTextPaint.setColor(color);
        		inval = true;
        	}
        }
        return inval;
    }

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawableBounds.set(bounds);
	}

	@Override
	public boolean isStateful() {
		return mTextColors.isStateful() || (innerDrawable != null && innerDrawable.isStateful());
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		if (innerDrawable != null) {
			innerDrawable.setState(stateSet);
		}
		return updateTextColors(stateSet);
	}

	

	@Override
	public int getIntrinsicHeight() {
		// Empty intrinsic bounds report -1, meaning no intrinsic size.
		return mIntrinsicBounds.isEmpty() ? -1 : mIntrinsicBounds.bottom - mIntrinsicBounds.top;
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicBounds.isEmpty() ? -1 : mIntrinsicBounds.right - mIntrinsicBounds.left;
	}

	@Override
	public void draw(Canvas canvas) {
		if (innerDrawable == null) {
			mTextLayout.draw(canvas);
		}
		else if (mAlign == RIGHT) {
			final int top, left;
			
			left = innerDrawable.getIntrinsicWidth() + mMargin;
			// Both parts are centered on half the larger of text height and bounds height. For
			// example, with bounds 32, text 24 and icon 32, top is 16, the icon shifts 0 and the
			// text shifts 4.
			top = (Math.max(mTextLayout.getHeight(), mDrawableBounds.height()))/2;
			
			canvas.save();
			canvas.translate(0, top - (innerDrawable.getBounds().height()/2));
			innerDrawable.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(left, top - (mTextLayout.getHeight()/2));
			mTextLayout.draw(canvas);
			canvas.restore();
		}
		else if (mAlign == LEFT){
			float top, left;
			canvas.save();
			left = 0;
			// Only the text is centered, against the bottom of mDrawableBounds. The icon is drawn
			// at top 0, to the right of the text width plus margin.
			top = (mDrawableBounds.bottom - mTextLayout.getHeight()) / 2;
			canvas.translate(left, top);
			mTextLayout.draw(canvas);
			canvas.restore();

			left = mTextLayout.getWidth() + mMargin;
			top = 0;
			canvas.save();
			canvas.translate(left, top);
			innerDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and the color filter below are applied to both the text paint and the icon.
		if (mTextPaint.getAlpha() != alpha) {
			mTextPaint.setAlpha(alpha);
		}
		if (innerDrawable != null) {
			innerDrawable.setAlpha(alpha);
		}
	}

	@Override
	public int getOpacity() {
		// The text leaves the space around it clear, so the drawable is always translucent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mTextPaint.getColorFilter() != cf) {
			mTextPaint.setColorFilter(cf);
		}
		if (innerDrawable != null) {
			innerDrawable.setColorFilter(cf);
		}
	}

}
