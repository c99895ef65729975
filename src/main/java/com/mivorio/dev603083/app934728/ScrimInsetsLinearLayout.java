/*
 * Paints the insetForeground drawable over the parts of this LinearLayout covered by system window
 * insets, after the children are drawn. fitSystemWindows keeps a copy of the insets, enables
 * drawing if a scrim exists, schedules a redraw and passes the insets to any InsetsCallback. Until
 * insets arrive nothing extra is painted.
 */
package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws a scrim behind the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * One Rect reused for all four bands, so no allocation happens per frame.
     */
    private Rect bounds;
    private Drawable scrim;
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new Rect();
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bounds = new Rect();
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout, so all these layouts share the
        // insetForeground attribute.
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                                                                     R.styleable.ScrimInsetsFrameLayout,
                                                                     defStyle, 0);
        if (attributes == null) {
            // Bail if the styled attributes could not be obtained.
            return;
        }
        scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        // Drawing stays disabled until fitSystemWindows turns it on, and only when a scrim was
        // found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // check everything is right, then draw insets
        if (insets != null && scrim != null) {
            int count = canvas.save();
            // Shifting by the scroll offset pins the bands to the visible edges; restoreToCount
            // removes the shift afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
            // right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so the caller's Rect can change without affecting it; returning true
        // consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Acting as the drawable's callback lets it invalidate this view; the callback is
            // cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback){
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }

}
