/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally first capping the
 * space it may use to a fraction of a chosen ancestor's size. The constructor reads a flag
 * bitmask, an ancestor id and two ratios from styled attributes once. onMeasure narrows the
 * available size by that ancestor, picks one of three scaling cases from the flags and hands exact
 * specs to ImageView. When no case applies it falls back to the incoming specs.
 */
package com.cyvinia.lelepons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth,adjustHeight;
	private final int parentId;
	private final double widthRatio,heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,ViewAttrs.Styleable.AspectRatioImageView,defStyle,0);

		// Bit 1 of the flags enables width adjustment and bit 2 height adjustment, so a value of 3
		// turns on both and selects uniform fit scaling.
		adjustWidth = ((a.getInt(0,0) & 1) == 1);
		adjustHeight = ((a.getInt(0,0) & 2) == 2);
		parentId = a.getResourceId(2,View.NO_ID);
		widthRatio = a.getFloat(3,1f);
		heightRatio = a.getFloat(1,1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The ancestor cap runs only when an id is set and a ratio differs from 1. Example: an
		// ancestor with MATCH_PARENT width measured at 1080, widthRatio 0.5 and padding 20 gives
		// w_max 520, which replaces any larger maxWidth; a non-positive result, as when the
		// ancestor's measured size is still 0, leaves the limit unchanged.
		if(parentId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {

			ViewParent vp = this.getParent();

			while(vp instanceof View) {
				View v = (View) vp;
				if(v.getId() == parentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if(params != null) {
						double w_max = ((params.width > 0) ? params.width : v.getMeasuredWidth()) * widthRatio - paddingH;
						double h_max = ((params.height > 0) ? params.height : v.getMeasuredHeight()) * heightRatio - paddingV;

						if(w_max > 0d && maxWidth > w_max)
							maxWidth = w_max;

						if(h_max > 0d && maxHeight > h_max)
							maxHeight = h_max;
					}
					// The search stops at the first ancestor with the matching id, even when that
					// ancestor has no layout params.
					break;
				}
				vp = v.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if(drawable != null) {
			if(adjustWidth && adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				if(w > 0d && h > 0d) {
					// calculate the ratio to scale the image to fit the largest possible space
					double ratio = Math.min(Math.abs(maxWidth / w),Math.abs(maxHeight / h));

					w *= ratio;
					h *= ratio;

					// Example: a 200x100 drawable in 300x300 of space gives ratio min(1.5, 3) =
					// 1.5, so the view measures 300x150 plus padding, rounded to the nearest
					// pixel, as EXACTLY specs.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (w + 0.5d) + paddingH,MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (h + 0.5d) + paddingV,MeasureSpec.EXACTLY));
					return;
				}
			} else if(adjustWidth) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				if(w > 0d) {
					// Width-only mode keeps the incoming width spec and derives the height from
					// maxWidth; a 400x200 drawable with maxWidth 600 gets height 300.
					w = maxWidth;
					h *= (w / drawable.getIntrinsicWidth());
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (h + 0.5d) + paddingV,MeasureSpec.EXACTLY));
					return;
				}
			} else if(adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				if(h > 0d) {
					h = maxHeight;
					w *= (h / drawable.getIntrinsicHeight());
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (w + 0.5d) + paddingH,MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
}
