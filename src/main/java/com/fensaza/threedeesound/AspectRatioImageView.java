/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. XML attributes choose which
 * dimension is derived from the other, and can also cap the available space at a fraction of a
 * chosen ancestor's size. The constructor reads and caches those attributes once. onMeasure first
 * subtracts padding and applies the optional ancestor cap, then turns the drawable's intrinsic
 * width and height into EXACTLY specs for the dependent side or sides before handing over to
 * ImageView.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
        // dependent_dimension is read as a bit set: 1 sets only heightFromWidth, 2 only
        // widthFromHeight, 3 both, and the default 0 neither.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_dependent_dimension, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_dependent_dimension, 0) & 2) == 2;
        // NO_ID means no ancestor limit.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratio_view_id, View.NO_ID);
        // Both ratios default to 1; if both stay 1, onMeasure skips the ancestor lookup even when
        // ratio_view_id is given.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1);
        // The TypedArray must be recycled after the last read, so this has to stay below every get
        // call.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Sizes are taken from the specs whatever their mode, so an UNSPECIFIED spec's size also
        // flows into the ratio math.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // limit the available size to a fraction of an ancestor view's size
        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Stops at the first ancestor whose id matches, or at the top of the views.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                final View ratioView = (View) parent;
                if (ratioView.getId() == ratioViewId) {
                    ViewGroup.LayoutParams ratioViewLayoutParams = ratioView.getLayoutParams();
                    if (ratioViewLayoutParams != null) {
                        // A fixed layout width is preferred; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so those fall back to the ancestor's last measured
                        // width. Example: ancestor 1000 px wide, widthRatio 0.5, horizontal
                        // padding 20 gives 480.
                        double newParentWidth = ((ratioViewLayoutParams.width > 0 ? ratioViewLayoutParams.width : ratioView.getMeasuredWidth()) * widthRatio) - horizontalPadding;
                        double newParentHeight;
                        if (ratioViewLayoutParams.height > 0) {
                            newParentHeight = ratioViewLayoutParams.height * heightRatio - verticalPadding;
                        } else {
                            newParentHeight = ratioView.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The cap only ever shrinks the available size, and a non-positive result,
                        // as from an ancestor not yet measured, is ignored.
                        if (newParentWidth > 0.0d && parentWidth > newParentWidth) {
                            parentWidth = newParentWidth;
                        }
                        if (newParentHeight > 0.0d && parentHeight > newParentHeight) {
                            parentHeight = newParentHeight;
                        }
                    }
                    // The search ends at the first matching ancestor, even when its layout params
                    // were null.
                    break;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // These locals shadow the ratio fields and are scale factors. Example:
                    // available 600x400, drawable 300x100 gives scales 2 and 4; the smaller, 2,
                    // yields 600x200, rounded by +0.5, plus padding.
                    final double widthRatio = Math.abs(parentWidth / w),
                            heightRatio = Math.abs(parentHeight / h),
                            desiredAspectRatio = Math.min(widthRatio, heightRatio);

                    final int desiredWidth = (int) (desiredAspectRatio * w + 0.5) + horizontalPadding,
                            desiredHeight = (int) (desiredAspectRatio * h + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they are measured as a
                    // plain ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Example: available width 500, drawable 200x100 gives height 250; the width
                    // spec is passed on unchanged.
                    final double desiredHeight = parentWidth * d.getIntrinsicHeight() / w;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the branch above: width follows height, and the height spec is
                    // passed on unchanged.
                    final double desiredWidth = parentHeight * d.getIntrinsicWidth() / h;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither bit set, so measurement is the plain ImageView's.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
