/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio, fitting the width, the height or
 * both, as chosen by styled attributes read once in the constructor. onMeasure first narrows the
 * space from the measure specs to an optional ancestor's size times the width and height ratios.
 * It then turns the drawable's proportions into exact measure specs for ImageView. With no
 * drawable, no chosen mode or no intrinsic size, it measures like a plain ImageView.
 */
package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView maintains the aspect ratio of the current drawable and scales relative to [a] specific View(s).
 */
public class AspectRatioImageView extends ImageView {

    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectScale is read as a bit mask: bit 1 fits the width and bit 2 the height, so 3 sets
        // both and the default 0 sets neither.
        int scaleBy = a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
        scaleByWidth = ((scaleBy & 1) == 1);
        scaleByHeight = ((scaleBy & 2) == 2);
        // View.NO_ID means no reference view, and it turns off the ancestor search in
        // onMeasure.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1, and while both stay 1 onMeasure skips the ancestor search even
        // when a reference view is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();
        // This is the space for the image itself, the spec size less padding; for example, a 500
        // spec with 10 padding on each side leaves 480.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
        // if there is a reference view defined and the ratio has been set (e.g. not default,1,1), then limit sizes.
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // The search starts at the direct parent and climbs, so only an ancestor can serve as
            // the reference view.
            View viewInHierarchy = (getParent() instanceof View) ? (View)getParent() : null;
            while (viewInHierarchy != null) {
                if (viewInHierarchy.getId() == referenceViewId) {
                    // the reference view is an ancestor, limit the max sizes by it.
                    ViewGroup.LayoutParams refViewLayoutParams = viewInHierarchy.getLayoutParams();
                    if (refViewLayoutParams != null) {
                        // A positive layout width is a fixed size, but match_parent and
                        // wrap_content are negative, so the ancestor's measured width is used for
                        // them. Example: measured 400, ratio 0.5 and padding 20 give 180.
                        final double maxWidthRef = ( ((refViewLayoutParams.width > 0)?refViewLayoutParams.width:viewInHierarchy.getMeasuredWidth())*widthRatio - paddingW);
                        final double maxHeightRef = ((refViewLayoutParams.height > 0)?(refViewLayoutParams.height*heightRatio - paddingH):(viewInHierarchy.getMeasuredHeight()*heightRatio - paddingH));
                        // These limits only ever shrink the space, and a reference size of 0 or
                        // less leaves the spec size in place, as when the ancestor has not been
                        // measured yet.
                        if (maxWidthRef > 0 && maxWidth > maxWidthRef) maxWidth = maxWidthRef;
                        if (maxHeightRef > 0 && maxHeight > maxHeightRef) maxHeight = maxHeightRef;
                    }
                    break;
                }
                // The window's root has a parent that is not a View, which ends the search.
                viewInHierarchy = (viewInHierarchy.getParent() instanceof View) ? (View)viewInHierarchy.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double w;
            double h;
            if (scaleByWidth && scaleByHeight) {
                w = drawable.getIntrinsicWidth();
                h = drawable.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no
                // intrinsic size, which gives no usable ratio, so this case falls back to
                // ImageView.
                if (w > 0 && h > 0) {
                    double scaleW = Math.abs(maxWidth/w);
                    double scaleH = Math.abs(maxHeight/h);
                    // The smaller scale keeps the image inside both limits: a 200x100 drawable
                    // with 300x300 space gives scales 1.5 and 3, so 1.5 is used and the image is
                    // 300x150.
                    double scale = Math.min(scaleW, scaleH);
                    w *= scale;
                    h *= scale;

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back. EXACTLY makes ImageView take these sizes as given.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w+0.5) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h+0.5) + paddingH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleByWidth) {
                w = drawable.getIntrinsicWidth();
                if (w > 0) {
                    h = drawable.getIntrinsicHeight();
                    h = maxWidth * h / w; // height follows the width at the drawable's aspect ratio
                    // The width spec passes through unchanged and only the height is forced; for
                    // example, a 200x100 drawable with 300 of width gives h = 150.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (h+0.5) + paddingH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleByHeight){
                h = drawable.getIntrinsicHeight();
                if (h > 0) {
                    w = drawable.getIntrinsicWidth();
                    w = maxHeight * w / h; // width follows the height at the drawable's aspect ratio
                    // This mirrors the width case: the height spec passes through and only the
                    // width is forced.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w+0.5) + paddingW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
