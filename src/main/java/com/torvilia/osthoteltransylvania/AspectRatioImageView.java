/*
 * An ImageView whose measured size follows its drawable's aspect ratio on the sides chosen by a
 * bit-flag attribute. The constructor reads the styled attributes once into final fields.
 * onMeasure works on the content box, with padding removed. It treats an UNSPECIFIED side as
 * unbounded and can cap both sides by a fraction of a chosen ancestor's size. It then builds
 * EXACTLY specs from the drawable's intrinsic size, or falls back to ImageView's default measuring
 * when no ratio can be worked out.
 */
package com.torvilia.osthoteltransylvania;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthFollowsHeight;
	private final boolean heightFollowsWidth;
	private final int relatedViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The default of 0 sets neither flag, so every measure pass falls through to the default
        // ImageView measuring.
        int dimensionsToAdjust = typedArray.getInt(R.styleable.AspectRatioImageView_dimensionsToAdjust, 0);
        // Bit 1 makes height follow width and bit 2 makes width follow height, so a value of 3
        // sets both and the drawable is fitted inside the available box.
        heightFollowsWidth = ((dimensionsToAdjust & 1) == 1);
        widthFollowsHeight = ((dimensionsToAdjust & 2) == 2);
        // -1 marks that no ancestor is used to limit the size.
        relatedViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relatedViewId, -1);
        // When both ratios stay at the default 1, the ancestor lookup below is skipped even if an
        // ancestor id is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is removed so the ratio applies to the image content, and it is added back when
		// the exact specs are built.
		int adjustedWidth = widthSize - getPaddingLeft() - getPaddingRight();
		int adjustedHeight = heightSize - getPaddingTop() - getPaddingBottom();
		
		// A side measured UNSPECIFIED, as a scrolling parent does, sets no limit.
		double adjustedWidthDouble = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : adjustedWidth;
		double adjustedHeightDouble = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : adjustedHeight;
		
		double relatedAdjustedWidth = 0;
		double relatedAdjustedHeight = 0;
		
		// limit the available size by a fraction of the related ancestor's size
		if ((relatedViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walks up the parent chain and uses only the nearest ancestor whose id matches.
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == relatedViewId) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if (layoutParams != null) {
						int width;
						// A fixed positive layout size is used as given, while MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the ancestor's last measured size.
						if (layoutParams.width > 0) {
							width = layoutParams.width;
						}
						else {
							width = v.getMeasuredWidth();
						}
						// Example: an ancestor 400 wide with widthRatio 0.5 and 10 padding on each
						// side gives a cap of 180.
						relatedAdjustedWidth = width * widthRatio - getPaddingLeft() - getPaddingRight();
						int height;
						if (layoutParams.height > 0) {
							height = layoutParams.height;
							relatedAdjustedHeight = height * heightRatio - getPaddingTop() - getPaddingBottom();
						}
						else {
							height = v.getMeasuredHeight();
							relatedAdjustedHeight = height * heightRatio - getPaddingTop() - getPaddingBottom();
						}
						// A non-positive cap, such as one from an ancestor still measured at 0, is
						// ignored, and a cap can only lower the available size, never raise it.
						if (relatedAdjustedWidth > 0) {
							if (adjustedWidthDouble > relatedAdjustedWidth) {
								adjustedWidthDouble = relatedAdjustedWidth;
							}
						}
						if (relatedAdjustedHeight > 0) {
							if (adjustedHeightDouble > relatedAdjustedHeight) {
								adjustedHeightDouble = relatedAdjustedHeight;
							}
						}
					}
					break;
				}
				v = (View) v.getParent();
			}
		}
		
		Drawable drawable = this.getDrawable();

		if (drawable != null) {
			if ((heightFollowsWidth) && (widthFollowsHeight)) {
				double drawableImageWidth = drawable.getIntrinsicWidth();
				double drawableImageHeight = drawable.getIntrinsicHeight();
				if ((drawableImageWidth > 0) && (drawableImageHeight > 0)
						&& !Double.isInfinite(Math.min(adjustedWidthDouble, adjustedHeightDouble))) {
					double factorWidth = Math.abs(adjustedWidthDouble / drawableImageWidth);
					double factorHeight = Math.abs(adjustedHeightDouble / drawableImageHeight);
					// The smaller factor fits the image inside the box. Example: a 200x100
					// drawable in a 300x300 box gives factors 1.5 and 3, so it is measured at
					// 300x150.
					double factor = Math.min(factorWidth, factorHeight);
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					int scaledWidth = (int) (0.5 + drawableImageWidth * factor);
					int scaledHeight = (int) (0.5 + drawableImageHeight * factor);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(scaledWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(scaledHeight + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY)
					);
				}
				else {
					// A drawable without a positive intrinsic size, or a box without a limit,
					// cannot give a ratio, so the default measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFollowsWidth) {
				double drawableImageWidth = drawable.getIntrinsicWidth();
				// The incoming width spec is kept and only the height is made exact. Example: 300
				// content width and a 200x100 drawable give a height of 150 plus vertical padding.
				if ((drawableImageWidth > 0) && !Double.isInfinite(adjustedWidthDouble)) {
					int heightAdjusted = (int) (0.5 +
							adjustedWidthDouble * drawable.getIntrinsicHeight() / drawableImageWidth);
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightAdjusted + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFollowsHeight) {
				double drawableImageHeight = drawable.getIntrinsicHeight();
				// The mirror case: the height spec is kept and the width is derived from it and
				// the drawable's intrinsic proportions.
				if ((drawableImageHeight > 0) && !Double.isInfinite(adjustedHeightDouble)) {
					int widthAdjusted = (int) (0.5 +
							adjustedHeightDouble * drawable.getIntrinsicWidth() / drawableImageHeight);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthAdjusted + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
