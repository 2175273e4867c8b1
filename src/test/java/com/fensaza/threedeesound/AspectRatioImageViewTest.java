/*
 * Builds AspectRatioImageView from attribute sets made in code, gives it a 200x100 drawable,
 * measures it inside a FrameLayout and checks the measured size. The last test also attaches the
 * box to an activity window before measuring.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself by its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 image in the view, measured inside a 300x300 box. */
    private AspectRatioImageView measure(final AttributeSet attributes) {
        final FrameLayout box = new FrameLayout(activity);
        // The box carries the id that ratio_view_id points at, so it is the ancestor the ratio is
        // taken from.
        box.setId(R.id.recycler);
        // Its 400x400 layout params are what the ratio applies to, separate from the 300x300 the
        // box is offered when measured.
        box.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        box.addView(view);
        box.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void theHeightFollowsTheWidth() {
        final AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.dependent_dimension, "1").build());
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide, so the height is 300 × 100 / 200 = 150, keeping the drawable's 2:1 shape.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theImageFitsInsideAFractionOfAnAncestor() {
        final AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.dependent_dimension, "3")
            .addAttribute(R.attr.ratio_view_id, "@id/recycler").addAttribute(R.attr.width_ratio, "0.5").addAttribute(R.attr.height_ratio, "0.5").build());
        // Half of the 400x400 box leaves 200x200 of the 300x300 offered: the image keeps its shape at 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLimitsNothing() {
        // title_text is not the id of any ancestor of the view.
        final AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.dependent_dimension, "3")
            .addAttribute(R.attr.ratio_view_id, "@id/title_text").addAttribute(R.attr.width_ratio, "0.5").build());
        // On the screen, the search for the id ends at the top of the views.
        activity.setContentView((View) view.getParent());
        ((View) view.getParent()).measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // With no ancestor found, nothing limits the view, so the size matches the test where the
        // height simply follows the width.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
