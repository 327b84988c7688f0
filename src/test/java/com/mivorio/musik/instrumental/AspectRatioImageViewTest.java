/*
 * Robolectric tests that measure AspectRatioImageView holding a 200 by 100 drawable, so every
 * expected size keeps a 2:1 ratio. Each test builds the view from attributes, may place it under a
 * parent, calls measure and reads back the measured size.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Sets only adjust when heightRatio is null; otherwise heightRatio and a parentId naming the
	 * recycler id are added together, so the fraction is always tied to that ancestor.
	 */
	private static AspectRatioImageView view(String adjust, String heightRatio)
	{
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (heightRatio != null)
		{
			attributes.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.parentId, "@id/recycler");
		}
		AttributeSet set = attributes.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size)
	{
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void heightFollowsTheWidthByTheDrawablesRatio()
	{
		AspectRatioImageView view = view("height", null);
		// Width is exactly 300, so the content height is 300 * 100 / 200 = 150; the 5 + 5 vertical
		// padding brings it to 160, inside the AT_MOST bound of 1000.
		view.setPadding(0, 5, 0, 5);
		view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(160, view.getMeasuredHeight());
	}

	@Test
	public void bothSidesFitInsideAFractionOfTheNamedAncestor()
	{
		AspectRatioImageView view = view("height|width", "0.5");
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
		ancestor.addView(view);
		// Both specs offer 300, yet the expected 200 by 100 is half of each side of the 400 by 200
		// ancestor and still 2:1.
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatNoAncestorHasLeavesTheLimitsAsTheyAre()
	{
		AspectRatioImageView view = view("height|width", "0.5");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(view);
		// No view in the activity carries the recycler id, so width stays at the exact 300 and
		// height follows the ratio to 150.
		view.measure(exactly(300), exactly(300));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
