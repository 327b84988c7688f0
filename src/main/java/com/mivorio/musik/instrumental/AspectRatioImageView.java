/*
 * Sizes the image view to follow the drawable's aspect ratio, as the adjust attribute chooses:
 * height follows the available width, width follows the available height, or both scale to fit
 * inside both. The available size is the measure spec minus padding. It can first be capped by a
 * fraction of a chosen ancestor's size. The drawable's intrinsic size is then applied, and the
 * result goes to ImageView's own measuring as EXACTLY specs.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Resource id of the ancestor whose size caps this view; it is -1 when the attribute is
	 * absent, which turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of that ancestor's width and height; with both left at 1 the ancestor is not
	 * searched at all.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle)
	{
		super(context, attributeSet, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 adjusts height, bit 2 adjusts width, and a value of 3 fits
		// both.
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int pw = getPaddingLeft() + getPaddingRight();
		final int ph = getPaddingTop() + getPaddingBottom();

		double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - pw;
		double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - ph;
		// Example: an ancestor with a fixed layout width of 400, widthRatio 0.5 and 20 of
		// horizontal padding gives a cap of 400*0.5-20=180, so an available width of 280 shrinks
		// to 180; a cap of 0 or less is ignored.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Limit the size to a fraction of the size of the ancestor with the given id
			ViewParent parent = getParent();
			while (parent instanceof View)
			{
				final View parentView = (View) parent;
				if (parentView.getId() == parentId)
				{
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null)
					{
						// Only a positive layout width counts as a fixed size; zero or the
						// negative match and wrap values fall back to the ancestor's last measured
						// width.
						final double widthSpec = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
						final double heightSpec = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
						final double parentMaxWidth = (widthSpec * widthRatio) - pw;
						final double parentMaxHeight = (heightSpec * heightRatio) - ph;
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) maxWidth = parentMaxWidth;
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) maxHeight = parentMaxHeight;
					}
					// The search stops at the nearest ancestor with the id, even when that
					// ancestor has no layout params.
					break;
				}
				parent = parentView.getParent();
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null)
		{
			if (adjustHeight && adjustWidth)
			{
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0)
				{
					// The smaller scale is used so the image fits both limits: a 200x100 drawable
					// with 300x300 available gives f = min(1.5, 3) = 1.5 and a 300x150 box, and
					// the 0.5 added below rounds to the nearest pixel.
					final double f = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
					final int finalWidth = (int) ((dw * f) + 0.5);
					final int finalHeight = (int) ((dh * f) + 0.5);
					final int width = View.MeasureSpec.makeMeasureSpec(finalWidth + pw, View.MeasureSpec.EXACTLY);
					final int height = View.MeasureSpec.makeMeasureSpec(finalHeight + ph, View.MeasureSpec.EXACTLY);
					super.onMeasure(width, height);
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight)
			{
				final double dw = d.getIntrinsicWidth();

				if (dw > 0)
				{
					final double dh = d.getIntrinsicHeight();
					// Height follows the available width: 300 wide with a 200x100 drawable gives
					// 150, and the width spec is passed on unchanged.
					final int height = (int) (0.5 + (maxWidth * dh) / dw);
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height + ph, View.MeasureSpec.EXACTLY));
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth)
			{
				final double dh = d.getIntrinsicHeight();

				if (dh > 0)
				{
					final double dw = d.getIntrinsicWidth();
					final int width = (int) (0.5 + (maxHeight * dw) / dh);
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(width + pw, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
